/*
 * Writes tracking records with BinaryEventStore and reads them back with tryOpen and readEvent,
 * comparing every field by reflection. sample() builds one TrackingState holding a child of each
 * kind, and header() supplies the file header for every file written. readAll and roundTrip write
 * with create or openAppend, then read until hasData is false. Files built with handWriter put raw
 * fields after the header to check layouts for older versions and bounds on counts and enum
 * ordinals. The same bytes are also read from a plain file and from a zip entry.
 */
package de.evnelia;

import de.evnelia.TrackingEvents.*;
import de.garrotec.data.impl.NCqdImplStateIOE;
import de.garrotec.data.tool.model.NCmqAppToolDefsI.enActiveTestResult;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.*;

/**
 * The daily data file: records written by BinaryEventStore come back through SampleRegistry.
 */
public class BinaryEventStoreTest {

    /**
     * JUnit gives each test a fresh folder and deletes it afterwards, so files made through tmp
     * never reach another test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Returns the constant with the highest ordinal, so samples avoid the first constant, which
     * would also match a reader that ignored the stored value. An enum with no constants gets an
     * empty array and throws ArrayIndexOutOfBoundsException at index -1.
     */
    static <E extends Enum<E>> E last(Class<E> type) {
        final E[] values = type.getEnumConstants();
        return values[values.length - 1];
    }

    /**
     * Every file in this class gets this header. The second argument repeats a 16-character string
     * eight times, giving 128 characters.
     */
    static ToolRecord header() {
        return new ToolRecord("nq", "0123456789abcdef".repeat(8), "uuid-1", 1700000000000L, "6.2.1", "app", "1.0", "14", "AP1A",
                1704067200000L, "dev", "Pixel", "radio-1", "maker", "+4917000", "262011234", "26201", "26202",
                (short) 0, (short) 1, "35000000", (short) 4000, NetworkPreference.fromCode(9));
    }

