package de.evnelia;

import android.net.TrafficStats;

/**
 * Keeps the last TrafficStats readings in kB. Each sample method returns a rate since lastTime and
 * stores the raw kB delta in the passed counters.
 */
public class TrafficRateSampler extends TrafficCounters
{
  public long lastTime;
  public float lastWifiRx;
  public float lastMobileRx;
  public float lastWifiTx;
  public float lastMobileTx;

  public TrafficRateSampler()
  {
    super();

    // The division is long division before widening to float, so partial kB are dropped; 3000
    // bytes gives 2.
    this.lastMobileRx = TrafficStats.getMobileRxBytes() / 1024;
    this.lastMobileTx = TrafficStats.getMobileTxBytes() / 1024;
    this.lastWifiRx = (TrafficStats.getTotalRxBytes() - TrafficStats.getMobileRxBytes()) / 1024;
    this.lastWifiTx = (TrafficStats.getTotalTxBytes() - TrafficStats.getMobileTxBytes()) / 1024;
    this.lastTime = System.currentTimeMillis();
  }

  //----------------------------------------

  /**
   * Gibt den Durchsatz für mobilen Datenempfang seit letzter Aufzeichnung zurück
   * @param counters Counter
   * @param sampleTime aktueller Zeitpunkt in ms
   * @return Durchsatz in kb/s
   */
  public float sampleMobileRx(TrafficCounters counters, long sampleTime)
  {
    /* mobilen Empfang erfragen */
    float mobileRx = TrafficStats.getMobileRxBytes() == TrafficStats.UNSUPPORTED ?
                        0 : TrafficStats.getMobileRxBytes() / 1024;

    /* Delta berechnen und in kb/s umrechnen */
    float mobileDelta = (mobileRx - this.lastMobileRx) * 1000;
    // kB delta times 1000 over elapsed ms gives kB/s; 500 kB over 2000 ms gives 250. The sample
    // methods never change lastTime, so all four rates share one start. If the time equals
    // lastTime, float division yields Infinity or NaN and does not throw.
    float mobileDeltaRate = mobileDelta / (sampleTime - this.lastTime);

    // The stored delta is truncated to whole kB.
    counters.setMobileRxDelta((int) (mobileRx - this.lastMobileRx));

    /* Daten zurückspeichern */
    this.lastMobileRx = mobileRx;

    /* In kb/s zurückgeben */
    return mobileDeltaRate;
  }

  /**
   * Gibt den Durchsatz für Wifi-Empfang seit der letzten Aufzeichnung zurück
   * @param counters Counter
   * @param sampleTime aktueller Zeitpunkt in ms
   * @return Durchsatz in kb/s
   */
  public float sampleWifiRx(TrafficCounters counters, long sampleTime)
  {
    /* Totales byte und mobiles byte erfragen */
    float wifiRx = (TrafficStats.getMobileRxBytes() ==
                        TrafficStats.UNSUPPORTED ||
                        TrafficStats.getTotalRxBytes() ==
                        TrafficStats.UNSUPPORTED) ?
                       0 : (TrafficStats.getTotalRxBytes() -
                                TrafficStats.getMobileRxBytes()) / 1024;

    // Wifi is total minus mobile. If either counter is unsupported the reading becomes 0, which
    // gives a negative delta against a nonzero last value.
    float wifiDelta = (wifiRx - this.lastWifiRx) * 1000;
    float wifiRate = wifiDelta / (sampleTime - this.lastTime);

    counters.setWifiRxDelta((int) (wifiRx - this.lastWifiRx));
    this.lastWifiRx = wifiRx;

    return wifiRate;
  }

  /**
   * Gibt den Durchsatz für mobilen Versand seit letzter Aufzeichnung zurück
   * @param counters Counter
   * @param sampleTime aktueller Zeitpunkt in ms
   * @return Durchsatz in kb/s
   */
  public float sampleMobileTx(TrafficCounters counters, long sampleTime)
  {
    float mobileTx = TrafficStats.getMobileTxBytes() == TrafficStats.UNSUPPORTED ?
                        0 : TrafficStats.getMobileTxBytes() / 1024;

    float mobileDelta = (mobileTx - this.lastMobileTx) * 1000;
    float mobileDeltaRate = mobileDelta / (sampleTime - this.lastTime);

    counters.setMobileTxDelta((int) (mobileTx - this.lastMobileTx));
    this.lastMobileTx = mobileTx;

    return mobileDeltaRate;
  }

  /**
   * Gibt den Durchsatz für Versand über WiFi seit der letzten Abfrage zurück
   * @param counters Counter
   * @param sampleTime aktueller Zeitpunkt in ms
   * @return Durchsatz in kb/s
   */
  public float sampleWifiTx(TrafficCounters counters, long sampleTime)
  {
    float wifiTx = (TrafficStats.getTotalTxBytes() ==
                        TrafficStats.UNSUPPORTED ||
                        TrafficStats.getMobileTxBytes() ==
                        TrafficStats.UNSUPPORTED) ?
                       0 :
                       (TrafficStats.getTotalTxBytes() - TrafficStats.getMobileTxBytes()) / 1024;

    float wifiDelta = (wifiTx - this.lastWifiTx) * 1000;
    float wifiDeltaRate = wifiDelta / (sampleTime - this.lastTime);

    counters.setWifiTxDelta((int) (wifiTx - this.lastWifiTx));
    this.lastWifiTx = wifiTx;

    return wifiDeltaRate;
  }

}
