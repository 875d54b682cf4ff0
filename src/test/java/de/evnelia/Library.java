package de.evnelia;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.work.testing.WorkManagerTestInitHelper;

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
        AppDatabase.instance = null;
        NCmqHelper._sHandlerInit = null;
        LocationScanService.instance = null;
        NCmqSrvMgr._sFlgIsStarting = false;
        WorkManagerTestInitHelper.initializeTestWorkManager(RuntimeEnvironment.getApplication());
        NCmqHelper.prepare(RuntimeEnvironment.getApplication(), "test", "key", NCmqSrvMgr.class, NCmqSrvDevAct.class, NCmqSrvJob.class);
        idle();
        return AppDatabase.getInstance();
    }

    /** Runs what the library posted to the main looper. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
    }

    /** @return every record of the file, the samples with their children in place */
    static List<DataBlock<?>> read(final File file) {
        final List<DataBlock<?>> records = new ArrayList<>();
        final BinaryEventStore store = (BinaryEventStore) new BinaryEventStore().tryOpen(file);
        while (store != null && store.hasData())
            records.add(store.readEvent());
        return records;
    }

    /** @return the records of today's file, after the open writer was closed */
    static List<DataBlock<?>> today() {
        AppDatabase.getDataStore().flush();
        return read(AppDatabase.getInstance().dataStore.dailyFile.getFile());
    }
}
