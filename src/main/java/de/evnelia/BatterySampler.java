/*
 * Reads the current battery state on demand and records it as a de.evnelia.BatteryStatus sample.
 * buildSample fetches the sticky battery broadcast, runs it through the parse methods for health,
 * plug type, level and status, and adds the power-saving flag from AppContext. stAddSample stores
 * the result in lastSample before passing it to the monitor, so getLastSample returns the sample
 * from the latest stAddSample call. Unqualified BatteryStatus in this class means the enum
 * inherited from TrackingEvents, so the record class has to be written fully qualified.
 */
package de.evnelia;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

public final class BatterySampler extends AbstractSampleListener implements TrackingEvents {

    /**
     * Eagerly created shared instance; getInstance returns this same object.
     */
    public static final BatterySampler INSTANCE = new BatterySampler();

    public static BatterySampler getInstance() {
        return BatterySampler.INSTANCE;
    }

    /**
     * Stays null until stAddSample has run once.
     */
    public de.evnelia.BatteryStatus   lastSample;


    @Override
    public void start() {
        // nothing to do
    }

    @Override
    public void stop() {
        // nothing to do
    }

    @Override
    public void stAddSample(SystemStateMonitor monitor, final TrackingState state) {
        // Assigned before addEntry, so the monitor and getLastSample see the same object.
        this.lastSample = this.buildSample(state);
        monitor.addEntry(state, this.lastSample);
    }

    public de.evnelia.BatteryStatus getLastSample() {
        return this.lastSample;
    }

    public final de.evnelia.BatteryStatus buildSample(final TrackingState state) {
        // updated by system, just read last value
        final Context context = AppContext.getContext();
        // Registering a null receiver returns the last sticky battery broadcast without
        // subscribing; the result may be null, and each parse method handles that case.
        final Intent batteryIntent = context.registerReceiver(
                null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        final BatteryHealth health = this.parseHealth(batteryIntent);
        final PlugType plugType = this.parsePlugType(batteryIntent);
        final short level = this.parseLevel(batteryIntent);
        BatteryStatus batteryState = this.parseStatus(batteryIntent);
        // A missing or out-of-range status is taken as FULL when the level is 100 and a charger
        // type is recognised, e.g. level extra 100 with scale 100 and plugged AC.
        if (batteryState == null && level == 100 && plugType != null)
            batteryState = BatteryStatus.FULL;
        final boolean savingMode = AppContext.isPowerSaving();
        return new de.evnelia.BatteryStatus(level, batteryState, health, plugType, savingMode);
    }

    public final BatteryStatus parseStatus(final Intent batteryIntent) {
        if (batteryIntent == null)
            return null;
        final BatteryStatus [] values = BatteryStatus.values();
        final int ordinal = batteryIntent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        // Extra value n maps to constant n-1, from 1 (UNKNOWN) to 5 (FULL).
        if (ordinal > 0 && ordinal <= values.length)
            return values[ordinal - 1];
        // Also reached when the extra is absent and getIntExtra returns the -1 default.
        return null;
    }

    public final BatteryHealth parseHealth(final Intent batteryIntent) {
        if (batteryIntent == null)
            return null;
        final BatteryHealth [] values = BatteryHealth.values();
        final int ordinal = batteryIntent.getIntExtra(BatteryManager.EXTRA_HEALTH, -1);
        // Extra value n maps to constant n-1 for n from 1 (UNKNOWN) to 7 (COLD).
        if (ordinal > 0 && ordinal <= values.length)
            return values[ordinal - 1];
        return null;
    }

    /**
     * Maps the plugged extra by exact match; unplugged (0), an absent extra or any other value
     * returns null.
     */
    public final PlugType parsePlugType(final Intent batteryIntent) {
        if (batteryIntent == null)
            return null;
        final int plugged = batteryIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        if (plugged == BatteryManager.BATTERY_PLUGGED_AC) {
            return PlugType.AC;
        }
        if (plugged == BatteryManager.BATTERY_PLUGGED_USB) {
            return PlugType.USB;
        }
        if (plugged == BatteryManager.BATTERY_PLUGGED_WIRELESS) {
            return PlugType.WIRELESS;
        }
        return null;
    }

    /**
     * Converts the raw level to a percentage of scale with integer division, e.g. level 45 and
     * scale 50 give 90; Short.MIN_VALUE marks a missing intent or level.
     */
    public final short parseLevel(final Intent batteryIntent) {
        if (batteryIntent == null)
            return Short.MIN_VALUE;
        final int level = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        final int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        return (level < 0) ? Short.MIN_VALUE : (short)(level * 100 / scale);
    }
}
