/*
 * Drives cell sampling under Robolectric, with the TelephonyManager shadow holding the cell list,
 * signal strength and call state. startLibrary sets up permissions and operator data before
 * Library.prepare, and stopLibrary stops the database after each test. Tests set the cells, call
 * startSampling, trigger samples with NCmqHelper.newSample or signal changes, and read the day's
 * records from Library.today(). Builder helpers make LTE, GSM, WCDMA and NR cells with fixed
 * identities. This lets the assertions check how readers map cells into CellRecord and
 * NeighbourCellColumns, which values fall out of range, and when the boost monitor adds samples.
 */
package de.evnelia;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.BatteryManager;
import android.os.SystemClock;
import android.telephony.CellInfo;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoNr;
import android.telephony.CellInfoWcdma;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import org.robolectric.RuntimeEnvironment;

import de.evnelia.TrackingEvents.SampleTrigger;
import com.google.android.gms.location.DetectedActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.CellIdentityGsmBuilder;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellIdentityNrBuilder;
import org.robolectric.shadows.CellIdentityWcdmaBuilder;
import org.robolectric.shadows.CellInfoGsmBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;
import org.robolectric.shadows.CellInfoNrBuilder;
import org.robolectric.shadows.CellInfoWcdmaBuilder;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.CellSignalStrengthNrBuilder;
import org.robolectric.shadows.CellSignalStrengthWcdmaBuilder;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.SignalStrengthBuilder;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * The serving and neighbour cells of a sample, the readers' bounds and the coverage boost, with
 * the telephony state held by Robolectric's TelephonyManager shadow.
 */
@RunWith(RobolectricTestRunner.class)
public class CellMonitorTest {

    Application app;
    TelephonyManager tm;
    /**
     * The shadow of tm. Every cell list, signal strength and call state the tests set goes through
     * it.
     */
    ShadowTelephonyManager telephony;

    @Before
    public void startLibrary() {
        app = RuntimeEnvironment.getApplication();
        // Location, phone state and activity recognition permissions are granted before
        // Library.prepare runs.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.ACTIVITY_RECOGNITION);
        tm = app.getSystemService(TelephonyManager.class);
        // a device answers an empty list before its first scan
        shadowOf(app.getSystemService(android.net.wifi.WifiManager.class)).setScanResults(new java.util.ArrayList<>());
        telephony = shadowOf(tm);
        telephony.setNetworkOperator("26201");
        // "Operator" is the carrier expected when an LTE cell's long name is all digits, as
        // readersBoundTheirValues checks.
        telephony.setNetworkOperatorName("Operator");
        telephony.setDataNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        // Library.prepare comes last, after the permissions and shadow state it may read are in
        // place.
        Library.prepare();
    }

    @After
    public void stopLibrary() {
        // Stops the database singleton so its sampling state does not carry into the next test.
        AppDatabase.getInstance().ensureStopped();
    }

    static CellInfoLte lte(boolean registered, int rsrp, int pci, String name) {
        // Only registration, RSRP, PCI and name vary between calls. MCC 262, MNC 01, CI 123456,
        // TAC 4711, EARFCN 1300, bandwidth 20000, RSRQ -12, RSSNR 10, CQI 9 and TA 4 are the
        // values the assertions expect. The timestamp is taken from the current elapsed realtime.
        return CellInfoLteBuilder.newBuilder().setRegistered(registered).setTimeStampNanos(SystemClock.elapsedRealtimeNanos())
                .setCellIdentity(CellIdentityLteBuilder.newBuilder().setMcc("262").setMnc("01").setCi(123456).setPci(pci)
                        .setTac(4711).setEarfcn(1300).setBandwidth(20000).setLongOperatorName(name).build())
                .setCellSignalStrength(CellSignalStrengthLteBuilder.newBuilder().setRsrp(rsrp).setRsrq(-12).setRssnr(10)
                        .setCqi(9).setTimingAdvance(4).build()).build();
    }

