/*
 * Holds one performance-test result as an immutable record that can be read from and written to
 * the tracking data format. The reader constructor and write handle the same eight fields in the
 * same order, and the enum, long-field and long-value encodings must stay paired between the two
 * sides. A second constructor builds a record from measured values, and DEFAULT is a static
 * instance built from Common.ALLOWED.
 */
package de.evnelia;

public class PerformanceTest
    extends TrackingState.ScalarState
{
    /**
     * Field identifiers for the record; every constant reports the same code, 30, and the boolean
     * passed to some constants is not stored.
     */
    public enum PerformanceField
        implements Common.HasCode
    {
        test_type,
        result,
        network,
        test_initiated,
        test_started(true),
        test_ended(true),
        start_data,
        end_data(true);

        static
        {
            NullableArray.of(values());
        }

        private PerformanceField()
        {
        }

        private PerformanceField(boolean legacy)
        {
        }


        @Override
        public int getCode()
        {
            return 30;
        }
    }

    public final TransferType testType;
    public final ResultCode result;
    public final TransportType network;

    /**
     * Zeitpunkt, an dem der Test durchgeführt wurde
     */
    public final long testInitiated;
    /**
     * Zeitpunkt, an dem der Test gestartet wurde
     */
    public final long testStarted;
    /**
     * Zeitpunkt, an dem der Test beendet wurde
     */
    public final long testEnded;
    /**
     * Anfangswert der zu messenden Daten
     */
    public final long startData;
    /**
     * Endwert der zu messenden Daten
     */
    public final long endData;

    public static final PerformanceTest DEFAULT;

    static
    {
        PerformanceTest def = null;
        try
        {
            // If construction from Common.ALLOWED throws, the assertion fails when assertions are
            // enabled; otherwise DEFAULT becomes null.
            def = new PerformanceTest(Common.ALLOWED);
        }
        catch (DataException ex)
        {
            assert false;
        }
        DEFAULT = def;
    }


    public PerformanceTest(RecordReader reader)
        throws DataException.ReadItemException
    {
        // The superclass reads its part from the reader first; the fields below are then read in
        // the order write emits them.
        super(reader, Common.IdMode.USE_ID, false);
        this.testType = reader.readEnum(PerformanceField.test_type, TransferType.class);
        this.result = reader.readEnum(PerformanceField.result, ResultCode.class);
        this.network = reader.readEnum(PerformanceField.network, TransportType.class);
        this.testInitiated = reader.readLongField(PerformanceField.test_initiated);
        this.testStarted = reader.readLongField(PerformanceField.test_started);
        this.testEnded = reader.readLongField(PerformanceField.test_ended);
        // The two data counters use readLongValue, matching putLongValue in write, while the three
        // timestamps use readLongField, matching putLong.
        this.startData = reader.readLongValue(PerformanceField.start_data);
        this.endData = reader.readLongValue(PerformanceField.end_data);
    }

    public PerformanceTest(TransferType type, ResultCode result, TransportType nw, long now, long start, long last, long startData, long endData)
    {
        // Passes null where the reader would go, because all values come from the arguments.
        super(null, Common.IdMode.USE_ID, false);
        this.testType = type;
        this.result = result;
        this.network = nw;
        this.testInitiated = now;
        this.testStarted = start;
        this.testEnded = last;
        this.startData = startData;
        this.endData = endData;
    }

    @Override
    public DataBlock<?> read(RecordReader reader)
        throws DataException.ReadItemException
    {
        // Reads the next record of this type from the reader; the values of this instance are not
        // used.
        return new PerformanceTest(reader);
    }

    @Override
    public String getTypeName()
    {
        return "performance";
    }

    @Override
    public void write(RecordWriter writer)
    {
        writer.putEnum(PerformanceField.test_type, testType);
        writer.putEnum(PerformanceField.result, result);
        writer.putEnum(PerformanceField.network, network);
        writer.putLong(PerformanceField.test_initiated, testInitiated);
        writer.putLong(PerformanceField.test_started, testStarted);
        writer.putLong(PerformanceField.test_ended, testEnded);
        writer.putLongValue(PerformanceField.start_data, startData);
        writer.putLongValue(PerformanceField.end_data, endData);
    }

}
