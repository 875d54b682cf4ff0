/*
 * Worker whose periodic or one-time runs call LocationScanService.doSample, turning its boolean
 * into success or retry. Nothing runs while BuildFlags.enabled is false. The static builders only
 * return requests, and the caller must enqueue them.
 */
package de.garrotec.wrk;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import de.evnelia.BuildFlags;
import de.evnelia.LocationScanService;
import de.evnelia.Logger;

import java.util.concurrent.TimeUnit;

/**
 * <p>Class that handles configuration of reoccurring work.</p>
 */
public class NCmqSrvWrkr extends Worker {

    public static final String TAG = "NCmqSrvWrkr";

    public NCmqSrvWrkr(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * Builds configured request.
     *
     * @return The configured request.
     */
    public static PeriodicWorkRequest getPeriodicWorkRequest() {

        // A 15-minute period with a 5-minute flex lets each run start 10 to 15 minutes into its
        // period. Linear backoff waits 5, 10, then 15 minutes after successive retries.
        return new PeriodicWorkRequest.Builder(NCmqSrvWrkr.class, 15L, TimeUnit.MINUTES, 5L, TimeUnit.MINUTES)
                .setBackoffCriteria(BackoffPolicy.LINEAR, 5L, TimeUnit.MINUTES)
                .setInitialDelay(10L, TimeUnit.SECONDS)
                .build();
    }

    public static OneTimeWorkRequest getOneTimeWorkRequest() {

        // No initial delay is set, so the run can start as soon as WorkManager allows; retries
        // back off linearly by one minute per attempt.
        return new OneTimeWorkRequest.Builder(NCmqSrvWrkr.class)
                .setBackoffCriteria(BackoffPolicy.LINEAR, 1L, TimeUnit.MINUTES)
                .build();
    }

    /**
     * Builds work constraints.
     *
     * @return The work constraints.
     */
    public Constraints configureWork() {

        // Returns constraints with no requirements set.
        return new Constraints.Builder()
                .build();
    }

    @NonNull
    @Override
    public Result doWork() {

        Logger.debug(TAG, "Work running doWork()");

        if (!BuildFlags.enabled) {
            return Result.failure();
        }


        if (LocationScanService.getInstance().doSample()) {
            return Result.success();
        } else {
            return Result.retry();
        }
    }

}
