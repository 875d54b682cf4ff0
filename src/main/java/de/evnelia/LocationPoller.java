/*
 * Keeps the newest fix from one provider while a timed poll runs. start and stopIfExpired share
 * deadline and running under the object lock. Nothing here ends a poll by itself, so updates
 * continue until a caller passes a time past the deadline to stopIfExpired. onLocationChanged
 * writes lastLocation, which getLastLocation returns without locking.
 */
package de.evnelia;

import android.annotation.SuppressLint;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

/**
 * Polls one platform location provider for a limited time. start asks the provider for a fix
 * every interval until the deadline of the run, and stopIfExpired ends the run once it is past.
 */
public final class LocationPoller implements LocationListener {

    public enum LocationProvider {
        GPS(LocationManager.GPS_PROVIDER), NETWORK(LocationManager.NETWORK_PROVIDER);

        public final String providerName;

        LocationProvider(final String providerName) {
            this.providerName = providerName;
        }
    }

    public final LocationProvider provider;

    public volatile Location lastLocation;

    public volatile long deadline;

    public boolean running;

    public LocationPoller(final LocationProvider provider) {
        this.provider = provider;
    }

    /**
     * Starts polling, or extends the running poll, until maxRunMs from now.
     */
    @SuppressLint("MissingPermission")
    public synchronized void start(final long pollIntervalMs, final long maxRunMs) {
        // The deadline moves before the running check, so a second start extends the poll:
        // start(1000, 60000) at t=0 and then start(500, 60000) at t=30000 leave deadline 90000 and
        // the 1000 ms interval.
        deadline = System.currentTimeMillis() + maxRunMs;
        if (running)
            return;
        // Minimum distance 0 means updates come on time alone; they are delivered on the main
        // thread's looper.
        AppContext.getLocationManager().requestLocationUpdates(provider.providerName, pollIntervalMs, 0f, this, Looper.getMainLooper());
        running = true;
    }

    public synchronized void stopIfExpired(final long now) {
        // The check is strict, so a call with now equal to deadline keeps the poll running.
        if (running && now > deadline) {
            AppContext.getLocationManager().removeUpdates(this);
            running = false;
        }
    }

    public Location getLastLocation() {
        return lastLocation;
    }

    /** @return the end of the last run, 0 before the first */
    public long getDeadline() {
        return deadline;
    }

    @Override
    public void onLocationChanged(final Location location) {
        lastLocation = location;
    }

    // Below API 30 these have no default bodies.
    @Override
    public void onStatusChanged(final String provider, final int status, final Bundle extras) {
    }

    @Override
    public void onProviderEnabled(final String provider) {
    }

    @Override
    public void onProviderDisabled(final String provider) {
    }
}
