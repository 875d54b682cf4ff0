/*
 * Reads per-uid byte counts from the kernel's xt_qtaguid stats file and sums them per package name
 * into PackageTraffic objects, splitting WiFi from mobile by interface name prefix.
 * readXtPackageTraffic reads the file only if it was readable when the class loaded, then hands
 * the text to parseXtStats, which splits each row into columns, maps the uid to a name through the
 * given index and passes the columns to accumulate. The API 23 helpers query NetworkStatsManager
 * per uid while reusing Bucket objects: takeBucket pops from a pool list, queryBuckets fills and
 * keys them, and addAllBuckets puts them back. TrafficSnapshot holds device totals and can carry
 * mobile counters over from an earlier snapshot.
 */
package de.evnelia;

import android.annotation.TargetApi;
import android.app.usage.NetworkStats;
import android.app.usage.NetworkStatsManager;
import android.util.SparseArray;

import java.io.File;
import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Obtains network statistics global for the device and specific for mobile,
 * for WiFi for any desired package.
 */
public final class NetStatsHelper
{

    /**
     * Aggregated network traffic of a package for all networks.
     */
    public static final class PackageTraffic
        implements Serializable
    {
        /**
         * Name the counters are summed under; parseXtStats uses a "[null <uid>]" placeholder when
         * the index has no usable name for the uid.
         */
        public final String packageName;
        /**
         * Traffic through mobile network.
         * Total transmitted / received.
         */
        public long mobileTx, mobileRx;

        /**
         * Traffic through WiFi network.
         * Total transmitted / received.
         */
        public long wifiTx, wifiRx;

        /**
         * All four counters start at zero so that accumulate can add row after row onto them.
         */
        public PackageTraffic(final String packageName)
        {
            super();
            this.packageName = packageName;
            this.mobileTx = 0L;
            this.mobileRx = 0L;
            this.wifiTx = 0L;
            this.wifiRx = 0L;
        }

        @Override
        public String toString()
        {
            final StringBuilder b = new StringBuilder(1000);
            // Each pair is printed receive first, then transmit, e.g. "Mob R/T=[rx,tx]".
            b.append("Details: ").append(this.packageName)
                    .append("\nMob R/T=[").append(this.mobileRx).append(',').append(this.mobileTx).append("],")
                    .append("\nWiFi R/T=[").append(this.wifiRx).append(',').append(this.wifiTx).append(']');
            return b.toString();
        }
    }

    /**
     * Global device network traffic after device start.
     */
    public static final class TrafficSnapshot
        implements Serializable
    {
        /**
         * Read as milliseconds since the epoch, since toString passes it to Date.
         */
        public final long start;

        /**
         * Total transmitted / received through all network.
         */
        public final long totalTx, totalRx;

        /**
         * Traffic through mobile network.
         * Total transmitted / received.
         */
        public final long mobileTx, mobileRx;

        public final Map<String, PackageTraffic> packages;

        public TrafficSnapshot(final long start, final long totalRx, final long totalTx, final long mobileRx, final long mobileTx, final TrafficSnapshot previous, final Map<String, PackageTraffic> packages)
        {
            super();
            // Without mobile traffic the previous snapshot's mobile values are kept.
            final boolean hasMobile = (previous == null) || mobileRx > 0 || mobileTx > 0;
            this.start = start;
            this.totalRx = totalRx;
            this.totalTx = totalTx;
            // For example, with previous at 500/200 and new mobile values 0/0 the snapshot keeps
            // 500/200; with new 10/0 it takes 10/0, because one nonzero value is enough. A null
            // previous always takes the new values, so previous is never dereferenced in that
            // case.
            this.mobileRx = hasMobile ? mobileRx : previous.mobileRx;
            this.mobileTx = hasMobile ? mobileTx : previous.mobileTx;
            this.packages = packages;
        }

        @Override
        public String toString()
        {
            final StringBuilder b = new StringBuilder(1000);
            b.append("Data: st=").append(new Date(this.start))
                    .append("\nMob R/T=[").append(this.mobileRx).append(',').append(this.mobileTx).append("],")
                    .append("\nAll R/T=[").append(this.totalRx).append(',').append(this.totalTx).append(']')
            ;
            return b.toString();
        }
    }

