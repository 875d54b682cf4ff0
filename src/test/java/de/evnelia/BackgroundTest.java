/*
 * Exercises the library's background entry points under Robolectric and asserts on what they leave
 * behind: unique work in WorkManager, service intents recorded by the shadow application, and the
 * sample triggers in today's file. Most tests start from Library.prepare(). Where the controller
 * must run, they call activate(), which confirms the configuration and drains pending work.
 * samples() reduces the day's file to its trigger sequence, so tests can check both which samples
 * were taken and in what order.
 */
package de.evnelia;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.google.android.gms.location.LocationResult;

import de.evnelia.TrackingEvents.SampleTrigger;
import de.garrotec.stub.LocalServer;
import de.garrotec.sys.NCmqGPSBroadcast;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Running in the background: the boot receiver, the workers, the service and job service, the
 * receivers Android calls; the permissions, the doze dialog and the notification icon.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {

    Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    /** The triggers of the samples in today's file. */
    static List<SampleTrigger> samples() {
        final List<SampleTrigger> triggers = new ArrayList<>();
        for (final DataBlock<?> block : Library.today()) {
            if (block instanceof TrackingState)
                triggers.add(((TrackingState) block).type);
        }
        return triggers;
    }

    List<WorkInfo> work(final String name) throws Exception {
        // Blocks on the future for the current state of the named unique work.
        return WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get();
    }

    /** Activates the library through NCmqHelper, which starts the controller. */
    static void activate() {
        NCmqHelper.cnfActivate();
        NCmqHelper.cnfFinish();
        Library.idle();
    }

    @Test
    public void bootSchedulesTheWorkAndNCWorkTakesAWorkerSampleIntoTheDaysFile() throws Exception {
        final AppDatabase db = Library.prepare();
        db.settings.performanceTestActive.value = true;

        final long before = System.currentTimeMillis();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.getPackageName()));
        Library.idle();

        assertEquals(1, work("NCLatencyWork").size());
        final long wait = db.getPerfTestTime() - before;
        // The next performance test is set 7 to 9 days after the boot, that is between 604,800,000
        // and 777,600,000 ms.
        assertTrue(wait >= 7 * 86400000L && wait < 9 * 86400000L);
        final List<WorkInfo> work = work("NCWork");
        assertEquals(WorkInfo.State.ENQUEUED, work.get(0).getState());
        // Meeting the initial delay runs NCWork once, which gives the WORKER sample. The periodic
        // run right after falls within the worker trigger's interval and adds nothing, and the
        // direct newSample adds EXTERNAL.
        WorkManagerTestInitHelper.getTestDriver(app).setInitialDelayMet(work.get(0).getId());
        // a second run within the worker trigger's interval takes no sample; an external one always does
        WorkManagerTestInitHelper.getTestDriver(app).setPeriodDelayMet(work.get(0).getId());
        NCmqHelper.newSample();
        assertEquals(List.of(SampleTrigger.WORKER, SampleTrigger.EXTERNAL), samples());
    }

    @Test
    public void bootActsOnlyOnBootCompletedOfAPreparedLibraryAndTheStartSchedulesWorkToo() throws Exception {
        // Without a database instance, boot must schedule nothing.
        AppDatabase.instance = null;
        // Starts a fresh test WorkManager so no work left from earlier tests is counted.
        WorkManagerTestInitHelper.initializeTestWorkManager(app);
        new NCmqBoot().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(work("NCWork").isEmpty());

        final AppDatabase db = Library.prepare();
        // A prepared library still ignores actions other than BOOT_COMPLETED.
        new NCmqBoot().onReceive(app, new Intent(Intent.ACTION_MY_PACKAGE_REPLACED));
        assertTrue(work("NCWork").isEmpty());

        // With latency measuring off, activation schedules NCWork but no latency work, and the
        // performance time stays at Long.MAX_VALUE.
        NCmqHelper.cnfActivateLatency(false);
        activate();
        assertEquals(1, work("NCWork").size());
        assertTrue(work("NCLatencyWork").isEmpty());
        assertEquals(Long.MAX_VALUE, db.getPerfTestTime());
    }

    @Test
    public void serviceStartedSimpleStartsTheControllerUploadsAndStopsItself() throws Exception {
        try (LocalServer server = LocalServer.start()) {
            final AppDatabase db = Library.prepare();
            NCmqHelper.cnfSetUploadURL(server.url("/collect"));
            activate();
            db.ensureStopped();
            // A file named from the daily file's prefix plus _1 is left in storage; the service
            // must upload it to the server and then delete it.
            final File finished = new File(AppContext.getStorageDir(), db.dataStore.dailyFile.getPrefix() + "_1");
            Files.write(finished.toPath(), new byte[] { 1, 2, 3 });

            final NCmqSrvMgr service = Robolectric.buildService(NCmqSrvMgr.class,
                    new Intent(app, NCmqSrvMgr.class).setAction("START_SIMPLE")).create().startCommand(0, 1).get();
            // Shutting both executors down and waiting up to 5 s each lets their queued tasks
            // finish before the asserts.
            service._mMscExecutor.shutdown();
            service._mNioExecutor.shutdown();
            service._mMscExecutor.awaitTermination(5, java.util.concurrent.TimeUnit.SECONDS);
            service._mNioExecutor.awaitTermination(5, java.util.concurrent.TimeUnit.SECONDS);

            assertTrue(db.isRunning());
            assertArrayEquals(new byte[] { 1, 2, 3 }, server.files.get(finished.getName()));
            assertFalse(finished.exists());
            Intent stopped = null;
            // The service can stop itself after the executors finish, so the stopped-service
            // intent is polled for up to 50 × 20 ms = 1 s.
            for (int i = 0; i < 50 && stopped == null; i++) {
                Thread.sleep(20);
                stopped = shadowOf(app).getNextStoppedService();
            }
            assertEquals(NCmqSrvMgr.class.getName(), stopped.getComponent().getClassName());
        }
    }

    @Test
    public void jobStartsTheServiceOnlyForAnActiveControllerThatIsNotRunning() {
        final AppDatabase db = Library.prepare();
        final NCmqSrvJob job = Robolectric.buildService(NCmqSrvJob.class).create().get();
        // Neither an inactive controller nor a running one makes the job start the service.
        job.onStartJob(null);
        activate();
        job.onStartJob(null);
        assertNull(shadowOf(app).getNextStartedService());

        // Active but stopped is the one case in which the job starts NCmqSrvMgr.
        db.ensureStopped();
        // the job's work is done when it returns, so it holds no job or wakelock
        assertFalse(job.onStartJob(null));
        final Intent started = shadowOf(app).getNextStartedService();
        assertEquals(NCmqSrvMgr.class.getName(), started.getComponent().getClassName());
        assertEquals("START_SIMPLE", started.getAction());
    }

    @Test
    public void theLocationForegroundServiceStartsWithItsFlagOnly() {
        Library.prepare();
        activate();
        // Activation alone starts no service while the foreground flag is off.
        assertNull(shadowOf(app).getNextStartedService());

        NCmqHelper.cnfEnableLocForeGroundService(true);
        NCmqHelper.cnfFinish();
        Library.idle();
        final Intent started = shadowOf(app).getNextStartedService();
        assertEquals(NCmqSrvMgr.class.getName(), started.getComponent().getClassName());
        assertEquals("START_GPS_SRV", started.getAction());
    }

    @Test
    public void scanResultsAndLocationUpdatesSampleOnlyWhileRunning() {
        // The fine-location permission and an empty scan list let the scan-results path run
        // without a device.
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app.getSystemService(WifiManager.class)).setScanResults(new ArrayList<>());
        final AppDatabase db = Library.prepare();
        LocationScanService.getInstance();
        final Location fix = LocationTest.location("fused", 49.02, System.currentTimeMillis());
        fix.setLongitude(8.41);
        final Intent location = new Intent(app, NCmqGPSBroadcast.class)
                .putExtra("com.google.android.gms.location.EXTRA_LOCATION_RESULT", LocationResult.create(Collections.singletonList(fix)));
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        new NCmqGPSBroadcast().onReceive(app, location);
        shadowOf(app.getMainLooper()).idle();
        // While the controller is stopped, neither broadcast writes a day file.
        assertFalse(db.dataStore.dailyFile.getFile() != null && db.dataStore.dailyFile.getFile().exists());

        db.ensureStarted();
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        shadowOf(app.getMainLooper()).idle();
        // An intent with no LocationResult is ignored by the receiver.
        new NCmqGPSBroadcast().onReceive(app, new Intent(app, NCmqGPSBroadcast.class));
        // an update within the location trigger's interval takes no sample
        new NCmqGPSBroadcast().onReceive(app, location);
        // Moving lastSampleTime back 5 s puts the next update outside the location trigger's
        // interval, so this one takes the LOCATION sample.
        db.lastSampleTime -= 5000;
        new NCmqGPSBroadcast().onReceive(app, location);

        final List<SampleTrigger> triggers = samples();
        // The last two triggers are the scan and then exactly one LOCATION sample; no earlier
        // LOCATION shows that the stopped and too-early updates took none.
        assertEquals(List.of(SampleTrigger.WIFI_SCAN, SampleTrigger.LOCATION), triggers.subList(triggers.size() - 2, triggers.size()));
        assertFalse(triggers.subList(0, triggers.size() - 2).contains(SampleTrigger.LOCATION));
        // the update's fix is in its sample
        final List<DataBlock<?>> records = Library.today();
        final GpsRecord gps = LocationTest.gps((TrackingState) records.get(records.size() - 1));
        assertEquals(49.02, gps.latitude, 1e-5);
        assertEquals(8.41, gps.longitude, 1e-5);
    }

    static Set<String> requested(final Activity activity) {
        // Every request must use the library's request code; only the most recent request is
        // compared.
        assertEquals(NCmqHelper.PERMISSION_REQ_CODE, shadowOf(activity).getLastRequestedPermission().requestCode);
        return new HashSet<>(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
    }

    @Test
    public void permissionsAreAskedAsTheDefaultSetWithTheKnownOnesOrExactlyAsGiven() {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        NCmqHelper.requestPermissionsDefault(activity);
        assertEquals(Set.of("android.permission.ACTIVITY_RECOGNITION", "android.permission.ACCESS_COARSE_LOCATION",
                "android.permission.ACCESS_FINE_LOCATION", "android.permission.ACCESS_BACKGROUND_LOCATION",
                "android.permission.READ_PHONE_STATE", "android.permission.READ_CALL_LOG"), requested(activity));

        // Ext adds every permission AppContext knows to the given ones, so READ_CALL_LOG adds
        // nothing and CAMERA is the only extra entry.
        NCmqHelper.requestPermissionsExt(activity, "android.permission.CAMERA", "android.permission.READ_CALL_LOG");
        final Set<String> known = new HashSet<>(Set.of("android.permission.CAMERA"));
        for (final AppContext.Permission permission : AppContext.Permission.values())
            known.add(permission.manifestName);
        assertEquals(known, requested(activity));

        NCmqHelper.requestPermissionsManually(activity, "android.permission.CAMERA");
        assertEquals(Set.of("android.permission.CAMERA"), requested(activity));

        // All three request methods reject a null activity with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> NCmqHelper.requestPermissionsDefault(null));
        assertThrows(IllegalArgumentException.class, () -> NCmqHelper.requestPermissionsExt(null, "android.permission.CAMERA"));
        assertThrows(IllegalArgumentException.class, () -> NCmqHelper.requestPermissionsManually(null, "android.permission.CAMERA"));
    }

    @Test
    public void dozeDialogShowsTextsAndOpensBatterySettings() {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        NCmqHelper.openDialogAppDozeBehavior(activity, "Title", "Message", "Enable");

        final AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Title", shadowOf(dialog).getTitle().toString());
        assertEquals("Message", shadowOf(dialog).getMessage().toString());
        assertEquals("Enable", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // Pressing the positive button must open the battery-optimisation request aimed at this
        // package.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(app.getMainLooper()).idle();

        final Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, started.getAction());
        assertEquals("package:" + activity.getPackageName(), started.getDataString());
    }

    @Test
    public void serviceNotificationCarriesTheIconSetElseThePlaceholder() {
        Library.prepare();
        // With no icon set, the foreground notification carries NCmqIcon.ICN_NOTIFICATION; once a
        // bitmap is set, it carries the icon _getNfIcon returns.
        NCmqHelper.setNotificationIcon(null);
        Notification shown = shadowOf(Robolectric.buildService(NCmqSrvMgr.class).create().get()).getLastForegroundNotification();
        assertSame(NCmqIcon.ICN_NOTIFICATION, shown.getSmallIcon());

        NCmqHelper.setNotificationIcon(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        shown = shadowOf(Robolectric.buildService(NCmqSrvMgr.class).create().get()).getLastForegroundNotification();
        assertSame(NCmqHelper._getNfIcon(), shown.getSmallIcon());
        // Resets the icon, which persists between tests, so later tests see the placeholder again.
        NCmqHelper.setNotificationIcon(null);
    }
}
