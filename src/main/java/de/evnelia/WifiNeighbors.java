package de.evnelia;

/**
 * Neighbouring wifi networks from a scan.
 */
public final class WifiNeighbors
extends TrackingState.ScalarState
implements TrackingEvents
{
	public enum WifiNeighborField implements Common.HasCode
	{
		SSID(30),
		BSSID(20),
		BSSID2ND(20),
		BSSID_H(128),
		RSSI(true),
		FREQUENCY(true),
		WIFI_STANDARDS(true),
		RESULT_TIME(true),
		RESULT_SIZE(true),
		;


		static { NullableArray.of(WifiNeighborField.values()); }

		public final int size;

		WifiNeighborField(boolean optional) {
			this.size = 0;
		}
		WifiNeighborField(int size) {
			this.size = size;
		}

		@Override public int getCode() {
			return size;
		}
	}


	/**
	 * Each field is kept as its own array and read and written field by field; resultSize is a
	 * separate count.
	 */
	public final String[] ssids;
	public final String[] bssids;
	public final String[] bssid2nds;
	public final String[] bssidHashes;
	public final short[] rssis;
	public final short[] frequencies;
	public final WifiStandard[] wifiStandards;
	public final long[] resultTimes;
	public final short resultSize;


	public WifiNeighbors(String[] ssids, String[] bssids, String[] bssid2nds, String[] bssidHashes
		, short[] rssis, short[] frequencies, WifiStandard[] wifiStandards
		, long[] scanTimes, short resultSize)
	{
		// Uses IdMode NONE, unlike WifiLink, which goes through USE_PARENT.
		super(null, Common.IdMode.NONE, false);

		this.ssids = ssids;
		this.bssids = bssids;
		this.bssid2nds = bssid2nds;
		this.bssidHashes = bssidHashes;
		this.rssis = rssis;
		this.frequencies = frequencies;
		this.wifiStandards = wifiStandards;
		this.resultTimes = scanTimes;
		this.resultSize = resultSize;
	}


	public WifiNeighbors(RecordReader reader)
	throws DataException.ReadItemException
	{
		super(reader, Common.IdMode.NONE, false);

		ssids = reader.readStringArray(WifiNeighborField.SSID);
		bssids = reader.readStringArray(WifiNeighborField.BSSID);
		bssid2nds = reader.readStringArray(WifiNeighborField.BSSID2ND);
		// Hashes are optional, and null or empty arrays skip rehashing. Before version 43 each
		// entry is replaced in place by its SHA-512 hex, so the stored form is always hashed.
		String[] hashes = reader.readOptionalStringArray(WifiNeighborField.BSSID_H);
		if (hashes != null && hashes.length > 0 && reader.getVersion() < 43)
		{
			for (int i=0; i < hashes.length; ++i) {
				hashes[i] = HashUtil.sha512Hex(hashes[i]);
			}
		}
		bssidHashes = hashes;
		rssis = reader.readShortArray(WifiNeighborField.RSSI);
		frequencies = reader.readShortArray(WifiNeighborField.FREQUENCY);
		// Standards exist from version 44; older records leave this array null.
		wifiStandards = reader.getVersion() < 44 ? null
			: reader.readEnumArray(WifiNeighborField.WIFI_STANDARDS, WifiStandard.class);
		resultTimes = reader.readLongArray(WifiNeighborField.RESULT_TIME);
		resultSize = reader.readShort(WifiNeighborField.RESULT_SIZE);
	}


	@Override
	public WifiNeighbors read(RecordReader reader)
	throws DataException.ReadItemException
	{
		return new WifiNeighbors(reader);
	}


	@Override
	public String getTypeName() { return "wifi_nb"; }


	@Override
	public String getSubtitle() { return "nbwifi"; }


	@Override
	public void write(RecordWriter writer)
	{
		writer.putStringsOptional(WifiNeighborField.SSID, ssids);
		writer.putStrings(WifiNeighborField.BSSID, bssids);
		writer.putStrings(WifiNeighborField.BSSID2ND, bssid2nds);
		writer.putStrings(WifiNeighborField.BSSID_H, bssidHashes);
		writer.putShorts(WifiNeighborField.RSSI, rssis);
		writer.putShorts(WifiNeighborField.FREQUENCY, frequencies);
		// WIFI_STANDARD_UNKNOWN is passed as the default for standards, since records older than
		// version 44 carry a null array here.
		writer.putEnums(WifiNeighborField.WIFI_STANDARDS, wifiStandards, WifiStandard.WIFI_STANDARD_UNKNOWN);
		writer.putLongs(WifiNeighborField.RESULT_TIME, resultTimes);
		writer.putShort(WifiNeighborField.RESULT_SIZE, resultSize);
	}


	/**
	 * Read from Common.ALLOWED. On a DataException it stays null when assertions are off.
	 */
	public static final WifiNeighbors defaultInstance;

	static
	{
		WifiNeighbors instance = null;
		try
		{
			instance = new WifiNeighbors(Common.ALLOWED);
		}
		catch (DataException e)
		{
			assert false;
		}
		defaultInstance = instance;
	}
}
