/*
 * Checks that each sample the library writes to the day's file carries the device modules'
 * records: battery, Wi-Fi link and neighbours, traffic, sensors and screen, along with the call
 * type the audio module derives. Each test first stages device state through Robolectric shadows.
 * It then starts sampling with startSampling, triggers samples with sampleAt or
 * NCmqHelper.newSample, and reads them back with lastSample and find. The library's singletons
 * outlive a test, so tearDown stops the running database, and Library.prepare drops the statics
 * before the next test. The light sensor is fed from a background thread that runs while the
 * feeding flag is set.
 */
package de.evnelia;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import de.evnelia.TrackingEvents.SampleTrigger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The device modules add their records to each sample the controller writes to the day's file.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceStateSampleTest {

    Application app;
    /**
     * Volatile because the thread started by feedLight polls this flag while the test thread
     * clears it in tearDown; without it the feeder might never see the change and keep sending
     * into the next test.
     */
    volatile boolean feeding;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // Cleared before the database is stopped so the feeder thread ends first; the null check
        // covers tests that never started sampling.
        feeding = false;
        if (AppDatabase.instance != null)
            AppDatabase.instance.ensureStopped();
    }

    /**
     * Prepares the library, then activates and finishes its configuration through NCmqHelper in
     * that order. The final idle runs the posted start-up work on the main looper, so the modules
     * are running before the test samples.
     */
    static AppDatabase startSampling() {
        final AppDatabase db = Library.prepare();
        NCmqHelper.cnfActivate();
        NCmqHelper.cnfFinish();
        Library.idle();
        return db;
    }

    /** The children of the last sample in today's file. */
    static List<TrackingState.StateBase<?>> lastSample() {
        // Flushes and reads the whole file. The cast expects the file's last record to be a
        // sample, and get fails on an empty file.
        final List<DataBlock<?>> records = Library.today();
        return ((TrackingState) records.get(records.size() - 1)).items;
    }

    /**
     * Returns the first child of the requested type, or null when the sample has none; the tests
     * use the null to check that a module left its record out.
     */
    static <T> T find(final List<TrackingState.StateBase<?>> items, final Class<T> type) {
        for (final Object item : items) {
            if (type.isInstance(item))
                return type.cast(item);
        }
        return null;
    }

    /** Sends the light value to the sensor listeners whenever the sensor module has registered one. */
    void feedLight(final Sensor light, final float value) {
        // Set before the thread starts so its loop runs at once.
        feeding = true;
        final ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
        new Thread(() -> {
            while (feeding) {
                try {
                    // Events are sent only once a listener exists, because the sensor module
                    // registers after sampling starts; until then the thread just waits in 5 ms
                    // steps.
                    if (!sensors.getListeners().isEmpty())
                        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(light)
                                .setValues(new float[]{value}).setTimestamp(1L).build());
                    Thread.sleep(5);
                } catch (Throwable ignored) {
                    // the module unregistered while the list was read: try again
                }
            }
        }).start();
    }

    @Test
    public void sampleHoldsTheDeviceState() throws Exception {
        // A sticky broadcast stays available to receivers registered later, so the battery module
        // reads it when sampling starts. Level 153 of scale 255 is 0.6, which the sample stores as
        // the percentage 60.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_FULL)
                .putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_COLD)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC)
                .putExtra(BatteryManager.EXTRA_LEVEL, 153).putExtra(BatteryManager.EXTRA_SCALE, 255));
        // Makes the battery record's powerSave flag true.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsPowerSaveMode(true);

        // The location permission is what lets the Wi-Fi module read scan results; the test of
        // missing state shows that without it the neighbour record is left out.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        final WifiInfo info = ShadowWifiInfo.newInstance();
        // The SSID is set in double quotes, as Android reports it; the sample stores it without
        // them, as HomeNet.
        shadowOf(info).setSSID("\"HomeNet\"");
        // The full BSSID goes in, but the sample keeps only its first three octets, AA:BB:CC.
        shadowOf(info).setBSSID("AA:BB:CC:DD:EE:FF");
        shadowOf(info).setRssi(-55);
        shadowOf(info).setLinkSpeed(300);
        shadowOf(info).setFrequency(5180);
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(wifi).setConnectionInfo(info);
        // This scan result matches the connected network, so it is not listed among the
        // neighbours, though it is still counted in resultSize.
        final ScanResult own = ShadowScanResult.newInstance("HomeNet", "AA:BB:CC:DD:EE:FF", "", -55, 5180);
        final ScanResult neighbour = ShadowScanResult.newInstance("Neighbour", "11:22:33:44:55:66", "", -70, 2412);
        // ScanResult timestamps are microseconds since boot, so elapsed milliseconds times 1000
        // marks both results as seen just now.
        own.timestamp = neighbour.timestamp = SystemClock.elapsedRealtime() * 1000;
        shadowOf(wifi).setScanResults(new ArrayList<>(Arrays.asList(own, neighbour)));

        // The feeder sends 250.7 to this sensor's listeners, and the sample stores 250.
        final Sensor light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(light);
        feedLight(light, 250.7f);

        // Counter values before the baseline sample; only their growth by the second sample is
        // asserted.
        ShadowTrafficStats.setTotalRxBytes(1_000_000);
        ShadowTrafficStats.setTotalTxBytes(500_000);
        ShadowTrafficStats.setMobileRxBytes(300_000);
        ShadowTrafficStats.setMobileTxBytes(100_000);

        final AppDatabase db = startSampling();
        // the baseline of the traffic deltas and screen counts, one minute before the sample
        final long time = System.currentTimeMillis();
        // The TIMER sample sets the baseline. The EXTERNAL sample at time then reports 60_000 ms /
        // 1000 = 60 seconds, together with the traffic deltas and screen counts since this sample.
        db.sampleAt(time - 60_000L, SampleTrigger.TIMER);

        // The counters grow by 200, 100, 50 and 10 times 1024 bytes; for example, 204800 received
        // bytes divided by 1024 gives the 200 asserted for allRxKb.
        ShadowTrafficStats.setTotalRxBytes(1_000_000 + 200 * 1024);
        ShadowTrafficStats.setTotalTxBytes(500_000 + 100 * 1024);
        ShadowTrafficStats.setMobileRxBytes(300_000 + 50 * 1024);
        ShadowTrafficStats.setMobileTxBytes(100_000 + 10 * 1024);
        // Off, on and unlock in this order leave the screen on with the user present, and count
        // one screen-on since the baseline.
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        // Runs the broadcast receivers on the main looper before the sample is taken.
        shadowOf(Looper.getMainLooper()).idle();

        db.sampleAt(time, SampleTrigger.EXTERNAL);
        final List<TrackingState.StateBase<?>> items = lastSample();

        final BatteryStatus battery = find(items, BatteryStatus.class);
        assertEquals(60, battery.level);
        assertEquals(TrackingEvents.BatteryStatus.FULL, battery.charge);
        assertEquals(TrackingEvents.BatteryHealth.COLD, battery.health);
        assertEquals(TrackingEvents.PlugType.AC, battery.plugged);
        assertTrue(battery.powerSave);

        final WifiLink link = find(items, WifiLink.class);
        assertEquals("HomeNet", link.ssid);
        assertEquals("AA:BB:CC", link.bssid);
        assertEquals(-55, link.rssi);
        assertEquals(300, link.linkSpeed);
        assertEquals(5180, link.frequency);
        assertEquals(TrackingEvents.WifiState.COMPLETED, link.supplicantState);
        assertNull("the external address lookup fails here", link.ip4);

        final WifiNeighbors neighbours = find(items, WifiNeighbors.class);
        // Only the neighbour is listed, because the connected network is left out, while
        // resultSize below still counts both scan results.
        assertArrayEquals(new String[]{"Neighbour"}, neighbours.ssids);
        assertArrayEquals(new String[]{"11:22:33"}, neighbours.bssids);
        // The neighbour's signal is kept as a short.
        assertArrayEquals(new short[]{-70}, neighbours.rssis);
        assertEquals(2, neighbours.resultSize);

        final TrafficSample traffic = find(items, TrafficSample.class);
        // The 60 seconds between the baseline at time - 60_000 and this sample.
        assertEquals(60, traffic.timeSec);
        assertEquals(200f, traffic.allRxKb, 0.01f);
        assertEquals(100f, traffic.allTxKb, 0.01f);
        assertEquals(50f, traffic.mobileRxKb, 0.01f);
        assertEquals(10f, traffic.mobileTxKb, 0.01f);

        final SensorSample sensors = find(items, SensorSample.class);
        // 250.7 is stored as 250.
        assertEquals(250, sensors.light);
        // No humidity sensor exists, so Byte.MIN_VALUE marks the missing reading.
        assertEquals(Byte.MIN_VALUE, sensors.humidity);

        final ScreenSample screen = find(items, ScreenSample.class);
        assertTrue(screen.screenOn);
        assertTrue(screen.userPresent);
        // Only the one screen-on broadcast since the baseline is counted.
        assertEquals(1, screen.screenOnCount);
    }

    @Test
    public void unlockingCountsTheOffTimeAndSavesFollowEachChange() throws Exception {
        final AppDatabase db = startSampling();
        // The screen state is saved through the controller's cache; the test reads it back at the
        // end to see it restart with the new day.
        final ObjectCache saved = ScreenTimeController.INSTANCE.getFile();
        final File yesterday;
        // holding the cache's lock keeps the first save writing while the state changes
        synchronized (saved) {
            // The off broadcast starts the off period; the 200 ms sleep below makes the counted
            // off time at least 200 ms.
            app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(200);
            // unlocking turns the screen on without a screen-on broadcast
            app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
            shadowOf(Looper.getMainLooper()).idle();
            // The unlock alone has turned the screen on.
            assertTrue(db.screenOn);
            // Yesterday's file is finished while the lock is still held.
            yesterday = Library.sampleOverDayChange();
        }
        long offTime = -1;
        // The last ScreenStats record in the file wins; if there is none, -1 stays and the check
        // below fails.
        for (final DataBlock<?> record : Library.read(yesterday)) {
            if (record instanceof ScreenStats)
                offTime = ((ScreenStats) record).offTime;
        }
        assertTrue(offTime >= 200);
        // the counters restart with the new day, and so does the saved state
        SignalRecord state = null;
        // Polls up to 100 times at 20 ms, about two seconds, until the saved record's getCodeTwo
        // reads 0, since the save completes only after the lock is released.
        for (int i = 0; i < 100 && (state == null || state.getCodeTwo() != 0); i++) {
            Thread.sleep(20);
            state = (SignalRecord) saved.readObject();
        }
        assertEquals(0, state.getCodeTwo());
    }

    @Test
    public void aFinishedDaysFileEndsWithItsClosingRecordsAlsoWithoutBackgroundCapture() {
        Library.prepare();
        // Background capture is turned off between prepare and activation, so activation already
        // runs with it off.
        NCmqHelper.cnfCapEnableBackground(false);
        NCmqHelper.cnfActivate();
        NCmqHelper.cnfFinish();
        Library.idle();

        boolean closed = false;
        // closed becomes true as soon as any record of the finished file is a ScreenStats, and |=
        // keeps it true.
        for (final DataBlock<?> record : Library.read(Library.sampleOverDayChange()))
            closed |= record instanceof ScreenStats;
        assertTrue(closed);
    }

    @Test
    public void missingStateLeavesRecordsOutOrEmptyAndTheSampleIsWritten() throws Exception {
        // Wi-Fi connected but no location permission, no sensor, no battery broadcast, no traffic baseline
        final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        final WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("\"HomeNet\"");
        shadowOf(info).setBSSID("AA:BB:CC:DD:EE:FF");
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(wifi).setConnectionInfo(info);
        final ScanResult neighbour = ShadowScanResult.newInstance("Neighbour", "11:22:33:44:55:66", "", -70, 2412);
        neighbour.timestamp = SystemClock.elapsedRealtime() * 1000;
        shadowOf(wifi).setScanResults(new ArrayList<>(Arrays.asList(neighbour)));

        // The database it returns is not needed here; newSample triggers the sample through
        // NCmqHelper.
        startSampling();
        NCmqHelper.newSample();
        final List<TrackingState.StateBase<?>> items = lastSample();

        assertEquals("HomeNet", find(items, WifiLink.class).ssid);
        assertNull("scan results need the location permission", find(items, WifiNeighbors.class));
        assertNull("the first sample only sets the traffic baseline", find(items, TrafficSample.class));
        final SensorSample sensors = find(items, SensorSample.class);
        // Short.MIN_VALUE marks the missing light reading and NaN the missing magnetometer values;
        // the sensor record is still written.
        assertEquals(Short.MIN_VALUE, sensors.light);
        assertTrue(Float.isNaN(sensors.magnetX));
        final BatteryStatus battery = find(items, BatteryStatus.class);
        // Without a battery broadcast the level is Short.MIN_VALUE and the charge null, but the
        // battery record is still present.
        assertEquals(Short.MIN_VALUE, battery.level);
        assertNull(battery.charge);
        assertNotNull(find(items, ScreenSample.class));
    }

    @Test
    public void audioModeAndCamerasGiveTheCallType() {
        final AppDatabase db = startSampling();
        AudioStateMonitor audio = null;
        // Finds the audio module among the sampler's modules; if several match, the last one wins.
        for (int i = 0; i < db.sampler.modules.size(); i++) {
            if (db.sampler.modules.get(i) instanceof AudioStateMonitor)
                audio = (AudioStateMonitor) db.sampler.modules.get(i);
        }
        // The listeners are called directly, so the mapping from audio mode to call type is
        // checked without any system callback.
        audio.modeListener.onModeChanged(AudioManager.MODE_RINGTONE);
        assertEquals(TrackingEvents.CallType.RINGTONE, db.getCurrentEvent());
        audio.modeListener.onModeChanged(AudioManager.MODE_IN_CALL);
        assertEquals(TrackingEvents.CallType.REGULAR_CALL, db.getCurrentEvent());
        // a regular call is not reclassified by the cameras
        audio.cameraListener.onCameraUnavailable("0");
        assertEquals(TrackingEvents.CallType.REGULAR_CALL, db.getCurrentEvent());
        // an OTT call with a camera in use is a video call, and an audio call once it is free again
        audio.modeListener.onModeChanged(AudioManager.MODE_IN_COMMUNICATION);
        assertEquals(TrackingEvents.CallType.OTT_VIDEO_CALL, db.getCurrentEvent());
        audio.cameraListener.onCameraAvailable("0");
        assertEquals(TrackingEvents.CallType.OTT_CALL, db.getCurrentEvent());
        // Call screening maps to UNKNOWN, and normal mode ends the call with NONE.
        audio.modeListener.onModeChanged(AudioManager.MODE_CALL_SCREENING);
        assertEquals(TrackingEvents.CallType.UNKNOWN, db.getCurrentEvent());
        audio.modeListener.onModeChanged(AudioManager.MODE_NORMAL);
        assertEquals(TrackingEvents.CallType.NONE, db.getCurrentEvent());
    }
}
