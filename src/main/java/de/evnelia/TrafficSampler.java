/*
 * Reads the device traffic counters and turns each pair of consecutive snapshots into a
 * TrafficSample with total, mobile and per-package deltas. takeSample holds its snapshot as
 * pending, and stSampleFinish makes it the new baseline and saves it to the cache only after
 * success. start restores the baseline from the cache, and stop clears it and deletes the cache.
 * closingFile separately asks NetworkStatsManager for each uid's wifi and mobile buckets over the
 * file's time range and writes one TrafficResult per package.
 */
package de.evnelia;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.net.ConnectivityManager;
import android.net.TrafficStats;
import android.os.Build;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public final class TrafficSampler extends AbstractSampleListener {

  /**
   * pendingSample holds the snapshot from the latest takeSample until stSampleFinish decides on
   * it. lastSample is the baseline that deltas are measured against.
   */
  public NetStatsHelper.TrafficSnapshot pendingSample, lastSample;
  public boolean started;
  public final ObjectCache snapshotCache;


  public TrafficSampler() {
    // The second argument is 18,000,000 ms, that is 5 hours.
    snapshotCache = new ObjectCache("NCsysStateDevTraffic", 5 * 60 * 60 * 1000L);
  }


  /**
   * A repeated call does nothing. Reading the cached snapshot lets the first delta after a restart
   * use the earlier baseline.
   */
  @Override
  public void start() {
    if (started) {
      return;
    }
    started = true;
    stPrepare();
    lastSample = (NetStatsHelper.TrafficSnapshot) snapshotCache.readObject();
  }


  /**
   * After stop, no baseline remains, so the first takeSample after the next start returns null.
   */
  @Override
  public void stop() {
    if (!started) {
      return;
    }
    started = false;
    pendingSample = lastSample = null;
    snapshotCache.delete();
  }


  /**
   * The entry may be null when takeSample has no baseline or the counters are unsupported.
   */
  @Override
  public void stAddSample(final SystemStateMonitor monitor, final TrackingState stateData) {
    monitor.addEntry(stateData, takeSample(stateData.getStartTime()));
  }


  /**
   * On failure, the pending snapshot is dropped and the baseline is kept, so the next delta spans
   * the longer interval.
   */
  @Override
  public void stSampleFinish(final boolean success) {
    if (success) {
      lastSample = pendingSample;
      snapshotCache.writeObject(lastSample);
    }
    pendingSample = null;
  }


  @Override
  @TargetApi(23)
  @SuppressLint({ "HardwareIds", "MissingPermission" })
  public void closingFile(final RecordWriter writer, final long timeBegin, final long timeFinish) {
    if (Build.VERSION.SDK_INT < 21) {
      // under API21: network traffic stats not supported
      return;
    }
    if (!AppContext.hasPermission(AppContext.Permission.READ_PHONE_STATE)) {
      return;
    }

    // query + process data
    SparseArray<String> uidNames = ActivityMapper.getUidNames();
    // Only these uids are queried, and their names come from uidNames.
    int[] uids = ActivityMapper.fillUidNames(uidNames);

    NetworkStatsManager statsManager = AppContext.getNetworkStatsManager();
    // Each uid's buckets are added to this list after they are processed, and the same list is
    // passed to every query.
    List<NetworkStats.Bucket> unclosed = new ArrayList<>(100);
    try {
      // The mobile query uses the subscriber id, while the wifi query passes null.
      String subscriberId = AppContext.getDefaultTelephonyManager().getSubscriberId();
      for (int uid : uids) {
        Map<String, NetworkStats.Bucket> wifiTraffic = NetStatsHelper.queryBuckets(unclosed, statsManager, ConnectivityManager.TYPE_WIFI, null, timeBegin,
          timeFinish, uid);
        Map<String, NetworkStats.Bucket> mobileTraffic = NetStatsHelper.queryBuckets(unclosed, statsManager, ConnectivityManager.TYPE_MOBILE, subscriberId, timeBegin,
          timeFinish, uid);
        // A failed query gives null and, like a SecurityException, skips the remaining uids.
        if (wifiTraffic == null || mobileTraffic == null)
          break;

        // The TreeSet merges the package names of both maps in sorted order, so a package that has
        // both wifi and mobile buckets is written once.
        Set<String> names = new TreeSet<>();
        names.addAll(wifiTraffic.keySet());
        names.addAll(mobileTraffic.keySet());

        for (String packageName : names) {
          NetworkStats.Bucket wifi = wifiTraffic.get(packageName), mobile = mobileTraffic.get(packageName);
          // The time range comes from the wifi bucket when there is one, otherwise from the mobile
          // bucket.
          NetworkStats.Bucket timeRanges = wifi != null ? wifi : mobile;

          assert timeRanges != null;
          long start = timeRanges.getStartTimeStamp(), finish = timeRanges.getEndTimeStamp();

          // A side without a bucket counts as 0 kilobytes.
          float wifiRx = (wifi == null) ? 0f : NetStatsHelper.toKilobytes(wifi.getRxBytes());
          float wifiTx = (wifi == null) ? 0f : NetStatsHelper.toKilobytes(wifi.getTxBytes());
          float mobileRx = (mobile == null) ? 0f : NetStatsHelper.toKilobytes(mobile.getRxBytes());
          float mobileTx = (mobile == null) ? 0f : NetStatsHelper.toKilobytes(mobile.getTxBytes());

          // Each block is tagged with the uid's name from uidNames.
          writer.writeBlock(new TrafficResult(uidNames.get(uid), start, finish, wifiRx, wifiTx, mobileRx, mobileTx));
        }

        NetStatsHelper.addAllBuckets(unclosed, wifiTraffic);
        NetStatsHelper.addAllBuckets(unclosed, mobileTraffic);
      }
    } catch (SecurityException xc) {
      Logger.warning("NCsysStateDevTraffic", xc);
    }
  }


  /**
   * A negative total receive counter means the counters are unsupported, so both snapshots are
   * cleared and null is returned. Otherwise the new snapshot becomes pending, and null is returned
   * while no baseline exists. Once a baseline exists, the result holds total and mobile deltas in
   * kilobytes plus child records for changed packages.
   */
  public final TrafficSample takeSample(final long stateStart) {
    long allRx, allTx, mobileRx, mobileTx;
    allRx = TrafficStats.getTotalRxBytes();
    allTx = TrafficStats.getTotalTxBytes();
    mobileRx = TrafficStats.getMobileRxBytes();
    mobileTx = TrafficStats.getMobileTxBytes();

    if (allRx < 0) { // no support
      pendingSample = lastSample = null;
      return null;
    }

    SparseArray<String> uidNames = ActivityMapper.getUidNames();
    ActivityMapper.fillUidNames(uidNames);

    Map<String, NetStatsHelper.PackageTraffic> packageTraffic = NetStatsHelper.readXtPackageTraffic(uidNames);

    NetStatsHelper.TrafficSnapshot last = this.lastSample;
    NetStatsHelper.TrafficSnapshot current = new NetStatsHelper.TrafficSnapshot(stateStart, allRx, allTx, mobileRx, mobileTx, this.lastSample, packageTraffic);
    pendingSample = current;
    if (last == null) {
      return null;
    }

    // create delta data
    int deltaSeconds = (int) Math.round((current.start - last.start) * 0.001);
    long interval = current.start - last.start;

    // An interval that is not positive yields no sample, but the current snapshot stays pending.
    if (interval <= 0) {
      return null;
    }
    if (deltaSeconds == 0) {
      deltaSeconds = (interval > 0) ? 1 : -1;
    }

    float totalRx, totalTx, mobRx, mobTx;

    // If either total delta is NaN, both become NaN so the pair is reported together or not at
    // all.
    totalRx = NetStatsHelper.toKilobytesOrNaN(current.totalRx - last.totalRx);
    totalTx = NetStatsHelper.toKilobytesOrNaN(current.totalTx - last.totalTx);

    if (Float.isNaN(totalRx) || Float.isNaN(totalTx)) {
      totalRx = totalTx = Float.NaN;
    }

    // a zero mobile counter on either side makes the mobile delta unusable
    boolean skipMobile =
      (last.mobileRx == 0L) || (last.mobileTx == 0L) || (current.mobileRx == 0L) || (current.mobileTx == 0L);

    mobRx = skipMobile ? Float.NaN : NetStatsHelper.toKilobytesOrNaN(current.mobileRx - last.mobileRx);
    mobTx = skipMobile ? Float.NaN : NetStatsHelper.toKilobytesOrNaN(current.mobileTx - last.mobileTx);

    // The mobile pair follows the same rule as the totals.
    if (Float.isNaN(mobRx) || Float.isNaN(mobTx)) {
      mobRx = mobTx = Float.NaN;
    }

    // write summary
    TrafficSample result = new TrafficSample(deltaSeconds, totalRx, totalTx, mobRx, mobTx, allRx, allTx, mobileRx, mobileTx);

    // packages
    if ((current.packages == null) || (last.packages == null)) {
      return result;
    }

    // Only packages in the current snapshot are visited. Entries that isSameTraffic judges equal
    // are skipped, so only changed packages become children.
    for (Map.Entry<String, NetStatsHelper.PackageTraffic> currentApp : current.packages.entrySet()) {

      NetStatsHelper.PackageTraffic traffic = currentApp.getValue();
      NetStatsHelper.PackageTraffic lastTraffic = last.packages.get(currentApp.getKey());
      if (NetStatsHelper.isSameTraffic(lastTraffic, traffic)) {
        continue;
      }

      // Per-package deltas use toKilobytes, not toKilobytesOrNaN, and are computed separately for
      // wifi and mobile in each direction.
      PackageTrafficRecord app = new PackageTrafficRecord(traffic.packageName, NetStatsHelper.toKilobytes(traffic
        .wifiRx - lastTraffic.wifiRx), NetStatsHelper.toKilobytes(traffic.wifiTx - lastTraffic.wifiTx), NetStatsHelper
          .toKilobytes(traffic.mobileRx - lastTraffic.mobileRx), NetStatsHelper.toKilobytes(traffic.mobileTx - lastTraffic.mobileTx));
      result.getChildren().add(app);
    }

    return result;
  }
}
