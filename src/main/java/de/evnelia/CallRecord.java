package de.evnelia;

/**
 * Details of a single phone call.
 */
public final class CallRecord
    extends TrackingState.ScalarState
{

    public static final CallRecord EMPTY;

    static {
        CallRecord empty = null;
        try {
            // If this throws, EMPTY stays null; the assert only trips when assertions are enabled.
            empty = new CallRecord(Common.ALLOWED);
        } catch (final DataException e) {
            assert false;
        }
        EMPTY = empty;
    }

    /**
     * If there were more than one phone call overlapping with this one.
     */
    public final boolean isMulti;

    /**
     * If this call event
     * was accompanied of another event of the same kind.
     */
    public final boolean isSameNumber;

    /**
     * If a mobile-directed call was performed (or tried) by this application/package.
     */
    public final boolean isMtc;

    /**
     * If the mobile-directed call was <em>blocked</em>.
     */
    public final boolean isMtcBlocked;

    public final long stimeRinging;

    public final long stimeOffhook;

    public final long stimeFinish;

    /**
     * Duration of a phone call in seconds.
     */
    public final short dtimeDurSec;

    /**
     * Diagnostic number; {@link Short#MIN_VALUE} for data older than version 18.
     */
    public final short dbgNum;

    public CallRecord(
        final boolean     isMulti,
        final boolean     isSameNumber,
        final boolean     isMtc,
        final boolean     isMtcBlocked,
        final long        stimeRinging,
        final long        stimeOffhook,
        final long        stimeFinish,
        final short       dtimeDurSec,
        final short       dbgNum)
    {
        super(null, false, false);
        this.isMulti = isMulti;
        this.isSameNumber = isSameNumber;
        this.isMtc = isMtc;
        this.isMtcBlocked = isMtcBlocked;
        this.stimeRinging = stimeRinging;
        this.stimeOffhook = stimeOffhook;
        this.stimeFinish = stimeFinish;
        this.dtimeDurSec = dtimeDurSec;
        this.dbgNum = dbgNum;
    }

    public CallRecord(final RecordReader reader)
        throws DataException.ReadItemException
    {
        super(reader, false, false);
        // Data below version 18 has no IS_MULTI field, so nothing is read and false is used. The
        // remaining reads must follow the same order as the put calls in write().
        this.isMulti = (reader.getVersion() < 18)
            ? false
            : reader.readBoolean(CallField.IS_MULTI);
        this.isSameNumber = reader.readBoolean(CallField.IS_SAME_NUMBER);
        this.isMtc = reader.readBoolean(CallField.IS_MTC);
        this.isMtcBlocked = reader.readBoolean(CallField.IS_MTC_BLOCKED);
        this.stimeRinging = reader.readLongField(CallField.STIME_RINGING);
        this.stimeOffhook = reader.readLongField(CallField.STIME_OFFHOOK);
        this.stimeFinish = reader.readLongField(CallField.STIME_FINISH);
        this.dtimeDurSec = reader.readShort(CallField.DTIME_DUR_SEC);
        // Short.MIN_VALUE marks the absent pre-18 field, and it is not consumed from the reader.
        this.dbgNum = (reader.getVersion() < 18) ? Short.MIN_VALUE : reader.readShort(CallField.DBG_NUM);
    }

    @Override
    public CallRecord read(final RecordReader reader)
        throws DataException.ReadItemException
    {
        return new CallRecord(reader);
    }

    @Override
    public String getTypeName()
    {
        return "call";
    }

    //---------------------------------------------------------------------------------------------
    // data block implementation
    //---------------------------------------------------------------------------------------------

    @Override
    public void write(final RecordWriter writer)
    {
        // The put order here must match the read order in the reading constructor. IS_MULTI and
        // DBG_NUM are always written, whatever version the data was read from.
        writer.putBoolean(CallField.IS_MULTI, this.isMulti);
        writer.putBoolean(CallField.IS_SAME_NUMBER, this.isSameNumber);
        writer.putBoolean(CallField.IS_MTC, this.isMtc);
        writer.putBoolean(CallField.IS_MTC_BLOCKED, this.isMtcBlocked);

        writer.putLong(CallField.STIME_RINGING, this.stimeRinging);
        writer.putLong(CallField.STIME_OFFHOOK, this.stimeOffhook);
        writer.putLong(CallField.STIME_FINISH, this.stimeFinish);
        writer.putShort(CallField.DTIME_DUR_SEC, this.dtimeDurSec);
        writer.putShort(CallField.DBG_NUM, this.dbgNum);
    }

    public static enum CallField implements Common.HasCode
    {

        /**
         * Indicates whether
         * there were more than one phone call
         * overlapping with this one.
         */
        IS_MULTI,

        /**
         * Indicates whether this call event
         * was accompanied of another event of the same kind.
         */
        IS_SAME_NUMBER,

        /**
         * Indicates whether a mobile-directed call
         * was performed by (or has been attempted to be performed by)
         * this application/package.
         */
        IS_MTC,

        /**
         * Indicates whether the mobile-directed call was blocked.
         */
        IS_MTC_BLOCKED,

        STIME_RINGING(true),

        STIME_OFFHOOK(true),

        STIME_FINISH(true),

        /**
         * Duration of this call event in seconds.
         */
        DTIME_DUR_SEC(true),

        /**
         * Diagnostic field.
         */
        DBG_NUM(true);

        static {
            // The result is discarded; the call only passes the constants through NullableArray.of
            // during enum initialisation.
            NullableArray.of(CallField.values());
        }

        /**
         * Every constant has 0 here, whichever constructor declared it.
         */
        public final int code;

        private CallField()
        {
            this.code = 0;
        }

        private CallField(final boolean optional)
        {
            this.code = 0;
        }

        @Override
        public int getCode()
        {
            return this.code;
        }

    } // end of CallField
}