    static CellInfoGsm gsm(int bsic) {
        // GSM neighbour with CID 4321, LAC 1234, RSSI -85 and BER 2. Only the BSIC varies, to test
        // its bound.
        return CellInfoGsmBuilder.newBuilder().setTimeStampNanos(SystemClock.elapsedRealtimeNanos())
                .setCellIdentity(CellIdentityGsmBuilder.newBuilder().setMcc("262").setMnc("02").setCid(4321).setLac(1234)
                        .setArfcn(20).setBsic(bsic).build())
                .setCellSignalStrength(CellSignalStrengthGsmBuilder.newBuilder().setRssi(-85).setBer(2).build()).build();
    }

    static CellInfoWcdma wcdma(int psc) {
        // WCDMA neighbour with CID 98765, LAC 555 and RSCP -95. Only the PSC varies, to test its
        // bound.
        return CellInfoWcdmaBuilder.newBuilder().setTimeStampNanos(SystemClock.elapsedRealtimeNanos())
                .setCellIdentity(CellIdentityWcdmaBuilder.newBuilder().setMcc("262").setMnc("03").setCid(98765).setLac(555)
                        .setPsc(psc).setUarfcn(10700).build())
                .setCellSignalStrength(CellSignalStrengthWcdmaBuilder.newBuilder().setRscp(-95).setBer(1).build()).build();
    }

    static CellInfoNr nr(boolean registered, int pci) {
        // NR cell with NCI 123456789, TAC 77, SS-RSRP -100, SS-RSRQ -11 and SS-SINR 15.
        // Registration and PCI vary.
        return CellInfoNrBuilder.newBuilder().setRegistered(registered).setTimeStampNanos(SystemClock.elapsedRealtimeNanos())
                .setCellIdentity(CellIdentityNrBuilder.newBuilder().setMcc("262").setMnc("01").setNci(123456789L).setPci(pci)
                        .setTac(77).setNrarfcn(632628).build())
                .setCellSignalStrength(CellSignalStrengthNrBuilder.newBuilder().setSsRsrp(-100).setSsRsrq(-11).setSsSinr(15)
                        .setCsiSinr(12).build()).build();
    }

    static <T> T child(DataBlock<?> sample, Class<T> type) {
        // Returns the first item of the given class, or null when the state has none. The cast
        // throws for a block that is not a TrackingState.
        for (TrackingState.StateBase<?> item : ((TrackingState) sample).items) {
            if (type.isInstance(item))
                return type.cast(item);
        }
        return null;
    }

    /** Boost on, battery at 80 %, a recent activity from the activity service, sampling started. */
    AppDatabase startSampling() {
        // Enables boost, then sends a sticky battery broadcast at level 80 of scale 100, which is
        // 80 %. Two vehicle activity reports at confidence 80 follow, then cnfActivate and
        // cnfFinish in that order. Library.idle runs the work they queued.
        final AppDatabase db = AppDatabase.getInstance();
        db.boostMonitor.config.enabled.value = true;
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
        Library.activity(DetectedActivity.IN_VEHICLE, 80);
        Library.activity(DetectedActivity.IN_VEHICLE, 80);
        NCmqHelper.cnfActivate();
        NCmqHelper.cnfFinish();
        Library.idle();
        return db;
    }

