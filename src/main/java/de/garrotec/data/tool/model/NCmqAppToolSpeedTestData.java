/*
 * Shared fields of active speed tests: result, network type, target URL and start and finish
 * times. Subclasses pass their own type tag, and the raw result code and network name are
 * converted on construction.
 */
package de.garrotec.data.tool.model;

import de.evnelia.TransportType;

@SuppressWarnings("unused")
public class NCmqAppToolSpeedTestData extends NCmqAppToolData {
	public NCmqAppToolDefsI.enActiveTestResult result;
	public TransportType networkType;
	public String url;
	public Long timeBegin;
	public Long timeFinish;

	/**
	 * Leaves every field null and tags the record "speedTest".
	 */
	public NCmqAppToolSpeedTestData() {
		super("speedTest");
	}

	public NCmqAppToolSpeedTestData(String dataType, int testResult, String networkTypes, String url, Long timeBegin, Long timeFinish) {
		super(dataType);
		// Non-positive or unmatched codes become UNKNOWN. The network name is resolved through
		// TransportType.fromName.
		this.result = NCmqAppToolDefsI.enActiveTestResult.getByValue(testResult);
		this.networkType = TransportType.fromName(networkTypes);
		this.url = url;
		this.timeBegin = timeBegin;
		this.timeFinish = timeFinish;
	}
}
