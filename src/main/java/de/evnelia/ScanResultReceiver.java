/*
 * Turns each scan-results broadcast into one sample request.
 */
package de.evnelia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives WifiManager.SCAN_RESULTS_AVAILABLE_ACTION, registered by LocationScanService, and takes
 * a WIFI_SCAN sample while the controller runs; WifiStateDevice reads the new scan results from
 * the WifiManager for that sample.
 */
public final class ScanResultReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // isInstanceSet comes first, so a broadcast that arrives before any database instance
        // exists is ignored; the -1 time is the same value ToolSampler passes.
        if (AppDatabase.isInstanceSet() && AppDatabase.getInstance().isRunning())
            AppDatabase.getInstance().sampleAt(-1L, TrackingEvents.SampleTrigger.WIFI_SCAN);
    }
}
