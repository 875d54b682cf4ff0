/*
 * Keeps one shared estimate of the user's movement activity, made up of the current type, the
 * previous raw reading, a confidence and the update time. It is fed either by Awareness fences
 * plus on-demand snapshots or by periodic Activity Recognition updates, as chosen by
 * BuildFlags.USE_AWARENESS_API. The constructor checks Awareness availability and, on success,
 * builds the API client whose connection callback calls registerFences. Whichever of start() and
 * that callback runs second performs the connect, both under a lock on INSTANCE. Readers call
 * getActivityAt, getConfidenceAt and isRecent, which treat data older than 300000 ms (five
 * minutes) as stale.
 */
package de.evnelia;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.awareness.Awareness;
import com.google.android.gms.awareness.FenceClient;
import com.google.android.gms.awareness.fence.DetectedActivityFence;
import com.google.android.gms.awareness.fence.FenceState;
import com.google.android.gms.awareness.fence.FenceUpdateRequest;
import com.google.android.gms.awareness.snapshot.DetectedActivityResponse;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import de.garrotec.sys.NCmqActivityBroadcast;

import java.util.concurrent.TimeUnit;

/**
 * Tracks the user's current activity, either through Awareness fences and snapshots
 * or through Activity Recognition updates delivered to a service.
 */

public class ActivityRecognizer extends AbstractSampleListener implements TrackingEvents {

    /**
     * Receives the snapshots requested in stPrepare and passes them with alwaysAccept set, so a
     * snapshot always replaces the current activity; a known result also stamps lastFenceTime,
     * which keeps isRecent true in Awareness mode.
     */
    public final OnSuccessListener<DetectedActivityResponse> activityListener = new OnSuccessListener<DetectedActivityResponse>() {
        @Override
        public void onSuccess(DetectedActivityResponse devActResp) {
            ActivityRecognitionResult result = devActResp.getActivityRecognitionResult();
            onActivityResult(result,true);
            if (currentActivity.isKnown())
                lastFenceTime = System.currentTimeMillis();
        }
    };

    /**
     * Intentionally empty: the activity is read through getActivityAt and getConfidenceAt rather
     * than added per sample.
     */
    @Override
    public void stAddSample(@Nullable SystemStateMonitor monitor, @NonNull TrackingState state) {
    }

    /**
     * In Awareness mode this is a broadcast to NCmqActivityBroadcast made once in start();
     * otherwise registerFences replaces it with a service intent. stop() uses it to remove the
     * fences or updates again.
     */
    public PendingIntent pendingIntent;
    /**
     * Set by start() and cleared by stop(); the availability callback reads it under the INSTANCE
     * lock to decide whether to connect.
     */
    public boolean started;
    public GoogleApiClient apiClient;
    public ActivityType currentActivity;
    /**
     * Holds the last raw mapped reading even when onActivityResult rejected it, so the next call
     * can check for a repeat.
     */
    public ActivityType previousActivity;
    public int confidence;
    public long lastUpdateTime;
    /**
     * Static because onFenceIntent is static and stamps it without an instance.
     */
    public static long lastFenceTime;

    /**
     * Created eagerly, so the availability check in the constructor starts when the class
     * initialises.
     */
    public static final ActivityRecognizer INSTANCE= new ActivityRecognizer();

    public static ActivityRecognizer getInstance() {
        return INSTANCE;
    }

    private static final boolean useSnapShotApi = true;

