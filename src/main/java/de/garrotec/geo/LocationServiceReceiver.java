/*
 * Turns a geofencing intent into changes of shared location state. It takes the first triggering
 * fence's request id. On enter or dwell, it sets the location module's active geofence from the
 * database's geofence list, tags samples with the id, records a tracking event and starts the
 * geofence sampler. On exit it reverses each of these steps. Other transition values change
 * nothing.
 */
package de.garrotec.geo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import de.evnelia.AppDatabase;
import de.evnelia.GeofenceLocation;
import de.evnelia.GeofenceSampler;
import de.evnelia.GpsLocationProvider;
import de.evnelia.TrackingEvents;

/**
 * Receives the geofence transitions of Play services for the fences GeofenceManager registered.
 * Entering (or dwelling in) a fence makes it the active geofence of the location module, tags the
 * samples with its id, takes an entry sample and starts the geofence sampling; leaving it undoes
 * all of that with an exit sample.
 */
public class LocationServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        final GeofencingEvent event = GeofencingEvent.fromIntent(intent);
        final AppDatabase database = AppDatabase.getInstance();
        // Without a database, or with an erroneous or fenceless event, the transition is dropped
        // and no state changes.
        if (database == null || event == null || event.hasError() || event.getTriggeringGeofences() == null)
            return;
        final GpsLocationProvider locationModule = database.locationModule;
        // Only the first triggering fence is used; if several trigger in one event, the others are
        // ignored.
        final String id = event.getTriggeringGeofences().get(0).getRequestId();
        final int transition = event.getGeofenceTransition();
        if (transition == Geofence.GEOFENCE_TRANSITION_ENTER || transition == Geofence.GEOFENCE_TRANSITION_DWELL) {
            // The loop does not break, so if two locations share the id the last one wins. If none
            // matches, activeGeofence keeps its previous value while the tag, event and sampling
            // still go ahead.
            for (GeofenceLocation geofenceLocation : database.getGeofenceLocations())
                if (geofenceLocation.getId().equals(id))
                    locationModule.activeGeofence = geofenceLocation;
            database.setTag(id);
            // The trigger passed here separates a plain entry from a dwell; -1 is passed the same
            // way the other receivers pass it to sampleAt.
            database.recordTrackingEvent(-1, transition == Geofence.GEOFENCE_TRANSITION_ENTER
                    ? TrackingEvents.SampleTrigger.GEOFENCE_ENTRY : TrackingEvents.SampleTrigger.GEOFENCE_DWELL);
            GeofenceSampler.instance.startSampling();
        } else if (transition == Geofence.GEOFENCE_TRANSITION_EXIT) {
            // Exit clears the state without checking which fence was left, so leaving any fence
            // ends the active one.
            locationModule.activeGeofence = null;
            database.clearTag();
            database.recordTrackingEvent(-1, TrackingEvents.SampleTrigger.GEOFENCE_EXIT);
            GeofenceSampler.instance.stopSampling();
        }
    }
}
