/*
 * Worker that starts an AvailabilityChecker when latency sampling is enabled and the local hour
 * lies inside the window. The checker's callback logs the answer and asks AppDatabase for a sample
 * with the INTERNET_AVAILABILITY trigger. doWork returns success in every branch, without waiting
 * for the callback to fire.
 */
package de.garrotec.wrk;

import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import de.evnelia.AppDatabase;
import de.evnelia.AvailabilityChecker;
import de.evnelia.Logger;
import de.evnelia.TrackingEvents;

import java.util.Calendar;

/**
 * <p>Checks for internet availability.</p>
 */
@Deprecated
public class NCmqInternetAvailabilityWorker extends Worker {

    /**
     * Inclusive bounds on Calendar.HOUR_OF_DAY in the default time zone: with 8 and 22, runs from
     * 08:00 through 22:59 go ahead, and runs at 07:xx or 23:xx are skipped.
     */
    public int startHour = 8;
    public int endHour = 22;

    public NCmqInternetAvailabilityWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    @NonNull
    @Override
    public Result doWork() {

        // first check for core conditions
        if (!AppDatabase.getInstance().isLatencyEnabled()) {
            return Result.success();
        } else {
            Calendar calendar = Calendar.getInstance();
            int hour = calendar.get(Calendar.HOUR_OF_DAY);

            if (hour < startHour || hour > endHour) {

                Logger.debug("NCmqInternetAvailabilityWorker", "skip hour");

                return Result.success();
            }
        }

        new AvailabilityChecker(new AvailabilityChecker.AvailabilityCallback() {
            @Override
            public void onResult(Boolean available) {
                Logger.debug("NCmqInternetAvailabilityWorker", available.toString());

                AppDatabase.getInstance().sampleAt(-1L, TrackingEvents.SampleTrigger.INTERNET_AVAILABILITY);
            }
        });

        return Result.success();
    }
}
