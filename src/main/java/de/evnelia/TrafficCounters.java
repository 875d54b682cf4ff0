package de.evnelia;

/**
 * Plain mutable holder with no synchronization.
 */
public class TrafficCounters
{

  public NetworkType callback;

  public long elapsedMs;

  /**
   * The delta fields are whole kB, truncated from float differences by TrafficRateSampler. They
   * stay 0 until a sample method sets them.
   */
  public int interval,
                  wifiTxDelta,
                  mobileTxDelta,
                  wifiRxDelta,
                  mobileRxDelta;

  public long totalBytes;

  public void setCallback(NetworkType networkType)
  {
    this.callback = networkType;
  }

  public NetworkType getCallback()
  {
    return this.callback;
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

  public long getElapsedMs()
  {
    return this.elapsedMs;
  }

  public int getInterval()
  {
    return this.interval;
  }

  public void setInterval(int val)
  {
    this.interval = val;
  }

  public void setElapsedMs(long l)
  {
    this.elapsedMs = l;
  }

  public long getTotalBytes()
  {
    return this.totalBytes;
  }

  public void setTotalBytes(long totalBytes2)
  {
    this.totalBytes = totalBytes2;
  }

}
