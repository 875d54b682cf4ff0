/*
 * Drives the active measurements end to end under Robolectric and checks what they write into
 * today's sample file. Each test starts from Library.prepare() with a single ping target and two
 * pings, and from a LocalServer that answers the download, upload and portal paths and counts
 * bytes and requests. records() filters the written TrackingState blocks by trigger and record
 * type. waitFor() polls until background jobs finish, so assertions run after the asynchronous
 * work. tearDown closes the server and stops the controller so no test inherits a running one.
 */
package de.evnelia;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import androidx.work.ListenableWorker;
import androidx.work.testing.TestWorkerBuilder;

import de.evnelia.TrackingEvents.SampleTrigger;
import de.garrotec.stub.LocalServer;
import de.garrotec.wrk.NCmqPerformanceWorker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTrafficStats;
import org.robolectric.shadows.ShadowWifiInfo;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * Active measurements: latency, speed test, train portal and availability, against 127.0.0.1 and
 * the local server (ping needs /system/bin/ping, which .ci/run links).
 */
@RunWith(RobolectricTestRunner.class)
public class ActiveMeasurementsTest {

    Application app;
    AppDatabase db;
    LocalServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        db = Library.prepare();
        // Ping server 1 is the only target and the other five are emptied, so a latency run yields
        // exactly one LatencyRecord.
        db.settings.pingServer1.text = "127.0.0.1";
        for (final MutableString other : new MutableString[] { db.settings.pingServer2, db.settings.pingServer3,
                db.settings.pingServer4, db.settings.pingServer5, db.settings.pingServer6 })
            other.text = "";
        // Two pings give each record's latency, ipv4 and exitCodes arrays a length of 2.
        db.settings.numberOfPings.value = 2;
        server = LocalServer.start();
    }

    @After
    public void tearDown() {
        server.close();
        db.ensureStopped();
    }

    /** The records of the given type in the samples of today's file taken for the trigger. */
    <T> List<T> records(final SampleTrigger trigger, final Class<T> type) {
        final List<T> found = new ArrayList<>();
        for (final DataBlock<?> block : Library.today()) {
            // Only TrackingState blocks carry records. Their type is the trigger that took the
            // sample, and their items mix record kinds, hence the isInstance filter.
            if (block instanceof TrackingState && ((TrackingState) block).type == trigger) {
                for (final Object child : ((TrackingState) block).items)
                    if (type.isInstance(child))
                        found.add(type.cast(child));
            }
        }
        return found;
    }

    static void waitFor(final java.util.function.BooleanSupplier done) throws InterruptedException {
        // Polls up to 500 times at 20 ms, giving the condition about 10 seconds before the final
        // assert fails the test.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++)
            Thread.sleep(20);
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void latencyTestPutsPingTimesIntoLatencySample() throws Exception {
        NCmqHelper.latencyTest();
        // The record is written by a background job, so reading before the job ends could find
        // nothing.
        waitFor(() -> !LatencySampler.INSTANCE.getLatencyJob().isActive());

        final List<LatencyRecord> latencies = records(SampleTrigger.LATENCY, LatencyRecord.class);
        assertEquals(1, latencies.size());
        final LatencyRecord record = latencies.get(0);
        assertEquals("127.0.0.1", record.serverAddress);
        assertEquals(2, record.latency.length);
        for (int i = 0; i < 2; i++) {
            assertTrue(record.latency[i] > 0);
            assertEquals("127.0.0.1", record.ipv4[i]);
            assertEquals(PingExitCode.SUCCESS, record.exitCodes[i]);
        }
    }

    @Test
    public void speedTestWritesDownloadAndUploadWithBytesMoved() throws Exception {
        // Makes Robolectric run CountDownTimer in real time for this test only; finally clears the
        // property so other tests keep the default.
        System.setProperty("robolectric.useRealCountDownTimer", "true");
        try {
            db.settings.downloadUrl.text = server.url("/download?bytes=1000000");
            db.settings.uploadUrl.text = server.url("/upload");
            db.settings.performanceTestActive.value = true;
            db.settings.performanceTestUploadSize.value = 21; // MB, above 20
            // The counters start away from zero, so the asserts on endData minus startData check a
            // difference, not raw counter values.
            ShadowTrafficStats.setTotalRxBytes(5000);
            ShadowTrafficStats.setTotalTxBytes(7000);
            assertEquals(ListenableWorker.Result.success(), performanceWork());
            // the device's counters move by what goes over the network
            ShadowTrafficStats.setTotalRxBytes(5000 + 1000000);
            // 21 for the upload size is counted as 21 × 1000 × 1024 = 21,504,000 bytes, the amount
            // the server must receive before the transmit counter is raised.
            waitFor(() -> server.uploadedBytes.get() == 1024 * 21000);
            ShadowTrafficStats.setTotalTxBytes(7000 + 1024 * 21000);
            // Advances the main looper so the transfer timers fire and the two PERFORMANCE records
            // get written.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));

            final List<PerformanceTest> tests = records(SampleTrigger.PERFORMANCE, PerformanceTest.class);
            assertEquals(2, tests.size());
            assertEquals(TransferType.DOWNLOAD, tests.get(0).testType);
            assertEquals(ResultCode.SUCCESS, tests.get(0).result);
            assertEquals(1000000, tests.get(0).endData - tests.get(0).startData);
            assertEquals(1000000, server.downloadedBytes.get());
            assertEquals(TransferType.UPLOAD, tests.get(1).testType);
            assertEquals(ResultCode.SUCCESS, tests.get(1).result);
            assertEquals(1024 * 21000, tests.get(1).endData - tests.get(1).startData);
            // A successful run schedules the next performance test in the future.
            assertTrue(db.getPerfTestTime() > System.currentTimeMillis());
        } finally {
            System.clearProperty("robolectric.useRealCountDownTimer");
        }
    }

    ListenableWorker.Result performanceWork() {
        // Runs the worker synchronously on the calling thread through Runnable::run and returns
        // its Result directly.
        return TestWorkerBuilder.from(app, NCmqPerformanceWorker.class, Runnable::run).build().doWork();
    }

    @Test
    public void performanceWorkerSchedulesNothingWithoutAutoScheduleAndRetriesWithoutController() {
        db.settings.downloadUrl.text = server.url("/download?bytes=10");
        final long time = db.getPerfTestTime();
        // With performanceTestActive left false, the worker fails, keeps the scheduled time and
        // sends no request to the server.
        assertEquals(ListenableWorker.Result.failure(), performanceWork());
        assertEquals(time, db.getPerfTestTime());
        assertTrue(server.requests.isEmpty());

        // Without a database instance the worker answers retry instead of failure.
        AppDatabase.instance = null;
        assertEquals(ListenableWorker.Result.retry(), performanceWork());
    }

    @Test
    public void trainWifiPortalPositionLandsInTrainSample() throws Exception {
        // The reply's speed of 160.7 is expected back as 160, and tzn is expected in timeZone.
        server.setResponse("/status", "{\"trainType\":\"ICE\",\"tzn\":\"Tz4711\",\"latitude\":49.25,\"longitude\":8.5,"
                + "\"gpsStatus\":\"VALID\",\"tileX\":101,\"tileY\":202,\"speed\":160.7,\"serverTime\":1700000000000}");
        db.settings.trainSamplingUrl1.text = server.url("/status");
        // The short delay between portal reads keeps the three expected reads within waitFor's
        // limit.
        db.settings.trainSamplingDelay.value = 100;
        db.settings.trainSamplingActivated.value = true;
        final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        final WifiInfo info = ShadowWifiInfo.newInstance();
        // WifiInfo reports SSIDs in quotes, hence the escaped quotes.
        shadowOf(info).setSSID("\"WIFIonICE\"");
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(wifi).setConnectionInfo(info);
        db.sampleOnTimer(); // the Wi-Fi module sees the train's SSID and starts the portal reads
        try {
            waitFor(() -> !records(SampleTrigger.DB_TRAIN, TrainBlock.class).isEmpty());
            // another Wi-Fi and back to the train's before the next portal read keeps the reads going
            shadowOf(info).setSSID("\"Other\"");
            NCmqHelper.newSample();
            shadowOf(info).setSSID("\"WIFIonICE\"");
            NCmqHelper.newSample();
            // Three or more blocks show that the reads went on across the SSID change and back.
            waitFor(() -> records(SampleTrigger.DB_TRAIN, TrainBlock.class).size() >= 3);
        } finally {
            // Stops the portal loop even when a waitFor fails, so it cannot keep writing into
            // later tests.
            TrainTester.INSTANCE.stopSampling();
        }

        final TrainBlock block = records(SampleTrigger.DB_TRAIN, TrainBlock.class).get(0);
        assertEquals("ICE", block.trainType);
        assertEquals("Tz4711", block.timeZone);
        assertEquals(49.25f, block.latitude, 0f);
        assertEquals(8.5f, block.longitude, 0f);
        assertEquals(101, block.tileX);
        assertEquals(202, block.tileY);
        assertEquals(160, block.speed);
        assertEquals(1700000000000L, block.serverTime);
    }

    @Test
    public void throughputRunWritesThroughputRecordsUntilTheScreenTurnsOn() throws Exception {
        NCmqHelper.cnfActivate();
        NCmqHelper.cnfFinish();
        Library.idle();
        ShadowTrafficStats.setMobileRxBytes(0);
        ShadowTrafficStats.setMobileTxBytes(0);
        ShadowTrafficStats.setTotalTxBytes(0);
        ShadowTrafficStats.setTotalRxBytes(0);
        NCmqHelper.startThroughputMeasurement();
        // Waits before raising the counters, so the run starts while all counters read zero.
        Thread.sleep(500);
        // Wi-Fi receives 1 MB a second between the samples of the run
        for (int i = 1; i <= 3; i++) {
            // The total receive counter rises 1,000,000 bytes a second while the mobile counters
            // stay at zero, so all of it counts as Wi-Fi.
            ShadowTrafficStats.setTotalRxBytes(i * 1000000);
            Thread.sleep(1000);
        }
        // the screen turning on ends the run and writes its samples
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ThroughputTester.INSTANCE.isRunning());

        final List<ThroughputRecord> rates = records(SampleTrigger.THROUGHPUT, ThroughputRecord.class);
        assertTrue(rates.size() >= 2);
        for (final ThroughputRecord rate : rates) {
            // 1,000,000 bytes / 1024 ≈ 976.6 KB per second, which lands as 976 or 977 depending on
            // how the sampling interval falls.
            assertTrue(rate.wifiRxKb == 976 || rate.wifiRxKb == 977);
            assertEquals(0, rate.mobileRxKb);
        }
    }

    @Test
    public void unreachableHostsGiveTheDefinedErrorResults() throws Exception {
        // An unresolvable host gives the UNKNOWN exit code and a NaN ping time instead of
        // throwing.
        final NCdataLatency unknown = LatencyProbe.INSTANCE.measure(1L, "unreachable.invalid", 1);
        assertEquals(PingExitCode.UNKNOWN, unknown.getExitCode()[0]);
        assertTrue(Float.isNaN(unknown.getPing()[0]));
        // a server that is no web address never reaches the command line
        assertNull(LatencyProbe.INSTANCE.measure(1L, "127.0.0.1;reboot", 1));

        final BlockingQueue<Boolean> results = new ArrayBlockingQueue<>(2);
        new AvailabilityChecker(results::add);
        assertEquals(Boolean.TRUE, results.poll(5, TimeUnit.SECONDS));
        db.settings.pingServer1.text = "unreachable.invalid";
        // With ping server 1 pointed at an unresolvable host, the same check reports FALSE.
        new AvailabilityChecker(results::add);
        assertEquals(Boolean.FALSE, results.poll(5, TimeUnit.SECONDS));

        // a refused download is only logged; the timer ends it as TIMEOUT
        final BlockingQueue<PerformanceTest> downloads = new ArrayBlockingQueue<>(2);
        final String refused = server.url("/download?bytes=10");
        // The URL is taken before closing, so the download meets a refused connection.
        server.close();
        System.setProperty("robolectric.useRealCountDownTimer", "true");
        try {
            final DownloadTest download = new DownloadTest(refused, (type, test) -> { downloads.add(test); return kotlin.Unit.INSTANCE; }, 1000, 100);
            download.start();
            // Idling the main looper for 1100 ms, just past the 1000 given to the test, lets its
            // timer end it.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
            assertEquals(ResultCode.TIMEOUT, downloads.poll(5, TimeUnit.SECONDS).result);
            // Text that is no URL is reported as URL_ERROR without the main looper being idled.
            new DownloadTest("no url", (type, test) -> { downloads.add(test); return kotlin.Unit.INSTANCE; }, 1000, 100).start();
            assertEquals(ResultCode.URL_ERROR, downloads.poll(5, TimeUnit.SECONDS).result);
        } finally {
            System.clearProperty("robolectric.useRealCountDownTimer");
        }
    }

    @Test
    public void trainPortalCoordinatesOutOfRangeAndFailingPortals() throws Exception {
        // a longitude beyond 90 degrees, sent as a whole number, is kept, a latitude beyond 90 degrees is dropped
        server.setResponse("/far", "{\"latitude\":95.5,\"longitude\":120}");
        // tryUrl returns true for a reply it could parse, even when one coordinate is dropped as
        // out of range.
        assertTrue(TrainTester.INSTANCE.tryUrl(server.url("/far")));
        assertTrue(Float.isNaN(TrainTester.INSTANCE.getTrainBlock().latitude));
        assertEquals(120f, TrainTester.INSTANCE.getTrainBlock().longitude, 0f);
        // Clears the parsed block so its values cannot reach the sampling run below.
        TrainTester.INSTANCE.setTrainBlock(null);

        // both portals failing block the portal and end the sampling without a sample
        waitFor(() -> TrainTester.INSTANCE.getJob() == null || !TrainTester.INSTANCE.getJob().isActive());
        final long before = System.currentTimeMillis();
        server.setStatus("/status", 500);
        db.settings.trainSamplingUrl1.text = server.url("/status");
        db.settings.trainSamplingUrl2.text = server.url("/missing");
        TrainTester.INSTANCE.startSampling();
        waitFor(() -> !TrainTester.INSTANCE.isRunning());
        // Both portals failing sets a blocked-until time no earlier than the start of this step.
        assertTrue(db.getPortalBlockedUntil() >= before);
        // The second URL is still tried after the first answers 500.
        assertTrue(server.requests.contains("GET /missing"));
        assertTrue(records(SampleTrigger.DB_TRAIN, TrainBlock.class).isEmpty());
    }
}
