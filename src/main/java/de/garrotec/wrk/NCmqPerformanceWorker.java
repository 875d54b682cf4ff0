/*
 * Worker that asks SampleCollector to schedule the next upload once AppDatabase has an instance,
 * and retries until then.
 */
package de.garrotec.wrk;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import de.evnelia.AppDatabase;
import de.evnelia.SampleCollector;

public class NCmqPerformanceWorker extends Worker {

    public NCmqPerformanceWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {

        // With auto schedule off, this worker schedules nothing and reports failure.
        if (AppDatabase.isInstanceSet() && !AppDatabase.getInstance().isAutoSchedule()) {
            return Result.failure();
        }

        // Reached when there is no instance or auto schedule is on; getInstance is called only
        // after isInstanceSet returns true.
        if (AppDatabase.isInstanceSet()) {
            SampleCollector.INSTANCE.scheduleNextUpload();
            return Result.success();
        } else {
            return Result.retry();
        }
    }
}
