/*
 * Drives the library end to end through NCmqHelper under Robolectric. After configuring and
 * activating it, two samples must land in today's records with the environment set before them.
 * Settings, environment and device ID must come back from a second Library.prepare. Without a
 * prepared controller, the helper calls must change nothing. Library.idle is called after
 * cnfFinish or start, before any state is checked.
 */
package de.evnelia;

import static org.junit.Assert.*;

import android.os.Handler;
import android.os.Looper;

import de.garrotec.data.impl.NCqdImplStateIOE;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void preparedLibraryWritesSamplesToTheDayFile() {
        Library.prepare();
        NCmqHelper.cnfSetUploadURL("http://127.0.0.1:1/collect");
        NCmqHelper.cnfActivate();
        NCmqHelper.cnfFinish();
        Library.idle();
        // cnfActivate followed by cnfFinish leaves the database running.
        assertTrue(AppDatabase.getInstance().isRunning());

        NCmqHelper.setEnvironment(NCqdImplStateIOE.enEnv.TRAIN);
        // Two newSample calls give exactly two records, each with the EXTERNAL trigger.
        NCmqHelper.newSample();
        NCmqHelper.newSample();

        final List<DataBlock<?>> records = Library.today();
        assertEquals(2, records.size());
        for (DataBlock<?> record : records) {
            final TrackingState state = (TrackingState) record;
            assertEquals(TrackingEvents.SampleTrigger.EXTERNAL, state.getSampleType());
            // Set when any child is an NCqdImplStateIOE carrying TRAIN; a record without one fails
            // the test.
            boolean environment = false;
            for (TrackingState.StateBase<?> child : state.getChildren())
                environment |= child instanceof NCqdImplStateIOE && ((NCqdImplStateIOE) child).environment == NCqdImplStateIOE.enEnv.TRAIN;
            assertTrue(environment);
        }
    }

    @Test
    public void settingsAndDeviceIdOutliveARestart() {
        Library.prepare();
        NCmqHelper.cnfSetUploadURL("http://127.0.0.1:1/collect");
        NCmqHelper.cnfActivate2ndBSSIDPart(true);
        NCmqHelper.cnfCapEnableBackground(false);
        // Read back after the restart: the first argument, 120, gives tmGpsNoLoc 2 (120 / 60), and
        // the last, 5000, gives tmSampleMotionMs 5000.
        NCmqHelper.cnfSetLocTimes(120, 300, 60, 5000);
        NCmqHelper.start(false);
        Library.idle();
        final String id = NCmqHelper.getMyID();
        // The device ID is 128 characters long, and the restart must return the same one.
        assertEquals(128, id.length());
        NCmqHelper.setEnvironment(NCqdImplStateIOE.enEnv.CAR);

        // A second prepare stands for an app restart; the checks below read what it loaded.
        final AppDatabase db = Library.prepare();
        assertEquals(NCqdImplStateIOE.enEnv.CAR, NCmqHelper.getEnvironment());
        NCmqHelper.setEnvironment(null);
        // Setting null clears the environment, and yet another prepare returns a database whose
        // environment is null.
        assertNull(Library.prepare().getEnvironment());
        assertEquals("http://127.0.0.1:1/collect", db.settings.uploadUrl2.text);
        assertTrue(db.isStoreFullBssid());
        assertFalse(db.settings.capSampleBg.value);
        assertEquals(2, db.settings.tmGpsNoLoc.value);
        assertEquals(5000, db.settings.tmSampleMotionMs.value);
        // Only start(false) was called, never cnfActivate, and the restart reads back inactive.
        assertFalse(db.isActive());
        assertEquals(id, NCmqHelper.getMyID());
    }

    @Test
    public void prepareNeedsAnAppIdAndTheCallsNeedTheController() {
        // Clearing both statics leaves the helper unprepared, so newSample does nothing and
        // getMyID gives null.
        AppDatabase.instance = null;
        NCmqHelper._sHandlerInit = null;
        NCmqHelper.newSample();
        assertNull(NCmqHelper.getMyID());
        assertThrows(IllegalArgumentException.class, () ->
                NCmqHelper.prepare(RuntimeEnvironment.getApplication(), "", "key", null, null, null));

        // prepared, but its deferred initialization failed: the calls have no effect
        NCmqHelper._sHandlerInit = new Handler(Looper.getMainLooper());
        // The handler is set again but AppDatabase.instance stays null, so none of these calls
        // brings the environment back.
        NCmqHelper.cnfActivate();
        NCmqHelper.start(false);
        NCmqHelper.cnfFinish();
        Library.idle();
        NCmqHelper.loadCnf();
        NCmqHelper.setEnvironment(NCqdImplStateIOE.enEnv.CAR);
        assertNull(NCmqHelper.getEnvironment());
    }
}
