/*
 * Abstract base for a tool app. Six boolean flags, set in the constructor, declare which sample
 * kinds the app wants. The app receives created samples through onSampleCreated and can push
 * results of its own active tests into ToolHandler. Subclasses must implement onSampleCreated, and
 * the flags are public, so they can change after construction.
 */
package de.garrotec.tool;

import de.evnelia.ToolHandler;
import de.garrotec.data.tool.model.NCmqAppToolData;

import java.util.List;

/**
 * Base class for tool apps receiving sample data.
 */
public abstract class NCmqAppTool {

    public boolean cellData;
    public boolean batteryData;
    public boolean wifiData;
    public boolean trafficData;
    public boolean latencyData;
    public boolean sensorsData;

    public NCmqAppTool(boolean cellData, boolean batteryData, boolean wifiData, boolean trafficData, boolean latencyData, boolean sensorsData) {
        this.cellData = cellData;
        this.batteryData = batteryData;
        this.wifiData = wifiData;
        this.trafficData = trafficData;
        this.latencyData = latencyData;
        this.sensorsData = sensorsData;
    }

    /**
     * @param data List of Tool Samples.
     */
    public abstract void onSampleCreated(List<NCmqAppToolData> data);

    /**
     * Add active testing data.
     *
     * @param data Some tool sample produced by an active test.
     */
    public void addActiveTestingData(NCmqAppToolData data) {
        // Passes the sample straight to the static ToolHandler.addData; nothing on this instance,
        // including the flags, is read or changed.
        ToolHandler.addData(data);
    }

    public boolean isCellData() {
        return cellData;
    }

    public boolean isBatteryData() {
        return batteryData;
    }

    public boolean isWifiData() {
        return wifiData;
    }

    public boolean isTrafficData() {
        return trafficData;
    }

    public boolean isLatencyData() {
        return latencyData;
    }

    public boolean isSensorsData() {
        return sensorsData;
    }
}
