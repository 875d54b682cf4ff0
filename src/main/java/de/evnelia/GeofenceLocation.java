/*
 * Holds one geofence target read from a JSON object: an id, a point, a radius and an expiry time
 * in epoch milliseconds, plus the PendingIntent that GeofenceManager attaches when registering it.
 * The JSON constructor checks the coordinates and throws on a missing key or an unparsable date,
 * and callers treat that as a skipped entry.
 */
package de.evnelia;

import android.app.PendingIntent;
import android.location.Location;

import java.text.SimpleDateFormat;

import org.json.JSONObject;

public class GeofenceLocation {
    public String id;
    public Location location;
    public int maxDistance;
    public long expiration;
    public PendingIntent pendingIntent;

    public final SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");

    public GeofenceLocation(JSONObject loc) throws Exception {
        this.id = loc.getString("id");
        double longitude = loc.getDouble("longitude");
        double latitude = loc.getDouble("latitude");
        // Only the magnitude is checked, so latitude 90.5 or longitude -181 is rejected while -89
        // and 179.9 pass.
        if(Math.abs(latitude) > 90 || Math.abs(longitude) > 180) throw new Exception("Latitude or longitude exceeds max values");
        this.location = new Location("");
        this.location.setLatitude(latitude);
        this.location.setLongitude(longitude);
        this.maxDistance = loc.getInt("maxDistance");
        // The date is parsed as the start of that day in the device's default time zone, so
        // 01.02.2030 expires at midnight as 1 February begins, not at its end.
        this.expiration = dateFormat.parse(loc.getString("expirationDate")).getTime();
    }

    /**
     * Leaves every field at its default for callers that fill the public fields directly.
     */
    public GeofenceLocation() {}

    @Override
    public boolean equals(Object obj) {
        if(obj == null) return false;
        if(GeofenceLocation.class != obj.getClass()) return false;
        GeofenceLocation g = (GeofenceLocation) obj;
        // Only the id is compared, so GeofenceManager.syncGeofences treats an entry from an
        // earlier parse as the same location whatever its coordinates, radius or expiry.
        return this.id.equals(g.id);
    }

    public int getMaxDistance() {
        return maxDistance;
    }

    public String getId() {
        return id;
    }

    public PendingIntent getPendingIntent() {
        return pendingIntent;
    }

    public void setPendingIntent(PendingIntent pendingIntent) {
        this.pendingIntent = pendingIntent;
    }

    public long getExpiration() {
        return expiration;
    }

    public Location getLocation() {
        return location;
    }
}