    /** A state sample holding one child of every kind a sample carries. */
    static TrackingState sample() {
        // The state uses last() constants throughout, so a reader that drops or shifts one ordinal
        // shows up as a field mismatch in assertSame2.
        final TrackingState state = new TrackingState(1700000001000L, SampleTrigger.EXTERNAL, last(ServiceStatus.class),
                last(ActivityType.class), 80, last(CallState.class), last(DataActivity.class),
                last(ConnectionState.class), true, last(WifiState.class), "fence-1", last(CallType.class));
        // items is the state's own list, not a copy, so adding to this reference attaches the
        // children to the state.
        final List<TrackingState.StateBase<?>> children = state.items;
        children.add(new SimSample((byte) 1, last(ServiceStatus.class), last(CallState.class), last(DataActivity.class),
                last(ConnectionState.class), true));
        children.add(new GpsRecord(GpsRecord.LocationSource.FUSED, 1700000000500L, 8.4f, 49.0f, (short) 120, (short) 3,
                (short) 1, (short) 5, (short) 7, (short) 90, true));
        // Besides its scalars, this cell carries arrays of extra PLMNs and bandwidths and a cell
        // age of 1500. The text checks in writtenRecordsReadBackPlainAndZipped look for these
        // exact values.
        children.add(new CellRecord((byte) 1, last(NetworkType.class), RadioTechnology.LTE, "carrier", "262", "01",
                (short) -95, (short) -11, 123456789L, 1300, 4711, (short) 1, (short) 2, (short) 3, (short) 301,
                (short) 12, (short) 9, (short) 4, (short) 20, (short) 15, (short) -100, (short) -12, TriState.TRUE,
                TriState.FALSE, TriState.UNKNOWN, last(DataRestriction.class), Boolean.TRUE, TriState.TRUE, 99L,
                new String[]{"26202", "26203"}, new int[]{20000, 10000}, 1500, last(CellInfoType.class)));
        // Shared default instances are added here rather than new objects. assertSame2 compares by
        // field, so the copies read back need not be these objects.
        children.add(LteCellInfo.defaultInstance);
        children.add(WcdmaCellInfo.DEFAULT);
        children.add(GsmCellInfo.DEFAULT);
        children.add(NeighbourCell.EMPTY);
        // Every column array has two entries, one per neighbour. The column checks in the text
        // assertions expect pairs such as [1,2] and [10,20].
        children.add(new NeighbourCellColumns(new RadioTechnology[]{RadioTechnology.GSM, RadioTechnology.NR}, (byte) 0,
                new String[]{"262", "262"}, new String[]{"01", "02"}, new short[]{-80, -90}, new short[]{1, 2},
                new long[]{1L, 2L}, new int[]{10, 20}, new int[]{30, 40}, new short[]{1, 2}, new short[]{3, 4},
                new short[]{5, 6}, new short[]{7, 8}, new short[]{9, 10}, new short[]{11, 12}, new short[]{13, 14},
                new short[]{15, 16}, new short[]{17, 18}, new short[]{19, 20}, new short[]{21, 22}));
        children.add(new WifiLink("ssid", "00:11:22:33:44:55", "00:11:22:33:44:56", "hash", "10.0.0.0", "fe80::",
                (short) -60, (short) 433, (short) 5180, last(WifiState.class), last(WifiStandard.class)));
        // The WifiStandard array holds a null element, so a round trip must keep a null slot
        // inside an enum array.
        children.add(new WifiNeighbors(new String[]{"a", "b"}, new String[]{"b1", "b2"}, new String[]{"c1", "c2"},
                new String[]{"h1", "h2"}, new short[]{-70, -80}, new short[]{2412, 5200},
                new WifiStandard[]{last(WifiStandard.class), null}, new long[]{5L, 6L}, (short) 2));
        // TrafficSample is itself a parent. Its PackageTrafficRecord child makes assertSame2 and
        // toString go two levels below the state.
        final TrafficSample traffic = new TrafficSample(60, 1.5f, 2.5f, 3.5f, 4.5f, 1500L, 2500L, 3500L, 4500L);
        traffic.items.add(new PackageTrafficRecord("de.app", 1.25f, 2.25f, 3.25f, 4.25f));
        children.add(traffic);
        children.add(new CallRecord(true, false, true, false, 1L, 2L, 3L, (short) 4, (short) 5));
        children.add(new SensorSample((short) 300, 1.5f, 2.5f, 3.5f, (byte) 50, (short) 1013, (byte) 40));
        children.add(new BatteryStatus((short) 77, last(TrackingEvents.BatteryStatus.class), last(BatteryHealth.class),
                last(PlugType.class), true));
        children.add(new NCqdImplStateIOE(NCqdImplStateIOE.enEnv.TRAIN));
        children.add(new EvSimInfo((byte) 1, "26201", "+4917000", "262011234"));
        children.add(new ThroughputRecord(last(NetworkType.class), 1700000000000L, 2, 10, 20, 30, 40, 1700000000100L));
        // The NetworkType array holds both the last and the first constant, and the TransportType
        // array holds a null.
        children.add(new LatencyRecord(1700000000200L, "probe", new float[]{10.5f, 11.5f},
                new String[]{"1.2.3.4", "1.2.3.5"}, new String[]{"::1", "::2"},
                new NetworkType[]{last(NetworkType.class), NetworkType.values()[0]},
                new TransportType[]{last(TransportType.class), null}, new PingExitCode[]{PingExitCode.SUCCESS, last(PingExitCode.class)}));
        // 90500 and 3600000 appear in the text as SCREEN_ON_TIME=90 and SCREEN_ON_TOTAL_TIME=3600.
        // toString therefore divides them by 1000 and drops the fraction: 90500 / 1000 = 90.
        children.add(new ScreenSample(true, true, 90500L, 3600000L, (short) 3));
        children.add(new PerformanceTest(last(TransferType.class), ResultCode.SUCCESS, last(TransportType.class),
                1L, 2L, 3L, 4L, 5L));
        children.add(new PingResult(enActiveTestResult.SUCCESS, last(TransportType.class), 1L, 2L, "host", 10.5, 12.5));
        children.add(new UploadTestResult(enActiveTestResult.SUCCESS, last(TransportType.class), 1L, 2L, 3L, "up",
                4L, 5L));
        children.add(new DownloadResult(enActiveTestResult.FAILED, last(TransportType.class), 1L, 2L, 3L, "down",
                4L, 5L));
        children.add(new BrowsingResult(enActiveTestResult.SUCCESS, last(TransportType.class), 1L, 2L,
                new String[]{"u1", "u2"}, new int[]{1, 2}, new int[]{3, 4}, new int[]{5, 6}, new int[]{7, 8}));
        children.add(new YoutubeTestResult(enActiveTestResult.SUCCESS, last(TransportType.class), 1L, 2L, "yt",
                (short) 1, (short) 2, (short) 3, (short) 4, (short) 5, (short) 6, (short) 7));
        // TrainBlock is the last child, so the read-back list must keep all children in this order
        // up to the end.
        children.add(new TrainBlock("ICE", "Europe/Berlin", 49.0f, 8.4f, "VALID", (short) 5, (short) 6, (short) 250,
                1700000000300L));
        return state;
    }

