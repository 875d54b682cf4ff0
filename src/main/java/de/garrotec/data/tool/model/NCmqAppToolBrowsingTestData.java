/*
 * Carries one browsing test's outcome for the data type "browsing" and turns it into a
 * BrowsingResult. One constructor takes raw codes: an int result and a network name. It converts
 * them through enActiveTestResult.getByValue and TransportType.fromName and keeps the per-URL
 * measurement arrays. The other takes typed values and leaves every measurement array null.
 * writeData passes the fields in the order result, network, times, urls, then the four measurement
 * arrays.
 */
package de.garrotec.data.tool.model;

import de.evnelia.BrowsingResult;
import de.evnelia.TrackingState;
import de.evnelia.TransportType;

@SuppressWarnings("unused")
public class NCmqAppToolBrowsingTestData extends NCmqAppToolData {
    public final NCmqAppToolDefsI.enActiveTestResult testResult;
    public final TransportType networkTypes;
    public final Long timeBegin;
    public final Long timeFinish;
    public final String[] url;            // список URL
    public final int[] latency;        // список latency
    public final int[] loadingRatio;
    public final int[] loadingTime;
    public final int[] downloadSize;

    public NCmqAppToolBrowsingTestData(int testResult, String networkTypes, String[] url, Long timeBegin, Long timeFinish,
            int[] latency, int[] loadingRatio, int[] loadingTime, int[] downloadSize) {

        super("browsing");
        // An unknown or non-positive code becomes UNKNOWN. For example, 2 gives FAILED and 9 gives
        // UNKNOWN.
        this.testResult = NCmqAppToolDefsI.enActiveTestResult.getByValue(testResult);
        this.networkTypes = TransportType.fromName(networkTypes);
        // Stores the caller's array references as given, so later changes to those arrays are
        // visible here.
        this.url = url;
        this.timeBegin = timeBegin;
        this.timeFinish = timeFinish;
        this.latency = latency;
        this.loadingRatio = loadingRatio;
        this.loadingTime = loadingTime;
        this.downloadSize = downloadSize;
    }

    public NCmqAppToolBrowsingTestData(NCmqAppToolDefsI.enActiveTestResult testResult, TransportType networkTypes, String[] url, Long timeBegin, Long timeFinish) {
        super("browsing");
        this.testResult = testResult;
        this.networkTypes = networkTypes;
        this.url = url;
        this.timeBegin = timeBegin;
        this.timeFinish = timeFinish;
        this.latency = null;
        this.loadingRatio = null;
        this.loadingTime = null;
        this.downloadSize = null;
    }

    @Override
    public TrackingState.StateBase<?> writeData() {
        return new BrowsingResult(testResult, networkTypes, timeBegin, timeFinish, url, latency, loadingRatio, loadingTime, downloadSize);
    }
}
