/*
 * Tracks screen on, screen off and user-present broadcasts through ScreenTimeController, adding
 * its summary to each sample and writing its snapshot as a block when a file closes. start
 * registers the receiver, initializes the controller and sets active; stop unregisters it and
 * clears active.
 */
package de.evnelia;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;

public class ScreenStateMonitor extends AbstractSampleListener {
    public BroadcastReceiver screenReceiver;
    public boolean active;

    @Override public void start() {
        screenReceiver = new ScreenEventReceiver();
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        AppContext.getContext().registerReceiver(screenReceiver, filter);
        ScreenTimeController.INSTANCE.initialize();
        active = true;
    }

    @Override public void stop() {
        AppContext.getContext().unregisterReceiver(screenReceiver);
        active = false;
    }

    @Override public void stAddSample(final SystemStateMonitor monitor, final TrackingState state) {
        // Before start or after stop, active is false and the controller is not consulted.
        if (!active) {
            return;
        }
        ScreenSample summary = ScreenTimeController.INSTANCE.takeSummary();
        // A null summary adds no entry, just as a null snapshot below writes no block.
        if (summary != null) {
            monitor.addEntry(state, summary);
        }
    }
    
    @Override public void closingFile(RecordWriter writer, long now, long timestamp) {
        if (!active) {
            return;
        }
        DataBlock<?> snapshot = ScreenTimeController.INSTANCE.takeSnapshot();
        if (snapshot != null) {
            writer.writeBlock(snapshot);
        }
    }
}