    public ActivityRecognizer() {
        try {
            final Application app = AppContext.getApplication();
            if (useSnapShotApi) {
                GoogleApiAvailability gaAvail = GoogleApiAvailability.getInstance();
                // The check completes asynchronously; if it fails, apiClient stays null, and
                // start, stop and stPrepare then skip all client work.
                Task<Void> avail = gaAvail.checkApiAvailability(Awareness.getSnapshotClient(app));
                avail.addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void aVoid) {
                        if (app!=null) {
                            apiClient = new GoogleApiClient.Builder(app).addApi(ActivityRecognition.API).addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                                @Override
                                public void onConnected(@Nullable Bundle bundle) {
                                    registerFences(bundle);
                                }

                                @Override
                                public void onConnectionSuspended(int i) {
                                }
                            }).build();
                        }

                        // Pairs with the lock in start(): this connects only if start() already
                        // ran; otherwise start() connects later.
                        synchronized (getInstance()) {
                            if (apiClient != null) {
                                if (started && !apiClient.isConnected())
                                    apiClient.connect();
                            }
                        }
                    }
                });
            }

        } catch (Throwable ex) {
            // Setup failures are only logged; the defaults below are still set, and apiClient may
            // remain null.
            Logger.warning("NCsysStateDevActivity2", ex);
        }
        // Until the first result arrives the activity reads as STILL with confidence 100.
        currentActivity = previousActivity = ActivityType.STILL;
        confidence = 100;
    }

    @Override
    public void start() {
        if (started)
            return;
        if (BuildFlags.USE_AWARENESS_API) {
            // The pending intent is created once and reused by later start() calls.
            if (pendingIntent == null) {
                Intent intent = new Intent(AppContext.getApplication(), NCmqActivityBroadcast.class);
                if (BuildFlags.MUTABLE_PENDING_INTENT)
                    pendingIntent = PendingIntent.getBroadcast(AppContext.getApplication(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
                else
                    pendingIntent = PendingIntent.getBroadcast(AppContext.getApplication(), 0, intent, 0);
            }
        }
        synchronized (getInstance()) {
            if (apiClient != null) {
                if (!apiClient.isConnected())
                    apiClient.connect();
            }
            started=true;
        }
    }

    @Override
    public void stop() {
        if (apiClient != null) {
            // What registerFences registered is removed; start() connects again, and onConnected
            // registers it anew.
            if (BuildFlags.USE_AWARENESS_API) {
                if (pendingIntent != null)
                    Awareness.getFenceClient(AppContext.getApplication()).updateFences(new FenceUpdateRequest.Builder().removeFence(pendingIntent).build());
            } else if (pendingIntent != null && apiClient.isConnected())
                ActivityRecognition.ActivityRecognitionApi.removeActivityUpdates(apiClient, pendingIntent);
            // Runs after the removal because removeActivityUpdates requires a connected client.
            apiClient.disconnect();
        }
        // Cleared even when no client exists, so a later start() is not skipped.
        started = false;
    }

    /**
     * Applies a new reading at once when alwaysAccept is set or when both the previous and current
     * activity are known. Otherwise the reading must repeat the previous raw reading: readings A
     * then A accept A on the second call, while a lone A is held back. The raw reading is always
     * stored as previousActivity.
     */
    public void onActivityResult(ActivityRecognitionResult result,boolean alwaysAccept) {
        assert (result != null);
        // Updated even for rejected readings, so the freshness checks count them.
        lastUpdateTime = System.currentTimeMillis();
        DetectedActivity probableActivity = result.getMostProbableActivity();
        ActivityType newAct = ActivityMapper.fromDetectedActivity(probableActivity);
        if (alwaysAccept || newAct==previousActivity || (previousActivity.isKnown()&&currentActivity.isKnown()))  {
            currentActivity = newAct;
            // A missing most-probable activity is taken at full confidence.
            if (probableActivity==null)
                confidence = 100;
            else
                confidence = probableActivity.getConfidence();
        }
        previousActivity = newAct;
    }

    public boolean isRecent(long timestamp) {
        if (BuildFlags.USE_AWARENESS_API) {
            // For example, lastFenceTime 1,000,000 and timestamp 1,250,000 give 250,000 < 300,000,
            // which is recent.
            return ((timestamp - lastFenceTime) < 300000L);
        } else {
            TrackingEvents.ActivityType act = this.getActivityAt(timestamp);
            return act.isKnown();
        }

    }

    public TrackingEvents.ActivityType getActivityAt(long referenceTime) {
        // Returns UNKNOWN when ACTIVITY_RECOGNITION is missing and, in addition, either
        // IGNORE_GMS_PERMISSION is set or the GMS permission is missing as well.
        if (!AppContext.hasPermission(AppContext.Permission.ACTIVITY_RECOGNITION)&&(BuildFlags.IGNORE_GMS_PERMISSION||!AppContext.hasPermission(AppContext.Permission.GMS_ACTIVITY_RECOFNITION)))
            return ActivityType.UNKNOWN;
        if ((referenceTime - lastUpdateTime) < 300000L)
            return currentActivity;
        // Stale data falls back to STILL rather than the last reading.
        return ActivityType.STILL;
    }

    public int getConfidenceAt(long referenceTime) {
        if ((referenceTime - lastUpdateTime) < 300000L)
            return confidence;
        else {
            // Paired with the stale STILL above: 100 when a client exists, 0 when setup never
            // produced one.
            return apiClient==null?0:100;
        }
    }

    @Override
    public void stPrepare() {
        // Blocks the caller for at most 500 ms; on timeout or failure only a debug message is
        // logged, and the listener may still run later.
        if (BuildFlags.USE_AWARENESS_API) {
            if (apiClient != null) {
                Application context = AppContext.getApplication();
                Task<DetectedActivityResponse> devActTask = Awareness.getSnapshotClient(context).getDetectedActivity();
                devActTask.addOnSuccessListener(activityListener);
                try {
                    Tasks.await(devActTask, 500L, TimeUnit.MILLISECONDS);
                } catch (Throwable ex) {
                    Logger.debug("NCsysStateDevActivity2", ex);
                }
            }
        }
    }

    public void registerFences(@Nullable Bundle bundle) {
        // Proceeds only when the permission is granted or declared optional by the build.
        if (!(BuildFlags.ACTIVITY_PERMISSION_OPTIONAL || AppContext.hasPermission(AppContext.Permission.ACTIVITY_RECOGNITION)))
            return;
        Application app = AppContext.getApplication();
        PendingIntent pi;
        if (BuildFlags.USE_AWARENESS_API) {
            FenceClient fenceClient = Awareness.getFenceClient(app);
            // Each fence goes in its own request, keyed by the ActivityType name that
            // onFenceIntent later logs; all fences share the one pending intent.
            FenceUpdateRequest request = new FenceUpdateRequest.Builder()
                    .addFence(ActivityType.IN_VEHICLE.name(), DetectedActivityFence.during(DetectedActivityFence.IN_VEHICLE), pendingIntent)
                    .build();
            fenceClient.updateFences(request);
            request = new FenceUpdateRequest.Builder()
                    .addFence(ActivityType.ON_BICYCLE.name(), DetectedActivityFence.during(DetectedActivityFence.ON_BICYCLE), pendingIntent)
                    .build();
            fenceClient.updateFences(request);
            request = new FenceUpdateRequest.Builder()
                    .addFence(ActivityType.ON_FOOT.name(), DetectedActivityFence.during(DetectedActivityFence.ON_FOOT), pendingIntent)
                    .build();
            fenceClient.updateFences(request);
            request = new FenceUpdateRequest.Builder()
                    .addFence(ActivityType.RUNNING.name(), DetectedActivityFence.during(DetectedActivityFence.RUNNING), pendingIntent)
                    .build();
            fenceClient.updateFences(request);
            request = new FenceUpdateRequest.Builder()
                    .addFence(ActivityType.WALKING.name(), DetectedActivityFence.during(DetectedActivityFence.WALKING), pendingIntent)
                    .build();
            fenceClient.updateFences(request);
            request = new FenceUpdateRequest.Builder()
                    .addFence(ActivityType.UNKNOWN.name(), DetectedActivityFence.during(DetectedActivityFence.UNKNOWN), pendingIntent)
                    .build();
            fenceClient.updateFences(request);
        } else {
            Intent intent = new Intent(app, AppDatabase.getInstance().getDevActClass());
            if (BuildFlags.MUTABLE_PENDING_INTENT)
                pi = PendingIntent.getService(app, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
            else
                pi = PendingIntent.getService(app, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            // Stored so that stop() removes updates for this same intent.
            pendingIntent = pi;
            // Requests updates every 20000 ms (20 s) through the connected client.
            ActivityRecognition.ActivityRecognitionApi.requestActivityUpdates(apiClient, 20000L, pi);
        }
    }

    public static void onFenceIntent(Intent intent) {
        // Stamped before the debug check, so in non-debuggable builds this stamp is all that
        // happens.
        lastFenceTime = System.currentTimeMillis();
        if (!AppBase.isDebuggable())
            return;
        final FenceState fenceState = FenceState.extract(intent);
        Logger.debug("NCsysStateDevActivity2", "Fence: %s (%d)", fenceState.getFenceKey(), fenceState.getCurrentState());
        final AppDatabase database = AppDatabase.getInstance();
        if (database!=null) {
            database.sampleOnTimer();
        } else
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // retry once the database has become available
                    if (AppDatabase.getInstance() != null)
                        AppDatabase.getInstance().sampleOnTimer();
                }
            }, 500);
    }
}
