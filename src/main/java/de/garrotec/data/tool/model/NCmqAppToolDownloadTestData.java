/*
 * Adds best and average download figures and a byte count to the shared speed test fields, under
 * the data type "download". It converts to a DownloadResult. The short constructor marks all three
 * figures as absent with Long.MIN_VALUE rather than null.
 */
package de.garrotec.data.tool.model;

import de.evnelia.TrackingState;
import de.evnelia.DownloadResult;

public class NCmqAppToolDownloadTestData extends NCmqAppToolSpeedTestData {
	public final Long downloadBest;
	public final Long downloadAvg;
	public final Long bytes;

	public NCmqAppToolDownloadTestData(int testResult, String networkTypes, String url, Long timeBegin, Long timeFinish,
			Long downloadBest, Long downloadAvg, Long bytes) {

		super("download", testResult, networkTypes, url, timeBegin, timeFinish);
		this.downloadBest = downloadBest;
		this.downloadAvg = downloadAvg;
		this.bytes = bytes;
	}

	public NCmqAppToolDownloadTestData(int testResult, String networkTypes, String url, Long timeBegin, Long timeFinish) {
		super("download", testResult, networkTypes, url, timeBegin, timeFinish);
		// Long.MIN_VALUE is the no-measurement marker here. These fields are non-null after this
		// constructor.
		this.downloadBest = Long.MIN_VALUE;
		this.downloadAvg = Long.MIN_VALUE;
		this.bytes = Long.MIN_VALUE;
	}

	@Override
	public TrackingState.StateBase<?> writeData() {
		// DownloadResult takes bytes before url and the two rates last, so the order differs from
		// the field declarations.
		return new DownloadResult(result, networkType, timeBegin, timeFinish, bytes, url, downloadBest, downloadAvg);
	}
}
