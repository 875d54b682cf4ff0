/*
 * Holds one immutable snapshot of a SIM slot's telephony state: the slot index, the service, call,
 * data activity and data connection states, and the roaming flag. Samples are read from and
 * written to records keyed by SimField under the type name sim2. DEFAULT is an instance built from
 * Common.ALLOWED whose read method creates new samples.
 */
package de.evnelia;

import de.evnelia.Common.HasCode;
import de.evnelia.DataException.ReadItemException;
import de.evnelia.TrackingState.ScalarState;

public final class SimSample extends ScalarState implements TrackingEvents {

    /**
     * Keys that tag each value when a sample is read or written; their declaration order matches
     * the field order used in write.
     */
    public enum SimField implements HasCode {
        SLOT_IDX(false), SERVICE_STATE(true), CALL_STATE(true), DATA_ACTIVITY(true),
        DATA_CONNECTION(true), ROAMING(false);
        static {
            NullableArray.of(values());
        }
        private SimField(boolean allowed) {
        }

        @Override
        public int getCode() {
            return 0;
        }
    }

    public final byte              slotIndex;
    public final ServiceStatus     serviceState;
    public final CallState         callState;
    public final DataActivity      dataActivity;
    public final ConnectionState   dataConnection;
    public final boolean           roaming;

    /**
     * Reads the slot as a byte, the four states through readEnum with their enum classes, and
     * roaming as a boolean, in the order write emits them.
     */
    public SimSample(RecordReader rr) throws ReadItemException {
        super(rr, false, false);
        this.slotIndex             = rr.readByte(SimField.SLOT_IDX);
        this.serviceState      = rr.readEnum(SimField.SERVICE_STATE, ServiceStatus.class);
        this.callState         = rr.readEnum(SimField.CALL_STATE, CallState.class);
        this.dataActivity      = rr.readEnum(SimField.DATA_ACTIVITY, DataActivity.class);
        this.dataConnection    = rr.readEnum(SimField.DATA_CONNECTION, ConnectionState.class);
        this.roaming           = rr.readBoolean(SimField.ROAMING);
    }

    /**
     * Builds a sample from live values; the superclass gets no reader.
     */
    public SimSample(final byte slotIndex, final ServiceStatus serviceState,
            final CallState callState, final DataActivity dataActivity,
            final ConnectionState connectionState, final boolean roaming) {
        super(null, false, false);
        this.slotIndex             = slotIndex;
        this.serviceState      = serviceState;
        this.callState         = callState;
        this.dataActivity      = dataActivity;
        this.dataConnection    = connectionState;
        this.roaming           = roaming;
    }

    /**
     * Delegates to the reading constructor, so any instance, such as DEFAULT, can produce new
     * samples.
     */
    @Override
    public SimSample read(RecordReader rr) throws ReadItemException {
        return new SimSample(rr);
    }

    @Override
    public String getTypeName() {
        return "sim2";
    }

    /**
     * Writes in the same order the reading constructor reads, so the two must be changed together.
     */
    @Override
    public void write(RecordWriter rw) {
        rw.putByte(SimField.SLOT_IDX,           this.slotIndex);
        rw.putEnum(SimField.SERVICE_STATE,      this.serviceState);
        rw.putEnum(SimField.CALL_STATE,         this.callState);
        rw.putEnum(SimField.DATA_ACTIVITY,      this.dataActivity);
        rw.putEnum(SimField.DATA_CONNECTION,    this.dataConnection);
        rw.putBoolean(SimField.ROAMING,         this.roaming);
    }

    /**
     * DEFAULT is built from Common.ALLOWED. If that read throws, the assert only trips with
     * assertions enabled, and DEFAULT stays null.
     */
    public static final SimSample DEFAULT;
    static {
        SimSample def = null;
        try {
            def = new SimSample(Common.ALLOWED);
        }
        catch (final DataException ex) {
            assert false;
        }
        DEFAULT = def;
    }

}
