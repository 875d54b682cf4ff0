/*
 * Forwards screen on, screen off and user-present broadcasts to ScreenTimeController, each with
 * the time it was received; other actions are ignored.
 */
package de.evnelia;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands the screen broadcasts to the screen time controller. ScreenStateMonitor registers it at run
 * time while sampling runs.
 */
public final class ScreenEventReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        // Read once before dispatch, so the controller gets the receive time in milliseconds since
        // the epoch.
        final long now = System.currentTimeMillis();
        if (Intent.ACTION_SCREEN_ON.equals(intent.getAction()))
            ScreenTimeController.INSTANCE.onScreenOn(now);
        else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction()))
            ScreenTimeController.INSTANCE.onScreenOff(now);
        else if (Intent.ACTION_USER_PRESENT.equals(intent.getAction()))
            ScreenTimeController.INSTANCE.onUserPresent(now);
    }
}
