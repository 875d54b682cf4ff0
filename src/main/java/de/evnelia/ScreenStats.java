/*
 * Holds one set of screen counters as a leaf block. One constructor builds it from values, the
 * reader constructor and read load it, and write stores it. Both paths use the six StatsField keys
 * in the same order, with a short for each count and a long for each time.
 */
package de.evnelia;

/**
 * Screen counters and times (ms) since the last snapshot, written when the data file is closed.
 */
public final class ScreenStats extends LeafRecord {

    public final short onCount;
    public final long onTime;
    public final short offCount;
    public final long offTime;
    public final short presentCount;
    public final long presentTime;

    public ScreenStats(short onCount, long onTime, short offCount, long offTime, short presentCount, long presentTime) {
        // Built in memory, so there is no reader to pass on.
        super(null);
        this.onCount = onCount;
        this.onTime = onTime;
        this.offCount = offCount;
        this.offTime = offTime;
        this.presentCount = presentCount;
        this.presentTime = presentTime;
    }

    public ScreenStats(RecordReader reader) throws DataException.ReadItemException {
        super(reader);
        this.onCount = reader.readShort(StatsField.ON_COUNT);
        this.onTime = reader.readLongValue(StatsField.ON_TIME);
        this.offCount = reader.readShort(StatsField.OFF_COUNT);
        this.offTime = reader.readLongValue(StatsField.OFF_TIME);
        this.presentCount = reader.readShort(StatsField.PRESENT_COUNT);
        this.presentTime = reader.readLongValue(StatsField.PRESENT_TIME);
    }

    @Override
    public ScreenStats read(RecordReader reader) throws DataException.ReadItemException {
        // Lets an existing block, such as EMPTY, create another from a reader.
        return new ScreenStats(reader);
    }

    @Override
    public String getTypeName() {
        return "screen_stats";
    }

    @Override
    public void write(RecordWriter writer) {
        writer.putShort(StatsField.ON_COUNT, onCount);
        writer.putLongValue(StatsField.ON_TIME, onTime);
        writer.putShort(StatsField.OFF_COUNT, offCount);
        writer.putLongValue(StatsField.OFF_TIME, offTime);
        writer.putShort(StatsField.PRESENT_COUNT, presentCount);
        writer.putLongValue(StatsField.PRESENT_TIME, presentTime);
    }

    public static final ScreenStats EMPTY;

    static {
        ScreenStats empty = null;
        try {
            // Common.ALLOWED serves as the reader; on a DataException, assert false fires only
            // with assertions enabled, otherwise EMPTY stays null.
            empty = new ScreenStats(Common.ALLOWED);
        } catch (DataException e) {
            assert false;
        }
        EMPTY = empty;
    }

    public enum StatsField implements Common.HasCode {
        ON_COUNT,
        ON_TIME,
        OFF_COUNT,
        OFF_TIME,
        PRESENT_COUNT,
        PRESENT_TIME;

        static {
            NullableArray.of(values());
        }

        @Override
        public int getCode() {
            // Every field reports code 0, unlike the sized fields of LogField and
            // WifiLink.WifiField.
            return 0;
        }
    }
}
