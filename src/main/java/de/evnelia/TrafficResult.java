/*
 * Holds traffic totals for one package over a time span: Wi-Fi and mobile received and sent
 * amounts, begin and end times, and a duration in seconds. A record built from values computes the
 * duration, while a record read from a RecordReader takes the stored duration as it is. write
 * emits the fields in the same order that the reader constructor reads them. DEFAULT is read once
 * from Common.ALLOWED.
 */
package de.evnelia;

public final class TrafficResult extends LeafRecord {
    public static final TrafficResult DEFAULT;
    public final long beginTime;
    public final int durationSec;
    public final long endTime;
    public final float mobileRxKb;
    public final float mobileTxKb;
    public final String packageName;
    public final float wifiRxKb;
    public final float wifiTxKb;

    /**
     * The keys register with NullableArray when the enum initialises. Only PACKAGE carries a code,
     * 50.
     */
    public enum TrafficField implements Common.HasCode {
        PACKAGE(50),
        BTIME_START(false),
        BTIME_END(false),
        BDTIME_SEC(false),
        WIFI_RX_KB(false),
        WIFI_TX_KB(false),
        MOBILE_RX_KB(false),
        MOBILE_TX_KB(false);

        public final int code;

        static {
            NullableArray.of(values());
        }

        private TrafficField(boolean optional) {
            this.code = 0;
        }

        private TrafficField(int code) {
            this.code = code;
        }

        @Override
        public int getCode() {
            return this.code;
        }
    }

    @Override
    public String getTypeName() {
        return "traffic";
    }

    @Override
    public String getDisplayName() {
        return "tbx";
    }

    static {
        // DEFAULT is read from Common.ALLOWED. A DataException leaves it null when assertions are
        // off.
        TrafficResult result;
        try {
            result = new TrafficResult(Common.ALLOWED);
        } catch (DataException e) {
            assert false;
            result = null;
        }
        DEFAULT = result;
    }

    public TrafficResult(RecordReader reader) throws DataException.ReadItemException {
        super(reader);
        // Read order follows TrafficField order and must match write. Only the package name is
        // read as optional.
        this.packageName = reader.readOptionalString(TrafficField.PACKAGE);
        this.beginTime = reader.readLongField(TrafficField.BTIME_START);
        this.endTime = reader.readLongField(TrafficField.BTIME_END);
        // The duration comes from the record and is not recomputed from the two times, so it can
        // differ from end minus begin.
        this.durationSec = reader.readInt(TrafficField.BDTIME_SEC);
        this.wifiRxKb = reader.readFloatValue(TrafficField.WIFI_RX_KB);
        this.wifiTxKb = reader.readFloatValue(TrafficField.WIFI_TX_KB);
        this.mobileRxKb = reader.readFloatValue(TrafficField.MOBILE_RX_KB);
        this.mobileTxKb = reader.readFloatValue(TrafficField.MOBILE_TX_KB);
    }

    public TrafficResult(String packageName, long beginTime, long endTime, float wifiRxKb, float wifiTxKb, float mobileRxKb, float mobileTxKb) {
        // Built from values, so no reader is passed to the parent.
        super(null);
        this.packageName = packageName;
        this.beginTime = beginTime;
        this.endTime = endTime;
        // The difference is divided by 1000 and truncated toward zero. For example, begin 1000 and
        // end 62500 give 61500 / 1000 = 61, and an end before begin gives a negative duration.
        this.durationSec = (int) ((endTime - beginTime) / 1000);
        this.wifiRxKb = wifiRxKb;
        this.wifiTxKb = wifiTxKb;
        this.mobileRxKb = mobileRxKb;
        this.mobileTxKb = mobileTxKb;
    }

    @Override
    public TrafficResult read(RecordReader reader) throws DataException.ReadItemException {
        return new TrafficResult(reader);
    }

    @Override
    public void write(RecordWriter writer) {
        // Write order is TrafficField order, mirroring the reader constructor.
        writer.putStringValue(TrafficField.PACKAGE, this.packageName);
        writer.putLong(TrafficField.BTIME_START, this.beginTime);
        writer.putLong(TrafficField.BTIME_END, this.endTime);
        writer.putInt(TrafficField.BDTIME_SEC, this.durationSec);
        writer.putFloat(TrafficField.WIFI_RX_KB, this.wifiRxKb);
        writer.putFloat(TrafficField.WIFI_TX_KB, this.wifiTxKb);
        writer.putFloat(TrafficField.MOBILE_RX_KB, this.mobileRxKb);
        writer.putFloat(TrafficField.MOBILE_TX_KB, this.mobileTxKb);
    }
}
