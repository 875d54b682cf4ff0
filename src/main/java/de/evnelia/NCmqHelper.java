package de.evnelia;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.RequiresApi;

import de.garrotec.data.impl.NCqdImplStateIOE;
import de.garrotec.tool.NCmqAppTool;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Central controll instance for configuring and start.<br/>
 * static immutable configuration
 * <ul>
 *   <li>[[prepare(Application,String,String,Class,Class,Class)]]</li>
 *   <li>[[prepareNoBackground(Application,String,String)]]</li>
 * </ul>
 * <br/>
 * set configuration parameters
 * <ul>
 *   <li>[[cnfSetUploadURL(String)]]</li>
 *   <li>[[cnfActivate2ndBSSIDPart(boolean)]]</li>
 *   <li>[[cnfSetLocTimes(int,int,int,int)]]</li>
 *   <li>[[cnfCapEnableBackground(boolean)]]</li>
 * </ul>
 * <br/>
 * run service
 * <ul>
 *   <li>[[start(boolean)]]</li>
 *   <li>[[cnfActivate()]]</li>
 *   <li>[[cnfFinish()]]</li>
 *   <li>[[cnfDeactivate()]]</li>
 * </ul>
 * <br/>
 * runtime data access
 * <ul>
 *   <li>[[getMyID()]]</li>
 * </ul>
 *
 * @see AppBase
 * @see AppContext
 * @see AppDatabase
 */
public final class NCmqHelper {

    public final static String TAG = "NCmqHelper";

    public final static String BUILD = "6.2.1";
    public final static String BUILD_DATE_STR = "2023-05-24 18:27:27";
    public final static Date BUILD_DATE;
    /**
     * Delay for every posted step. Posts on the same handler with equal delay run in posting
     * order, so cnf calls made after prepare run after _prepare.
     */
    public final static long TM_INIT_DELAYED_MS = 50; //50ms

    public static final int PERMISSION_REQ_CODE = 111;

    public final static boolean BUILD_IS_GE_OREO = BuildFlags.IS_GE_OREO;

    /**
     * Set when any setter returns true. Handed to flushSettings, then cleared.
     */
    public static boolean _sFlgCnf;

