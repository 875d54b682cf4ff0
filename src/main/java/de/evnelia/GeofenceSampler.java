/*
 * A singleton Runnable posted to a Handler on the main looper. samplesLeft is guarded by the
 * instance monitor and counts the samples still due. Each run decrements it and reposts itself
 * while samples remain, then triggers one sample.
 */
package de.evnelia;

import android.os.Handler;
import android.os.Looper;

/**
 * The sampling job while the device is inside a geofence: the settings' geofenceNumOfSamples
 * GEOFENCE_SAMPLE samples, geofenceSamplesDelay apart. The job is active from its start until the
 * last sample or stopSampling.
 */
public final class GeofenceSampler implements Runnable {

    public static final GeofenceSampler instance = new GeofenceSampler();

    public final Handler handler = new Handler(Looper.getMainLooper());

    public int samplesLeft;

    public synchronized boolean isJobActive() {
        return samplesLeft > 0;
    }

    /** Starts the job; its first sample follows one delay after the entry sample. */
    public void startSampling() {
        startGeofence(AppDatabase.getInstance().getSettings().geofenceSamplesDelay.value);
    }

    /** Starts the job with its first sample after delayMs. */
    public synchronized void startGeofence(final long delayMs) {
        // Removing pending posts first keeps a restart from leaving two repost chains running.
        handler.removeCallbacks(this);
        // A setting of zero or less leaves the job inactive, and the posted run returns at once.
        samplesLeft = AppDatabase.getInstance().getSettings().geofenceNumOfSamples.value;
        handler.postDelayed(this, delayMs);
    }

    public synchronized void stopSampling() {
        handler.removeCallbacks(this);
        samplesLeft = 0;
    }

    @Override
    public void run() {
        synchronized (this) {
            // A run that fires after stopSampling() has cleared the count does nothing.
            if (samplesLeft <= 0)
                return;
            // Example: with 3 samples, the runs leave 2, 1 and 0; the third does not repost, so
            // exactly 3 samples are taken.
            if (--samplesLeft > 0)
                handler.postDelayed(this, AppDatabase.getInstance().getSettings().geofenceSamplesDelay.value);
        }
        // Runs outside the synchronized block, so the lock is not held while the sample is taken.
        AppDatabase.getInstance().sampleAt(-1L, TrackingEvents.SampleTrigger.GEOFENCE_SAMPLE);
    }
}
