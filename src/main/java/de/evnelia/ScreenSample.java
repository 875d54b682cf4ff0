/*
 * Holds one immutable screen reading: screen on or off, user presence, the current and total
 * screen-on time in whole seconds, and an on-count. It is either built from millisecond durations
 * or read back from a RecordReader. The write method stores the fields under the same keys in the
 * same order the reader uses.
 */
package de.evnelia;

public class ScreenSample extends TrackingState.ScalarState {

    public final boolean screenOn;
    public final boolean userPresent;
    /**
     * Stored in seconds as an int, not in the milliseconds the first constructor receives.
     */
    public final int screenOnTime;
    public final int screenOnTotalTime;
    public final short screenOnCount;

    public ScreenSample(boolean screenOn, boolean userPresent, long screenOnTime, long screenOnTotalTime, short screenOnCount) {
        super(null, false, false);
        this.screenOn = screenOn;
        this.userPresent = userPresent;
        this.screenOnTime = toSeconds(screenOnTime);
        this.screenOnTotalTime = toSeconds(screenOnTotalTime);
        this.screenOnCount = screenOnCount;
    }

    public ScreenSample(RecordReader rr) throws DataException.ReadItemException {
        super(rr, false, false);
        this.screenOn = rr.readBoolean(ScreenSample.Key.IS_SCREEN_ON);
        this.userPresent = rr.readBoolean(ScreenSample.Key.IS_USER_PRESENT);
        this.screenOnTime = rr.readInt(ScreenSample.Key.SCREEN_ON_TIME);
        this.screenOnTotalTime = rr.readInt(ScreenSample.Key.SCREEN_ON_TOTAL_TIME);
        this.screenOnCount = rr.readShort(ScreenSample.Key.SCREEN_ON_COUNT);
    }

    @Override
    public DataBlock<?> read(RecordReader rr) throws DataException.ReadItemException {
        return new ScreenSample(rr);
    }

    @Override
    public String getTypeName() {
        return "screen_sample";
    }

    @Override
    public void write(RecordWriter rw) {
        rw.putBoolean(ScreenSample.Key.IS_SCREEN_ON, this.screenOn);
        rw.putBoolean(ScreenSample.Key.IS_USER_PRESENT, this.userPresent);
        rw.putInt(ScreenSample.Key.SCREEN_ON_TIME, this.screenOnTime);
        rw.putInt(ScreenSample.Key.SCREEN_ON_TOTAL_TIME, this.screenOnTotalTime);
        rw.putShort(ScreenSample.Key.SCREEN_ON_COUNT, this.screenOnCount);
    }

    /**
     * value / 1000L is integer division and already truncates toward zero, so floor changes
     * nothing: 65,432 ms gives 65 and -1,500 gives -1. Results beyond the int range are clamped to
     * the int limits by the double-to-int narrowing.
     */
    public final int toSeconds(long value) {
        return new Double(Math.floor(value / 1000L)).intValue();
    }

    public static final ScreenSample DEFAULT;

    static {
        ScreenSample def = null;

        try {
            // A read failure here leaves DEFAULT null; the assert trips only with assertions
            // enabled.
            def = new ScreenSample(Common.ALLOWED);
        } catch (DataException ignore) {
            assert(false);
        }

        DEFAULT = def;
    }

    public enum Key implements Common.HasCode {
        IS_SCREEN_ON,
        IS_USER_PRESENT,
        SCREEN_ON_TIME,
        SCREEN_ON_TOTAL_TIME,
        SCREEN_ON_COUNT;

        private Key() {
        }

        @Override
        public int getCode() {
            // Every key returns the same code, 30.
            return 30;
        }

        static {
           NullableArray.of(Key.values());
        }
    }
}
