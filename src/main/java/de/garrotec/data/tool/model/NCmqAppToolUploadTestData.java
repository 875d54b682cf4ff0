/*
 * Upload speed-test sample tagged "upload" that turns itself into an UploadTestResult through
 * writeData. One constructor takes the measured values, and the other fills them with
 * Long.MIN_VALUE.
 */
package de.garrotec.data.tool.model;

import de.evnelia.TrackingState;
import de.evnelia.UploadTestResult;

public class NCmqAppToolUploadTestData extends NCmqAppToolSpeedTestData {

    public final Long uploadBest;
    public final Long uploadAvg;
    public final Long bytes;

    public NCmqAppToolUploadTestData(int result, String networkType, String url, Long timeBegin, Long timeFinish, Long uploadBest, Long uploadAvg, Long bytes) {
        super("upload", result, networkType, url, timeBegin, timeFinish);
        this.uploadBest = uploadBest;
        this.uploadAvg = uploadAvg;
        this.bytes = bytes;
    }

    /**
     * Used when there are no measurements: the three Long fields get Long.MIN_VALUE rather than
     * null, so writeData passes that value on.
     */
    public NCmqAppToolUploadTestData(int result, String networkType, String url, Long timeBegin, Long timeFinish) {
        super("upload", result, networkType, url, timeBegin, timeFinish);
        this.uploadBest = Long.MIN_VALUE;
        this.uploadAvg = Long.MIN_VALUE;
        this.bytes = Long.MIN_VALUE;
    }

    @Override
    public TrackingState.StateBase<?> writeData() {
        // The argument order differs from the constructor's: bytes and url come right after
        // timeFinish here.
        return new UploadTestResult(result, networkType, timeBegin, timeFinish, bytes, url, uploadBest, uploadAvg);
    }
}
