/*
 * Scalar tracking state holding a network type, two start times, a duration and four per-interface
 * kilobyte counters. It is built either from values directly or from a RecordReader, whose stream
 * version decides the layout of two fields. write always emits the newest layout, and EMPTY is a
 * shared instance built once from Common.ALLOWED.
 */
package de.evnelia;

public final class ThroughputRecord extends TrackingState.ScalarState {

    public static final ThroughputRecord EMPTY;


    static {
        ThroughputRecord empty;
        //noinspection ConstantConditions
        try {
            // A DataException here trips the assert when assertions are on and otherwise leaves
            // EMPTY null.
            empty = new ThroughputRecord(Common.ALLOWED);
        } catch (DataException ex) {
            assert false;
            empty = null;
        }

        EMPTY = empty;
    }

    public final NetworkType network;

    public final long startTime;

    public final long throughputStartTime;

    public final int durationMs;

    public final int wifiRxKb;

    public final int wifiTxKb;

    public final int mobileRxKb;

    public final int mobileTxKb;

    public ThroughputRecord(final NetworkType network, long startTime, int durationMs, int wifiRxKb, int wifiTxKb, int mobileRxKb, int mobileTxKb, long throughputStartTime) {
        super(null, Common.IdMode.NONE, true);
        this.network = network;
        this.startTime = startTime;
        this.durationMs = durationMs;
        this.wifiRxKb = wifiRxKb;
        this.wifiTxKb = wifiTxKb;
        this.mobileRxKb = mobileRxKb;
        this.mobileTxKb = mobileTxKb;
        this.throughputStartTime = throughputStartTime;
    }

    /**
     * Read from a {@link RecordReader}.
     *
     * @param reader
     *
     * @throws DataException.ReadItemException
     */
    public ThroughputRecord(final RecordReader reader) throws DataException.ReadItemException {
        super(reader, Common.IdMode.NONE, true);
        this.network = reader.readEnum(ThroughputFieldKey.NETWORK, NetworkType.class);
        // Versions above 23 store START_TIME as a long; older streams hold an int in that slot,
        // which is read only to consume it, and startTime is left at 0.
        if (reader.getVersion() > 23)
            this.startTime = reader.readLongField(ThroughputFieldKey.START_TIME);
        else {
            this.startTime = 0L;
            reader.readInt(ThroughputFieldKey.START_TIME);
        }
        this.durationMs = reader.readInt(ThroughputFieldKey.DURATION);
        this.wifiRxKb = reader.readInt(ThroughputFieldKey.WIFI_RX_KBytes);
        this.wifiTxKb = reader.readInt(ThroughputFieldKey.WIFI_TX_KBytes);
        this.mobileRxKb = reader.readInt(ThroughputFieldKey.MOBILE_RX_KBytes);
        this.mobileTxKb = reader.readInt(ThroughputFieldKey.MOBILE_TX_KBytes);
        // Streams up to version 36 lack this field, so Long.MIN_VALUE is used in its place.
        if (reader.getVersion() > 36)
            this.throughputStartTime = reader.readLongValue(ThroughputFieldKey.THROUGHPUT_START_TIME);
        else
            this.throughputStartTime = Long.MIN_VALUE;
    }

    @Override
    public ThroughputRecord read(final RecordReader reader) throws DataException.ReadItemException {
        return new ThroughputRecord(reader);
    }

    @Override
    public String getTypeName() {
        return "throughput";
    }

    @Override
    public String getDisplayName() {
        return "trpt";
    }

    @Override
    public void write(final RecordWriter writer) {
        // Every field is written, START_TIME as a long and THROUGHPUT_START_TIME included,
        // matching the reader's layout for versions above 36; a Long.MIN_VALUE from an old record
        // is written unchanged.
        writer.putEnum(ThroughputFieldKey.NETWORK, this.network);
        writer.putLong(ThroughputFieldKey.START_TIME, this.startTime);
        writer.putInt(ThroughputFieldKey.DURATION, this.durationMs);
        writer.putInt(ThroughputFieldKey.WIFI_RX_KBytes, this.wifiRxKb);
        writer.putInt(ThroughputFieldKey.WIFI_TX_KBytes, this.wifiTxKb);
        writer.putInt(ThroughputFieldKey.MOBILE_RX_KBytes, this.mobileRxKb);
        writer.putInt(ThroughputFieldKey.MOBILE_TX_KBytes, this.mobileTxKb);
        writer.putLongValue(ThroughputFieldKey.THROUGHPUT_START_TIME, this.throughputStartTime);
    }

    public enum ThroughputFieldKey implements Common.HasCode {
        NETWORK,
        START_TIME,
        DURATION,
        WIFI_RX_KBytes,
        WIFI_TX_KBytes,
        MOBILE_RX_KBytes,
        MOBILE_TX_KBytes,
        THROUGHPUT_START_TIME;

        public final int code;

        static {
            NullableArray.of(values());
        }

        /**
         * Every key gets code 0 through this constructor.
         */
        ThroughputFieldKey() {
            this.code = 0;
        }

        public int getCode() {
            return code;
        }

    }

}
