package de.evnelia;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Pre-Oreo restart path: sets a repeating alarm that relaunches the service class registered in
 * AppDatabase. On Oreo and later, both scheduling and receiving return at once.
 */
public class NCmqAlarm extends BroadcastReceiver {

  public final static String TAG = "NCmqAlarm";

  /**
   * Delays in milliseconds: 1000 * 60 * 60 = 3,600,000 ms is one hour, and 1000 * 10 = 10,000 ms
   * is ten seconds.
   */
  public final static long TM_ALARM_AUTO_RESTART = 1000 * 60 * 60 ;           //60min
  public final static long TM_ALARM_EXIT_RESTART = 1000 * 10 ;                //10sec


  //============================================================================
  public static void startAlarmRestartAuto(){
    startAlarm( TM_ALARM_AUTO_RESTART );
  }

  //============================================================================
  public static void startAlarmRestartExit() {
    startAlarm( TM_ALARM_EXIT_RESTART );
  }

  //============================================================================
  @SuppressLint("NewApi")
  public static void startAlarm( final long tmDelay ){
    if ( !AppDatabase.isInstanceSet() ){
      return;
    }
    if ( BuildFlags.IS_GE_OREO ){
      return;
    }
    final AppDatabase pdb = AppDatabase.getInstance();
    final Class<?> srvClass = pdb.getServiceClass();


    //--- sanity check...
    if ( !pdb.isActive()){
           return;
    }
    if ( srvClass == null ){
      return;
    }

    //--- setup alarm
    Logger.debug(TAG, "restart in %ds", tmDelay/1000 );

    assert AppContext.isReady();
    final Application app;
    final AlarmManager am;
    app = AppContext.getApplication();
    am  = AppContext.getAlarmManager();
    if ( (app == null) || (am == null) ) {
      Logger.error( TAG, "Context=null!" );
      return;
    }
    final Intent intent = new Intent( app, srvClass );
    // Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier pending intent for the same
    // service intent, so repeated calls keep a single alarm.
    PendingIntent pendingIntent = null;
    if (BuildFlags.USE_FOREGROUND_SERVICE) {
      pendingIntent = PendingIntent.getForegroundService(app, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT|PendingIntent.FLAG_IMMUTABLE );
    } else {
      pendingIntent = PendingIntent.getService(app, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT );
    }
    // An RTC alarm does not wake the device. It first fires tmDelay after now, then every tmDelay.
    am.setRepeating(AlarmManager.RTC, System.currentTimeMillis() + tmDelay, tmDelay, pendingIntent);
  }


  //============================================================================
  @Override
  public final void onReceive(Context context, Intent intent) {
    if (BuildFlags.IS_GE_OREO ){
      return;
    }
    final String action = intent.getAction();
    Logger.debug( TAG, "onReceive(): %s", action );
    if ( !AppDatabase.isInstanceSet() ){
      return;
    }
    // Intents without an action are ignored. Any non-null action starts the service.
    if ( action == null ){
      return;
    }

    NCmqSrvMgr.startService( NCmqSrvMgr.enSrvType.START_OREO_JOB);
  }

}