    static {
        Date ret;
        try {
            // If parsing fails, the current time is used, so BUILD_DATE is never null.
            ret = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).parse(BUILD_DATE_STR);
        } catch (Throwable err) {
            ret = new Date();
        }
        BUILD_DATE = ret;
    }

    /**
     * <p>
     * Initialize the library with configuration without any background support during the session.<br/>
     * <br/>
     * No background service class and no job service class are registered.
     * </p>
     *
     * @param application to use for this configuration
     * @param appID       appID to the instance of the application
     * @param appKey      key passed to the service start
     * @param actDev      the class of the {@link NCmqSrvDevAct} to be used
     *                    for including support for activity recognition
     * @param <SAD>       any descendant of the {@link NCmqSrvDevAct} class
     */
    public static <SAD extends NCmqSrvDevAct>
    void prepareNoBackground(Application application, String appID, String appKey, Class<SAD> actDev) {
        prepare(application, appID, appKey, null, actDev, null);
    }

    /**
     * Must be called on the main thread, once, before start or any cnf call, because those post to
     * _sHandlerInit, which is created here. A null application or an empty appID or appKey throws.
     */
    public static <SBG extends NCmqSrvMgr, SAD extends NCmqSrvDevAct, SJ extends NCmqSrvJob> void prepare(Application application, String appID,
                                                                                                          String appKey, Class<SBG> backGround, Class<SAD> actDev, Class<SJ> job) {
        assert Looper.getMainLooper().getThread() == Thread.currentThread();

        // A second call trips this assertion when assertions are enabled.
        assert _sHandlerInit == null;
        if ((application == null) || FileUtils.isNullOrEmpty(appID) || FileUtils.isNullOrEmpty(appKey)) {
            throw new IllegalArgumentException("MQ: Invalid paramters!");
        }

        // An AppBase application is not passed to AppContext.init here.
        if (!(application instanceof AppBase)) {
            AppContext.init(application, appID, BUILD);
        }

        _sHandlerInit = new Handler(Looper.getMainLooper());

        // _prepare runs later on the main looper, so AppDatabase may still be unset when prepare
        // returns.
        _sHandlerInit.postDelayed(() -> _prepare(application, appID, appKey, backGround, actDev, job), TM_INIT_DELAYED_MS);
    }

    public static void reconnect() {
        LocationScanService locationScanService = LocationScanService.getInstance();
        // Does nothing until the location service holds a client.
        if (locationScanService.mGoogleApiClient != null) {
            locationScanService.mGoogleApiClient.reconnect();
        }
    }

    /**
     * <p>Initialize the library with configuration without any background support during the session.<br/>
     * <br/>
     * No service classes are registered.
     * </p>
     *
     * @param application to use for this configuration
     * @param appID       appID to the instance of the application
     * @param appKey      key passed to the service start
     */
    public static void prepareNoBackground(Application application, String appID, String appKey) {
        prepare(application, appID, appKey, null, null, null);
    }


    //****************************************************************************
    //**** notification icon
    //****************************************************************************

    /*icon for notification*/
    public static Icon _sNfIcon;
    public static void setNotificationIcon(Bitmap bitmap) {
        // Icon needs API 23, so below that the stored icon stays unchanged. A null bitmap clears
        // it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            _sNfIcon = bitmap == null ? null : Icon.createWithBitmap(bitmap);
        }
    }


    //****************************************************************************
    //**** starter Functions
    //****************************************************************************

    /**
     * Trigger an external sample
     */
    public static void newSample() {
        if (!AppDatabase.isInstanceSet()) return;
        // When not tracking, the data store is flushed before the external sample is taken.
        if (!AppDatabase.getInstance().isTracking()) {
            if (AppDatabase.getDataStore() != null) {
                AppDatabase.getDataStore().flush();
            }
        }
        AppDatabase.getInstance().sampleAt(-1, TrackingEvents.SampleTrigger.EXTERNAL);
    }

    public static void latencyTest() {
        if (!AppDatabase.isInstanceSet()) return;
        LatencySampler.INSTANCE.scheduleProbe();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public static void startThroughputMeasurement() {
        ThroughputTester.INSTANCE.runTest();
    }

    /**
     * Request the default set of permissions.
     *
     * @param act to ask for the permission during response
     */
    public static void requestPermissionsDefault(Activity act) {
        if (act == null) throw new IllegalArgumentException("MQ: permission() needs a valid activity!");

        AppContext.requestPermissions(act, new AppContext.Permission[]{
                AppContext.Permission.ACTIVITY_RECOGNITION,
                AppContext.Permission.ACCESS_COARSE_LOCATION,
                AppContext.Permission.ACCESS_FINE_LOCATION,
                AppContext.Permission.ACCESS_BACKGROUND_LOCATION,
                AppContext.Permission.READ_PHONE_STATE,
                AppContext.Permission.READ_CALL_LOG
        });
    }

    /**
     * Request the given permissions together with all known permissions.
     *
     * @param act to ask for the permission during response
     */
    public static void requestPermissionsExt(Activity act, String... permissions) {
        if (act == null) throw new IllegalArgumentException("MQ: permission() needs a valid activity!");
        if (permissions == null) throw new IllegalArgumentException("MQ: permission() strings not specified!");

        // The set removes duplicates between the caller's list and the known permissions. The
        // order of the requested array is not kept.
        Set<String> permissionsRequest = new HashSet<>(Arrays.asList(permissions));

        //known permission
        for (AppContext.Permission permission : AppContext.Permission.values()) {
            permissionsRequest.add(permission.manifestName);
        }

        AppContext.requestPermissions(act, permissionsRequest.toArray(new String[permissionsRequest.size()]));
    }


    /**
     * Request exactly the given permissions.
     * <ul>
     *     <li>User need to specify all permissions they need</li>
     *     <li>e.g. android.permission.ACCESS_COARSE_LOCATION</li>
     * </ul>
     *
     * @param act to ask for the permission during response
     */
    public static void requestPermissionsManually(Activity act, String... permissions) {
        if (act == null) throw new IllegalArgumentException("MQ: permission() needs a valid activity!");
        if (permissions == null) throw new IllegalArgumentException("MQ: permission() strings not specified!");

        // The caller's array is passed through unchanged, with no known permissions added.
        AppContext.requestPermissions(act, permissions);
    }

    /**
     * @return the device id, or null if not initialized
     */
    public static String getMyID() {
        // Returns null until _prepare has set up AppDatabase.
        if (!AppDatabase.isInstanceSet()) return null;
        return AppDatabase.getInstance().getDeviceId();
    }

    /**
     * request dropping of the collected data
     */
    public static void dropMyData() {
        if (!AppDatabase.isInstanceSet()) return;
        AppDatabase.getInstance().requestDrop();
    }


    /**
     * Start for helper after prepare
     *
     */
    public static void start(final boolean debugNetwork) {
        assert _sHandlerInit != null;
        _sHandlerInit.postDelayed(() -> {
            // The setActive result is ORed into the flags gathered by earlier posted setters.
            // flushSettings gets the total, and the flag is then cleared.
            _sFlgCnf |= AppDatabase.isInstanceSet() && AppDatabase.getInstance().setActive(debugNetwork);
            if (AppDatabase.isInstanceSet()) AppDatabase.getInstance().flushSettings(_sFlgCnf);
            _sFlgCnf = false;
        }, TM_INIT_DELAYED_MS);
    }


    /**
     * Each setter's boolean result is ORed into _sFlgCnf. Once true, it stays true until start or
     * cnfFinish flushes and clears it. The step has no effect while AppDatabase is unset.
     */
    public static void cnfSetUploadURL(final String p) {
        _sHandlerInit.postDelayed(() ->
                _sFlgCnf |= AppDatabase.isInstanceSet() && AppDatabase.getInstance().setUploadUrl(p), TM_INIT_DELAYED_MS);
    }

    public static void cnfSetOnlineMode(final boolean isOnline) {
        _sHandlerInit.postDelayed(() ->
                _sFlgCnf |= AppDatabase.isInstanceSet() && AppDatabase.getInstance().setOnlineMode(isOnline), TM_INIT_DELAYED_MS);
    }

    public static void cnfActivateLatency(final boolean p) {
        _sHandlerInit.postDelayed(() ->
                _sFlgCnf |= AppDatabase.isInstanceSet() && AppDatabase.getInstance().setLatencyEnabled(p), TM_INIT_DELAYED_MS);
    }

    public static void cnfActivate2ndBSSIDPart(final boolean p) {
        _sHandlerInit.postDelayed(() ->
                _sFlgCnf |= AppDatabase.isInstanceSet() && AppDatabase.getInstance().setStoreFullBssid(p), TM_INIT_DELAYED_MS);
    }

    public static void cnfCapEnableBackground(final boolean p) {
        _sHandlerInit.postDelayed(() ->
                _sFlgCnf |= AppDatabase.isInstanceSet() && AppDatabase.getInstance().setTrackingAllowed(p), TM_INIT_DELAYED_MS);
    }


    public static void cnfDeactivate() {
        _sHandlerInit.postDelayed(() ->
                _sFlgCnf |= AppDatabase.isInstanceSet() && AppDatabase.getInstance().setActive(false), TM_INIT_DELAYED_MS);
    }

    public static void cnfActivate() {
        _sHandlerInit.postDelayed(() -> _sFlgCnf |= AppDatabase.isInstanceSet() && AppDatabase.getInstance().setActive(true), TM_INIT_DELAYED_MS);
    }

    public static void cnfSetLocTimes(final int windowStartS, final int windowStopS, final int limitStartS, final int delayMS) {
        _sHandlerInit.postDelayed(() ->
                _sFlgCnf |= AppDatabase.isInstanceSet() && AppDatabase.getInstance().setWindowBounds(windowStartS, windowStopS, limitStartS, delayMS), TM_INIT_DELAYED_MS);
    }

    public static void cnfEnableLocForeGroundService(boolean isEnabled) {
        // Unlike the other setters, this runs at once on the calling thread, so before _prepare
        // has run it changes nothing.
        _sFlgCnf |= AppDatabase.isInstanceSet() && AppDatabase.getInstance().setLocationForegroundService(isEnabled);

    }


    /**
     * <b>finish the configuration</b> and flush all settings
     */
    public static void cnfFinish() {
        // Posted with the same delay as the setters, so it runs after all setters posted before it
        // and flushes their combined flag.
        _sHandlerInit.postDelayed(() -> {
            if (AppDatabase.isInstanceSet()) AppDatabase.getInstance().flushSettings(_sFlgCnf);
            _sFlgCnf = false;
        }, TM_INIT_DELAYED_MS);
    }

    /**
     * @return boolean => whether background capture is enabled
     */
    public static boolean capIsBackGround() {
        // False before initialization.
        return AppDatabase.isInstanceSet() &&
                AppDatabase.getInstance().isTracking();
    }


    /**
     * open the dialog for app doze behavior
     */
    public static void openDialogAppDozeBehavior(Context context, final int res_id_hdl, final int res_id_msg,
                                                 final int res_id_enable) {
        // Resource ids are resolved through the given context before the dialog is shown.
        final Resources rsrc = context.getResources();
        ActivityMapper.show(context,
                rsrc.getString(res_id_hdl),
                rsrc.getString(res_id_msg),
                rsrc.getString(res_id_enable));
    }

    /**
     * open the dialog for app doze behavior
     */
    public static void openDialogAppDozeBehavior(Context context,
                                                 final String res_id_hdl,
                                                 final String res_id_msg,
                                                 final String res_id_enable) {
        ActivityMapper.show(context, res_id_hdl, res_id_msg, res_id_enable);
    }

    /**
     * reload the configuration
     */
    public static void loadCnf() {
        // off the calling thread, which may be the UI thread where no network access is allowed
        if (!AppDatabase.isInstanceSet()) return;
        ExecutorTools.scheduleNamed(0, "loadCnf", AppDatabase.getInstance()::reloadConfig);
    }


    /**
     * register the provided NCmqAppTool
     */
    public static boolean registerTool(NCmqAppTool p) {
        // Returns false when not initialized.
        if (!AppDatabase.isInstanceSet()) return false;
        return AppDatabase.getInstance().attachAppTool(p);
    }

    /**
     * unregister the current NCmqAppTool
     */
    public static void unregisterTool() {
        if (!AppDatabase.isInstanceSet()) return;
        AppDatabase.getInstance().releaseAppTool();
    }

    /**
     * start the registered NCmqAppTool
     */
    public static boolean startTool(boolean debugNetwork) {
        // Returns false when not initialized.
        if (!AppDatabase.isInstanceSet()) return false;
        return AppDatabase.getInstance().startSession(debugNetwork);
    }

    /**
     * pause client
     */
    public static void stopTool() {
        if (!AppDatabase.isInstanceSet()) return;
        AppDatabase.getInstance().pauseSession();
    }

    /**
     * set/reset simulation environment
     *
     * @param env the new simulation environment
     */
    public static void setEnvironment(NCqdImplStateIOE.enEnv env) {
        if (!AppDatabase.isInstanceSet()) return;
        AppDatabase.getInstance().setEnvironment(env);
    }


    /**
     * @return enEnv => current environment
     */
    public static NCqdImplStateIOE.enEnv getEnvironment() {
        return AppDatabase.isInstanceSet() ? AppDatabase.getInstance().getEnvironment() : null;
    }


    /**
     * @return Icon => current Icon
     */
    public static Icon _getNfIcon() {
        return _sNfIcon;
    }

    public final static boolean FLAG_INIT_STANDARD = false;

    public static Handler _sHandlerInit;


    /**
     * start the service logic with the given key and service classes
     *
     */
    public static <SBG extends NCmqSrvMgr, SAD extends NCmqSrvDevAct, SJ extends NCmqSrvJob> void _prepare(final Application        app,
                                                                                                            final String             appID,
                                                                                                            final String             appKey,
                                                                                                            final Class<SBG> backGround,
                                                                                                            final Class<SAD> actDev,
                                                                                                            final Class<SJ> job) {
        // Runs on the handler after prepare has returned, so a failure here is only logged and
        // never reaches the caller.
        try {
            AppDatabase.start(appKey, new AppDatabase.ServiceClasses<>(backGround, actDev, job));
            Logger.debug("MCsrvCtrl", "initialized");
        } catch (Throwable exception) {
            Logger.error(TAG, exception);
        }
    }
}
