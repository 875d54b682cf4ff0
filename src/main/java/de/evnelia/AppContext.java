package de.evnelia;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.usage.NetworkStatsManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.hardware.SensorManager;
import android.hardware.camera2.CameraManager;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.os.Process;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import androidx.core.app.ActivityCompat;

import java.io.File;

/**
 * Static holder of the application the library runs in: its directories, permissions and system
 * services. Set by init, from AppBase.onCreate or NCmqHelper.prepare; until then isReady is false
 * and getContext returns null.
 */
public final class AppContext {

    /**
     * The permissions the library checks or asks for, with their manifest names.
     */
    public enum Permission {
        ACTIVITY_RECOGNITION("android.permission.ACTIVITY_RECOGNITION"),
        GMS_ACTIVITY_RECOFNITION("com.google.android.gms.permission.ACTIVITY_RECOGNITION"),
        ACCESS_COARSE_LOCATION(Manifest.permission.ACCESS_COARSE_LOCATION),
        ACCESS_FINE_LOCATION(Manifest.permission.ACCESS_FINE_LOCATION),
        ACCESS_BACKGROUND_LOCATION("android.permission.ACCESS_BACKGROUND_LOCATION"),
        READ_PHONE_STATE(Manifest.permission.READ_PHONE_STATE),
        READ_CALL_LOG(Manifest.permission.READ_CALL_LOG);

        public final String manifestName;

        Permission(String manifestName) {
            this.manifestName = manifestName;
        }
    }

    public static Application application;
    public static String appID;
    public static String build;

    public static void init(Application application, String appID, String build) {
        AppContext.application = application;
        AppContext.appID = appID;
        AppContext.build = build;
    }

    public static void shutdown() {
        application = null;
    }

    public static boolean isReady() {
        return application != null;
    }

    public static Application getApplication() {
        return application;
    }

    public static Context getContext() {
        return application;
    }

    /**
     * The app's private files directory; null before init.
     */
    public static File getDataDir() {
        return application == null ? null : application.getFilesDir();
    }

    /**
     * Where the data files go: the app's external files directory while external storage is
     * mounted, else the data directory.
     */
    public static File getStorageDir() {
        final File dir = useExternalStorage() ? application.getExternalFilesDir(null) : null;
        return dir == null ? getDataDir() : dir;
    }

    public static boolean useExternalStorage() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * The host app is built debuggable.
     */
    public static boolean isDebugBuild() {
        return application != null && (application.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /**
     * A debuggable host app always logs to the log file.
     */
    public static boolean isForceLogging() {
        return isDebugBuild();
    }

    /**
     * The log file is being written.
     */
    public static boolean isLoggingEnabled() {
        return FileLogger.instance != null;
    }

    /**
     * The device is interactive (screen on).
     */
    public static boolean isActive() {
        return ((PowerManager) application.getSystemService(Context.POWER_SERVICE)).isInteractive();
    }

    public static boolean isPowerSaving() {
        return ((PowerManager) application.getSystemService(Context.POWER_SERVICE)).isPowerSaveMode();
    }

    public static boolean hasPermission(Permission permission) {
        return application.checkPermission(permission.manifestName, Process.myPid(), Process.myUid()) == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestPermissions(Activity activity, Permission[] permissions) {
        final String[] names = new String[permissions.length];
        for (int i = 0; i < permissions.length; i++)
            names[i] = permissions[i].manifestName;
        requestPermissions(activity, names);
    }

    public static void requestPermissions(Activity activity, String[] permissions) {
        ActivityCompat.requestPermissions(activity, permissions, NCmqHelper.PERMISSION_REQ_CODE);
    }

    public static AlarmManager getAlarmManager() {
        return (AlarmManager) application.getSystemService(Context.ALARM_SERVICE);
    }

    public static AudioManager getAudioManager() {
        return (AudioManager) application.getSystemService(Context.AUDIO_SERVICE);
    }

    public static CameraManager getCameraManager() {
        return (CameraManager) application.getSystemService(Context.CAMERA_SERVICE);
    }

    public static LocationManager getLocationManager() {
        return (LocationManager) application.getSystemService(Context.LOCATION_SERVICE);
    }

    public static NetworkStatsManager getNetworkStatsManager() {
        return (NetworkStatsManager) application.getSystemService(Context.NETWORK_STATS_SERVICE);
    }

    public static SensorManager getSensorManager() {
        return (SensorManager) application.getSystemService(Context.SENSOR_SERVICE);
    }

    public static SubscriptionManager getSubscriptionManager() {
        return (SubscriptionManager) application.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
    }

    public static WifiManager getWifiManager() {
        return (WifiManager) application.getSystemService(Context.WIFI_SERVICE);
    }

    public static TelephonyManager getDefaultTelephonyManager() {
        return (TelephonyManager) application.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * The manager of the SIM in the given slot (0 or 1). Slot 0 falls back to the default manager;
     * another slot without an active SIM, or without READ_PHONE_STATE, gives null.
     */
    public static TelephonyManager getTelephonyManager(int slot) {
        final TelephonyManager tm = getDefaultTelephonyManager();
        if (tm != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                final SubscriptionInfo info = getSubscriptionManager().getActiveSubscriptionInfoForSimSlotIndex(slot);
                if (info != null)
                    return tm.createForSubscriptionId(info.getSubscriptionId());
            } catch (Throwable ex) {
                // no permission or no subscription service: only the default manager is known
            }
        }
        return slot == 0 ? tm : null;
    }

    public static TelephonyManager getPrimaryTelephonyManager() {
        return getTelephonyManager(0);
    }

    public static TelephonyManager getSecondaryTelephonyManager() {
        return getTelephonyManager(1);
    }
}