    @Test
    public void sampleHoldsServingAndNeighbourCellsAndWeakLteStartsBoost() throws Exception {
        // The registered LTE at -120 becomes the serving cell. The GSM, WCDMA and unregistered NR
        // cells are neighbours.
        telephony.setAllCellInfo(Arrays.<CellInfo>asList(lte(true, -120, 301, "Telekom"), gsm(5), wcdma(300), nr(false, 500)));
        startSampling();

        NCmqHelper.newSample();

        // the serving cell moves to NR while the boost runs: its signal change asks for a boost sample
        telephony.setAllCellInfo(Arrays.<CellInfo>asList(nr(true, 500)));
        // This change comes after the first sample and is expected to produce the boost sample
        // checked at the end.
        telephony.setSignalStrength(SignalStrengthBuilder.newBuilder()
                .setCellSignalStrengths(Arrays.asList(nr(true, 500).getCellSignalStrength())).build());

        final List<DataBlock<?>> samples = Library.today();
        final TrackingState first = (TrackingState) samples.get(0);
        assertEquals(SampleTrigger.EXTERNAL, first.getSampleType());
        final CellRecord cell = child(first, CellRecord.class);
        assertEquals(RadioTechnology.LTE, cell.type);
        assertEquals(NetworkType.LTE, cell.technology);
        assertEquals("Telekom", cell.carrier);
        assertEquals("262", cell.mcc);
        assertEquals("01", cell.mnc);
        assertEquals(123456L, cell.cid);
        assertEquals(4711, cell.tac);
        assertEquals(1300, cell.arfcn);
        assertEquals(301, cell.ltePci);
        // level holds the LTE RSRP (-120) and quality holds the RSRQ (-12).
        assertEquals(-120, cell.level);
        assertEquals(-12, cell.quality);
        assertEquals(10, cell.lteRssnr);
        assertEquals(9, cell.lteCqi);
        assertEquals(4, cell.lteTa);
        assertEquals(20000, cell.lteBandwidth);
        assertEquals(CellInfoType.CELL_INFO, cell.sampleType);

        final NeighbourCellColumns neighbours = child(first, NeighbourCellColumns.class);
        // Neighbours keep the order of the cell list, and the registered serving cell is left out.
        assertArrayEquals(new RadioTechnology[]{RadioTechnology.GSM, RadioTechnology.WCDMA, RadioTechnology.NR}, neighbours.types);
        assertArrayEquals(new String[]{"02", "03", "01"}, neighbours.mncs);
        assertArrayEquals(new short[]{-85, -95, -100}, neighbours.levels);
        assertArrayEquals(new long[]{4321L, 98765L, 123456789L}, neighbours.cids);
        // tacLacs holds the LAC for GSM and WCDMA and the TAC for NR, in one shared column.
        assertArrayEquals(new int[]{1234, 555, 77}, neighbours.tacLacs);
        assertEquals(2, neighbours.gsmBers[0]);
        assertEquals(5, neighbours.gsmBsics[0]);
        assertEquals(300, neighbours.wcdmaPscs[1]);
        // The NR neighbour's PCI 500 is stored in the ltePcis column.
        assertEquals(500, neighbours.ltePcis[2]);
        assertEquals(15, neighbours.nrSinrs[2]);
        assertEquals(-11, neighbours.nrSsRsrqs[2]);

        // The second sample comes from the serving cell change and carries NF_BOOST_TECHNOLOGY.
        assertEquals(SampleTrigger.NF_BOOST_TECHNOLOGY, ((TrackingState) samples.get(1)).getSampleType());
    }

    @Test
    public void readersBoundTheirValues() {
        // PCI 504 is above 503, so it becomes Short.MIN_VALUE. The name "12345" is all digits, so
        // the carrier falls back to the network operator name.
        final CellRecord lteCell = LteCellInfoReader.INSTANCE.readCellInfo(0, tm, lte(true, -90, 504, "12345"), null, 0);
        assertEquals("a PCI above 503 is no value", Short.MIN_VALUE, lteCell.ltePci);
        assertEquals("a number is no operator name", "Operator", lteCell.carrier);
        // The BSIC bound is 63: 64 reads as Short.MIN_VALUE, and 63 is kept.
        assertEquals(Short.MIN_VALUE, GsmCellCollector.INSTANCE.readCellInfo(0, tm, gsm(64), null, 0).gsmBsic);
        assertEquals(63, GsmCellCollector.INSTANCE.readCellInfo(0, tm, gsm(63), null, 0).gsmBsic);
        assertEquals("PSCs go up to 511", 511, WcdmaCellCollector.INSTANCE.readCellInfo(0, tm, wcdma(511), null, 0).wcdmaPsc);
        assertEquals(Short.MIN_VALUE, WcdmaCellCollector.INSTANCE.readCellInfo(0, tm, wcdma(512), null, 0).wcdmaPsc);
        // NR PCI 1008 is out of range and is stored as Short.MIN_VALUE in ltePci. Level and SINR
        // still come from the signal strength.
        final CellRecord nrCell = NrCellCollector.INSTANCE.readCellInfo(0, tm, nr(true, 1008), null, 0);
        assertEquals(Short.MIN_VALUE, nrCell.ltePci);
        assertEquals(-100, nrCell.level);
        assertEquals(15, nrCell.nrSinr);
    }

