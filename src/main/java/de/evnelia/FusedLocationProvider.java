/*
 * Extends the base GPS provider with Google Play location services. The constructor builds a
 * GoogleApiClient when the service is not starting and a context exists. stPrepare keeps that
 * client connected, creates the fused client once and asks it for its last location. The request
 * completes asynchronously into lastLocation through locationListener, so a sample sees the value
 * delivered after an earlier stPrepare. stAddSample passes lastLocation as an extra candidate into
 * the shared best-location choice, or uses the superclass sampling when no client exists.
 */
package de.evnelia;

import android.annotation.SuppressLint;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;

public final class FusedLocationProvider extends GpsLocationProvider {

    public final OnSuccessListener<Location> locationListener;

    public GoogleApiClient googleClient;

    public FusedLocationProviderClient fusedClient;

    public boolean fusedReady;

    public Location lastLocation;

    public FusedLocationProvider() {
        // Stays null when the service is starting, no context is available, or setup throws; a
        // null client makes stAddSample take the superclass path.
        GoogleApiClient gpc = null;
        try {
            if (!NCmqSrvMgr.isServiceStarting()) {
                GoogleApiAvailability.getInstance();
                if (AppContext.getContext() != null)
                    gpc = new GoogleApiClient.Builder(AppContext.getContext())
                            .addApi(LocationServices.API).build();
            }
        } catch (Throwable tr) {
            // Catching Throwable also covers Errors, so construction continues and only the client
            // is left missing.
            Logger.warning("NCsysStateDevGpsFused", tr);
        }
        this.googleClient = gpc;

        this.locationListener = new OnSuccessListener<Location>() {
            @Override
            public void onSuccess(final Location location) {
                lastLocation = location;
            }
        };
    }

    /**
     * Build a sample of the current location. May return null if no location is
     * known.
     */
    @SuppressLint("NewApi")
    private GpsRecord buildFusedSample(long commonStart) {
        // Only evaluated with assertions enabled, so the permission refresh inside it does not run
        // in normal builds; the only caller, stAddSample, has already called updatePermissions.
        assert (this.updatePermissions() && this.googleClient != null);

        final Location location = this.getBestLocation(commonStart, this.lastLocation);
        if (location != null) {
            GpsRecord.LocationSource source;
            // Providers other than gps and network, such as the fused provider, are tagged FUSED
            // here, whereas the base buildSample tags them NET.
            if (LocationManager.GPS_PROVIDER.equals(location.getProvider()))
                source = GpsRecord.LocationSource.GPS;
            else if (LocationManager.NETWORK_PROVIDER.equals(location.getProvider()))
                source = GpsRecord.LocationSource.NET;
            else
                source = GpsRecord.LocationSource.FUSED;

            double longitude = location.getLongitude();
            double latitude = location.getLatitude();
            long time = location.getTime();
            final short altitude = GpsLocationProvider.getAltitudeShort(location);

            if (!AppDatabase.getInstance().hasPendingData() && AppDatabase.getInstance().isGeofenceEnabled())
                checkGeofences(location);

            // Location.isMock exists only from API level 31, so the build flag chooses between it
            // and the older isFromMockProvider.
            boolean isMock = BuildFlags.mockApi ? location.isMock() : location.isFromMockProvider();
            // Speed and speed accuracy are converted from m/s to km/h by the factor 3.6 and
            // rounded, e.g. 12.5 m/s becomes 45; a missing speed accuracy is written as 0.
            return new GpsRecord(
                    source,
                    time,
                    (float) longitude,
                    (float) latitude,
                    altitude,
                    (short) Math.round(location.getSpeed() * 3.6f),
                    (short) Math.round((location.hasSpeedAccuracy() ? location.getSpeedAccuracyMetersPerSecond() : 0) * 3.6f),
                    GpsLocationProvider.getAccuracyShort(location),
                    GpsLocationProvider.getVerticalAccuracyShort(location),
                    GpsLocationProvider.getBearingShort(location),
                    isMock);
        }
        return null;
    }

    @Override
    public void start() {
        // No location permission means neither the base start nor the client connect runs; the
        // connect also needs a client and a service that is not starting.
        if (!updatePermissions())
            return;
        super.start();

        if (updatePermissions() && googleClient != null && !NCmqSrvMgr.isServiceStarting()) {
            googleClient.connect();
        }
    }

    @Override
    public void stop() {
        if (this.googleClient != null)
            this.googleClient.disconnect();
        super.stop();
    }

    @Override
    public void stPrepare() {
        super.stPrepare();

        // If google api is set
        if (this.googleClient != null && !NCmqSrvMgr.isServiceStarting()) {
            if (!this.googleClient.isConnected()) {
                Logger.debug("NCsysStateDevGpsFused", "Google API client disconnected!");
                // A dropped connection is reopened at each prepare step.
                this.googleClient.connect();
            }
            // If fused location provider client is not ready
            if (!this.fusedReady) {
                // The finally sets fusedReady even when creating the client throws, so creation is
                // tried only once and the exception still propagates out of stPrepare.
                try {
                    this.fusedClient = LocationServices.getFusedLocationProviderClient(AppContext.getContext());
                } finally {
                    // disable all subsequent fused location preparations - preventively in case of issues
                    this.fusedReady = true;
                }
            }

            // Each prepare step issues a new last-location request, whose result reaches
            // lastLocation through locationListener.
            if (this.fusedClient != null)
                this.fusedClient.getLastLocation().addOnSuccessListener(this.locationListener);

        }
    }

    @Override
    public void stAddSample(SystemStateMonitor systemStateMonitor, TrackingState deviceState) {
        if (!updatePermissions())
            return;
        // If not supported, use superclass
        if (this.googleClient == null)
            super.stAddSample(systemStateMonitor, deviceState);

            // If supported, use fused access
        else {
            GpsRecord record = buildFusedSample(deviceState.getStartTime());
            if (record == null) {
                // Unlike the superclass, this path clears the fallback flag after tagging, so
                // _Local_NoLoc is set once per pending fallback geofence; adjustSampling is not
                // called here.
                if (geofenceFallbackActive && pendingGeofence != null) {
                    geofenceFallbackActive = false;
                    AppDatabase.getInstance().setTag(pendingGeofence.getId() + "_Local_NoLoc");
                }
                // The geofence is exited only on the second consecutive sample without a location,
                // because lastSampleWithoutLocation still holds the outcome of the previous call
                // here.
                if (activeGeofence != null && GeofenceSampler.instance.isJobActive() && lastSampleWithoutLocation) {
                    GeofenceSampler.instance.stopSampling();
                    activeGeofence = null;
                    AppDatabase.getInstance().recordTrackingEvent(-1, TrackingEvents.SampleTrigger.GEOFENCE_EXIT);
                    AppDatabase.getInstance().clearTag();
                }
                lastSampleWithoutLocation = true;
            } else {
                lastSampleWithoutLocation = false;
                systemStateMonitor.addEntry(deviceState, record);
            }
        }
    }
}
