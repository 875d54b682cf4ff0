/*
 * Periodic worker whose interval and flex window come from AppDatabase. Each run hands off to
 * LatencySampler.scheduleProbe, or asks WorkManager to retry while AppDatabase has no instance
 * set.
 */
package de.garrotec.wrk;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.BackoffPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import de.evnelia.AppDatabase;
import de.evnelia.BuildFlags;
import de.evnelia.LatencySampler;

import java.util.concurrent.TimeUnit;

/**
 * <p>Schedules next latency sample.</p>
 */
public class NCmqLatencyWorker extends Worker {

    public NCmqLatencyWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    /**
     * Builds configured request.
     *
     * @return The configured request.
     */
    public static PeriodicWorkRequest getPeriodicWorkRequest() {

        // Both values are read as minutes, and WorkManager raises an interval below 15 minutes or
        // a flex below 5 minutes to those minimums. Example: 30 and 10 let each run start in the
        // last 10 minutes of every 30-minute period.
        short sampleRate = AppDatabase.getInstance().getLatencyRepeatInterval();
        short sampleWindow = AppDatabase.getInstance().getLatencyFlexInterval();

        return new PeriodicWorkRequest.Builder(NCmqLatencyWorker.class, sampleRate, TimeUnit.MINUTES, sampleWindow, TimeUnit.MINUTES)
                .setBackoffCriteria(BackoffPolicy.LINEAR, 5L, TimeUnit.MINUTES)
                .setInitialDelay(10L, TimeUnit.SECONDS)
                .build();
    }

    @NonNull
    @Override
    public Result doWork() {

        if (!BuildFlags.enabled) {
            return Result.failure();
        }


        if (AppDatabase.isInstanceSet()) {
            LatencySampler.INSTANCE.scheduleProbe();
            return Result.success();
        } else {
            // A retry uses the linear backoff set in getPeriodicWorkRequest, waiting 5, 10, then
            // 15 minutes after successive attempts.
            return Result.retry();
        }
    }
}
