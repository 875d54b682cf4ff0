/*
 * Holds one series of latency samples against a server as a tracking scalar state and converts it
 * between the record format and a tool data object. The reader constructor reads the mandatory
 * timestamp, server address and latency array, then per-sample arrays gated by data version. write
 * emits all fields, and toToolData reduces the latency array to a single average ping.
 */
package de.evnelia;

import de.garrotec.data.tool.model.NCmqAppToolData;
import de.garrotec.data.tool.model.NCmqAppToolLatencyData;

public final class LatencyRecord extends TrackingState.ScalarState {

    public static final LatencyRecord DEFAULT;

    static {
        // If the reader constructor throws a DataException for Common.ALLOWED, DEFAULT is null and
        // the assert fails when assertions are on.
        LatencyRecord defaultLatency = null;
        try {
            defaultLatency = new LatencyRecord(Common.ALLOWED);
        } catch (DataException ignore) {
            defaultLatency = null;
            assert false;
        }
        DEFAULT = defaultLatency;
    }

    public enum LatencyField implements Common.HasCode {

        // mandatory

        latency_timestamp,
        server_adr,
        latency,

        // optional

        ipv4(true),
        technology(true),
        connection(true),
        exit_code(true)

        ;

        static {
            NullableArray.of(values());
        }

        LatencyField(final boolean optional) {
        }

        LatencyField() {
        }

        /**
         * Every constant reports code 30; the optional flag passed to the constructor is not kept.
         */
        @Override
        public int getCode() {
            return 30;
        }

    }


    public final long latencyTimestamp;
    public final String serverAddress;
    public final float[] latency;
    public final String[] ipv4;
    public final NetworkType[] technologies;
    public final TransportType[] connections;
    public final PingExitCode[] exitCodes;

    public LatencyRecord(final long latencyTimestamp, final String serverAddress, final float[] latency, final String[] ipv4, final String[] ipv6, final NetworkType[] technologies, final TransportType[] connections, final PingExitCode[] exitCodes) {
        super(null, false, false);
        this.latencyTimestamp = latencyTimestamp;
        this.serverAddress = serverAddress;
        this.latency = latency;
        this.ipv4 = ipv4;
        this.technologies = technologies;
        this.connections = connections;
        this.exitCodes = exitCodes;
    }

    public LatencyRecord(final RecordReader reader) throws DataException.ReadItemException {
        super(reader, false, false);
        this.latencyTimestamp = reader.readLongField(LatencyField.latency_timestamp);
        this.serverAddress = reader.readString(LatencyField.server_adr);
        this.latency = reader.readFloatArray(LatencyField.latency);
        // Address and technology arrays exist from version 33, connections from 34 and exit codes
        // from 46; earlier data leaves each of them null. For example, version 34 reads everything
        // except the exit codes.
        this.ipv4 = reader.getVersion() > 32 ? reader.readStringArray(LatencyField.ipv4) : null;
        this.technologies = reader.getVersion() > 32 ? reader.readEnumArray(LatencyField.technology, NetworkType.class) : null;
        this.connections = reader.getVersion() > 33 ? reader.readEnumArray(LatencyField.connection, TransportType.class) : null;
        this.exitCodes = reader.getVersion() > 45 ? reader.readEnumArray(LatencyField.exit_code, PingExitCode.class) : null;
    }

    @Override
    public String getTypeName() {
        return "latency";
    }

    @Override
    public void write(final RecordWriter writer) {
        // All seven fields are written regardless of the version they came from. Each enum array
        // write gets its type's unknown constant as the default value.
        writer.putLong(LatencyField.latency_timestamp, latencyTimestamp);
        writer.putString(LatencyField.server_adr, serverAddress);
        writer.putFloats(LatencyField.latency, latency);
        writer.putStrings(LatencyField.ipv4, ipv4);
        writer.putEnums(LatencyField.technology, technologies, NetworkType.unknown);
        writer.putEnums(LatencyField.connection, connections, TransportType.UNKNOWN);
        writer.putEnums(LatencyField.exit_code, exitCodes, PingExitCode.UNKNOWN);
    }

    public NCmqAppToolData toToolData() {
        // Averages only positive samples, skipping zero and negative values: {10, -1, 30} sums to
        // 40 over a count of 2, giving 20. An array with no positive value gives 0f/0f, which is
        // NaN.
        float latencyAvg = 0.0f;
        float latencyCount = 0f;
        for (final float value : latency) {
            if (value <= 0)
                continue;
            latencyAvg += value;
            ++latencyCount;
        }
        final NCmqAppToolLatencyData toolLatencyMeasurement = new NCmqAppToolLatencyData();
        latencyAvg /= latencyCount;
        toolLatencyMeasurement.setPing(latencyAvg);
        return toolLatencyMeasurement;
    }

    @Override
    public LatencyRecord read(final RecordReader reader) throws DataException.ReadItemException {
        return new LatencyRecord(reader);
    }

}
