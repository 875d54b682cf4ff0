/*
 * Adds best and average latency to the shared speed test fields, under the data type "ping", and
 * converts to a PingResult. The short constructor sets both latencies to NaN to mean no
 * measurement.
 */
package de.garrotec.data.tool.model;

import de.evnelia.TrackingState;
import de.evnelia.PingResult;

public class NCmqAppToolPingTestData extends NCmqAppToolSpeedTestData {
	public final Double latencyBest;
	public final Double latencyAvg;

	public NCmqAppToolPingTestData(int testResult, String networkTypes, String url, Long timeBegin, Long timeFinish,
			Double latencyBest, Double latencyAvg) {

		super("ping", testResult, networkTypes, url, timeBegin, timeFinish);
		this.latencyBest = latencyBest;
		this.latencyAvg = latencyAvg;
	}

	public NCmqAppToolPingTestData(int testResult, String networkTypes, String url, Long timeBegin, Long timeFinish) {
		super("ping", testResult, networkTypes, url, timeBegin, timeFinish);
		// NaN, not null, marks the missing values, so these fields are never null after this
		// constructor.
		this.latencyBest = Double.NaN;
		this.latencyAvg = Double.NaN;
	}

	@Override
	public TrackingState.StateBase<?> writeData() {
		return new PingResult(result, networkType, timeBegin, timeFinish, url, latencyBest, latencyAvg);
	}
}
