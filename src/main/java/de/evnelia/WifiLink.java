/*
 * Holds one wifi connection state that is read from or written to a log record and can be turned
 * into tool data. The reading constructor adapts to the log's format version. For older logs,
 * fields added later are left null or WIFI_STANDARD_UNKNOWN and older BSSID hashes are converted,
 * so each instance holds the current form. write stores all eleven fields whatever version the
 * record came from, and toToolData passes on a subset.
 */
package de.evnelia;

import de.garrotec.data.tool.model.NCmqAppToolData;
import de.garrotec.data.tool.model.NCmqAppToolWifiData;

/**
 * Scalar wifi child of a state record. It passes hasSubtype false, so its id mode is USE_PARENT.
 */
public final class WifiLink
extends TrackingState.ScalarState
implements TrackingEvents
{
	public enum WifiField implements Common.HasCode
	{
		SSID(30),
		BSSID(20),
		BSSID2ND(20),
		BSSID_H(128),
		IP4(16),
		IP6(20),
		RSSI(true),
		LINK_SPEED(true),
		FREQUENCY(true),
		SUPP_STATE(true),
		WIFI_STANDARD(true),
		;


		static { NullableArray.of(WifiField.values()); }

		public final int size;

		WifiField(boolean optional) {
			this.size = 0;
		}
		WifiField(int size) {
			this.size = size;
		}

		/**
		 * Returns the declared size, for example 30 for SSID and 0 for RSSI; the boolean
		 * constructor's flag leaves no trace.
		 */
		@Override public int getCode() {
			return size;
		}
	}


	public final String ssid;
	public final String bssid;
	public final String bssid2nd;
	public final String bssidHash;
	public final String ip4;
	public final String ip6;
	public final short rssi;
	public final short linkSpeed;
	public final short frequency;
	public final WifiState supplicantState;
	public final WifiStandard wifiStandard;


	public WifiLink(RecordReader reader)
	throws DataException.ReadItemException
	{
		super(reader, false, false);

		ssid = reader.readOptionalString(WifiField.SSID);
		bssid = reader.readOptionalString(WifiField.BSSID);
		// BSSID2ND is stored from version 32; older records give null.
		bssid2nd = reader.getVersion() < 32 ? null
				: reader.readOptionalString(WifiField.BSSID2ND);
		// Before version 43 the stored value is hashed here to SHA-512 hex, so bssidHash always
		// holds the hashed form and write stores it unchanged.
		String hash = reader.readRawString(WifiField.BSSID_H);
		if (reader.getVersion() < 43)
		{
			hash = HashUtil.sha512Hex(hash);
		}
		bssidHash = hash;
		// Any IP4 text that does not fully match IPV4_STRICT becomes null.
		ip4 = sanitizeIp4(reader.readText(WifiField.IP4));
		// Unlike IP4, the IP6 text gets no pattern check here.
		ip6 = reader.readName(WifiField.IP6);
		rssi = reader.readShort(WifiField.RSSI);
		linkSpeed = reader.readShort(WifiField.LINK_SPEED);
		frequency = reader.readShort(WifiField.FREQUENCY);
		supplicantState = reader.readEnum(WifiField.SUPP_STATE, WifiState.class);
		// The wifi standard is stored from version 44; older records get WIFI_STANDARD_UNKNOWN.
		wifiStandard = reader.getVersion() < 44 ? WifiStandard.WIFI_STANDARD_UNKNOWN
			: reader.readEnum(WifiField.WIFI_STANDARD, WifiStandard.class);
	}


	/**
	 * freq and wifiStd are stored as frequency and wifiStandard.
	 */
	public WifiLink(String ssid, String bssid, String bssid2nd, String bssidHash
		, String ip4, String ip6, short rssi, short linkSpeed, short freq
		, WifiState supplicantState, WifiStandard wifiStd)
	{
		// Built in memory with no reader; values are stored as given, so ip4 here does not pass
		// through sanitizeIp4.
		super(null, false, false);

		this.ssid = ssid;
		this.bssid = bssid;
		this.bssid2nd = bssid2nd;
		this.bssidHash = bssidHash;
		this.ip4 = ip4;
		this.ip6 = ip6;
		this.rssi = rssi;
		this.linkSpeed = linkSpeed;
		this.frequency = freq;
		this.supplicantState = supplicantState;
		this.wifiStandard = wifiStd;
	}


	@Override
	public WifiLink read(RecordReader reader)
	throws DataException.ReadItemException
	{
		return new WifiLink(reader);
	}


	@Override
	public String getTypeName() { return "wifi"; }

	@Override
	public void write(RecordWriter writer)
	{
		// Fields are written in the order the reading constructor reads them; moving one here
		// needs the same move there, together with its version check.
		writer.putStringValue(WifiField.SSID, ssid);
		writer.putStringValue(WifiField.BSSID, bssid);
		writer.putStringValue(WifiField.BSSID2ND, bssid2nd);
		writer.putStringValue(WifiField.BSSID_H, bssidHash);
		writer.putRawString(WifiField.IP4, ip4);
		writer.putOptionalString(WifiField.IP6, ip6);
		writer.putShort(WifiField.RSSI, rssi);
		writer.putShort(WifiField.LINK_SPEED, linkSpeed);
		writer.putShort(WifiField.FREQUENCY, frequency);
		writer.putEnum(WifiField.SUPP_STATE, supplicantState);
		writer.putEnum(WifiField.WIFI_STANDARD, wifiStandard);
	}


	/**
	 * Passes on only ssid, ip4, rssi, link speed and frequency. BSSIDs, hashes and states are left
	 * out.
	 */
	public NCmqAppToolData toToolData()
	{
		NCmqAppToolWifiData toolData = new NCmqAppToolWifiData();
		toolData.setSsid(ssid);
		toolData.setIp4(ip4);
		toolData.setRssi(rssi);
		toolData.setSpeed(linkSpeed);
		toolData.setFreq(frequency);

		return toolData;
	}


	/**
	 * Returns the input only on a full IPV4_STRICT match; null or any other text gives null.
	 */
	public final String sanitizeIp4(String ip4) {
		// final keeps the method from being overridden, which matters because the reading
		// constructor calls it before the object is fully built.
		return ip4 == null || !IPV4_STRICT.matcher(ip4).matches() ? null : ip4;
	}


	/**
	 * Read from Common.ALLOWED. On a DataException it stays null when assertions are off.
	 */
	public static final WifiLink defaultInstance;

	static
	{
		WifiLink instance = null;
		try
		{
			// Common.ALLOWED serves as the reader, so its getVersion decides which version
			// branches of the reading constructor run for the default.
			instance = new WifiLink(Common.ALLOWED);
		}
		catch (DataException e)
		{
			assert false;
		}
		defaultInstance = instance;
	}
}
