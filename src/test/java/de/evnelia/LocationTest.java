/*
 * Checks how location fixes, geofences and detected activity reach the samples. A fake
 * GeofencingClient records the ids of registered fences and can fail one add. setUp resets the
 * geofence singletons, prepares the library and gives it a fence list in which one fence expires
 * tomorrow and one is past. Fixes come from the shadow LocationManager, while transitions and
 * activity results are sent as the intents Play services would send. samples reads back each
 * sample of today's file, so the tests compare trigger type, fence name and GPS child.
 */
package de.evnelia;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.ACTIVITY_RECOGNITION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.ApiKey;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofenceStatusCodes;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import de.evnelia.TrackingEvents.ActivityType;
import de.evnelia.TrackingEvents.SampleTrigger;
import de.garrotec.stub.LocalServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Location, geofences and activity in the samples, with the device state from Robolectric's shadows
 * and the intents Play services would send.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationTest {

    /**
     * The centre of the test fences and the base of every fix; tests shift only the latitude, by
     * 0.1 degrees, about 11 km, which is far outside the 200 m fence.
     */
    static final double LAT = 49.0, LON = 8.4;

    /** Play services' geofencing client: records the fences registered with it; adding the fence named fail fails once. */
    static final class Client implements GeofencingClient {
        /**
         * Ids in the order they were registered; removing by PendingIntent clears all of them.
         */
        final List<String> added = new ArrayList<>();
        String fail;

        @Override
        public Task<Void> addGeofences(GeofencingRequest request, PendingIntent pendingIntent) {
            for (Geofence geofence : request.getGeofences()) {
                // The failure happens once, because fail is reset; fences earlier in the same
                // request stay added.
                if (geofence.getRequestId().equals(fail)) {
                    fail = null;
                    return Tasks.forException(new ApiException(new Status(GeofenceStatusCodes.GEOFENCE_TOO_MANY_GEOFENCES)));
                }
                added.add(geofence.getRequestId());
            }
            return Tasks.forResult(null);
        }

        @Override
        public Task<Void> removeGeofences(PendingIntent pendingIntent) {
            added.clear();
            return Tasks.forResult(null);
        }

        @Override
        public Task<Void> removeGeofences(List<String> ids) {
            added.removeAll(ids);
            return Tasks.forResult(null);
        }

        @Override
        public ApiKey<Api.ApiOptions.NoOptions> getApiKey() {
            return null;
        }
    }

    Application app;
    LocationManager locationManager;
    AppDatabase db;
    Client client = new Client();
    /**
     * One day ahead in the settings' dd.MM.yyyy form, so Fence1 is unexpired whenever the test
     * runs.
     */
    final String tomorrow = new SimpleDateFormat("dd.MM.yyyy").format(System.currentTimeMillis() + 86400000L);

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, ACTIVITY_RECOGNITION);
        locationManager = app.getSystemService(LocationManager.class);
        // a device answers an empty list before its first scan
        shadowOf(app.getSystemService(android.net.wifi.WifiManager.class)).setScanResults(new java.util.ArrayList<>());
        // the library's singletons outlive a test
        GeofenceManager.instance = null;
        // Stops any sampling job a previous test left running.
        GeofenceSampler.instance.stopSampling();

        db = Library.prepare();
        // Built with the fake client after prepare, so the library's fence registrations go to it.
        GeofenceManager.getInstance(app, client);
        // Fence1 expires tomorrow; Old has a past date and must not be registered.
        db.getSettings().locations.text = "[" + fence("Fence1", tomorrow) + "," + fence("Old", "01.11.2022") + "]";
    }

    static String fence(String id, String expirationDate) {
        // maxDistance 200 matches the 200 m circle used in transition.
        return "{\"id\":\"" + id + "\",\"longitude\":" + LON + ",\"latitude\":" + LAT
                + ",\"maxDistance\":200,\"expirationDate\":\"" + expirationDate + "\"}";
    }

    static Location location(String provider, double latitude, long time) {
        final Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(LON);
        location.setAccuracy(10f);
        // The fix time is what makes a fix fresh or stale; the stale-fix test sets it 600000 ms,
        // ten minutes, back.
        location.setTime(time);
        return location;
    }

    void setLocation(double latitude) {
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER,
                location(LocationManager.GPS_PROVIDER, latitude, System.currentTimeMillis()));
    }

    void sample() {
        db.sampleAt(-1, SampleTrigger.EXTERNAL);
    }

    /** Play services' geofence transition, sent through the PendingIntent the fences were registered with. */
    void transition(int transition) throws Exception {
        // The fence is parcelled and its marshalled bytes are put in a list, the form of the
        // geofence list extra, next to the transition type.
        final Parcel parcel = Parcel.obtain();
        ((Parcelable) new Geofence.Builder().setRequestId("Fence1").setCircularRegion(LAT, LON, 200)
                .setExpirationDuration(Geofence.NEVER_EXPIRE).setTransitionTypes(transition).build()).writeToParcel(parcel, 0);
        final ArrayList<byte[]> geofences = new ArrayList<>();
        geofences.add(parcel.marshall());
        parcel.recycle();
        final Intent intent = new Intent()
                .putExtra("com.google.android.location.intent.extra.transition", transition)
                .putExtra("com.google.android.location.intent.extra.geofence_list", geofences);
        // Sending through the library's own PendingIntent reaches its receiver; idling the main
        // looper runs that receiver before the caller goes on.
        GeofenceManager.instance.getPendingIntent().send(app, 0, intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static List<TrackingState> samples() throws DataException {
        // Flushes so the latest sample is in the file; records other than samples are skipped.
        AppDatabase.getDataStore().flush();
        final BinaryEventStore store = (BinaryEventStore) new BinaryEventStore().tryOpen(AppDatabase.getInstance().dataStore.dailyFile.getFile());
        final List<TrackingState> samples = new ArrayList<>();
        while (store.hasData()) {
            final DataBlock<?> block = store.readEvent();
            if (block instanceof TrackingState)
                samples.add((TrackingState) block);
        }
        return samples;
    }

    static GpsRecord gps(TrackingState sample) {
        for (TrackingState.StateBase<?> child : sample.items)
            if (child instanceof GpsRecord)
                return (GpsRecord) child;
        return null;
    }

    @Test
    public void locationGeofenceAndActivityGoIntoTheSamples() throws Exception {
        setLocation(LAT);
        // The first sample registers the fences from the settings, so client.added is filled only
        // from here on.
        sample();
        // only the unexpired fence of the settings' list is registered with Play services
        assertEquals(Arrays.asList("Fence1"), client.added);
        // Play services fills the transition into the fences' PendingIntent
        assertTrue((shadowOf(GeofenceManager.instance.getPendingIntent()).getFlags() & PendingIntent.FLAG_MUTABLE) != 0);

        transition(Geofence.GEOFENCE_TRANSITION_ENTER);
        Library.activity(DetectedActivity.IN_VEHICLE, 77);
        // Sent twice because an activity counts only after two equal readings, as the bicycle test
        // shows.
        Library.activity(DetectedActivity.IN_VEHICLE, 77);
        sample();
        // About 11 km north, outside the fence, before the exit arrives.
        setLocation(LAT + 0.1);
        transition(Geofence.GEOFENCE_TRANSITION_EXIT);
        sample();

        final List<TrackingState> samples = samples();
        // Each transition writes its own sample, and the fence name stays on EXTERNAL samples
        // until the exit clears it.
        assertEquals(Arrays.asList("EXTERNAL:null", "GEOFENCE_ENTRY:Fence1", "EXTERNAL:Fence1", "GEOFENCE_EXIT:null",
                "EXTERNAL:null"), seen(samples));
        final GpsRecord record = gps(samples.get(0));
        assertEquals(GpsRecord.LocationSource.GPS, record.source);
        assertEquals(LAT, record.latitude, 1e-5);
        assertEquals(LON, record.longitude, 1e-5);
        // Sample 2 is the EXTERNAL sample taken after the two IN_VEHICLE readings.
        assertEquals(ActivityType.IN_VEHICLE, samples.get(2).activityState);
        assertEquals(77, samples.get(2).activityConfidence);
    }

    @Test
    public void afterAFailedAddOrDisallowedGeofencingTheUnexpiredFencesAreRegisteredAgain() throws Exception {
        db.getSettings().locations.text = "[" + fence("Fence1", tomorrow) + "," + fence("Fence2", tomorrow) + "]";
        // Fence1 is added before Fence2 fails in the same request.
        client.fail = "Fence2";
        setLocation(LAT);
        sample();
        // Lets the failure's handling run on the main looper.
        Library.idle();
        // the failure released the fences' PendingIntent, which removed Fence1 as well
        assertEquals(Arrays.asList(), client.added);
        // The next sample registers both unexpired fences again.
        sample();
        assertEquals(Arrays.asList("Fence1", "Fence2"), client.added);

        // the settings server turns geofencing off, then on again with a list that holds an expired fence
        db.getSettings().locations.text = "[" + fence("Fence1", tomorrow) + "," + fence("Old", "01.11.2022") + "]";
        // A local stub server answers the config URL. Reloading with geofence=false removes every
        // fence, and reloading with geofence=true registers the unexpired ones again, leaving out
        // Old.
        try (LocalServer server = LocalServer.start()) {
            db.getSettings().configPathUrl.text = server.url("/cnf");
            server.setResponse("/cnf", "geofence=false\n");
            db.reloadConfig();
            assertEquals(Arrays.asList(), client.added);
            server.setResponse("/cnf", "geofence=true\n");
            db.reloadConfig();
        }
        assertEquals(Arrays.asList("Fence1"), client.added);
    }

    static List<String> seen(List<TrackingState> samples) {
        final List<String> seen = new ArrayList<>();
        for (TrackingState sample : samples)
            seen.add(sample.type + ":" + sample.geofenceName);
        return seen;
    }

    @Test
    public void aStaleFixIsSentOnlyOnceAsTheLastKnownLocation() throws Exception {
        // A fix ten minutes old: the first sample still carries it as the last known location, and
        // the second has no GPS child because the same fix is not sent again.
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER,
                location(LocationManager.GPS_PROVIDER, LAT, System.currentTimeMillis() - 600000L));
        sample();
        sample();

        final List<TrackingState> samples = samples();
        assertEquals(LAT, gps(samples.get(0)).latitude, 1e-5);
        assertNull(gps(samples.get(1)));
    }

    @Test
    public void anActivityNeedsTwoEqualReadingsAndMovingWithoutAFixStartsThePollers() throws Exception {
        // without Play services the client is not built, and the GPS module's path samples
        ((FusedLocationProvider) db.locationModule).googleClient = null;
        Library.activity(DetectedActivity.ON_BICYCLE, 60);
        sample();
        // After one reading the activity is not yet accepted, so no location listener is
        // registered.
        assertEquals(0, shadowOf(locationManager).getLocationUpdateListeners().size());

        Library.activity(DetectedActivity.ON_BICYCLE, 60);
        sample();
        // both pollers ask their providers; the network fix goes into the next sample
        assertEquals(1, shadowOf(locationManager).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
        assertEquals(1, shadowOf(locationManager).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).size());
        shadowOf(locationManager).simulateLocation(location(LocationManager.NETWORK_PROVIDER, LAT + 0.1, System.currentTimeMillis()));
        // Runs the listener for the network fix, so the sample below carries it with source NET.
        shadowOf(Looper.getMainLooper()).idle();
        sample();

        final List<TrackingState> samples = samples();
        // Sample 0 still shows the STILL set by prepare, because the first bicycle reading alone
        // did not count.
        assertEquals(ActivityType.STILL, samples.get(0).activityState);
        assertEquals(ActivityType.ON_BICYCLE, samples.get(1).activityState);
        assertEquals(60, samples.get(1).activityConfidence);
        assertNull(gps(samples.get(1)));
        assertEquals(GpsRecord.LocationSource.NET, gps(samples.get(2)).source);
        assertEquals(LAT + 0.1, gps(samples.get(2)).latitude, 1e-5);
    }

    @Test
    public void insideAFenceTheJobSamplesUntilTwoSamplesWithoutAFixEndTheFence() throws Exception {
        // Two job samples, 1000 ms apart.
        db.getSettings().geofenceNumOfSamples.value = 2;
        db.getSettings().geofenceSamplesDelay.value = 1000L;
        setLocation(LAT);
        transition(Geofence.GEOFENCE_TRANSITION_ENTER);
        // The entry starts the job, and advancing 1000 ms runs its first GEOFENCE_SAMPLE.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // With the last known fix removed, the next two samples have no fix, and two such samples
        // end the fence with an exit.
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, null);
        sample();
        sample();
        shadowOf(Looper.getMainLooper()).idle();
        // the job's second sample is cancelled
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5000));

        // Entry, one job sample, two EXTERNAL samples still inside Fence1, then the exit that
        // clears the name.
        assertEquals(Arrays.asList("GEOFENCE_ENTRY:Fence1", "GEOFENCE_SAMPLE:Fence1", "EXTERNAL:Fence1", "EXTERNAL:Fence1",
                "GEOFENCE_EXIT:null"), seen(samples()));
        assertFalse(GeofenceSampler.instance.isJobActive());
        assertNull(db.locationModule.activeGeofence);
    }

    @Test
    public void startingTheModulesConnectsPlayServices() {
        db.ensureStarted();
        // Starting the modules makes the Play services client begin connecting.
        assertTrue(((FusedLocationProvider) db.locationModule).googleClient.isConnecting());
    }
}
