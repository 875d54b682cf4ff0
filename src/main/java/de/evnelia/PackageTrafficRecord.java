/*
 * Serializable record of one package's received and sent traffic in kilobytes, split into wifi and
 * mobile. The reader constructor and write walk the PackageTrafficField entries in the same order,
 * so a change to one must be mirrored in the other. read creates a fresh record from a reader, and
 * a second constructor builds one from given values.
 */
package de.evnelia;

/**
 * Traffic-Infos zu einem installierten Paket.
 */
public final class PackageTrafficRecord extends TrackingState.ScalarState
{

  public static final PackageTrafficRecord EMPTY;

  /**
   * EMPTY comes from the reader constructor with Common.ALLOWED. A DataException trips the
   * assertion; with assertions off it leaves EMPTY null.
   */
  static
  {
    PackageTrafficRecord empty;
    try
    {
      empty = new PackageTrafficRecord(Common.ALLOWED);
    }
    catch (DataException ex)
    {
      assert false;
      empty = null;
    }
    EMPTY = empty;
  }

  public PackageTrafficRecord(RecordReader reader) throws DataException.ReadItemException
  {
    super(reader, Common.IdMode.NONE, true);

    // The package name may be absent and then stays null; the four kilobyte figures follow in
    // field order.
    this.packageName = reader.readOptionalString(PackageTrafficField.PACKAGE);
    this.wifiRxKb = reader.readFloatValue(PackageTrafficField.WIFI_RX_KB);
    this.wifiTxKb = reader.readFloatValue(PackageTrafficField.WIFI_TX_KB);
    this.mobileRxKb = reader.readFloatValue(PackageTrafficField.MOBILE_RX_KB);
    this.mobileTxKb = reader.readFloatValue(PackageTrafficField.MOBILE_TX_KB);
  }

  //-----------------------------------------------------

  public enum PackageTrafficField implements Common.HasCode
  {
    PACKAGE(50),
    WIFI_RX_KB,
    WIFI_TX_KB,
    MOBILE_RX_KB,
    MOBILE_TX_KB,
    ;

    static
    {
      NullableArray.of(values());
    }

    /**
     * Reported through getCode(). PACKAGE is limited to 50, and the other fields use 0.
     */
    public final int maxLength;

    PackageTrafficField(int maxLength)
    {
      this.maxLength = maxLength;
    }

    PackageTrafficField()
    {
      this(0);
    }

    @Override
    public int getCode()
    {
      return this.maxLength;
    }
  }

  //------------------------------------------------------

  public final String packageName;
  public final float wifiRxKb;
  public final float wifiTxKb;
  public final float mobileRxKb;
  public final float mobileTxKb;

  //------------------------------------------------------

  public PackageTrafficRecord(String packageName, float wifiRxKb, float wifiTxKb, float mobileRxKb,
                              float mobileTxKb)
  {

    // Built without a reader; every value comes from the arguments.
    super(null, Common.IdMode.NONE, true);

    this.packageName = packageName;
    this.wifiRxKb = wifiRxKb;
    this.wifiTxKb = wifiTxKb;
    this.mobileRxKb = mobileRxKb;
    this.mobileTxKb = mobileTxKb;
  }

  @Override
  public void write(RecordWriter writer)
  {
    writer.putStringValue(PackageTrafficField.PACKAGE, this.packageName);
    writer.putFloat(PackageTrafficField.WIFI_RX_KB, this.wifiRxKb);
    writer.putFloat(PackageTrafficField.WIFI_TX_KB, this.wifiTxKb);
    writer.putFloat(PackageTrafficField.MOBILE_RX_KB, this.mobileRxKb);
    writer.putFloat(PackageTrafficField.MOBILE_TX_KB, this.mobileTxKb);
  }

  @Override
  public PackageTrafficRecord read(RecordReader reader) throws DataException.ReadItemException
  {
    return new PackageTrafficRecord(reader);
  }

  @Override
  public String getTypeName()
  {
    return "traffic_details";
  }

  @Override
  public String getDisplayName()
  {
    return "trxd";
  }
}
