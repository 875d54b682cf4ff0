/*
 * Gives the tests a library prepared as a host app would prepare it, and ways to read back what it
 * wrote. prepare resets the statics that earlier tests leave behind, idle runs work posted to the
 * main looper, and activity delivers an activity result as an intent. sampleYesterday and
 * sampleOverDayChange move the daily file across midnight, and read and today decode a file's
 * records.
 */
package de.evnelia;

import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.work.testing.WorkManagerTestInitHelper;

import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The library as a host app prepares it, and the records it wrote, for the tests. */
final class Library {

    private Library() {
    }

    /** Prepares the library through NCmqHelper with its own components; statics of an earlier test are dropped first. */
    static AppDatabase prepare() {
        // These statics outlive a test in the same JVM; clearing them makes prepare build a new
        // database, handler and location service.
        AppDatabase.instance = null;
        NCmqHelper._sHandlerInit = null;
        LocationScanService.instance = null;
        NCmqSrvMgr._sFlgIsStarting = false;
        // The test WorkManager is set up before prepare, so any work it schedules has a manager.
        WorkManagerTestInitHelper.initializeTestWorkManager(RuntimeEnvironment.getApplication());
        NCmqHelper.prepare(RuntimeEnvironment.getApplication(), "test", "key", NCmqSrvMgr.class, NCmqSrvDevAct.class, NCmqSrvJob.class);
        // No fix, and a recognizer that is STILL with no update time: every test starts from a
        // still device, which is why a first sample shows STILL.
        SystemStateMonitor.getInstance().setLocation(null);
        final ActivityRecognizer recognizer = ActivityRecognizer.getInstance();
        recognizer.currentActivity = recognizer.previousActivity = TrackingEvents.ActivityType.STILL;
        recognizer.lastUpdateTime = 0;
        idle();
        return AppDatabase.getInstance();
    }

    /** Runs what the library posted to the main looper. */
    static void idle() {
        // idleFor also advances the clock by one second, so posts delayed by up to that much run
        // too.
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
    }

    /** Play services' activity result, handed to the library's activity service. */
    static void activity(final int type, final int confidence) {
        // The result is serialized into the extra Play services uses, and the service handles the
        // intent synchronously, so the activity has been recorded when this returns.
        final ActivityRecognitionResult result = new ActivityRecognitionResult(new DetectedActivity(type, confidence),
                System.currentTimeMillis(), 1000L);
        final Intent intent = new Intent(RuntimeEnvironment.getApplication(), NCmqSrvDevAct.class)
                .putExtra("com.google.android.location.internal.EXTRA_ACTIVITY_RESULT", SafeParcelableSerializer.serializeToBytes(result));
        Robolectric.buildIntentService(NCmqSrvDevAct.class, intent).create().handleIntent();
    }

    /** Samples yesterday through NCmqHelper; then the clock is past midnight, before the day's first sample. */
    static File sampleYesterday() {
        final DailyFile day = AppDatabase.getInstance().dataStore.dailyFile;
        final long today = day.resolveDay();
        // The day is set back by 86400000 ms, one day, ending at today's start, and frozen so it
        // cannot roll over during the sample. Once unfrozen, the clock is already past dayEnd, so
        // the next sample starts a new day.
        day.currentDay = today - 86400000L;
        day.dayEnd = today;
        day.setFrozen(true);
        NCmqHelper.newSample();
        day.setFrozen(false);
        return day.getFile();
    }

    /** Samples yesterday, then today, through NCmqHelper: yesterday's file is finished. */
    static File sampleOverDayChange() {
        final DailyFile day = AppDatabase.getInstance().dataStore.dailyFile;
        final File yesterday = sampleYesterday();
        NCmqHelper.newSample();
        // Checks that the second sample opened a new file, so yesterday's file is finished.
        assertNotEquals(yesterday, day.getFile());
        return yesterday;
    }

    /** @return every record of the file, the samples with their children in place */
    static List<DataBlock<?>> read(final File file) {
        final List<DataBlock<?>> records = new ArrayList<>();
        final BinaryEventStore store = (BinaryEventStore) new BinaryEventStore().tryOpen(file);
        // When tryOpen gives no store, the list is empty.
        while (store != null && store.hasData())
            records.add(store.readEvent());
        return records;
    }

    /** @return the records of today's file, after the open writer was closed */
    static List<DataBlock<?>> today() {
        // The flush writes out the open writer's data, so the last sample is in the file that is
        // read.
        AppDatabase.getDataStore().flush();
        return read(AppDatabase.getInstance().dataStore.dailyFile.getFile());
    }
}
