/*
 * Builds one shared catalogue of the data block types, filled by the constructor. Each block is
 * looked up by its display name and, if it has one, by its subtitle. Blocks that are not optional
 * also go into a queue in registration order.
 */
package de.evnelia;

import de.garrotec.data.impl.NCqdImplStateIOE;

import java.util.HashMap;
import java.util.Map;

public final class SampleRegistry implements Common {

    /**
     * A block with a subtitle appears here under two keys.
     */
    public final Map<String,DataBlock<?>> byName = new HashMap<>();
    /**
     * Holds only non-optional blocks, in the order the constructor registers them.
     */
    public final GrowArray<DataBlock<?>> queue = GrowArray.create(DataBlock.class);

    public DataBlock<?> get(String name) {
        return byName.get(name);
    }

    public static final SampleRegistry INSTANCE=new SampleRegistry();

    public static SampleRegistry getInstance() {
        return INSTANCE;
    }

    public SampleRegistry() {
        register(ToolRecord.EMPTY);
        register(PermissionBlock.DEFAULT);
        // Several blocks in one call are handled exactly as separate calls in the same order.
        register(AccountRecord.EMPTY,AccountDetailsRecord.EMPTY);
        register(SysDisabledState.defaultInstance);
        register(TrackingState.defaultInstance);
        register(SimSample.DEFAULT);
        register(GpsRecord.DEFAULT);
        register(CellRecord.EMPTY,GsmCellInfo.DEFAULT, LteCellInfo.defaultInstance, WcdmaCellInfo.DEFAULT);
        register(NeighbourCell.EMPTY);
        register(NeighbourCellColumns.EMPTY);
        register(WifiLink.defaultInstance);
        register(WifiNeighbors.defaultInstance);
        register(TrafficSample.EMPTY,PackageTrafficRecord.EMPTY);
        register(CallRecord.EMPTY);
        register(LogEntry.defaultInstance);
        register(TrafficResult.DEFAULT);
        register(SensorSample.DEFAULT);
        register(BatteryStatus.DEFAULT);
        register(NCqdImplStateIOE.instance);
        register(EvSimInfo.DEFAULT);
        register(ThroughputRecord.EMPTY);
        register(LatencyRecord.DEFAULT);
        register(ScreenSample.DEFAULT);
        register(ScreenStats.EMPTY);
        register(PingResult.DEFAULT);
        register(UploadTestResult.DEFAULT);
        register(DownloadResult.defaultInstance);
        register(BrowsingResult.defaultInstance);
        register(YoutubeTestResult.DEFAULT);
        register(PerformanceTest.DEFAULT);
        register(TrainBlock.DEFAULT);
    }

    /**
     * The checks are asserts and run only with assertions enabled; without them, a later block
     * with the same key replaces the earlier entry in byName, while the queue keeps both.
     */
    public void register(DataBlock<?> ... blocks) {
        assert  (blocks!=null);
        for (DataBlock<?> base : blocks) {
            assert (base.isGranted());
            assert (!byName.containsKey(base.getDisplayName()));
            byName.put(base.getDisplayName(), base);
            if (base.getSubtitle() != null)
                byName.put(base.getSubtitle(), base);
            if (!base.isOptional())
                queue.add(base);
        }
    }
}
