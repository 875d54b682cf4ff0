/*
 * Mutable holder for one traffic measurement: the network type, a start time, an interval, the
 * throughput start time, and the received and sent deltas for wifi and mobile. Each value can be
 * read and written through its matching getter and setter or through its public field.
 */
package de.evnelia;

public class TrafficCounters
{

  public NetworkType networkType;

  public long startTime;

  /**
   * The deltas are ints. TrafficRateSampler stores kilobyte differences here, truncated to int.
   */
  public int interval,
                  wifiTxDelta,
                  mobileTxDelta,
                  wifiRxDelta,
                  mobileRxDelta;

  public long throughputStartTime;

  public void setNetworkType(NetworkType networkType)
  {
    this.networkType = networkType;
  }

  public NetworkType getNetworkType()
  {
    return this.networkType;
  }

  public int getMobileRxDelta()
  {
    return this.mobileRxDelta;
  }

  public int getMobileTxDelta()
  {
    return this.mobileTxDelta;
  }

  public int getWifiRxDelta()
  {
    return this.wifiRxDelta;
  }

  public int getWifiTxDelta()
  {
    return this.wifiTxDelta;
  }

  public void setMobileRxDelta(int mobileRxDelta)
  {
    this.mobileRxDelta = mobileRxDelta;
  }

  public void setMobileTxDelta(int mobileTxDelta)
  {
    this.mobileTxDelta = mobileTxDelta;
  }

  public void setWifiRxDelta(int wifiRxDelta)
  {
    this.wifiRxDelta = wifiRxDelta;
  }

  public void setWifiTxDelta(int wifiTxDelta)
  {
    this.wifiTxDelta = wifiTxDelta;
  }

  public long getStartTime()
  {
    return this.startTime;
  }

  public int getInterval()
  {
    return this.interval;
  }

  public void setInterval(int interval)
  {
    this.interval = interval;
  }

  public void setStartTime(long startTime)
  {
    this.startTime = startTime;
  }

  public long getThroughputStartTime()
  {
    return this.throughputStartTime;
  }

  public void setThroughputStartTime(long throughputStartTime)
  {
    this.throughputStartTime = throughputStartTime;
  }

}
