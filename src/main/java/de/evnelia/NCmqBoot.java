package de.evnelia;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import de.garrotec.wrk.NCmqLatencyWorker;
import de.garrotec.wrk.NCmqSrvWrkr;

import java.util.Random;

/**
 * Reacts only to BOOT_COMPLETED. On Oreo and later, work is rescheduled through WorkManager; older
 * releases start the service directly.
 */
public class NCmqBoot extends BroadcastReceiver {

  //============================================================================
  public final static String TAG = "NCmqBoot";

  //============================================================================
  @SuppressLint("NewApi")
  @Override
  public final void onReceive( Context context, Intent intent ) {
    if ( !AppDatabase.isInstanceSet() ){
      return;
    }

    final String action = intent.getAction();
    if ( !"android.intent.action.BOOT_COMPLETED".equals( action ) ){
      return;
    }
    Logger.info( TAG, "start service..." );
    startBackground( context );
  }

  /**
   * The background start of a boot, also run when the controller starts with a service class.
   */
  @SuppressLint("NewApi")
  public static void startBackground( Context context ) {
    if ( BuildFlags.IS_GE_OREO ){
      LocationScanService.getInstance().execute();
      final PeriodicWorkRequest wkr = NCmqSrvWrkr.getPeriodicWorkRequest ();
      // KEEP leaves an existing "NCWork" schedule in place, so a reboot does not restart its
      // period. The latency work uses REPLACE and is re-enqueued on every boot.
      WorkManager.getInstance(context).enqueueUniquePeriodicWork("NCWork",
                                                          ExistingPeriodicWorkPolicy.KEEP,wkr);

      if (AppDatabase.getInstance().isLatencyEnabled()) {
        final PeriodicWorkRequest wrkLatency = NCmqLatencyWorker.getPeriodicWorkRequest();
        WorkManager.getInstance( AppContext.getApplication()).enqueueUniquePeriodicWork("NCLatencyWork",
            ExistingPeriodicWorkPolicy.REPLACE, wrkLatency);
      }
      WorkManager.getInstance( AppContext.getApplication()).cancelUniqueWork("NCthroughputWork");
      {
        long time = AppDatabase.getInstance().getPerfTestTime();
        long now = System.currentTimeMillis();
        if (AppDatabase.getInstance().isAutoSchedule()) {
          // MIN_VALUE or MAX_VALUE means no test time is set. The new time is now plus periodDays
          // days plus a random number of whole hours below max * 24. For example, periodDays 20
          // gives max 7, so the offset is 20 days plus 0 to 167 hours.
          if (time == Long.MIN_VALUE || time == Long.MAX_VALUE) {
            int max = 2;
            if (AppDatabase.getInstance().getPeriodDays() > 15) {
              max = 7;
            }
            AppDatabase.getInstance().setPerformanceTestTime(System.currentTimeMillis() +
                AppDatabase.getInstance().getPeriodDays() * 86400000L + new Random().nextInt(max * 24) * 3600000L);
          } else if (time + 86400000L /*1 day*/< now) {
            SampleCollector.INSTANCE.scheduleNextUpload();
          }
        }
      }
    } else {
      NCmqSrvMgr.startService( NCmqSrvMgr.enSrvType.START_BOOT );
    }
  }

}