    /** Compares every instance field, children included; arrays by content, NaN equal to NaN. */
    static void assertSame2(String path, Object expected, Object actual) throws IllegalAccessException {
        // Both objects must share the exact runtime class before any field is compared. The final
        // cast to DataBlock throws ClassCastException for any other object.
        assertNotNull(path, actual);
        assertEquals(path, expected.getClass(), actual.getClass());
        for (Class<?> c = expected.getClass(); c != Object.class; c = c.getSuperclass())
            for (Field f : c.getDeclaredFields()) {
                // Static fields belong to the class, not to the record. Any field named granted is
                // left out of the comparison.
                if (Modifier.isStatic(f.getModifiers()) || f.getName().equals("granted"))
                    continue;
                // Private fields can only be read after setAccessible, so this must run before
                // f.get.
                f.setAccessible(true);
                // List fields are skipped here. The children are compared below, pairwise and in
                // order, through getChildren.
                if (List.class.isAssignableFrom(f.getType()))
                    continue;
                assertTrue(path + "." + f.getName(), Objects.deepEquals(f.get(expected), f.get(actual)));
            }
        // A null child list counts as size 0, so null and an empty list compare equal.
        final List<?> a = ((DataBlock<?>) expected).getChildren(), b = ((DataBlock<?>) actual).getChildren();
        assertEquals(path, a == null ? 0 : a.size(), b == null ? 0 : b.size());
        // Each step recurses with the child's type name added to the path, for example
        // "state/batt", so a failure names the nested record.
        for (int i = 0; a != null && i < a.size(); i++)
            assertSame2(path + "/" + ((DataBlock<?>) a.get(i)).getTypeName(), a.get(i), b.get(i));
    }

    /**
     * tryOpen returns null for a file that is not a readable event file, and assertNotNull stops
     * the test there. Blocks are read until hasData is false, in file order.
     */
    static List<DataBlock<?>> readAll(File file) {
        final BinaryEventStore reader = (BinaryEventStore) new BinaryEventStore().tryOpen(file);
        assertNotNull(reader);
        assertEquals(53, reader.getVersion());
        final List<DataBlock<?>> blocks = new ArrayList<>();
        while (reader.hasData())
            blocks.add(reader.readEvent());
        reader.close();
        return blocks;
    }

