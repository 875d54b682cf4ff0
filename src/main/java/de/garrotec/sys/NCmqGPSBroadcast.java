/*
 * Stores each update's newest fix in the SystemStateMonitor before asking the database for a
 * sample, so the sample carries that fix.
 */
package de.garrotec.sys;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.LocationResult;

import de.evnelia.AppDatabase;
import de.evnelia.SystemStateMonitor;
import de.evnelia.TrackingEvents;

/**
 * Receives the fused location updates that LocationScanService requests with its PendingIntent,
 * and takes a LOCATION sample with the update's last location for each update while the controller runs.
 */
public class NCmqGPSBroadcast extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Intents without a LocationResult are ignored, and so are intents arriving before a
        // database exists or while it is stopped; the monitor's location is then left unchanged
        // too. sampleAt may still decline, for an update within the location trigger's interval.
        if (LocationResult.hasResult(intent) && AppDatabase.isInstanceSet() && AppDatabase.getInstance().isRunning()) {
            SystemStateMonitor.getInstance().setLocation(LocationResult.extractResult(intent).getLastLocation());
            AppDatabase.getInstance().sampleAt(-1L, TrackingEvents.SampleTrigger.LOCATION);
        }
    }
}
