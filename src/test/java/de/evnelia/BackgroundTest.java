package de.evnelia;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.google.android.gms.location.LocationResult;

import de.evnelia.TrackingEvents.SampleTrigger;
import de.garrotec.sys.NCmqGPSBroadcast;
import de.garrotec.wrk.NCmqSrvWrkr;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Running in the background: the workers, the receivers Android calls, and the dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {

    Application app;
    AppDatabase db;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AppContext.init(app, "bgtest", "1");
        AppDatabase.instance = null;
        LocationScanService.instance = null;
        AppDatabase.start3("key", new AppDatabase.ServiceClasses<>(null, null, null));
        db = AppDatabase.getInstance();
        WorkManagerTestInitHelper.initializeTestWorkManager(app);
    }

    @After
    public void tearDown() {
        db.ensureStopped();
        AppDatabase.instance = null;
        LocationScanService.instance = null;
    }

    /** The triggers of the samples in today's file. */
    List<SampleTrigger> samples() {
        db.dataStore.flush();
        final List<SampleTrigger> triggers = new ArrayList<>();
        for (final DataBlock<?> block : BinaryEventStoreTest.readAll(db.dataStore.dailyFile.getFile())) {
            if (block instanceof TrackingState)
                triggers.add(((TrackingState) block).type);
        }
        return triggers;
    }

    @Test
    public void workerTakesWorkerSampleIntoDaysFile() throws Exception {
        final PeriodicWorkRequest request = NCmqSrvWrkr.getPeriodicWorkRequest();
        WorkManager.getInstance(app).enqueueUniquePeriodicWork("NCWork", ExistingPeriodicWorkPolicy.KEEP, request).getResult().get();
        WorkManagerTestInitHelper.getTestDriver(app).setInitialDelayMet(request.getId());

        assertEquals(Collections.singletonList(SampleTrigger.WORKER), samples());
    }

    @Test
    public void scanResultsAndLocationUpdatesSampleOnlyWhileRunning() {
        LocationScanService.getInstance();
        final Intent location = new Intent(app, NCmqGPSBroadcast.class)
                .putExtra("com.google.android.gms.location.EXTRA_LOCATION_RESULT", LocationResult.create(Collections.singletonList(new Location("fused"))));
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        new NCmqGPSBroadcast().onReceive(app, location);
        shadowOf(app.getMainLooper()).idle();
        assertFalse(db.dataStore.dailyFile.getFile() != null && db.dataStore.dailyFile.getFile().exists());

        db.ensureStarted();
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        shadowOf(app.getMainLooper()).idle();
        new NCmqGPSBroadcast().onReceive(app, new Intent(app, NCmqGPSBroadcast.class));
        new NCmqGPSBroadcast().onReceive(app, location);

        final List<SampleTrigger> triggers = samples();
        assertEquals(List.of(SampleTrigger.WIFI_SCAN, SampleTrigger.LOCATION), triggers.subList(triggers.size() - 2, triggers.size()));
        assertFalse(triggers.subList(0, triggers.size() - 2).contains(SampleTrigger.LOCATION));
    }

    @Test
    public void dozeDialogShowsTextsAndOpensBatterySettings() {
        final android.app.Activity activity = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        ActivityMapper.show(activity, "Title", "Message", "Enable");

        final AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Title", shadowOf(dialog).getTitle().toString());
        assertEquals("Message", shadowOf(dialog).getMessage().toString());
        assertEquals("Enable", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(app.getMainLooper()).idle();

        final Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, started.getAction());
        assertEquals("package:" + activity.getPackageName(), started.getDataString());
    }
}
