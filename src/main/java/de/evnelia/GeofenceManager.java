/*
 * Keeps the registered geofences in step with a JSON list of locations through a Play Services
 * GeofencingClient. Parsed GeofenceLocation entries whose expiry lies ahead are each built into a
 * Geofence with its own request and registered against one shared broadcast PendingIntent, and the
 * success callbacks record them in geofences. parsedLocations holds the last parsed list, which
 * syncGeofences compares by id to add new entries and remove dropped ones. A registration failure
 * releases the PendingIntent and both lists, so the next update or sync starts again from nothing.
 * Client callbacks run later, so geofences can trail the calls that change it.
 */
package de.evnelia;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import de.garrotec.geo.LocationServiceReceiver;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeofenceManager extends ContextWrapper {

    public GeofencingClient client;
    /**
     * Holds the locations whose registration the client confirmed. It is filled only from success
     * callbacks and capped at 100 entries.
     */
    public ArrayList<GeofenceLocation> geofences;
    public static GeofenceManager instance;
    /**
     * Created lazily and shared by every fence, so removing fences by this intent removes all of
     * them at once.
     */
    public PendingIntent pendingIntent;
    /**
     * The last list parsed by updateGeofences or syncGeofences. It is null after a failed
     * registration and empty after geofencing was disabled.
     */
    public ArrayList<GeofenceLocation> parsedLocations;

    public GeofenceManager(Context base, GeofencingClient client){
        super(base);
        this.client = client;
        this.geofences = new ArrayList<>();
    }

    /**
     * Only the first call creates the instance; later calls return it and ignore their arguments.
     */
    public static GeofenceManager getInstance(Context base, GeofencingClient client){
        if(instance == null){
            instance = new GeofenceManager(base, client);
        }
        return instance;
    }

    /**
     * With these initial triggers, a device already inside the region when the fence is registered
     * gets an enter alert, and a dwell alert after the loitering delay, without first crossing the
     * border.
     */
    public GeofencingRequest buildRequest(Geofence geofence){
        return new GeofencingRequest.Builder()
                .addGeofence(geofence)
                .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER |
                        GeofencingRequest.INITIAL_TRIGGER_DWELL)
                .build();
    }

    /**
     * expiration is an absolute epoch time and is turned into a duration from now; callers pass
     * only entries whose expiry is still ahead. The loitering delay of 3600000 ms means a dwell
     * transition fires after one hour inside the region.
     */
    public Geofence buildGeofence(String id, double latitude, double longitude,
                                  float maxDistance, long expiration, int transitionTypes){
        return new Geofence.Builder()
                .setCircularRegion(latitude, longitude, maxDistance)
                .setRequestId(id)
                .setExpirationDuration(expiration - System.currentTimeMillis())
                .setTransitionTypes(transitionTypes)
                .setLoiteringDelay(3600000)
                .build();
    }

    public PendingIntent getPendingIntent(){
        // The intent is cached so every fence shares it. Request code 0 with FLAG_UPDATE_CURRENT
        // also makes the system return the same intent with its extras replaced.
        if(pendingIntent!= null){
            return pendingIntent;
        }
        Intent i = new Intent(AppContext.getContext(), LocationServiceReceiver.class);
        // BuildFlags decides whether the mutable variant is used, which lets the sender fill in
        // extras when the broadcast fires.
        if(BuildFlags.MUTABLE_PENDING_INTENT) pendingIntent = PendingIntent.getBroadcast(
                AppContext.getContext(), 0, i,
                PendingIntent.FLAG_MUTABLE|
                PendingIntent.FLAG_UPDATE_CURRENT);
        else pendingIntent = PendingIntent.getBroadcast(
                AppContext.getContext(), 0, i,
                PendingIntent.FLAG_UPDATE_CURRENT);
        return pendingIntent;
    }

    public ArrayList<GeofenceLocation> parseLocations(String lcs){
        ArrayList<GeofenceLocation> locations = new ArrayList<>();
        // Failures give a shorter list, never an exception. Null, empty or non-array input gives
        // an empty list.
        if(lcs == null || lcs.length() == 0) return locations;
        JSONArray array;
        try {
            array = new JSONArray(lcs);
        }catch (JSONException e){
            Logger.error("GeofenceHelper", "pareseLocations() - error while trying to parse JSON " +
                    "locations to JSONArray");
            return locations;
        }
        // Each entry that fails GeofenceLocation parsing is logged and skipped on its own, so an
        // array of three whose second entry has latitude 95 returns two locations.
        for(int i = 0; i < array.length(); i++) {
            try {
                JSONObject loc = array.getJSONObject(i);
                GeofenceLocation l = new GeofenceLocation(loc);
                locations.add(l);
            }catch (Exception e){
                Logger.error("GeofenceHelper", "Error while trying to parse geofence location");
            }
        }
        return locations;
    }

    public List<GeofenceLocation> getParsedLocations() {
        return parsedLocations;
    }

    @SuppressLint("MissingPermission")
    public void updateGeofences(String locations){
        // parsedLocations is replaced before the check below. Since parseLocations never returns
        // null, the method stops whenever any fence is already confirmed.
        parsedLocations = parseLocations(locations);
        //adds all new locations if there were no geofences before
        if(geofences != null && geofences.size() > 0 && parsedLocations != null) return;
        // This loop is reached only when no fence is confirmed. Entries whose expiry is not after
        // now are skipped, because buildGeofence would get a duration of zero or less.
        for (GeofenceLocation gl: parsedLocations) {
            if(gl.getExpiration()-System.currentTimeMillis() > 0) addGeofence(gl);
        }
    }

    /*
    * Returns if the GeofenceManager has cached locations or not
    * */
    public boolean hasCachedLocations(){
        // Only confirmed registrations count, so right after addGeofence calls this can still be
        // false until the success callbacks run.
        return geofences != null && geofences.size() > 0;
    }


    /**
     * Compares the new JSON with parsedLocations by id. For example, a previous [A, B] and a new
     * [B, C] register C, remove A, leave B alone and end with parsedLocations [B, C].
     */
    public void syncGeofences(String json){
        // disable geofencing when mobile data is not allowed
        if(!AppDatabase.getInstance().isGeofenceEnabled()) {
            // The fences are removed, so the next sync adds the whole list again.
            disableGeofence();
            parsedLocations = new ArrayList<>();
            return;
        }
        // existing locations
        ArrayList<GeofenceLocation> cached = parsedLocations;
        // new parse
        ArrayList<GeofenceLocation> locations = parseLocations(json);
        // iterate parse
        for(GeofenceLocation gl : locations){
            // found existing that matches?
            boolean exists = false;
            if(cached != null && cached.size()>0) {
                for (GeofenceLocation c: cached) {
                    if (gl.equals(c)) {
                        // cached is the same list object as parsedLocations, so this removal also
                        // shrinks parsedLocations. Removing inside the for-each works only because
                        // break leaves the loop before the iterator moves on.
                        cached.remove(c);
                        exists = true;
                        break;
                    }
                }
            }
            // new location
            if(!exists && gl.getExpiration()-System.currentTimeMillis() > 0) addGeofence(gl);
        }
        // remove old
        if(cached != null && cached.size()>0){
            ArrayList<String> ids = new ArrayList<>();
            // After the matches were removed above, parsedLocations holds just the dropped
            // locations, so these are the ids to unregister.
            for (GeofenceLocation g: parsedLocations) ids.add(g.getId());
            // The old list goes to the success callback, which drops those entries from geofences.
            // Reassigning parsedLocations below does not change that list object.
            removeGeofences(ids, parsedLocations);
        }
        // Matched entries are kept as the newly parsed objects, which equal the old ones only by
        // id.
        parsedLocations = locations;
    }

    /**
     * Does nothing while no PendingIntent exists. Otherwise it removes every fence registered with
     * the intent and clears geofences at once, without waiting for the client, and keeps the
     * cached intent for later registrations.
     */
    public void disableGeofence(){
        Logger.info("GeofenceHelper", "Disable geofence!");
        if(pendingIntent != null) {
            client.removeGeofences(pendingIntent);
            if(geofences!=null && geofences.size() > 0) geofences.clear();
        }
    }

    @SuppressLint("MissingPermission")
    public final void addGeofence(GeofenceLocation gl){
        // Every fence listens for enter, exit and dwell, and maxDistance is widened to float as
        // the radius.
        Geofence f = buildGeofence(gl.getId(), gl.getLocation().getLatitude(), gl.getLocation().getLongitude(), gl.getMaxDistance(), gl.getExpiration(), Geofence.GEOFENCE_TRANSITION_DWELL | Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT);
        GeofencingRequest r = buildRequest(f);
        gl.setPendingIntent(getPendingIntent());
        // The local list changes only on success. A failure releases the shared PendingIntent,
        // which removes every fence added with it, and clears the lists so that all are added again.
        client.addGeofences(r, gl.getPendingIntent())
                .addOnSuccessListener(new OnSuccessListener<Void>() {
                    @Override
                    public void onSuccess(Void unused) {
                        Logger.debug("GeofenceHelper", "addGeofence() - Geofence added!");
                        addGeofenceLocation(gl);
                    }
                }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Logger.debug("GeofenceHelper", "addGeofence() - addOnFailureListener message:" + getErrorMessage(e));
                removePendingIntent();
            }
        });
    }

    /**
     * Names three Play Services geofence status codes. Any other status, or an exception that is
     * not an ApiException, falls back to the exception's localized message, which can be null.
     */
    public  String getErrorMessage(Exception e){
        if (e instanceof ApiException) {
            ApiException apiException = (ApiException) e;
            switch (apiException.getStatusCode()) {
                case GeofenceStatusCodes
                        .GEOFENCE_NOT_AVAILABLE:
                    return "GEOFENCE_NOT_AVAILABLE";
                case GeofenceStatusCodes
                        .GEOFENCE_TOO_MANY_GEOFENCES:
                    return "GEOFENCE_TOO_MANY_GEOFENCES";
                case GeofenceStatusCodes
                        .GEOFENCE_TOO_MANY_PENDING_INTENTS:
                    return "GEOFENCE_TOO_MANY_PENDING_INTENTS";
            }
        }
        return e.getLocalizedMessage();
    }

    public final void addGeofenceLocation(GeofenceLocation gl){
        if(geofences == null) geofences = new ArrayList<>();
        // Past 100 entries, a confirmed fence stays registered with the client but is no longer
        // tracked here.
        if(geofences.size() < 100) geofences.add(gl);
    }

    /**
     * Returns early when no intent exists, so a second failure callback that arrives after the
     * first has released the intent does nothing.
     */
    public final void removePendingIntent(){
        if(pendingIntent == null) return;
        client.removeGeofences(pendingIntent);
        pendingIntent = null;
        // No fence is registered now, so the next update or sync adds them all again.
        geofences.clear();
        parsedLocations = null;
    }

    public final void removeGeofences(ArrayList<String> ids, ArrayList<GeofenceLocation> locations){
        // Removes fences by request id. On success, removeAll drops every entry of geofences that
        // equals a given location by id; a failure is only logged and leaves geofences unchanged.
        client.removeGeofences(ids).addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void unused) {
                geofences.removeAll(locations);
                Logger.debug("GeofenceHelper", "removeGeofences() - Geofences removed");
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Logger.error("GeofenceHelper", "removeGeofences() - Failure on geofence removing");
            }
        });
    }

}
