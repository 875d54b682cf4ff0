package de.evnelia;

import android.annotation.SuppressLint;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.google.android.gms.location.DetectedActivity;

import de.evnelia.TrackingEvents.ActivityType;
import de.evnelia.TrackingEvents.WifiState;

/**
 * Static helpers that map the platform's values onto the library's types.
 */
public final class ActivityMapper {

    private ActivityMapper() {
    }

    //**** activity

    /** Maps a Play services activity onto the library's activity type. */
    public static ActivityType fromDetectedActivity(final DetectedActivity activity) {
        switch (activity.getType()) {
            case DetectedActivity.IN_VEHICLE: return ActivityType.IN_VEHICLE;
            case DetectedActivity.ON_BICYCLE: return ActivityType.ON_BICYCLE;
            case DetectedActivity.ON_FOOT: return ActivityType.ON_FOOT;
            case DetectedActivity.STILL: return ActivityType.STILL;
            case DetectedActivity.TILTING: return ActivityType.TILTING;
            case DetectedActivity.WALKING: return ActivityType.WALKING;
            case DetectedActivity.RUNNING: return ActivityType.RUNNING;
            default: return ActivityType.UNKNOWN;
        }
    }

    //**** Wi-Fi

    /** @return the state of the Wi-Fi link now, DISABLED while Wi-Fi is off */
    public static WifiState getMapping() {
        final WifiManager manager = AppContext.getWifiManager();
        if (manager == null || !manager.isWifiEnabled())
            return WifiState.DISABLED;
        return mapWifiState(manager.getConnectionInfo());
    }

    /** Maps the supplicant state of a connection onto the library's Wi-Fi state. */
    public static WifiState mapWifiState(final WifiInfo info) {
        if (info == null)
            return WifiState.DISCONNECTED;
        final SupplicantState state = info.getSupplicantState();
        if (state == SupplicantState.INTERFACE_DISABLED)
            return WifiState.DISABLED;
        for (final WifiState value : WifiState.values()) {
            if (value.name().equals(state.name()))
                return value;
        }
        return WifiState.INVALID;
    }

    //**** cells

    /** @return the network type of the manager's SIM (the slot's manager), unknown without READ_PHONE_STATE */
    @SuppressLint("MissingPermission")
    public static NetworkType nwTechnology(final TelephonyManager manager, final int slot) {
        if (!AppContext.hasPermission(AppContext.Permission.READ_PHONE_STATE))
            return NetworkType.unknown;
        final int code = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? manager.getDataNetworkType() : manager.getNetworkType();
        return code >= 0 && code < NetworkType.ALL.size() ? NetworkType.ALL.get(code) : NetworkType.unknown;
    }

    /** @return the cell id of a GSM/UMTS/LTE cell location, Integer.MIN_VALUE without one */
    public static int cellId(final CellLocation location) {
        return location instanceof GsmCellLocation ? ((GsmCellLocation) location).getCid() : Integer.MIN_VALUE;
    }

    /** @return the location or tracking area code of a cell location, Integer.MIN_VALUE without one */
    public static int lac(final CellLocation location) {
        return location instanceof GsmCellLocation ? ((GsmCellLocation) location).getLac() : Integer.MIN_VALUE;
    }

    /** @return the primary scrambling code of a cell location, Short.MIN_VALUE without one */
    public static short pscFromLocation(final CellLocation location) {
        return location instanceof GsmCellLocation ? (short) ((GsmCellLocation) location).getPsc() : Short.MIN_VALUE;
    }

    /** @return the country code of the registered network, or null */
    public static String mccOf(final TelephonyManager manager) {
        return NetworkCodes.getMcc(manager.getNetworkOperator());
    }

    /** @return the network code of the registered network, or null */
    public static String mncOf(final TelephonyManager manager) {
        return NetworkCodes.getMnc(manager.getNetworkOperator());
    }
}
