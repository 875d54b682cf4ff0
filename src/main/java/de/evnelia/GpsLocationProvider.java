/*
 * Chooses the best current location, turns it into a GpsRecord for each tracking sample and runs a
 * small geofence state machine on each chosen location. getBestLocation gathers candidates from
 * two LocationPoller instances, from the LocationManager last-known fixes that the permission
 * flags allow, from the SystemStateMonitor location and from an optional fused fix.
 * selectBestLocation keeps fresh, accurate candidates and orders them by closeness to now and then
 * by accuracy. When none qualify, fallbackToLastKnown and checkLastKnown offer the closest stale
 * fix, but only once. When a sample finds no location, adjustSampling starts the pollers while the
 * device is moving, and the geofence fields are state shared by stAddSample, checkGeofences and
 * the fused subclass.
 */
package de.evnelia;

import android.annotation.SuppressLint;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Provides location and other GPS data.
 * These are used to add more context to the measured data.
 */
public class GpsLocationProvider extends AbstractSampleListener {

    private static final String TAG = "NCsysStateDevGps";

    public final LocationPoller gpsSource = new LocationPoller(LocationPoller.LocationProvider.GPS);

    public final LocationPoller networkSource = new LocationPoller(LocationPoller.LocationProvider.NETWORK);

    public final TimeAccuracyComparator timeAccuracyOrder = new TimeAccuracyComparator();

    public final TimeOrderComparator timeOrder = new TimeOrderComparator();

    /**
     * True after a sample with no location; stAddSample reads it before updating it, so a geofence
     * is exited only on the second miss in a row.
     */
    public boolean lastSampleWithoutLocation = false;

    /**
     * Set when a geofence is entered with background location permission; cleared when a fix
     * leaves its radius or after two misses in a row.
     */
    public GeofenceLocation activeGeofence = null;

    /**
     * Together with pendingGeofence, tracks a geofence entered without background location, for
     * which GeofenceSampler.startGeofence is scheduled instead of sampling directly.
     */
    public boolean geofenceFallbackActive = false;

    public GeofenceLocation pendingGeofence;

    /**
     * Refreshed by updatePermissions before each sample; getBestLocation queries the GPS
     * last-known fix only with fine permission and the network fix only with coarse permission.
     */
    public boolean coarseGranted;

    public boolean fineGranted;

    /**
     * An altitude of exactly 0 is stored as Short.MIN_VALUE, the missing marker these helpers
     * share; otherwise it is rounded, e.g. 123.6 m becomes 124, and values outside the short range
     * wrap in the cast, e.g. 40000 becomes -25536.
     */
    public static short getAltitudeShort(Location location) {
        double altitude = location.getAltitude();
        return (altitude == 0 ? Short.MIN_VALUE : (short) Math.round(altitude));
    }

    public static short getAccuracyShort(Location location) {
        if (!location.hasAccuracy())
            return Short.MIN_VALUE;
        float accuracy = location.getAccuracy();
        return (accuracy == 0 ? Short.MIN_VALUE : (short) Math.round(accuracy));
    }

    /**
     * A bearing of exactly 0, due north, cannot be told apart from a missing bearing and also
     * becomes Short.MIN_VALUE.
     */
    public static short getBearingShort(Location location) {
        if (!location.hasBearing())
            return Short.MIN_VALUE;
        float bearing = location.getBearing();
        return (bearing == 0 ? Short.MIN_VALUE : (short) Math.round(bearing));
    }

