/*
 * Represents one upload test result as a scalar tracking state that can be read from and written
 * to records. The reader constructor and write handle the same eight fields: they pair
 * readLongField with putLong for the timestamps, and readLongValue with putLongValue for the byte
 * and throughput values. read creates a fresh instance from a reader. The value constructor
 * instead maps each null Long to Long.MIN_VALUE.
 */
package de.evnelia;

import de.garrotec.data.tool.model.NCmqAppToolDefsI;

public class UploadTestResult extends TrackingState.ScalarState implements TrackingEvents {

    public static final UploadTestResult DEFAULT;

    static {

        UploadTestResult instance;
        try {
            // DEFAULT is built with the reader constructor, passing Common.ALLOWED as the reader;
            // if that throws DataException, the assertion fails, and with assertions off DEFAULT
            // is null.
            instance = new UploadTestResult(Common.ALLOWED);
        }
        catch( DataException ex ) {
            assert false;
            instance = null;
        }

        DEFAULT = instance;

    }

    public final NCmqAppToolDefsI.enActiveTestResult result;
    public final TransportType                       networkType;
    public final long                                timeBegin;
    public final long                                timeFinish;
    public final String                              url;
    public final long                                bytes;
    public final long                                ulBest;
    public final long                                ulAvg;

    public UploadTestResult( final RecordReader cell ) throws DataException.ReadItemException {

        super(cell, false, false);
        result = cell.readEnum(UploadField.RESULT, NCmqAppToolDefsI.enActiveTestResult.class);
        networkType = cell.readEnum(UploadField.NETWORK_TYPE, TransportType.class);
        timeBegin = cell.readLongField(UploadField.TIME_BEGIN);
        timeFinish = cell.readLongField(UploadField.TIME_FINISH);
        // The URL is read as optional, so it may be null; write passes it to putStringValue
        // unchanged.
        url = cell.readOptionalString(UploadField.URL);
        bytes = cell.readLongValue(UploadField.BYTES);
        ulBest = cell.readLongValue(UploadField.UL_BEST);
        ulAvg = cell.readLongValue(UploadField.UL_AVG);

    }

    public UploadTestResult(
        final NCmqAppToolDefsI.enActiveTestResult result,
        final TransportType networkType,
        final Long timeBegin,
        final Long timeFinish,
        final Long bytes,
        final String url,
        final Long ulBest,
        final Long ulAvg) {

        // No reader is passed to the superclass here, because the values come from the arguments.
        super(null, false, false);
        this.networkType = networkType;
        this.result = result;
        // Long.MIN_VALUE marks an absent value; for example, a null bytes argument is stored, and
        // later written, as Long.MIN_VALUE.
        this.timeBegin = timeBegin == null ? Long.MIN_VALUE : timeBegin.longValue();
        this.timeFinish = timeFinish == null ? Long.MIN_VALUE : timeFinish.longValue();
        this.url = url;
        this.bytes = bytes == null ? Long.MIN_VALUE : bytes.longValue();
        this.ulBest = ulBest == null ? Long.MIN_VALUE : ulBest.longValue();
        this.ulAvg = ulAvg == null ? Long.MIN_VALUE : ulAvg.longValue();

    }

    @Override
    public UploadTestResult read( final RecordReader cell ) throws DataException.ReadItemException {
        // Returns a new instance built from the reader; this object's own fields are not used.
        return new UploadTestResult(cell);
    }

    @Override
    public String getTypeName( ) {
        return "act_upload";
    }

    @Override
    public String getDisplayName( ) {
        return "ul";
    }

    @Override
    public void write( final RecordWriter cell ) {
        
        // Writes the same fields that the reader constructor reads, with the matching put method
        // for each read method; a change to one side needs the same change on the other.
        cell.putEnum(UploadField.RESULT, result);
        cell.putEnum(UploadField.NETWORK_TYPE, networkType);
        cell.putLong(UploadField.TIME_BEGIN, timeBegin);
        cell.putLong(UploadField.TIME_FINISH, timeFinish);
        cell.putStringValue(UploadField.URL, url);
        cell.putLongValue(UploadField.BYTES, bytes);
        cell.putLongValue(UploadField.UL_BEST, ulBest);
        cell.putLongValue(UploadField.UL_AVG, ulAvg);

    }

    /**
     * getCode returns id: 225 for URL and 0 for every other field.
     */
    public enum UploadField implements Common.HasCode {

        /** {@link NCmqAppToolDefsI.enActiveTestResult} */
        RESULT(false),
        /** {@link TransportType} */
        NETWORK_TYPE(false),
        /** {@link Long} */
        TIME_BEGIN(false),
        /** {@link Long} */
        TIME_FINISH(false),
        /** {@link String} */
        URL(true, 225),
        /** {@link Long} */
        BYTES(true),
        UL_BEST(true),
        UL_AVG(true);

        static {
            NullableArray.of(values());
        }

        public final int                               id;

        UploadField( final boolean isValue ) {
            this.id = 0;
        }

        UploadField( final boolean isValue, final int id ) {
            this.id = id;
        }

        @Override
        public int getCode( ) {
            return id;
        }

    }

}
