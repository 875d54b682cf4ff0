/*
 * Converts between tracking records and tool data. collectData turns each record whose category is
 * enabled in the tool settings into NCmqAppToolData. addData buffers tool data in the static
 * pending list, and flushPending turns that buffer back into StateBase blocks for the monitor.
 */
package de.evnelia;

import de.evnelia.TrackingState.StateBase;
import de.garrotec.data.tool.model.NCmqAppToolData;
import de.garrotec.tool.NCmqAppTool;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class ToolHandler {
  /**
   * Shared by addData and flushPending; flushPending replaces it with a new list once it has been
   * drained.
   */
  public static List<NCmqAppToolData> pending = new ArrayList();

  
  public static List<NCmqAppToolData> collectData( List<StateBase<?>> dataRecords, NCmqAppTool toolSettings ) {
      final List<NCmqAppToolData> result = new ArrayList<NCmqAppToolData>();
      try {
        // Each record takes the first matching branch; records of other types or of disabled
        // categories are skipped.
        for(StateBase stateBase: dataRecords) {
          if (stateBase instanceof CellRecord && toolSettings.isCellData()) {
            // Cell records are converted for the slot index returned by
            // SignalUtils.getDefaultSlotIndex.
            result.add(((CellRecord) stateBase).toAppData(SignalUtils.getDefaultSlotIndex()));
  
          } else if (stateBase instanceof LatencyRecord && toolSettings.isLatencyData()) {
            result.add(((LatencyRecord) stateBase).toToolData());
  
          } else if (stateBase instanceof WifiLink && toolSettings.isWifiData()) {
            result.add(((WifiLink) stateBase).toToolData());

          } else if (stateBase instanceof TrafficSample && toolSettings.isTrafficData()) {
            result.add(((TrafficSample) stateBase).toData());
  
          } else if (stateBase instanceof SensorSample && toolSettings.isSensorsData()) {
            result.add(((SensorSample) stateBase).toToolData());
  
          } else if (stateBase instanceof BatteryStatus && toolSettings.isBatteryData()) {
            // BatteryStatus here is the top-level record class, not the TrackingEvents enum,
            // because this class does not implement TrackingEvents.
            result.add(((BatteryStatus) stateBase).toToolData());
          }
        }
      } catch(Exception e) {
        // Any failure returns null rather than a partial list.
        return null;
      }
      return result;
    }

  public static void addData(NCmqAppToolData currentData) {
    if(pending == null) pending = new ArrayList<>();
    // Null data is ignored.
    if(currentData != null)
      pending.add(currentData);
  }

  public static void flushPending(@NotNull SystemStateMonitor monitor, @NotNull TrackingState state) {
    if(pending != null && !pending.isEmpty()) {
      for (NCmqAppToolData tooldata : pending) {
        StateBase block = tooldata.writeData();
        // writeData may return null, and such entries are dropped.
        if (block != null) {
          monitor.addEntry(state, block);
        }
      }
      pending = new ArrayList<>();
    }
  }
}