    public static final File STATS_FILE = new File("/proc/net/xt_qtaguid/stats");

    /**
     * Checked once at class initialisation; a later change in the file's readability is not seen.
     */
    public static final boolean CAN_READ_STATS = STATS_FILE.canRead();

    /**
     * Static flag shared by all parses: parseXtStats clears it after its first unparsable row, so
     * only one warning is logged until something sets it back to true.
     */
    public static boolean warnEnabled = true;

    public static float toKilobytes(final long bytes)
    {
        // Negative input is clamped to zero: 2048 gives 2.0, -5 gives 0.0.
        return Math.max(0.f, bytes / 1024.f);
    }

    public static float toKilobytesOrNaN(final long bytes)
    {
        // Negative input gives NaN instead of a number: 512 gives 0.5, -1 gives NaN.
        return (bytes < 0)
            ? Float.NaN
            : bytes / 1024.f;
    }

    /**
     * Compares all four counters of two entries for the same package; returns true when either
     * side is null, so a null never counts as a change.
     */
    public static boolean isSameTraffic(
        final PackageTraffic a,
        final PackageTraffic b)
    {
        if (a != null && b != null) {
            assert a.packageName.equals(b.packageName);
            return a.wifiRx == b.wifiRx
                && a.mobileRx == b.mobileRx
                && a.wifiTx == b.wifiTx && a.mobileTx == b.mobileTx
                ;
        }
        return true;
    }


    /*
      Each line after the header of /proc/net/xt_qtaguid/stats has 21 columns:
      column 1 is the interface, 3 the uid, 5 the received and 7 the transmitted bytes.
     */

    public static Map<String, PackageTraffic> readXtPackageTraffic(final SparseArray<String> packageIndex)
    {
        assert packageIndex != null;
        // Returns null when the file was not readable at class load or the read throws
        // ServiceException, which is logged; otherwise the result of parseXtStats.
        if (CAN_READ_STATS) {
            try {
                return parseXtStats(
                    FileUtils.readFile(STATS_FILE.getAbsolutePath()),
                    packageIndex
                );
            } catch (final ServiceException se) {
                Logger.error("NCsysHlpData", se);
                return null;
            }

        } else {
            return null;
        }
    }

    /**
     * Returns null for text FileUtils.isNullOrEmpty reports as empty; otherwise a map, possibly
     * empty, from package name to summed traffic. The StringList sl is reused for every row.
     */
    public static Map<String, PackageTraffic> parseXtStats(final String text, final SparseArray<String> packageIndex)
    {
        assert packageIndex != null;
        if (FileUtils.isNullOrEmpty(text)) {
            return null;
        }
        final Map<String, PackageTraffic> result = new HashMap<>();
        final NullableArray<String> lines = StringUtils.splitLines(text);

        final StringList sl = new StringList();
        // Starts at 1 to skip the header row.
        for (int i = 1; i < lines.size(); i ++) {
            final String line = lines.get(i);
            if (FileUtils.isNullOrEmpty(line)) {
                continue;
            }
            try {
                StringUtils.splitInto(sl, line, " \t");
                // Rows with any column count other than 21 are skipped without a warning.
                if (sl.getSize() != 21) {
                    continue;
                }
                String packageName;
                final int uid = Integer.parseInt(sl.get(3));
                if (FileUtils.isBlank(packageName = packageIndex.get(uid))) {
                    // For example, uid 10057 with no usable name becomes "[null 10057]", so
                    // unnamed uids still get separate entries.
                    packageName = String.format(Locale.ROOT, "[null %d]", uid);
                }

                // Rows that resolve to the same name add into one shared PackageTraffic.
                PackageTraffic pt = result.get(packageName);
                if (pt == null) {
                    result.put(packageName, pt = new PackageTraffic(packageName));
                }
                accumulate(pt, sl);

            } catch (final Throwable thrown) {
                // Any failure in a row, such as a non-numeric uid or byte count, drops only that
                // row.
                if (warnEnabled) {
                    Logger.warning("NCsysHlpData", "xtReadPackageTrafficDetails: %s", new Object[] { line });
                    warnEnabled = false;
                }
            }
        }
        return result;
    }

