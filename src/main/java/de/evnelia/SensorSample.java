/*
 * Holds one immutable reading of light, the three magnetic field axes, proximity, pressure and
 * humidity. A sample is built either from live values or from a RecordReader, with each value
 * keyed by a SensorField constant, and write puts the same fields back in the same order.
 * toToolData copies the values into an NCmqAppToolSensorsData, and DEFAULT is an instance built
 * from Common.ALLOWED.
 */
package de.evnelia;

import de.evnelia.Common.HasCode;
import de.evnelia.DataException.ReadItemException;
import de.evnelia.TrackingState.ScalarState;
import de.garrotec.data.tool.model.NCmqAppToolData;
import de.garrotec.data.tool.model.NCmqAppToolSensorsData;

public final class SensorSample extends ScalarState implements TrackingEvents {

    /**
     * Keys that tag each value when a sample is read or written.
     */
    public enum SensorField implements HasCode {
        LIGHT,
        MAGNET_X,
        MAGNET_Y,
        MAGNET_Z,
        PROXIMITY,
        PRESSURE,
        HUMIDITY
        ;
        static {
            NullableArray.of(values());
        }

        @Override
        public int getCode() {
            return 0;
        }
    }

    public final short   light;
    public final float   magnetX;
    public final float   magnetY;
    public final float   magnetZ;
    public final byte    proximity;
    public final short   pressure;
    public final byte    humidity;

    /**
     * Builds a sample from live values; unlike the reading constructor, it passes a null reader to
     * the superclass.
     */
    public SensorSample(final short light, final float magnetX, final float magnetY,
            final float magnetZ, final byte proximity, final short pressure, final byte humidity) {
        super(null, false, false);
        this.light              = light;
        this.magnetX            = magnetX;
        this.magnetY            = magnetY;
        this.magnetZ            = magnetZ;
        this.proximity          = proximity;
        this.pressure           = pressure;
        this.humidity           = humidity;
    }

    /**
     * Reads the fields in the order write emits them.
     */
    public SensorSample(final RecordReader rr) throws ReadItemException {
        super(rr, false, false);
        this.light              = rr.readShort(SensorField.LIGHT);
        this.magnetX            = rr.readFloat(SensorField.MAGNET_X);
        this.magnetY            = rr.readFloat(SensorField.MAGNET_Y);
        this.magnetZ            = rr.readFloat(SensorField.MAGNET_Z);
        this.proximity          = rr.readByte(SensorField.PROXIMITY);
        // Records with a format version below 20 lack pressure and humidity, so these fields get
        // Short.MIN_VALUE (-32768) and Byte.MIN_VALUE (-128) as no-value markers.
        if (rr.getVersion() >= 20) {
            this.pressure       = rr.readShort(SensorField.PRESSURE);
            this.humidity       = rr.readByte(SensorField.HUMIDITY);
        }
        else {
            this.pressure       = Short.MIN_VALUE;
            this.humidity       = Byte.MIN_VALUE;
        }
    }

    /**
     * Lets an existing instance such as DEFAULT act as a factory for new samples from a reader.
     */
    @Override
    public SensorSample read(final RecordReader rr) throws ReadItemException {
        return new SensorSample(rr);
    }
    
    @Override
    public String getTypeName() {
        return "sens";
    }

    /**
     * Always writes pressure and humidity, so a sample read from an older record is written back
     * with its MIN_VALUE markers.
     */
    @Override
    public void write(final RecordWriter rw) {
        rw.putShort(SensorField.LIGHT, this.light);
        rw.putFloat(SensorField.MAGNET_X, this.magnetX);
        rw.putFloat(SensorField.MAGNET_Y, this.magnetY);
        rw.putFloat(SensorField.MAGNET_Z, this.magnetZ);
        rw.putByte(SensorField.PROXIMITY, this.proximity);
        rw.putShort(SensorField.PRESSURE, this.pressure);
        rw.putByte(SensorField.HUMIDITY, this.humidity);
    }

    /**
     * Copies every field one to one, including any MIN_VALUE markers.
     */
    public NCmqAppToolData toToolData() {
        final NCmqAppToolSensorsData sensors = new NCmqAppToolSensorsData();
        sensors.setLight(this.light);
        sensors.setMagnetX(this.magnetX);
        sensors.setMagnetY(this.magnetY);
        sensors.setMagnetZ(this.magnetZ);
        sensors.setProximity(this.proximity);
        sensors.setPressure(this.pressure);
        sensors.setHumidity(this.humidity);
        return sensors;
    }

    /**
     * DEFAULT is built from Common.ALLOWED. If that read throws, the assert only trips with
     * assertions enabled, and DEFAULT stays null.
     */
    public static final SensorSample DEFAULT;
    static {
        SensorSample def = null;
        try {
            def = new SensorSample(Common.ALLOWED);
        }
        catch (final DataException ex) {
            assert false;
        }
        DEFAULT = def;
    }


}
