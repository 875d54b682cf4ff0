/*
 * Holds one location fix as a tracking scalar state and moves it to and from the record format. A
 * fix is built either directly from values or by reading fields through a RecordReader, where the
 * data version decides which optional fields are present. write then emits every field in a fixed
 * order, and read turns any instance, such as DEFAULT, into a factory for new records.
 */
package de.evnelia;

public final class GpsRecord extends TrackingState.ScalarState {

    public static final GpsRecord DEFAULT;

    static {
        // DEFAULT is built through the reader constructor from Common.ALLOWED; if that throws a
        // DataException, DEFAULT stays null and the assert fails when assertions are enabled.
        GpsRecord defaultGps = null;
        try {
            defaultGps = new GpsRecord(Common.ALLOWED);
        } catch (DataException ignore) {
            assert false;
        }
        DEFAULT = defaultGps;
    }

    public enum LocationSource {
        GPS,
        NET, FUSED, INVALID;
    }

    public enum GpsField implements Common.HasCode {

        // mandatory

        SOURCE(false), LTIME(false), LON(false), LAT(false),

        // optional

        ALT(true),
        SPEED(true),
        SPEED_ACC(true),
        ACCURACY(true),
        VERTICAL_ACCURACY(true),
        BEARING(true),
        GEOFENCE_ID(true, 30, false),
        MOCK_LOC(true)

        ;

        static {
            NullableArray.of(values());
        }

        public final int value;

        /**
         * getCode returns this value: 0 for constants made by this constructor and 30 for
         * GEOFENCE_ID. The optional and versionMax flags reach no field.
         */
        GpsField(final boolean optional) {
            this.value = 0;
        }

        GpsField(final boolean optional, final int code, final boolean versionMax) {
            this.value = code;
        }

        @Override
        public int getCode() {
            return this.value;
        }

    }


    public final LocationSource source;
    public final float longitude;
    public final float latitude;
    public final short altitude;
    public final short speed;
    public final short speedAccuracy;
    public final short accuracy;
    public final short verticalAccuracy;
    public final short bearing;
    public final long timestamp;
    /**
     * The field is boxed, yet both constructors assign a primitive boolean result, so it holds
     * true or false.
     */
    public final Boolean mockLocation;

    public GpsRecord(final LocationSource source, final long timestamp, final float longitude, final float latitude, final short altitude, final short speed, final short speedAccuracy, final short accuracy, final short verticalAccuracy, final short bearing, final boolean mockLocation) {
        super(null, false, false);
        this.source = source;
        this.timestamp = timestamp;
        this.longitude = longitude;
        this.latitude = latitude;
        this.altitude = altitude;
        this.speed = speed;
        this.speedAccuracy = speedAccuracy;
        this.accuracy = accuracy;
        this.verticalAccuracy = verticalAccuracy;
        this.bearing = bearing;
        this.mockLocation = mockLocation;
    }

    public GpsRecord(final RecordReader reader) throws DataException.ReadItemException {
        super(reader, false, false);
        this.source = reader.readEnum(GpsField.SOURCE, LocationSource.class);
        this.timestamp = reader.readLongField(GpsField.LTIME);
        this.longitude = reader.readFloat(GpsField.LON);
        this.latitude = reader.readFloat(GpsField.LAT);
        this.altitude = reader.readShort(GpsField.ALT);
        this.speed = reader.readShort(GpsField.SPEED);
        // Speed accuracy is read only for version 49 and later; older data gets Short.MIN_VALUE.
        this.speedAccuracy = reader.getVersion() > 48 ? reader.readShort(GpsField.SPEED_ACC) : Short.MIN_VALUE;
        this.accuracy = reader.readShort(GpsField.ACCURACY);
        // Versions from 26 on carry vertical accuracy and bearing: version 30 reads both, while
        // version 25 sets both to Short.MIN_VALUE.
        final boolean isVersion26OrLater = reader.getVersion() >= 26;
        this.verticalAccuracy = isVersion26OrLater ? reader.readShort(GpsField.VERTICAL_ACCURACY) : Short.MIN_VALUE;
        this.bearing = isVersion26OrLater ? reader.readShort(GpsField.BEARING) : Short.MIN_VALUE;
        // Only version 37 data holds a geofence id; it is read and dropped, and no field keeps it.
        if (reader.getVersion() == 37) reader.readString(GpsField.GEOFENCE_ID);
        // The mock flag is read from version 48 on and is false before that.
        this.mockLocation = (reader.getVersion() > 47) ? reader.readBoolean(GpsField.MOCK_LOC) : false;
    }

    @Override
    public String getTypeName() {
        return "gps";
    }

    @Override
    public void write(final RecordWriter writer) {
        // Writes the fields in the same order the reader constructor reads them, including speed
        // accuracy and the mock flag. The geofence id is never written, whatever version the
        // record was read from.
        writer.putEnum(GpsField.SOURCE, source);
        writer.putLong(GpsField.LTIME, timestamp);
        writer.putFloat(GpsField.LON, longitude);
        writer.putFloat(GpsField.LAT, latitude);
        writer.putShort(GpsField.ALT, altitude);
        writer.putShort(GpsField.SPEED, speed);
        writer.putShort(GpsField.SPEED_ACC, speedAccuracy);
        writer.putShort(GpsField.ACCURACY, accuracy);
        writer.putShort(GpsField.VERTICAL_ACCURACY, verticalAccuracy);
        writer.putShort(GpsField.BEARING, bearing);
        writer.putBoolean(GpsField.MOCK_LOC, mockLocation);
    }

    @Override
    public GpsRecord read(final RecordReader reader) throws DataException.ReadItemException {
        return new GpsRecord(reader);
    }

}
