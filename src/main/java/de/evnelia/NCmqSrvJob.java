package de.evnelia;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;

/**
 * Very small service to schedule the logic check.
 *
 */
@TargetApi(21)
public class NCmqSrvJob extends JobService {
  public static final String TAG = "NCmqSrvJob";

  @Override
  public boolean onStartJob(JobParameters params){
    Logger.info( TAG, "onStartJob()" );
    final AppDatabase pdb;
    pdb = AppDatabase.getInstance();
    // Starts the service only when the database exists, is active and is not already running, so a
    // repeated job does not start it twice.
    if ( (pdb != null) && pdb.isActive() && !pdb.isRunning() ){
      Logger.info( TAG, "start service" );
      NCmqSrvMgr.startService( NCmqSrvMgr.enSrvType.START_SIMPLE );
    }
    return false;
  }


  @Override
  public boolean onStopJob(JobParameters params){
    Logger.info( TAG, "onStopJob()" );
    return true;
  }


}