    @Test
    public void writtenRecordsReadBackPlainAndZipped() throws Exception {
        // One state is written with create and closed. openAppend then adds four more blocks, so
        // the appended blocks must continue after the first without a second header.
        final File file = tmp.newFile("day.nq2");
        final TrackingState first = sample();
        RecordWriter writer = BinaryEventStore.create(file, header());
        writer.writeBlock(first);
        writer.close();

        final TrackingState second = sample();
        final List<DataBlock<?>> appended = new ArrayList<>();
        appended.add(second);
        appended.add(new PermissionBlock(true, false, true, false, last(PermissionState.class)));
        appended.add(new TrafficResult("de.app", 1L, 2L, 1.5f, 2.5f, 3.5f, 4.5f));
        appended.add(new ScreenStats((short) 1, 2L, (short) 3, 4L, (short) 5, 6L));
        writer = BinaryEventStore.openAppend(file);
        for (DataBlock<?> block : appended)
            writer.writeBlock(block);
        writer.close();

        // The zip holds one entry with the plain file's exact bytes. readAll must accept both the
        // plain file and the zipped copy.
        final File zipped = tmp.newFile("day.zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipped))) {
            zip.putNextEntry(new ZipEntry("day.nq2"));
            zip.write(Files.readAllBytes(file.toPath()));
        }
        for (File source : new File[]{file, zipped}) {
            final List<DataBlock<?>> blocks = readAll(source);
            // One state plus four appended blocks gives 5 blocks from each source.
            assertEquals(1 + appended.size(), blocks.size());
            assertSame2("state", first, blocks.get(0));
            for (int i = 0; i < appended.size(); i++)
                assertSame2(appended.get(i).getTypeName(), appended.get(i), blocks.get(i + 1));
            // The state read back prints the same text as the original, so toString depends only
            // on stored fields.
            assertEquals(first.toString(), blocks.get(0).toString());
        }
        final String text = first.toString();
        assertTrue(text, text.startsWith("state (STIME="));
        // Each child must appear in the text as its type name followed by " (".
        for (DataBlock<?> child : first.getChildren())
            assertTrue(child.getTypeName(), text.contains(child.getTypeName() + " ("));
        assertTrue(text, text.contains(",ADD_PLMNS=[26202,26203],BANDWIDTHS=[20000,10000],CELL_AGE=1500,"));
        assertTrue(text, text.contains(",CID=[1,2],XARFCN=[10,20],"));
        assertTrue(text, text.contains("\nscreen_sample (IS_SCREEN_ON=true,IS_USER_PRESENT=true,SCREEN_ON_TIME=90,"
                + "SCREEN_ON_TOTAL_TIME=3600,SCREEN_ON_COUNT=3),\n"));
        // A parent's children print in square brackets after its own fields. The parent's text
        // then closes with ")", giving "])," here.
        assertTrue(text, text.contains("\n[traffic_details (PACKAGE=de.app,WIFI_RX_KB=1.25,WIFI_TX_KB=2.25,"
                + "MOBILE_RX_KB=3.25,MOBILE_TX_KB=4.25)]),\n"));

        // the same bytes read twice are one key
        final Set<ByteArrayBuffer> contents = new HashSet<>();
        // Two separate reads of the same file must produce equal ByteArrayBuffer values, so the
        // set holds one element. ByteArrayBuffer equality and hashing therefore go by content.
        for (int i = 0; i < 2; i++)
            try (InputStream in = Files.newInputStream(file.toPath())) {
                contents.add(FileUtils.readStream(in, file.getName()));
            }
        assertEquals(1, contents.size());
    }

    /**
     * Writes the blocks to a fresh file after the standard header and returns what readAll reads
     * back, in write order.
     */
    List<DataBlock<?>> roundTrip(DataBlock<?>... blocks) throws Exception {
        final File file = tmp.newFile();
        final RecordWriter writer = BinaryEventStore.create(file, header());
        for (DataBlock<?> block : blocks)
            writer.writeBlock(block);
        writer.close();
        return readAll(file);
    }

    /** A store that writes fields by hand after the header, as an older or a broken writer would. */
    BinaryEventStore handWriter(File file) {
        // The current thread is recorded as owner, so the test can call the put methods directly
        // after the header.
        final BinaryEventStore writer = (BinaryEventStore) BinaryEventStore.create(file, header());
        writer.owner = Thread.currentThread();
        return writer;
    }

    @Test
    public void headerIsChecked() throws Exception {
        final File other = tmp.newFile();
        // Text that does not form an event file makes tryOpen return null. The constructor then
        // reports no data.
        Files.write(other.toPath(), "GARROTEC binary 53 but no event file".getBytes());
        assertNull(new BinaryEventStore().tryOpen(other));
        assertFalse(new BinaryEventStore(other).hasData());

        final File empty = tmp.newFile();
        // A file holding only a header is rejected by tryOpen, yet the constructor still reads its
        // version, 53.
        BinaryEventStore.create(empty, header()).close();
        assertNull("a header without events", new BinaryEventStore().tryOpen(empty));
        assertEquals(53, new BinaryEventStore(empty).getVersion());
    }

    @Test
    public void textIsCutAtTheCapacityOfItsKey() throws Exception {
        // The name is longer than the PACKAGE key allows. It is cut to the length given by that
        // key's getCode(), so the read-back value is exactly that prefix.
        final String name = "de.example.a.very.long.package.name.that.goes.on.and.on";
        final TrafficResult read = (TrafficResult) roundTrip(new TrafficResult(name, 1L, 2L, 1f, 2f, 3f, 4f)).get(0);
        assertEquals(name.substring(0, TrafficResult.TrafficField.PACKAGE.getCode()), read.packageName);
        // one byte a char keeps the letters up to 255
        assertEquals("de.café", ((TrafficResult) roundTrip(new TrafficResult("de.café", 1L, 2L, 1f, 2f, 3f, 4f)).get(0)).packageName);
    }

