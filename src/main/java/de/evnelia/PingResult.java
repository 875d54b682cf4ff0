/*
 * Holds one ping test record: the result, the transport type, begin and finish times, an optional
 * URL, and best and average latency. A record is built either from values or by reading fields
 * from a RecordReader. write emits the fields in the same order that the reader constructor reads
 * them, so the two must change together. DEFAULT is read once from Common.ALLOWED.
 */
package de.evnelia;

import de.garrotec.data.tool.model.NCmqAppToolDefsI;

public class PingResult extends TrackingState.ScalarState implements TrackingEvents {
    public static final PingResult DEFAULT;
    public final double latencyAvg;
    public final double latencyBest;
    public final TransportType networkType;
    public final NCmqAppToolDefsI.enActiveTestResult result;
    public final long timeBegin;
    public final long timeFinish;
    public final String url;

    /**
     * The keys register with NullableArray.of when the enum initialises. Only URL carries a code, 225.
     */
    public enum PingField implements Common.HasCode {
        RESULT(false),
        NETWORK_TYPE(false),
        TIME_BEGIN(false),
        TIME_FINISH(false),
        URL(true, 225),
        LATENCY_BEST(true),
        LATENCY_AVG(true);

        public final int code;

        static {
            NullableArray.of(values());
        }

        private PingField(boolean optional) {
            this.code = 0;
        }

        private PingField(boolean optional, int code) {
            this.code = code;
        }

        @Override
        public int getCode() {
            return this.code;
        }
    }

    static {
        // DEFAULT is read from Common.ALLOWED. A DataException leaves it null when assertions are
        // off.
        PingResult inst;
        try {
            inst = new PingResult(Common.ALLOWED);
        } catch (DataException e) {
            assert false;
            inst = null;
        }
        DEFAULT = inst;
    }

    public PingResult(NCmqAppToolDefsI.enActiveTestResult result, TransportType networkType, Long timeBegin, Long timeFinish, String url, Double latencyBest, Double latencyAvg) {
        super(null, false, false);
        this.result = result;
        this.networkType = networkType;
        // The fields are primitives, so a null time is stored as Long.MIN_VALUE and a null latency
        // below as Double.MIN_VALUE.
        this.timeBegin = timeBegin == null ? Long.MIN_VALUE : timeBegin.longValue();
        this.timeFinish = timeFinish == null ? Long.MIN_VALUE : timeFinish.longValue();
        this.url = url;
        this.latencyBest = latencyBest == null ? Double.MIN_VALUE : latencyBest.doubleValue();
        this.latencyAvg = latencyAvg == null ? Double.MIN_VALUE : latencyAvg.doubleValue();
    }

    public PingResult(RecordReader reader) throws DataException.ReadItemException {
        // Both boolean flags passed to the parent are false in either constructor.
        super(reader, false, false);
        // Fields are read in PingField order, which matches write. URL is the only field read as
        // optional and may stay null.
        this.result = reader.readEnum(PingField.RESULT, NCmqAppToolDefsI.enActiveTestResult.class);
        this.networkType = reader.readEnum(PingField.NETWORK_TYPE, TransportType.class);
        this.timeBegin = reader.readLongField(PingField.TIME_BEGIN);
        this.timeFinish = reader.readLongField(PingField.TIME_FINISH);
        this.url = reader.readOptionalString(PingField.URL);
        this.latencyBest = reader.readDouble(PingField.LATENCY_BEST);
        this.latencyAvg = reader.readDouble(PingField.LATENCY_AVG);
    }

    /**
     * Lets an existing instance such as DEFAULT act as a factory that builds new records from a
     * reader.
     */
    @Override
    public DataBlock<?> read(RecordReader reader) throws DataException.ReadItemException {
        return new PingResult(reader);
    }

    @Override
    public String getTypeName() {
        // Type tag for this record kind; getDisplayName gives the short label.
        return "act_ping";
    }

    @Override
    public String getDisplayName() {
        return "ping";
    }

    @Override
    public void write(RecordWriter writer) {
        // The order mirrors the reader constructor. Unset times and latencies are written as the
        // MIN_VALUE they were stored as.
        writer.putEnum(PingField.RESULT, this.result);
        writer.putEnum(PingField.NETWORK_TYPE, this.networkType);
        writer.putLong(PingField.TIME_BEGIN, this.timeBegin);
        writer.putLong(PingField.TIME_FINISH, this.timeFinish);
        writer.putStringValue(PingField.URL, this.url);
        writer.putDouble(PingField.LATENCY_BEST, this.latencyBest);
        writer.putDouble(PingField.LATENCY_AVG, this.latencyAvg);
    }
}
