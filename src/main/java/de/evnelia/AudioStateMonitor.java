/*
 * Watches the audio mode and the availability of each camera, and while the current event is an
 * over-the-top call it re-labels that call as audio-only or video. Once start has registered both
 * listeners on the main executor, every mode change or camera change runs evaluateCallType, which
 * reads the shared cameraAvailability map and records OTT_CALL or OTT_VIDEO_CALL. stop removes the
 * same listener objects start created, so it must follow start. The sample hook adds nothing.
 */
package de.evnelia;

import android.hardware.camera2.CameraManager;
import android.media.AudioManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import java.util.HashMap;
import java.util.Map;

public class AudioStateMonitor extends AbstractSampleListener implements TrackingEvents {
    public static String TAG = "NCsysStateDevAudio";
    public ModeChangedListener modeListener;
    public CameraAvailabilityListener cameraListener;
    /**
     * Latest known state per camera id, filled only by the availability callbacks; ids never
     * reported are absent rather than false.
     */
    public Map<String, Boolean> cameraAvailability;
    
    public static String getTag() {
        return TAG;
    }
    
    /**
     * Needs API level 31, where addOnModeChangedListener exists; both callbacks are delivered on
     * the main executor.
     */
    @RequiresApi( api = Build.VERSION_CODES.S ) @Override public void start()
    {
        modeListener = new ModeChangedListener();
        cameraListener = new CameraAvailabilityListener();
        cameraAvailability = new HashMap<>();
        AppContext.getAudioManager().addOnModeChangedListener( AppContext.getContext().getMainExecutor(), modeListener );
        AppContext.getCameraManager().registerAvailabilityCallback( AppContext.getContext().getMainExecutor(), cameraListener );
    }
    
    @RequiresApi( api = Build.VERSION_CODES.S ) @Override public void stop()
    {
        AppContext.getAudioManager().removeOnModeChangedListener( modeListener );
        AppContext.getCameraManager().unregisterAvailabilityCallback( cameraListener );
    }
    
    /**
     * Contributes nothing to samples; this monitor acts only through its listeners.
     */
    @Override public void stAddSample( final SystemStateMonitor monitor, final TrackingState state )
    {
    
    }
    
    public final void evaluateCallType()
    {
        // Only refines a call already recorded as OTT; any other current event is left alone.
        if( AppDatabase.getInstance().getCurrentEvent() != CallType.OTT_CALL && AppDatabase.getInstance().getCurrentEvent() != CallType.OTT_VIDEO_CALL ) {
            return;
        }
        // A NullPointerException here, such as from a null map when this runs before start, is
        // caught and dropped, so that case records nothing.
        try {
            // audio only while every known camera is available
            boolean allAvailable = true;
            // Any camera mapped to FALSE flips the result: with cameras 0 and 1 both TRUE this
            // gives OTT_CALL, and once 1 turns FALSE it gives OTT_VIDEO_CALL. An empty map keeps
            // allAvailable true and gives OTT_CALL.
            for( String cameraID : cameraAvailability.keySet() ) {
                if( !allAvailable || !Boolean.TRUE.equals( cameraAvailability.get( cameraID ) ) ) {
                    allAvailable = false;
                }
            }
            AppDatabase.getInstance().recordEvent( allAvailable ? CallType.OTT_CALL : CallType.OTT_VIDEO_CALL );
        } catch( NullPointerException ignored ) {
        
        }
        
    }
    
    @RequiresApi( api = Build.VERSION_CODES.S ) public class ModeChangedListener implements AudioManager.OnModeChangedListener
    {
        @Override
        public void onModeChanged( int mode )
        {
            Logger.info( getTag(), "Current mode = " + mode );
            // Stores the raw mode number, then re-evaluates against the current camera states.
            AppDatabase.getInstance().recordEventType( mode );
            evaluateCallType();
        }
    }
    
    @RequiresApi( api = Build.VERSION_CODES.LOLLIPOP ) public class CameraAvailabilityListener extends CameraManager.AvailabilityCallback
    {
        @Override
        public void onCameraAvailable( @NonNull String cameraId )
        {
            // The map is updated before re-evaluating, so the evaluation already sees this
            // camera's new state.
            cameraAvailability.put( cameraId, Boolean.TRUE );
            evaluateCallType();
        }
        
        @Override
        public void onCameraUnavailable( @NonNull String cameraId )
        {
            cameraAvailability.put( cameraId, Boolean.FALSE );
            evaluateCallType();
        }
    }
}