    @Test
    public void nullAndOptionalValuesReadBack() throws Exception {
        // The bssid is the empty string and the other texts are null. The empty string must come
        // back as "", not as null.
        final WifiLink wifi = new WifiLink(null, "", null, null, null, null, (short) 0, (short) 0, (short) 0, null, null);
        // Every enum, boxed and array argument is null and every number is 0. The round trip must
        // return them as they were, and nrNsa must stay null.
        final CellRecord cell = new CellRecord((byte) 0, null, null, null, null, null, (short) 0, (short) 0, 0L, 0, 0,
                (short) 0, (short) 0, (short) 0, (short) 0, (short) 0, (short) 0, (short) 0, (short) 0, (short) 0,
                (short) 0, (short) 0, null, null, null, null, null, null, 0L, null, null, 0, null);
        final TrackingState state = sample();
        state.items.clear();
        state.items.add(wifi);
        state.items.add(cell);
        final TrackingState read = (TrackingState) roundTrip(state).get(0);
        assertSame2("state", state, read);
        assertEquals("", ((WifiLink) read.items.get(0)).bssid);
        assertNull(((CellRecord) read.items.get(1)).nrNsa);

        // optional blocks are found by name and subtitle but never queued
        assertSame(LteCellInfo.defaultInstance, SampleRegistry.getInstance().get("cell_lte"));
        // The registry finds the same default LTE instance under "cell_lte" and under "lte".
        assertSame(LteCellInfo.defaultInstance, SampleRegistry.getInstance().get("lte"));
        // Every block in queue must be non-optional. byName must still include
        // AccountDetailsRecord.EMPTY.
        for (DataBlock<?> block : SampleRegistry.getInstance().queue)
            assertFalse(block.getTypeName(), block.isOptional());
        assertTrue(new HashSet<>(SampleRegistry.getInstance().byName.values()).contains(AccountDetailsRecord.EMPTY));
    }

    /**
     * OWN_BODY has a body, so its runtime class is an anonymous subclass of Kind rather than Kind
     * itself.
     */
    enum Kind { PLAIN, OWN_BODY { } }

    @Test
    public void enumAndArrayFields() throws Exception {
        // a constant with its own body is stored by its enum's ordinal
        final File own = tmp.newFile();
        // putEnum and readEnum use LogFile.LogField.DATA, so the value read back is only a matter
        // of ordinal and enum type.
        final BinaryEventStore ownWriter = handWriter(own);
        ownWriter.putEnum(LogFile.LogField.DATA, Kind.OWN_BODY);
        ownWriter.close();
        assertEquals(Kind.OWN_BODY, ((BinaryEventStore) new BinaryEventStore().tryOpen(own)).readEnum(LogFile.LogField.DATA, Kind.class));

        // an empty array is stored as count 0 and read as null, an empty enum array as empty
        final LatencyRecord latency = (LatencyRecord) roundTrip(new LatencyRecord(1L, "s", new float[0], new String[0],
                null, new NetworkType[0], null, new PingExitCode[0])).get(0);
        assertNull(latency.latency);
        assertNull(latency.ipv4);
        assertEquals(0, latency.technologies.length);

        final File file = tmp.newFile();
        final BinaryEventStore writer = handWriter(file);
        // A battery block whose charge ordinal is 99 must make readEvent throw
        // CreateStructureException caused by ReadItemException.
        writer.putStringValue(LogFile.LogField.DATA, "batt");
        writer.putShort(BatteryStatus.BatteryField.BATT_LEVEL, (short) 50);
        writer.putByte(BatteryStatus.BatteryField.BATT_CHARGE, (byte) 99);
        writer.close();
        try {
            ((BinaryEventStore) new BinaryEventStore().tryOpen(file)).readEvent();
            fail("ordinal 99 read");
        } catch (DataException.CreateStructureException x) {
            assertTrue(x.getCause() instanceof DataException.ReadItemException);
        }

        final File counted = tmp.newFile();
        final BinaryEventStore writer2 = handWriter(counted);
        writer2.putStringValue(LogFile.LogField.DATA, "latency");
        writer2.putLong(LatencyRecord.LatencyField.latency_timestamp, 1L);
        writer2.putStringValue(LatencyRecord.LatencyField.server_adr, "s");
        // A count of 1000000 is written for the latency array, but only one four-byte float
        // follows. The reader must reject the count with the same exception chain.
        writer2.putInt(LatencyRecord.LatencyField.latency, 1000000);
        writer2.putFloat(LatencyRecord.LatencyField.latency, 1f);
        writer2.close();
        try {
            ((BinaryEventStore) new BinaryEventStore().tryOpen(counted)).readEvent();
            fail("a million floats read from four bytes");
        } catch (DataException.CreateStructureException x) {
            assertTrue(x.getCause() instanceof DataException.ReadItemException);
        }
    }

