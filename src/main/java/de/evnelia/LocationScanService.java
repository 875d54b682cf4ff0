package de.evnelia;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Bundle;

import androidx.annotation.NonNull;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import de.garrotec.sys.NCmqGPSBroadcast;

import java.io.Serializable;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Singleton that runs the tracker's start and upload tasks and
 * requests location updates from Google Play services.
 */
public class LocationScanService
implements
	Serializable,
	GoogleApiClient.ConnectionCallbacks,
	GoogleApiClient.OnConnectionFailedListener
{
	public static final String TAG = "NCmqSrv";

	/**
	 * volatile so that the double-checked locking in getInstance hands other threads a fully built
	 * instance.
	 */
	public static volatile LocationScanService instance;

	public BroadcastReceiver receiver;
	public final ThreadPoolExecutor _mMscExecutor;
	public final ThreadPoolExecutor _mNioExecutor;
	public Runnable _mNioRun;
	public Runnable _mMscRun;

	public GoogleApiClient mGoogleApiClient;
	public PendingIntent mRequestLocationUpdatesPendingIntent;
	public LocationRequest mLocationRequest;


	/**
	 * Each run registers the scan receiver on the app context, may clean the data store and starts
	 * a Play services connection. It is meant to be reached through getInstance so this happens
	 * once.
	 */
	public LocationScanService()
	{
		Logger.debug("NCMqSrv", "initialization");
		// Start and upload tasks get separate single-thread executors. Each queue runs its tasks
		// one at a time, and a slow upload does not hold up a start.
		this._mMscExecutor = ExecutorTools.newSingleThreadExecutor(TAG);
		this._mNioExecutor = ExecutorTools.newSingleThreadExecutor(TAG);

		_mNioRun = new Runnable()
		{
			@Override
			public void run() {
				Logger.info(TAG, "Executing _mNioRun ");
				AppDatabase.getInstance().runUpload();
			}
		};

		_mMscRun = new Runnable()
		{
			@Override
			public void run()
			{
				AppDatabase controller = AppDatabase.getInstance();
				if (controller.isActive() && !controller.isRunning())
				{
					Logger.info(TAG, "Executing _mMscRun ");
				}
				controller.ensureStarted();
			}
		};

		receiver = new ScanResultReceiver();
		// Register the wifi scan results receiver
		IntentFilter filter = new IntentFilter();
		filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
		AppContext.getContext().registerReceiver(receiver, filter);

		// Stored data is cleaned only when a controller exists, has a data store and is not
		// tracking.
		if (AppDatabase.isInstanceSet()
				&& (AppDatabase.getInstance().isTracking() == false)
				&& (AppDatabase.getDataStore()!=null)
			)
		{
			AppDatabase.getDataStore().cleanUp();
		}

		if(mGoogleApiClient==null)
		{
			buildGoogleApiClient();
		}else if (!mGoogleApiClient.isConnected()) {
			mGoogleApiClient.connect();
		}
	}


	/**
	 * The second null check inside the lock keeps two racing threads from both constructing.
	 */
	public static LocationScanService getInstance()
	{
		if (instance == null)
		{
			synchronized (LocationScanService.class)
			{
				if (instance == null) {
					instance = new LocationScanService();
				}
			}
		}
		return instance;
	}


	/**
	 * Returns false only when there is no controller. A start is queued when the controller is
	 * active but not running, and an upload when shouldUploadNow is true; one call may queue both.
	 */
	public boolean execute()
	{
		Logger.debug("NCMqSrv", "execute()");
		assert AppDatabase.isInstanceSet();

		AppDatabase controller = AppDatabase.getInstance();
		if (controller == null)
		{
			return false;
		}

		if (controller.isActive() && !controller.isRunning())
		{
			_mMscExecutor.execute(_mMscRun);
		}

		if (controller.shouldUploadNow())
		{
			_mNioExecutor.execute(_mNioRun);
		}

		return true;
	}


	public boolean doSample()
	{
		AppDatabase controller = AppDatabase.getInstance();
		if (controller == null)
		{
			return false;
		}
		// Requests a WORKER sample, passing -1L as the time.
		controller.sampleAt(-1L, TrackingEvents.SampleTrigger.WORKER);
		return true;
	}


	/**
	 * Builds a GoogleApiClient. Uses the {@code #addApi} method to request the
	 * LocationServices API.
	 */
	public synchronized void buildGoogleApiClient()
	{
		// Without an app context nothing is built, and mGoogleApiClient keeps its previous value.
		if(AppContext.getContext() != null ) {

			mGoogleApiClient = new GoogleApiClient.Builder(AppContext.getContext())
					.addConnectionCallbacks(this)
					.addOnConnectionFailedListener(this)
					.addApi(LocationServices.API)
					.build();
			if(mGoogleApiClient!=null){
				mGoogleApiClient.connect();
			}
		}
	}


	@SuppressLint("MissingPermission")
	@Override
	public void onConnected(Bundle connectionHint)
	{
		// Location updates every minute, at most every 30 seconds
		mLocationRequest = new LocationRequest();
		mLocationRequest.setInterval(60000L);
		mLocationRequest.setFastestInterval(30000L);
		mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

		Intent notificationIntent = new Intent(AppContext.getContext(), NCmqGPSBroadcast.class);
		notificationIntent.setAction("com.google.android.gms.location.sample.backgroundlocationupdates.action.PROCESS_UPDATES");
		// FLAG_MUTABLE is added only when BuildFlags.MUTABLE_PENDING_INTENT is set. Request code
		// 0 with FLAG_UPDATE_CURRENT reuses and updates the same pending intent on every connect.
		if(BuildFlags.MUTABLE_PENDING_INTENT) {
			mRequestLocationUpdatesPendingIntent = PendingIntent.getBroadcast
					(AppContext.getContext(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
		}
		else{
			mRequestLocationUpdatesPendingIntent = PendingIntent.getBroadcast
					(AppContext.getContext(), 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		}


		// Updates are requested only with a connected client and both coarse and fine location
		// permission. Otherwise connect is called again.
		if(mGoogleApiClient == null)
		{
			buildGoogleApiClient();
		} else if(mGoogleApiClient!=null && mGoogleApiClient.isConnected()
                 && AppContext.hasPermission(AppContext.Permission.ACCESS_COARSE_LOCATION)
                 && AppContext.hasPermission(AppContext.Permission.ACCESS_FINE_LOCATION))
		{
			LocationServices.FusedLocationApi.requestLocationUpdates(
					mGoogleApiClient, mLocationRequest, mRequestLocationUpdatesPendingIntent);
		} else
		{
			mGoogleApiClient.connect();
		}

	}


	@Override
	public void onConnectionSuspended(int cause) {
	}


	@Override
	public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
	}
}
