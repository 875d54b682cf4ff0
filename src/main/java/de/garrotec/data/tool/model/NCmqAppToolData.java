/*
 * Base of all tool data records. It carries a fixed type tag set by each subclass constructor and
 * a hook to convert the record into an internal tracking state. Subclasses that do not override
 * writeData return null from it.
 */
package de.garrotec.data.tool.model;

import de.evnelia.TrackingState;

public abstract class NCmqAppToolData {
    public final String dataType;

    public NCmqAppToolData(String dataType) {
        this.dataType = dataType;
    }

    public String getDataType() {
        return dataType;
    }

    // преобразуем к внутреннему виду
    public TrackingState.StateBase<?> writeData() {
        return null;
    }
}
