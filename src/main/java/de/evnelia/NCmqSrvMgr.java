/*
 * Android service that keeps the data controller running and triggers uploads, then shuts itself
 * down. startService sends an intent whose action names an enSrvType, and on Android 8.0 and later
 * it uses a foreground start guarded by the static _sFlgIsStarting flag. onStartCommand first
 * satisfies the foreground start by posting the notification. It then queues the start check and
 * any due upload on two single-thread executors, so neither runs on the main thread. Last, it
 * branches by action: a plain start stops the service after 100 ms, while boot and job starts
 * schedule a JobScheduler job and stop after one second.
 */
package de.evnelia;

import android.annotation.SuppressLint;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.IBinder;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.concurrent.ThreadPoolExecutor;

@SuppressLint("Assert")
public class NCmqSrvMgr extends Service
	{
	public static final String TAG = "NCmqSrvMgr";
	public static final String TITLE = "Netcheck Data";
	private static final String CHANNEL_ID = TAG;
	/**
	 * The same id is used by startForeground and by the cancel in stopService, so stopping removes
	 * the notification this service posted.
	 */
	private static final int NOTIFICATION_ID = 1693010970;

	/**
	 * Separate single-thread executors keep start checks and uploads each in submission order
	 * without one queue waiting on the other.
	 */
	public final ThreadPoolExecutor _mMscExecutor = ExecutorTools.newSingleThreadExecutor(TAG);
	/**
	 * Set just before startForegroundService and cleared once startForeground has run. While it is
	 * set, further startService calls on Android 8.0 and later are dropped.
	 */
	public static boolean _sFlgIsStarting;

	public final ThreadPoolExecutor _mNioExecutor = ExecutorTools.newSingleThreadExecutor(TAG);

	public static boolean isServiceStarting()
		{
		if( !_sFlgIsStarting )
			return false;

		Logger.error(TAG, "service is starting...");

		return true;
		}

	static public void startService( @NonNull enSrvType a_action )
		{
		// Nothing is started until an AppDatabase instance exists and it names a service class.
		if( !AppDatabase.isInstanceSet() )
			return;

		final Class<?> c = AppDatabase.getInstance().getServiceClass();
		if( c == null )
			return;

		Application app = AppContext.getApplication();
		final Intent start = new Intent(app,c);
		start.setAction(a_action.name());
		// From Android 8.0 a background start must use startForegroundService and the service must
		// then call startForeground. The flag stops a second request before that has happened.
		if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O )
			{
			if( _sFlgIsStarting )
				return;

			_sFlgIsStarting = true;
			app.startForegroundService(start);
			}
		else
			app.startService(start);
		}

	static public void stopService( @NonNull enSrvType a_action )
		{
		// The action is only checked here. The stop intent carries no action.
		assert a_action != null;

		if( AppDatabase.getInstance() == null )
			{ return; }

		final Class<?> c = AppDatabase.getInstance().getServiceClass();
		if( c == null )
			return;

		final Application application = AppContext.getApplication();
		final Context app = application;
		final NotificationManager nm = (NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE);

		final Intent stop = new Intent(app, c);
		nm.cancel(NOTIFICATION_ID);

		application.stopService(stop);
		}

	@SuppressLint("NewApi")
	private void _startAndShowNotification()
		{
		// Notification channels and the channel-based Notification.Builder need Android 8.0, so
		// older versions post nothing.
		if( !BuildFlags.IS_GE_OREO )
			return;

		NotificationManager nm = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);

		CharSequence name = TITLE;
		// Minimum importance, hidden on the lock screen and no badge keep the required foreground
		// notification as unobtrusive as the channel allows.
		NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID,name,NotificationManager.IMPORTANCE_MIN);
		mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
		mChannel.setShowBadge(false);
		nm.createNotificationChannel(mChannel);

		Icon icon = NCmqHelper._getNfIcon();
		if( icon == null )
			icon = NCmqIcon.ICN_NOTIFICATION;

		Notification notification = new Notification.Builder(this,CHANNEL_ID).setSmallIcon(icon).setContentText(TITLE).setOnlyAlertOnce(true).setPriority(Notification.PRIORITY_MIN).build();

		startForeground(NOTIFICATION_ID,notification);

		// Clearing the flag here lets the next startService call through.
		_sFlgIsStarting = false;
		}

	/**
	 * Runs on the single-thread _mNioExecutor, so uploads queued by one service instance never
	 * overlap.
	 */
	public final Runnable _mNioRun = new Runnable()
		{
		@Override
		public void run()
			{
			AppDatabase.getInstance().runUpload();
			}
		};

	public final Runnable _mMscRun = new Runnable()
		{
		@Override
		public void run()
			{
			AppDatabase ctrl = AppDatabase.getInstance();

			// The state is checked again on the worker thread because it may have changed between
			// queueing and running.
			if( ctrl.isActive() && !ctrl.isRunning() )
				ctrl.ensureStarted();
			}
		};

	public enum enSrvType
		{
		START_SIMPLE,
		START_BOOT,
		START_OREO_JOB,
		START_GPS_SRV,
		UNKNOWN;

		public static final NullableArray<enSrvType> _sVec = NullableArray.of(enSrvType.values());

		/**
		 * Matches the intent action against each constant's name. A null intent or an action that
		 * matches none gives UNKNOWN.
		 */
		static public enSrvType byIntent( @Nullable Intent intent )
			{
			if( intent == null )
				return UNKNOWN;

			String actionName = intent.getAction();
			for( enSrvType st : _sVec.toArray() )
				{
				if( st.name().equals(actionName) )
					return st;
				}

			return UNKNOWN;
			}
		}

	//region C'TOR/D'TOR
	public NCmqSrvMgr()
		{
		}

	@Override
	public final void onCreate()
		{
		Logger.debug(TAG, "create");

		// Posting the notification at creation means startForeground runs as soon as the service
		// exists.
		_startAndShowNotification();
		}

	@Override
	public final IBinder onBind( Intent a_intent )
		{
		return null;
		}

	@Override
	public final void onDestroy()
		{
		Logger.info(TAG, "destroy");

		// If the service is destroyed while a foreground start is pending, startForeground still
		// runs. This clears the flag before the notification is removed.
		if( _sFlgIsStarting )
			_startAndShowNotification();

		stopForeground(true);
		}

	@Override
	public final void onLowMemory()
		{
		Logger.info(TAG, "lowMemory");
		}

	@Override
	public final int onStartCommand( @Nullable Intent intent, int flags, int startId )
		{
		assert AppDatabase.isInstanceSet();

		enSrvType a_action = enSrvType.byIntent(intent);

		Logger.debug(TAG, "Action: %s", a_action);

		// Runs before any other work so that every start path has met the foreground requirement.
		if( _sFlgIsStarting )
			_startAndShowNotification(); // Creates notification and sets _sFlgIsStarting to false!

		AppDatabase mqCtrl;

		if( (mqCtrl = AppDatabase.getInstance()) == null )
			Logger.error(TAG, "MCsrvCtrl not  init!");
		else
			{
			/* 1. if we are active and not running, ensure we are running;
			we do not do it synchronously since we are on the main thread here:
			*/
			if( mqCtrl.isActive() && !mqCtrl.isRunning() )
				_mMscExecutor.execute(_mMscRun);

			// 2. upload in the background if an upload is due:
			if( mqCtrl.shouldUploadNow() )
				_mNioExecutor.execute(_mNioRun);
			}

		// UNKNOWN and any other value are handled like START_SIMPLE.
		switch( a_action )
			{
			case START_SIMPLE:
				_startSimple(mqCtrl,a_action);
				break;

			case START_BOOT:
				_startBoot(mqCtrl,a_action);
				break;

			case START_OREO_JOB:
				_startOreoJob(mqCtrl,a_action);
				break;

			case START_GPS_SRV:
				_startForGPS(mqCtrl,a_action);
				break;

			case UNKNOWN:
			default:
				_startSimple(mqCtrl,a_action);
			}

		// Returns the Service default restart mode.
		return super.onStartCommand(intent,flags,startId);
		}
	//endregion

	private void _startSimple( AppDatabase mc, enSrvType xa )
		{
		assert xa == enSrvType.START_SIMPLE || xa == enSrvType.UNKNOWN;

		if( !BuildFlags.IS_GE_OREO )
			return;

		// A separate thread waits 100 ms, then calls stopService, which also cancels the
		// notification. This happens only on Android 8.0 and later.
		new Thread(_mRunStopSimple100ms,xa.name()).start();
		}

	public final Runnable _mRunStopSimple100ms = new Runnable()
		{
		@Override
		public void run()
			{
			FileUtils.sleep(100);
			stopService(enSrvType.START_SIMPLE);
			}
		};

	private void _startBoot( AppDatabase mc, enSrvType xa )
		{
		assert xa == enSrvType.START_BOOT;

		_doStartJobOreo(mc,xa);
		}

	private void _startOreoJob( AppDatabase mc, enSrvType xa )
		{
		assert xa == enSrvType.START_OREO_JOB;

		_doStartJobOreo(mc,xa);
		}

	@SuppressLint("NewApi")
	private void _doStartJobOreo( AppDatabase mc, enSrvType xa )
		{
		if( !BuildFlags.IS_GE_OREO )
			return;

		if( mc != null )
			{
			final Class<?> c = mc.getJobClass();
			if( c == null )
				return;

			ComponentName componentName = new ComponentName(getApplication(),c);
			// Job id 0, so scheduling again replaces a pending job with the same id. It runs no
			// earlier than 60 s and no later than 120 s after scheduling, with linear backoff on
			// retry.
			JobInfo jobInfo = new JobInfo
					.Builder(0,componentName)
					.setBackoffCriteria(1,JobInfo.BACKOFF_POLICY_LINEAR)
					.setMinimumLatency(60000)
					.setOverrideDeadline(120000)
					.build();

			//noinspection ConstantConditions
			if( getApplication().getSystemService(JobScheduler.class).schedule(jobInfo) != JobScheduler.RESULT_SUCCESS )
				Logger.error(TAG,"Job %s not created/scheduled!",c);
			}

		// The stop thread is started even when no job class or controller is present.
		new Thread(_mRunStopJobOreo1s,xa.name()).start();
		}

	/**
	 * After one second, removes the notification and ends this service instance with stopSelf.
	 */
	public final Runnable _mRunStopJobOreo1s = new Runnable()
		{
		@Override
		public void run()
			{
			FileUtils.sleep(1000);
			stopForeground(true);
			stopSelf();
			}
		};

	private void _startForGPS( AppDatabase mc, enSrvType xa )
		{
		assert xa == enSrvType.START_GPS_SRV;

		}
	}
