/*
 * Video playback test sample tagged "youtube" whose seven short metrics are final and set once in
 * a constructor. writeData copies them, with the inherited result, network, timing and url fields,
 * into a YoutubeTestResult. The five-argument constructor fills every metric with Short.MIN_VALUE.
 */
package de.garrotec.data.tool.model;

import de.evnelia.TrackingState;
import de.evnelia.YoutubeTestResult;

public class NCmqAppToolYoutubeData extends NCmqAppToolSpeedTestData {

    /**
     * These are primitive shorts, so unlike the Wi-Fi sample they can never hold null; the
     * five-argument constructor puts Short.MIN_VALUE (-32768) in place of a value.
     */
    public final short accessFailure;
    public final short accessTime;
    public final short playoutCutOff;
    public final short playoutDuration;
    public final short freezingDuration;
    public final short freezingCount;
    public final short videoQuality;

    /**
     * The parameter order matches both the field order and the order in which writeData passes the
     * fields on. Because all seven have the same type, swapping two of them still compiles.
     */
    public NCmqAppToolYoutubeData(int resultType, String networkType, String url, Long timeBegin, Long timeFinish,
                                  short accessFailure, short accessTime, short playoutCutOff, short playoutDuration,
                                  short freezingDuration, short freezingCount, short videoQuality) {
        super("youtube", resultType, networkType, url, timeBegin, timeFinish);
        this.accessFailure = accessFailure;
        this.accessTime = accessTime;
        this.playoutCutOff = playoutCutOff;
        this.playoutDuration = playoutDuration;
        this.freezingDuration = freezingDuration;
        this.freezingCount = freezingCount;
        this.videoQuality = videoQuality;
    }

    public NCmqAppToolYoutubeData(int resultType, String networkType, String url, Long timeBegin, Long timeFinish) {
        super("youtube", resultType, networkType, url, timeBegin, timeFinish);
        this.accessFailure = Short.MIN_VALUE;
        this.accessTime = Short.MIN_VALUE;
        this.playoutCutOff = Short.MIN_VALUE;
        this.playoutDuration = Short.MIN_VALUE;
        this.freezingDuration = Short.MIN_VALUE;
        this.freezingCount = Short.MIN_VALUE;
        this.videoQuality = Short.MIN_VALUE;
    }

    @Override
    public TrackingState.StateBase<?> writeData() {
        return new YoutubeTestResult(result, networkType, timeBegin, timeFinish, url,
                accessFailure, accessTime, playoutCutOff, playoutDuration, freezingDuration, freezingCount, videoQuality);
    }
}
