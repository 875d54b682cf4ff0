/*
 * Serializable traffic sample holding a time in seconds, total and mobile received and sent
 * kilobytes, and raw byte counters, as a list state of per-package PackageTrafficRecord entries.
 * The reader constructor and write follow TrafficField order. Byte counters exist only in streams
 * newer than version 13, and older streams get Long.MIN_VALUE as the unknown marker. toData copies
 * the total kilobyte figures into the tool data model.
 */
package de.evnelia;

import de.garrotec.data.tool.model.NCmqAppToolData;
import de.garrotec.data.tool.model.NCmqAppToolTrafficData;

public final class TrafficSample extends TrackingState.ListState<PackageTrafficRecord>
{
  public enum TrafficField implements Common.HasCode
  {
    DTIME_SEC,
    ALL_RX_KB,
    ALL_TX_KB,
    MOBILE_RX_KB,
    MOBILE_TX_KB, 
    CNT_ALL_RX_B,
    CNT_ALL_TX_B,
    CNT_MOBILE_RX_B,
    CNT_MOBILE_TX_B;

    static
    {
      NullableArray.of(values());
    }

    /**
     * No traffic field has a length limit, so every code is 0.
     */
    @Override
    public int getCode()
    {
      return 0;
    }
  }

  public final float allRxKb;
  public final float allTxKb;
  public final float mobileRxKb;
  public final float mobileTxKb;
  public final int timeSec;
  
  public final long allRxBytes;
  public final long allTxBytes;
  public final long mobileRxBytes;
  public final long mobileTxBytes;

  //---------------------------

  public static final TrafficSample EMPTY;

  /**
   * EMPTY comes from the reader constructor with Common.ALLOWED. A DataException trips the
   * assertion; with assertions off it leaves EMPTY null.
   */
  static
  {
    TrafficSample empty;
    try
    {
      empty = new TrafficSample(Common.ALLOWED);
    }
    catch (DataException ex)
    {
      assert false;
      empty = null;
    }
    EMPTY = empty;
  }

  public TrafficSample(RecordReader reader) throws DataException.ReadItemException
  {
    super(reader);

    this.timeSec = reader.readInt(TrafficField.DTIME_SEC);
    this.allRxKb = reader.readFloatValue(TrafficField.ALL_RX_KB);
    this.allTxKb = reader.readFloatValue(TrafficField.ALL_TX_KB);
    this.mobileRxKb = reader.readFloatValue(TrafficField.MOBILE_RX_KB);
    this.mobileTxKb = reader.readFloatValue(TrafficField.MOBILE_TX_KB);

    // Streams at version 13 or below hold no byte counters. They are not read there, and
    // Long.MIN_VALUE marks each one as unknown.
    boolean hasByteCounters = reader.getVersion() > 13;
    
    this.allRxBytes = hasByteCounters ? reader.readLongValue(TrafficField.CNT_ALL_RX_B) : Long.MIN_VALUE;
    this.allTxBytes = hasByteCounters ? reader.readLongValue(TrafficField.CNT_ALL_TX_B) : Long.MIN_VALUE;
    
    this.mobileRxBytes = hasByteCounters ? reader.readLongValue(TrafficField.CNT_MOBILE_RX_B) : Long.MIN_VALUE;
    this.mobileTxBytes = hasByteCounters ? reader.readLongValue(TrafficField.CNT_MOBILE_TX_B) : Long.MIN_VALUE;
  }

  //---------------------------

  public TrafficSample(int timeSec, float allRxKb, float allTxKb, float mobileRxKb, float mobileTxKb,
                       long allRxBytes, long allTxBytes, long mobileRxBytes, long mobileTxBytes)
  {
    // Built without a reader; every value, including the byte counters, comes from the arguments.
    super(null);

    this.timeSec = timeSec;
    this.allRxKb = allRxKb;
    this.allTxKb = allTxKb;
    this.mobileRxKb = mobileRxKb;
    this.mobileTxKb = mobileTxKb;
    
    this.allRxBytes = allRxBytes;
    this.allTxBytes = allTxBytes;
    
    this.mobileRxBytes = mobileRxBytes;
    this.mobileTxBytes = mobileTxBytes;
  }

  @Override
  public void write(RecordWriter writer)
  {
    writer.putInt(TrafficField.DTIME_SEC, this.timeSec);
    writer.putFloat(TrafficField.ALL_RX_KB, this.allRxKb);
    writer.putFloat(TrafficField.ALL_TX_KB, this.allTxKb);
    writer.putFloat(TrafficField.MOBILE_RX_KB, this.mobileRxKb);
    writer.putFloat(TrafficField.MOBILE_TX_KB, this.mobileTxKb);
    // Byte counters are always written, including any Long.MIN_VALUE markers carried over from
    // records read from older streams.
    writer.putLongValue(TrafficField.CNT_ALL_RX_B, this.allRxBytes);
    writer.putLongValue(TrafficField.CNT_ALL_TX_B, this.allTxBytes);
    writer.putLongValue(TrafficField.CNT_MOBILE_RX_B, this.mobileRxBytes);
    writer.putLongValue(TrafficField.CNT_MOBILE_TX_B, this.mobileTxBytes);
  }

  @Override
  public TrafficSample read(RecordReader reader) throws DataException.ReadItemException
  {
    return new TrafficSample(reader);
  }

  @Override
  public String getTypeName()
  {
    return "traffic";
  }
  
  @Override
  public String getDisplayName()
  {
    return "trx";
  }

  //----------------------------------------

  public NCmqAppToolData toData()
  {
    // Only the total sent and received kilobyte figures are passed on. The mobile figures, the
    // byte counters and the time are not carried into the result.
    NCmqAppToolTrafficData ret = new NCmqAppToolTrafficData();
    ret.setBytesTx(this.allTxKb);
    ret.setBytesRx(this.allRxKb);
    return ret;
  }
}
