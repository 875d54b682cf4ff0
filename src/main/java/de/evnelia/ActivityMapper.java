package de.evnelia;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;
import android.util.SparseArray;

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
    public static WifiState getWifiState() {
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

    //**** device modules

    /** @return an empty map from uid to package name, for {@link #fillUidNames} */
    public static SparseArray<String> getUidNames() {
        return new SparseArray<>();
    }

    /** Puts each installed application's package name under its uid. @return those uids */
    public static int[] fillUidNames(final SparseArray<String> uidNames) {
        for (final ApplicationInfo info : AppContext.getContext().getPackageManager().getInstalledApplications(0))
            uidNames.put(info.uid, info.packageName);
        final int[] uids = new int[uidNames.size()];
        for (int i = 0; i < uids.length; i++)
            uids[i] = uidNames.keyAt(i);
        return uids;
    }

    /** Whether two names (such as phone numbers with and without a prefix) count as the same. */
    public static boolean matches(final StringDistance distance, final String first, final String second) {
        return distance.distance(first, second) <= 0.25;
    }

    //**** dialog

    /**
     * Shows a dialog with the given texts whose enable button opens the system's
     * battery-optimisation settings for this app.
     */
    public static void show(final Context context, final String title, final String message, final String enableLabel) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(enableLabel, (dialog, which) -> context.startActivity(
                        new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + context.getPackageName()))))
                .show();
    }

    //**** active measurements

    /** @return the transport of the default network now, NONE without one */
    public static TransportType getDataConnectionType() {
        final ConnectivityManager manager = (ConnectivityManager) AppContext.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        final Network network = manager.getActiveNetwork();
        if (network == null)
            return TransportType.NONE;
        final NetworkCapabilities caps = manager.getNetworkCapabilities(network);
        for (int transport = NetworkCapabilities.TRANSPORT_CELLULAR; caps != null && transport <= NetworkCapabilities.TRANSPORT_LOWPAN; transport++) {
            if (caps.hasTransport(transport))
                return TransportType.VALUES.get(transport);
        }
        return TransportType.UNKNOWN;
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
