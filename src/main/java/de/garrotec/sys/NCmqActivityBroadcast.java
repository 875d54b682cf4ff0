/*
 * Pure pass-through: the intent is handed over unchecked and the context goes unused, so all
 * parsing and filtering happen in ActivityRecognizer.
 */
package de.garrotec.sys;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import de.evnelia.ActivityRecognizer;

/**
 * Receives the activity fence intents of Play services and hands them to the activity recognizer.
 */
public class NCmqActivityBroadcast extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        ActivityRecognizer.onFenceIntent(intent);
    }
}
