/*
 * Represents one video playback test result as a scalar tracking state that can be read from and
 * written to records. The reader constructor and write handle the same twelve fields in the same
 * order: the result, the network type, two timestamps, an optional URL and seven short metrics.
 * read builds a new instance from a reader, and DEFAULT is made once at class load. The value
 * constructor takes the timestamps as Long objects but applies no null mapping to them.
 */
package de.evnelia;

import de.garrotec.data.tool.model.NCmqAppToolDefsI;

public class YoutubeTestResult extends TrackingState.ScalarState implements TrackingEvents {

    public static final YoutubeTestResult DEFAULT;

    static {

        YoutubeTestResult instance;
        try {
            // Common.ALLOWED is passed as the reader; a DataException trips the assertion, and
            // with assertions off DEFAULT ends up null.
            instance = new YoutubeTestResult(Common.ALLOWED);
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
    public final short                               accessFailure;
    public final short                               accessTime;
    public final short                               playoutCutOff;
    public final short                               playoutDuration;
    public final short                               freezingDuration;
    public final short                               freezingCount;
    public final short                               videoQuality;

    public YoutubeTestResult( final RecordReader cell ) throws DataException.ReadItemException {

        super(cell, false, false);
        result = cell.readEnum(YoutubeField.RESULT, NCmqAppToolDefsI.enActiveTestResult.class);
        networkType = cell.readEnum(YoutubeField.NETWORK_TYPE, TransportType.class);
        // Timestamps are read with readLongField and written with putLong; the seven metrics pair
        // readShort with putShort.
        timeBegin = cell.readLongField(YoutubeField.TIME_BEGIN);
        timeFinish = cell.readLongField(YoutubeField.TIME_FINISH);
        // The URL is optional on read and may be null.
        url = cell.readOptionalString(YoutubeField.URL);
        // Each metric is a short, so its value must fit in the range -32768 to 32767 wherever it
        // is produced.
        accessFailure = cell.readShort(YoutubeField.ACCESS_FAILURE);
        accessTime = cell.readShort(YoutubeField.ACCESS_TIME);
        playoutCutOff = cell.readShort(YoutubeField.PLAYOUT_CUT_OFF);
        playoutDuration = cell.readShort(YoutubeField.PLAYOUT_DURATION);
        freezingDuration = cell.readShort(YoutubeField.FREEZING_DURATION);
        freezingCount = cell.readShort(YoutubeField.FREEZING_COUNT);
        videoQuality = cell.readShort(YoutubeField.VIDEO_QUALITY);

    }

    public YoutubeTestResult(
        final NCmqAppToolDefsI.enActiveTestResult result,
        final TransportType networkType,
        final Long timeBegin,
        final Long timeFinish,
        final String url,        
        final short accessFailure,
        final short accessTime,
        final short playoutCutOff,
        final short playoutDuration,
        final short freezingDuration,
        final short freezingCount,
        final short videoQuality) {

        // The superclass receives no reader; all values come from the arguments.
        super(null, false, false);
        this.result = result;
        this.networkType = networkType;
        // timeBegin and timeFinish are unboxed directly, so passing null for either throws
        // NullPointerException; callers must supply both.
        this.timeBegin = timeBegin;
        this.timeFinish = timeFinish;
        this.url = url;
        this.accessFailure = accessFailure;
        this.accessTime = accessTime;
        this.playoutCutOff = playoutCutOff;
        this.playoutDuration = playoutDuration;
        this.freezingDuration = freezingDuration;
        this.freezingCount = freezingCount;
        this.videoQuality = videoQuality;

    }

    @Override
    public YoutubeTestResult read( final RecordReader cell ) throws DataException.ReadItemException {
        // Returns a new instance built from the reader; this object's own fields are not
        // consulted.
        return new YoutubeTestResult(cell);
    }

    @Override
    public String getTypeName( ) {
        return "act_youtube";
    }

    @Override
    public String getDisplayName( ) {
        return "yt";
    }

    @Override
    public void write( final RecordWriter cell ) {
        
        // Keep this sequence and these put methods in step with the reader constructor, field for
        // field.
        cell.putEnum(YoutubeField.RESULT, result);
        cell.putEnum(YoutubeField.NETWORK_TYPE, networkType);
        cell.putLong(YoutubeField.TIME_BEGIN, timeBegin);
        cell.putLong(YoutubeField.TIME_FINISH, timeFinish);
        cell.putStringValue(YoutubeField.URL, url);
        cell.putShort(YoutubeField.ACCESS_FAILURE, accessFailure);
        cell.putShort(YoutubeField.ACCESS_TIME, accessTime);
        cell.putShort(YoutubeField.PLAYOUT_CUT_OFF, playoutCutOff);
        cell.putShort(YoutubeField.PLAYOUT_DURATION, playoutDuration);
        cell.putShort(YoutubeField.FREEZING_DURATION, freezingDuration);
        cell.putShort(YoutubeField.FREEZING_COUNT, freezingCount);
        cell.putShort(YoutubeField.VIDEO_QUALITY, videoQuality);

    }

    /**
     * getCode returns id: 20 for NETWORK_TYPE, 225 for URL and 0 for every other field.
     */
    public enum YoutubeField implements Common.HasCode {

        /** {@link NCmqAppToolDefsI.enActiveTestResult} */
        RESULT(false),
        /** {@link TransportType} */
        NETWORK_TYPE(20),
        /** {@link Long} */
        TIME_BEGIN(true),
        /** {@link Long} */
        TIME_FINISH(true),
        /** {@link String} */
        URL(225),
        /**
         * The metric fields, like the timestamps, use the boolean constructor and so report code
         * 0.
         */
        ACCESS_FAILURE(true),
        ACCESS_TIME(true),
        PLAYOUT_CUT_OFF(true),
        PLAYOUT_DURATION(true),
        FREEZING_DURATION(true),
        FREEZING_COUNT(true),
        VIDEO_QUALITY(true);

        static {
            NullableArray.of(values());
        }

        public final int                                id;

        YoutubeField( final boolean isValue ) {
            this.id = 0;
        }

        /**
         * Only NETWORK_TYPE and URL use this constructor, which stores the given code.
         */
        YoutubeField( final int id ) {
            this.id = id;
        }

        @Override
        public int getCode( ) {
            return id;
        }

    }

}