    @Test
    public void registeredCellsBeyondTheSlotsOrNone() throws Exception {
        // Only an unregistered LTE cell and a GSM cell are present for the first sample.
        telephony.setAllCellInfo(Arrays.<CellInfo>asList(lte(false, -90, 301, "Telekom"), gsm(5)));
        final AppDatabase db = startSampling();
        NCmqHelper.newSample();
        // three registered weak cells fill the boost's two slots
        telephony.setAllCellInfo(Arrays.<CellInfo>asList(lte(true, -120, 1, "A"), lte(true, -120, 2, "B"), lte(true, -120, 3, "C")));
        NCmqHelper.newSample();

        final List<DataBlock<?>> samples = Library.today();
        // Without a registered cell, the first sample has neither a serving cell nor a neighbour
        // column block.
        assertNull("no registered cell, no serving cell", child(samples.get(0), CellRecord.class));
        assertNull(child(samples.get(0), NeighbourCellColumns.class));
        // The second sample's serving cell is the first registered one in the list, PCI 1.
        assertEquals(1, child(samples.get(1), CellRecord.class).ltePci);
        // boostEndTime in the future shows the weak registered cells started a boost.
        assertTrue("boost started", db.boostMonitor.boostEndTime > System.currentTimeMillis());
    }

    void signal(int rsrp) {
        // Changes only the LTE signal strength, to the given RSRP. Each call is a signal change
        // for the monitor.
        telephony.setSignalStrength(SignalStrengthBuilder.newBuilder()
                .setCellSignalStrengths(Arrays.asList(lte(true, rsrp, 301, "Telekom").getCellSignalStrength())).build());
    }

    @Test
    public void signalChangesDuringACallTakeCallSamples() {
        telephony.setAllCellInfo(Arrays.<CellInfo>asList(lte(true, -90, 301, "Telekom")));
        final AppDatabase db = startSampling();
        // While the call is off-hook, the first signal change at -91 should yield a CALL_ACTIVE
        // sample.
        telephony.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        NCmqHelper.newSample();
        signal(-91);
        telephony.setCallState(TelephonyManager.CALL_STATE_IDLE);
        NCmqHelper.newSample();
        // the next signal change comes a second later
        db.boostMonitor.lastSampleTimes[0] = 0;
        signal(-92);

        int calls = 0;
        for (DataBlock<?> sample : Library.today())
            calls += ((TrackingState) sample).getSampleType() == SampleTrigger.CALL_ACTIVE ? 1 : 0;
        // Only the off-hook signal change counts, so exactly one CALL_ACTIVE sample is in the
        // day's records.
        assertEquals(1, calls);
    }

    @Test
    public void secondSimAfterTheMonitorWasBuiltStartsSampling() {
        // the second SIM comes up after the device state monitor was built
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(2).setSimSlotIndex(1).buildSubscriptionInfo());
        // Subscription 2 is answered by the same TelephonyManager, so the shadow's state also
        // serves the second SIM.
        telephony.setTelephonyManagerForSubscriptionId(2, tm);
        startSampling();
        // started must be true even though the second SIM appeared after the monitor was built.
        assertTrue(SystemStateMonitor.getInstance().started);
    }

    @Test
    public void wifiBesideTheMobileNetworkGivesANetworkType() {
        // a Wi-Fi network carries the internet: the throughput samples still get a network type
        final ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        final NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(wifi).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        // The active network now reports Wi-Fi transport with internet capability.
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), wifi);
        // With Wi-Fi active, detectNetworkType must return NetworkType.unknown, a value rather
        // than null.
        assertEquals(NetworkType.unknown, new CellNetworkInfo(app).detectNetworkType());
    }
}