    /**
     * Fills reused Bucket objects from the pool and keys them by their time span; a later bucket
     * with the same span replaces the earlier one in the map. Any failure yields null. The
     * returned buckets stay valid only until they are handed back through addAllBuckets and taken
     * again.
     */
    @TargetApi(23)
    public static Map<String, NetworkStats.Bucket> queryBuckets(
        final List<NetworkStats.Bucket> buckets,
        final NetworkStatsManager nsm,
        final int  networkType,
        String subscriberId,
        final long from, final long to,
        final int  uid)
    {
        // A null subscriber id is replaced by the empty string before the query.
        if (subscriberId == null) subscriberId = "";
        try {
            final NetworkStats ns = nsm.queryDetailsForUid(
                networkType,
                subscriberId,
                from, to,
                uid
            );

            final Map<String, NetworkStats.Bucket> result = new HashMap<>();
            while (ns.hasNextBucket()) {
                final NetworkStats.Bucket bucket;
                // getNextBucket overwrites the pooled object in place, which is why each bucket
                // comes fresh from takeBucket.
                ns.getNextBucket(bucket = takeBucket(buckets));
                // A bucket from 1000 to 2000 gets the key "1000-2000".
                final String key = Long.toString(bucket.getStartTimeStamp())
                    + '-' + Long.toString(bucket.getEndTimeStamp());
                result.put(key, bucket);
            }
            ns.close();
            return result;
        } catch (final Throwable thrown) {
            assert false;
            return null;
        }
    }

    /**
     * Takes the last element, so removal from an array-backed list needs no shifting, or creates a
     * new Bucket when the pool is empty.
     */
    @TargetApi(23)
    public static NetworkStats.Bucket takeBucket(final List<NetworkStats.Bucket> buckets)
    {
        return buckets.isEmpty()
            ? new NetworkStats.Bucket()
            : buckets.remove(buckets.size() - 1);
    }

    /**
     * Returns every bucket in the map to the pool; the map is not cleared, so it still refers to
     * objects that may be refilled later.
     */
    @TargetApi(23)
    public static void addAllBuckets(final List<NetworkStats.Bucket> buckets, final Map<String, NetworkStats.Bucket> bucketMap)
    {
        for (final NetworkStats.Bucket b : bucketMap.values()) {
            buckets.add(b);
        }
    }

    /**
     * Column 1 is the interface, 5 the received and 7 the transmitted bytes; loopback rows add
     * nothing. Both numbers are parsed before the prefix check, so a bad number throws even for an
     * interface that is neither WiFi nor mobile. For example, "wlan0" with 1000 received and 200
     * sent adds 1000 to wifiRx and 200 to wifiTx; interfaces with other prefixes are parsed but
     * ignored.
     */
    public static void accumulate(final PackageTraffic pt, final StringList l)
    {
        final String iface = l.get(1);
        if ("lo".equals(iface)) {
            return;
        }
        final long rxBytes = Long.parseLong(l.get(5));
        final long txBytes = Long.parseLong(l.get(7));
        if (iface.startsWith("wlan")) {
            pt.wifiRx += rxBytes;
            pt.wifiTx += txBytes;
        } else if (iface.startsWith("rmnet")) {
            pt.mobileRx += rxBytes;
            pt.mobileTx += txBytes;
        }
    }
}