    /**
     * Vertical accuracy is read only from API level O on. Below O the value is always reported as
     * missing.
     */
    public static short getVerticalAccuracyShort(Location loc) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return Short.MIN_VALUE;
        if (!loc.hasVerticalAccuracy())
            return Short.MIN_VALUE;
        float verticalAccuracy = loc.getVerticalAccuracyMeters();
        return (verticalAccuracy == 0 ? Short.MIN_VALUE : (short) Math.round(verticalAccuracy));
    }

    /**
     * A location passes when its time lies within the current activity's max age of commonStart in
     * either direction. With checkAccuracy set, it must also have no accuracy or one under 1000 m.
     * Example: max age 60000 ms, commonStart 100000 and fix time 30000 give a gap of 70000, so the
     * fix is rejected; accuracy 999.5 passes, 1000 fails.
     */
    public static boolean isFreshAndAccurate(Location location, long commonStart, boolean checkAccuracy) {
        if (location == null)
            return false;

        long allowedAge = ActivityRecognizer.getInstance().getActivityAt(commonStart).getMaxAgeMs();

        // Checks if the time difference between the time of the given location and current time is larger than getMaxAgeMs
        // This filters old gps sessions.
        if (Math.abs(commonStart - location.getTime()) > allowedAge)
            return false;

        if (!checkAccuracy || !location.hasAccuracy() || location.getAccuracy() < 1000/* Only accept accuracies better than 1000 m*/)
            return true;

        return false;
    }

    @Override
    public void start() {
        if (!updatePermissions())
            return;
        this.coarseGranted = AppContext.hasPermission(AppContext.Permission.ACCESS_COARSE_LOCATION);
        this.fineGranted = AppContext.hasPermission(AppContext.Permission.ACCESS_FINE_LOCATION);
    }

    @Override
    public void stop() {
        fineGranted = false;
        coarseGranted = false;
    }

    @Override
    public void stPrepare() {
        long commonStart = System.currentTimeMillis();
        gpsSource.stopIfExpired(commonStart);
        networkSource.stopIfExpired(commonStart);
    }

    @Override
    public void stAddSample(SystemStateMonitor systemStateMonitor, TrackingState sample) {
        if (!updatePermissions())
            return;
        GpsRecord record = buildSample(sample.getStartTime());
        if (record != null) {
            // A found location resets the miss flag, and the record is added to the monitor under
            // this sample.
            lastSampleWithoutLocation = false;
            systemStateMonitor.addEntry(sample, record);
        } else {
            // While a foreground-only geofence is pending, each sample without a location sets the
            // _Local_NoLoc tag for it again.
            if (geofenceFallbackActive && pendingGeofence != null)
                AppDatabase.getInstance().setTag(pendingGeofence.getId() + "_Local_NoLoc");

            if (activeGeofence != null && GeofenceSampler.instance.isJobActive() && lastSampleWithoutLocation) {
                GeofenceSampler.instance.stopSampling();
                activeGeofence = null;
                AppDatabase.getInstance().recordTrackingEvent(-1, TrackingEvents.SampleTrigger.GEOFENCE_EXIT);
                AppDatabase.getInstance().clearTag();
            }
            lastSampleWithoutLocation = true;
            adjustSampling(sample);
        }
    }

    @Override
    public void stNoSample() {
    }

    /**
     * Refreshes the location permissions.
     *
     * @return True if coarse or fine location is granted.
     */
    public final boolean updatePermissions() {
        // Both flags are read on every call, so a permission granted or revoked between samples
        // takes effect at the next sample.
        coarseGranted = AppContext.hasPermission(AppContext.Permission.ACCESS_COARSE_LOCATION);
        fineGranted = AppContext.hasPermission(AppContext.Permission.ACCESS_FINE_LOCATION);

        return coarseGranted || fineGranted;
    }

    @SuppressWarnings("MissingPermission")
    public final Location getBestLocation(final long commonStart, final Location fused) {
        // The fused argument goes in as the last candidate and may be null, as buildSample passes
        // it.
        final Location gpsApiLocation = fineGranted ? AppContext.getLocationManager().getLastKnownLocation(LocationManager.GPS_PROVIDER) : null;
        final Location netApiLocation = coarseGranted ? AppContext.getLocationManager().getLastKnownLocation(LocationManager.NETWORK_PROVIDER) : null;

        return selectBestLocation(commonStart, gpsSource.getLastLocation(), networkSource.getLastLocation(),
                gpsApiLocation, netApiLocation, SystemStateMonitor.getInstance().getLocation(), fused);
    }

    public Location selectBestLocation(final long commonStart, Location... locations) {
        // Null, stale and inaccurate candidates are dropped; the rest are sorted by
        // timeAccuracyOrder and the first one wins.
        final List<Location> list = new ArrayList<Location>(locations.length);
        for (Location location : locations) {
            if (location != null) {
                if (!isFreshAndAccurate(location, commonStart, true))
                    location = null;

                if (location != null) {
                    list.add(location);
                }

            }
        }
        Collections.sort(list, timeAccuracyOrder);
        // The fallback gets the original array, so the stale candidates rejected above are
        // considered there; a fresh hit instead clears the stored fix, which lets checkLastKnown
        // offer a stale location again later.
        if (list.isEmpty()) {
            return fallbackToLastKnown(locations);
        } else {
            // clear last known location settings as soon as we find a new one
            AppDatabase.getInstance().setLocation(null);
            return list.get(0);
        }
    }

    public void adjustSampling(TrackingState sample) {
        final SrvCtrlConfig settings = AppDatabase.getInstance().getSettings();
        final long lastLocationTime = Math.max(gpsSource.getDeadline(), networkSource.getDeadline());

        // Settings are in minutes. With tmGpsNoLoc 5, GPS polling starts once the device is moving
        // and the sample starts more than 300000 ms after the later poller deadline, and start
        // receives 30000 plus tmGpsMaxRun converted to ms. The network poller below follows the
        // same rule with its own settings but needs no fine permission.
        if (fineGranted && sample.getActivityState().isMoving() && sample.getStartTime() - lastLocationTime > (settings.tmGpsNoLoc.value * 60 * 1000)) {
            gpsSource.start(30 * 1000, settings.tmGpsMaxRun.value * 60 * 1000);
        }

        if (sample.getActivityState().isMoving() && sample.getStartTime() - lastLocationTime > (settings.tmNetNoLoc.value * 60 * 1000)) {
            networkSource.start(30 * 1000, settings.tmNetMaxRun.value * 60 * 1000);
        }
    }

    public void checkGeofences(Location location) {
        final List<GeofenceLocation> geofenceLocations = AppDatabase.getInstance().getGeofenceLocations();
        if (geofenceLocations == null || geofenceLocations.size() == 0)
            return;

        // While a background geofence is active, this call only checks for exit; no new geofence
        // is searched for.
        if (this.activeGeofence != null) {
            // We are currently geofencing with background location so let's check if we fall out of the radius.
            if (activeGeofence.getLocation().distanceTo(location) > activeGeofence.getMaxDistance()) {
                Logger.debug(TAG, "Stop geofencing " + activeGeofence.getId());
                activeGeofence = null;
                AppDatabase.getInstance().clearTag();
                AppDatabase.getInstance().recordTrackingEvent(-1, TrackingEvents.SampleTrigger.GEOFENCE_EXIT);
                GeofenceSampler.instance.stopSampling();
            }
            return;
        }

        // A running sampler job without activeGeofence means the foreground-only fallback; here
        // the tag only switches between inside and outside of pendingGeofence.
        if (GeofenceSampler.instance.isJobActive()) {
            // We are geofencing with foreground-only location.
            if (pendingGeofence.getLocation().distanceTo(location) > pendingGeofence.getMaxDistance())
                AppDatabase.getInstance().setTag(pendingGeofence.getId() + "_Local_Out");
            else
                AppDatabase.getInstance().setTag(pendingGeofence.getId() + "_Local");
            return;
        }

        // From here on no geofence is running, so the fallback state and the tag are reset before
        // searching.
        geofenceFallbackActive = false;
        pendingGeofence = null;
        AppDatabase.getInstance().clearTag();

        for (GeofenceLocation geofenceLocation : geofenceLocations) {
            // Expiry is compared with the current wall clock, not with the location time.
            if (System.currentTimeMillis() > geofenceLocation.getExpiration())
                continue;

            // The loop does not stop at a match, so when several geofences are in range each one
            // is processed, and the last one ends up in activeGeofence or pendingGeofence with its
            // tag left set.
            if (geofenceLocation.getLocation().distanceTo(location) <= geofenceLocation.getMaxDistance()) {
                Logger.debug(TAG, "Enough for Geofencing " + geofenceLocation.getId());

                AppDatabase.getInstance().setTag(geofenceLocation.getId() + "_Local");

                if (AppContext.hasPermission(AppContext.Permission.ACCESS_BACKGROUND_LOCATION)) {
                    Logger.debug(TAG, "Starting local geofence with background location");
                    AppDatabase.getInstance().recordTrackingEvent(-1, TrackingEvents.SampleTrigger.GEOFENCE_ENTRY);
                    GeofenceSampler.instance.startSampling();
                    this.activeGeofence = geofenceLocation;
                } else {
                    Logger.debug(TAG, "Starting local geofence without background location");
                    geofenceFallbackActive = true;
                    pendingGeofence = geofenceLocation;

                    // We can not start geofencing in background mode we wait until the geofence time.
                    long tmGeofence = ActivityRecognizer.getInstance().getActivityAt(System.currentTimeMillis()).getMaxAgeMs();
                    // The delay is the max age plus that age scaled by how deep inside the radius
                    // the fix lies: with max age 60000 ms, distance 25 m and radius 100 m, 1 -
                    // 0.25 = 0.75 adds 45000 for 105000 ms in total; at the centre the delay
                    // doubles to 120000.
                    GeofenceSampler.instance.startGeofence(tmGeofence +
                            Math.round((1f - geofenceLocation.getLocation().distanceTo(location) / geofenceLocation.getMaxDistance()) * ActivityRecognizer.getInstance().getActivityAt(System.currentTimeMillis()).getMaxAgeMs()));
                }
            }

        }
    }

    /**
     * Build a sample of the current location. May return null if no location is
     * known.
     */
    @SuppressLint("NewApi")
    public final GpsRecord buildSample(long commonStart) {
        // Any Throwable while reading or converting the location is logged and gives a null
        // result, the same as finding no location.
        try {
            Location location = getBestLocation(commonStart, null);
            if (location != null) {
                GpsRecord.LocationSource source;
                // Only gps maps to GPS here; every other provider, fused included, is tagged NET.
                if (LocationManager.GPS_PROVIDER.equals(location.getProvider())) {
                    source = GpsRecord.LocationSource.GPS;
                } else {
                    source = GpsRecord.LocationSource.NET;
                }

                double longitude = location.getLongitude();
                double latitude = location.getLatitude();
                long time = location.getTime();
                short altitude = getAltitudeShort(location);
                if (!AppDatabase.getInstance().hasPendingData() && AppDatabase.getInstance().isGeofenceEnabled())
                    checkGeofences(location);

                boolean isMock = BuildFlags.mockApi ? location.isMock() : location.isFromMockProvider();

                // Speeds are converted from m/s to km/h by 3.6 and rounded, and a missing speed
                // accuracy becomes 0.
                return new GpsRecord(
                        source, time, (float) longitude, (float) latitude,
                        altitude,
                        (short) Math.round(location.getSpeed() * 3.6f),
                        (short) Math.round((location.hasSpeedAccuracy() ? location.getSpeedAccuracyMetersPerSecond() : 0) * 3.6f),
                        getAccuracyShort(location),
                        getVerticalAccuracyShort(location),
                        getBearingShort(location),
                        isMock);
            }
        } catch (Throwable e) {
            Logger.error(TAG, e);
        }
        return null;
    }

    public final Location fallbackToLastKnown(Location... locations) {
        Logger.debug(TAG, " getLastKnownLocation - No valid location...");

        // All non-null candidates are kept regardless of age or accuracy and sorted by time
        // distance from now.
        List<Location> list = new ArrayList<Location>(locations.length);
        for (Location location : locations) {
            if (location != null)
                list.add(location);
        }
        Collections.sort(list, timeOrder);
        return list.isEmpty() ? null : checkLastKnown(list);
    }

    /**
     * Try to send the recent last known location if it is different from new one
     */
    public final Location checkLastKnown(List<Location> list) {
        if (list == null || list.isEmpty())
            return null;

        // A stored location equal to any candidate means that fix was already returned once, so
        // null comes back instead; otherwise the candidate closest in time is stored and returned.
        Location storedLocation = AppDatabase.getInstance().getLocation();
        if (storedLocation != null) {
            Logger.debug(TAG, " checkLastKnownLocation - last known location: " + storedLocation.toString());
            for (Location location : list) {
                if (isSameLocation(storedLocation, location)) {
                    // already sent by previous checkLastKnown() function
                    return null;
                }
            }
            Logger.debug(TAG, " checkLastKnownLocation - saved one doesn't equal any new location");
        }

        Logger.debug(TAG, " checkLastKnownLocation - setting the new last known location");
        AppDatabase.getInstance().setLocation(list.get(0));
        return list.get(0);
    }

    public final boolean isSameLocation(final Location stored, final Location location) {

        // Provider, time, accuracy, latitude and longitude are compared exactly; any difference,
        // however small, counts as a new location.
        if (stored.getProvider().equals(location.getProvider()) &&
                stored.getTime() == location.getTime() &&
                stored.getAccuracy() == location.getAccuracy() &&
                stored.getLatitude() == location.getLatitude() &&
                stored.getLongitude() == location.getLongitude())
            return true;
        return false;
    }

    public static final class TimeOrderComparator implements Comparator<Location> {

        @Override
        public int compare(final Location lhs, final Location rhs) {
            return compareByTime(lhs, rhs);
        }

        public int compareByTime(final Location lhs, final Location rhs) {
            // Each comparison reads the clock again and orders by absolute distance from now, so a
            // fix 2 s in the future sorts before one 5 s old.
            final long commonStart = System.currentTimeMillis();
            return Long.compare(Math.abs(lhs.getTime() - commonStart), Math.abs(rhs.getTime() - commonStart));
        }

    }

    public static final class TimeAccuracyComparator implements Comparator<Location> {

        @Override
        public int compare(final Location lhs, final Location rhs) {
            return compareByTimeAndAccuracy(lhs, rhs);
        }

        public int compareByTimeAndAccuracy(final Location lhs, final Location rhs) {
            final long commonStart = System.currentTimeMillis();
            final int timeComp = Long.compare(Math.abs(lhs.getTime() - commonStart), Math.abs(rhs.getTime() - commonStart));
            // Ties in time go to the smaller accuracy radius, e.g. 10 m before 25 m; a location
            // without accuracy reports 0 and so sorts first among equals.
            final int accComp = Float.compare(lhs.getAccuracy(), rhs.getAccuracy());
            return timeComp != 0 ? timeComp : accComp;
        }

    }
}
