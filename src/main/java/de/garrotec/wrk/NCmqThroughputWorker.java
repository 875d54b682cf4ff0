/*
 * Worker that runs ThroughputTester.runTest when the screen is off and AppDatabase has an
 * instance, and otherwise asks WorkManager to retry. Only the periodic builder attaches
 * constraints. Success is returned as soon as runTest returns, without checking anything it
 * produced.
 */
package de.garrotec.wrk;

import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import de.evnelia.AppDatabase;
import de.evnelia.LocationScanService;
import de.evnelia.Logger;
import de.evnelia.ScreenTimeController;
import de.evnelia.ThroughputTester;

import java.util.concurrent.TimeUnit;

/**
 * <p>Schedules ThroughputTest execution.</p>
 */
public class NCmqThroughputWorker extends Worker {

    public static final String TAG = "NCmqThroughputWorker";
    /**
     * Millisecond values: 600000 and 60000.
     */
    public static final int TEN_MINUTES = 10 * 60 * 1000;
    public static final int ONE_MINUTE = 60 * 1000;

    public NCmqThroughputWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    /**
     * Builds configured request.
     *
     * @return The configured request.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    public static PeriodicWorkRequest getPeriodicWorkRequest() {

        // setRequiresDeviceIdle needs API 23, hence the RequiresApi(M) on this method; false means
        // runs are not held back waiting for the device to go idle.
        Constraints constraints = new Constraints.Builder()
                .setRequiresDeviceIdle(false)
                .build();

        // A one-hour period with a 20-minute flex: each run may start between 40 and 60 minutes
        // into its period.
        return new PeriodicWorkRequest.Builder(NCmqThroughputWorker.class, 1L, TimeUnit.HOURS, 20L, TimeUnit.MINUTES)
                .setBackoffCriteria(BackoffPolicy.LINEAR, 5L, TimeUnit.MINUTES)
                .setInitialDelay(10L, TimeUnit.SECONDS)
                .setConstraints(constraints)
                .build();
    }

    public static OneTimeWorkRequest getOneTimeWorkRequest() {

        return new OneTimeWorkRequest.Builder(NCmqThroughputWorker.class)
                .setBackoffCriteria(BackoffPolicy.LINEAR, 1L, TimeUnit.MINUTES)
                .build();
    }

    public Constraints configureWork() {

        return new Constraints.Builder()
                .build();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @NonNull
    @Override
    public Result doWork() {

        Logger.info(TAG, "doWork");

        // The instance is fetched and discarded before the checks, so this call happens on every
        // run, including runs that end in a retry.
        LocationScanService.getInstance();

        // Screen state is checked first, so while the screen stays on, periodic runs keep retrying
        // with linear 5-minute steps.
        if (ScreenTimeController.INSTANCE.isScreenOn()) {
            return Result.retry();
        } else if (!AppDatabase.isInstanceSet()) {
            return Result.retry();
        }

        ThroughputTester.INSTANCE.runTest();

        return Result.success();
    }
}
