/*
 * Checks that an NCmqAppTool subclass registered through NCmqHelper gets sample data only between
 * startTool and stopTool, with one cell and one battery entry in each list. A ping test it hands
 * back must be stored in today's records. Robolectric shadows grant permissions and supply one LTE
 * cell, an empty Wi-Fi scan and a sticky battery broadcast before Library.prepare. Only one tool
 * can be registered at a time, so tearDown unregisters it for the next test.
 */
package de.evnelia;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.BatteryManager;
import android.telephony.CellInfo;
import android.telephony.TelephonyManager;

import de.garrotec.data.tool.model.NCmqAppToolBatteryData;
import de.garrotec.data.tool.model.NCmqAppToolCellData;
import de.garrotec.data.tool.model.NCmqAppToolData;
import de.garrotec.data.tool.model.NCmqAppToolPingTestData;
import de.garrotec.tool.NCmqAppTool;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ToolTest {

    /**
     * With these constructor flags, each list the test receives holds exactly two items, one cell
     * and one battery entry, as asserted below.
     */
    static class Tool extends NCmqAppTool {
        /**
         * One list per onSampleCreated call, kept in arrival order.
         */
        final List<List<NCmqAppToolData>> received = Collections.synchronizedList(new ArrayList<>());

        Tool() {
            super(true, true, false, false, false, false);
        }

        @Override
        public void onSampleCreated(List<NCmqAppToolData> data) {
            received.add(data);
        }
    }

    @After
    public void tearDown() {
        // Without this, a test that fails early leaves its tool registered, and the next
        // registerTool returns false.
        NCmqHelper.unregisterTool();
    }

    @Test
    public void registeredToolGetsTheDataItAskedForAndHandsTestsBack() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.READ_PHONE_STATE);
        // One LTE cell built by CellMonitorTest's helper is all the telephony shadow reports.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class))
                .setAllCellInfo(Collections.<CellInfo>singletonList(CellMonitorTest.lte(true, -90, 301, "Operator")));
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(android.net.wifi.WifiManager.class)).setScanResults(new ArrayList<>());
        // Sticky battery state: level 50 of scale 100, charging over USB, health good.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 50).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
                .putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_GOOD)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB));
        Library.prepare();
        final Tool tool = new Tool();
        assertTrue(NCmqHelper.registerTool(tool));
        // A second tool is refused while the first is registered.
        assertFalse(NCmqHelper.registerTool(new Tool()));

        NCmqHelper.newSample();
        // A sample taken before startTool reaches the tool not at all.
        assertTrue(tool.received.isEmpty());
        assertTrue(NCmqHelper.startTool(false));
        NCmqHelper.newSample();
        // The ping test handed back here is looked up later: its url, the third argument, and
        // latencyAvg, the last (7.5), must appear in a stored PingResult.
        tool.addActiveTestingData(new NCmqAppToolPingTestData(0, "WIFI", "http://127.0.0.1/", 1000L, 2000L, 5.0, 7.5));
        NCmqHelper.newSample();
        NCmqHelper.stopTool();
        // Counted after stopTool, so the sample taken afterwards must not raise the count.
        final int calls = tool.received.size();
        NCmqHelper.newSample();

        assertEquals(calls, tool.received.size());
        // At least the two samples taken while the tool was started.
        assertTrue(calls >= 2);
        for (List<NCmqAppToolData> data : tool.received) {
            assertEquals(2, data.size());
            assertTrue(data.get(0) instanceof NCmqAppToolCellData || data.get(1) instanceof NCmqAppToolCellData);
            assertTrue(data.get(0) instanceof NCmqAppToolBatteryData || data.get(1) instanceof NCmqAppToolBatteryData);
        }
        // The last PingResult child found wins; if none is stored, ping stays null and the next
        // assertion throws.
        PingResult ping = null;
        for (DataBlock<?> record : Library.today())
            for (TrackingState.StateBase<?> child : ((TrackingState) record).getChildren())
                if (child instanceof PingResult)
                    ping = (PingResult) child;
        assertEquals("http://127.0.0.1/", ping.url);
        assertEquals(7.5, ping.latencyAvg, 0.0);

        NCmqHelper.unregisterTool();
        // After unregistering, a new tool is accepted again.
        assertTrue(NCmqHelper.registerTool(new Tool()));
    }
}