    @Test
    public void olderVersionsAreReadInTheirLayout() throws Exception {
        final File file = tmp.newFile();
        // Fields are written in the order and types the version 37 layout expects, with no
        // geofence name and no call type.
        final BinaryEventStore writer = handWriter(file);
        // version 37: an extra flag on INTERNET_AVAILABILITY samples, no geofence name, no call type
        writer.putStringValue(LogFile.LogField.DATA, "state");
        writer.putLong(TrackingState.StateField.STIME, 5L);
        writer.putEnum(TrackingState.StateField.STYPE, SampleTrigger.INTERNET_AVAILABILITY);
        writer.putEnum(TrackingState.StateField.SERVICE_STATE, last(ServiceStatus.class));
        writer.putEnum(TrackingState.StateField.ACTIVITY_STATE, last(ActivityType.class));
        writer.putByte(TrackingState.StateField.ACTIVITY_CONFID, (byte) 50);
        writer.putEnum(TrackingState.StateField.CALL_STATE, last(CallState.class));
        writer.putEnum(TrackingState.StateField.DATA_ACTIVITY, last(DataActivity.class));
        writer.putEnum(TrackingState.StateField.DATA_CONNECTION, last(ConnectionState.class));
        writer.putBoolean(TrackingState.StateField.ROAMING, true);
        writer.putEnum(TrackingState.StateField.WIFI_STATE, last(WifiState.class));
        writer.putBoolean(TrackingState.StateField.INTERNET_AVAILABLE, true);
        // The EVENTS count of 1 says the state has one child block: the battery block that
        // follows.
        writer.putInt(LogFile.LogField.EVENTS, 1);
        // version 37 has no power-save flag (from 47 on)
        writer.putStringValue(LogFile.LogField.DATA, "batt");
        writer.putShort(BatteryStatus.BatteryField.BATT_LEVEL, (short) 50);
        writer.putEnum(BatteryStatus.BatteryField.BATT_CHARGE, last(TrackingEvents.BatteryStatus.class));
        writer.putEnum(BatteryStatus.BatteryField.BATT_HEALTH, last(BatteryHealth.class));
        writer.putEnum(BatteryStatus.BatteryField.BATT_PLUGGED, last(PlugType.class));
        // "screen_sample" is written after the battery fields as a marker. It is read back below
        // to show where the battery block ended.
        writer.putStringValue(LogFile.LogField.DATA, "screen_sample");
        writer.close();

        final BinaryEventStore reader = (BinaryEventStore) new BinaryEventStore().tryOpen(file);
        // Setting version after opening makes the reader use the version 37 layout, even though
        // the header says 53.
        reader.version = 37;
        final TrackingState state = (TrackingState) reader.readEvent();
        assertEquals(SampleTrigger.INTERNET_AVAILABILITY, state.type);
        assertTrue(state.roaming);
        assertNull(state.geofenceName);
        // Fields missing from the old layout read as defaults: a null geofence name,
        // CallType.UNKNOWN, and Boolean.FALSE for powerSave.
        assertEquals(CallType.UNKNOWN, state.callType);
        final BatteryStatus battery = (BatteryStatus) state.items.get(0);
        assertEquals(last(PlugType.class), battery.plugged);
        assertEquals(Boolean.FALSE, battery.powerSave);
        // Reading "screen_sample" here shows that the battery block consumed exactly its four
        // fields and no more.
        assertEquals("the next block starts where the old layout ends", "screen_sample",
                reader.readOptionalString(LogFile.LogField.DATA));

        // versions 27 and 28 hold the NR status as a numeric code alone
        final File cell = tmp.newFile();
        final BinaryEventStore cellWriter = handWriter(cell);
        // At version 27 the numeric code 2 must map to DataRestriction.NOT_RESTRICTED through
        // CellRecordParser.getNrStatus.
        cellWriter.putShort(CellRecord.CellField.NR_STATUS, (short) 2);
        cellWriter.close();
        final BinaryEventStore cellReader = (BinaryEventStore) new BinaryEventStore().tryOpen(cell);
        cellReader.version = 27;
        assertEquals(DataRestriction.NOT_RESTRICTED, new CellRecordParser(cellReader).getNrStatus());
    }
}
