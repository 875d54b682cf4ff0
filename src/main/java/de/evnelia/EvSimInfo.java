package de.evnelia;

/**
 * SIM information event.
 */
public final class EvSimInfo extends TrackingState.ScalarState implements TrackingEvents {

    /** Default source instance. */
    public static final EvSimInfo DEFAULT = create(Common.ALLOWED);

    /** Sim slot index. */
    public final byte slotIdx;
    /** Mobile country code (MCC) of the SIM. */
    public final String simMcc;
    /** Mobile network code (MNC) of the SIM. */
    public final String simMnc;
    /** Phone number of the SIM. */
    public final String phoneNumber;
    /** International Mobile Subscriber Identity (IMSI). */
    public final String imsi;

    /**
     * Builds DEFAULT from the reader. A DataException trips the assertion, and with assertions off
     * DEFAULT becomes null.
     */
    private static EvSimInfo create(RecordReader reader) {
        try {
          return new EvSimInfo(reader);
        } catch (DataException e) {
          assert false; return null;
        }
    }

    /** Fields of this class. */
    public enum EvSimField implements Common.HasCode {
      SLOT_IDX,
      /**
       * getCode returns the number given here; SLOT_IDX uses the no-argument constructor and
       * reports 0.
       */
      SIM_MCC(3),
      SIM_MNC(3),
      PHONE_NUMBER(128),
      IMSI(128);

      /** Code of this field. */
      public final int value;

      static {
        NullableArray.of(EvSimField.values());
      }

      /** Constructor. */
      EvSimField() {
          value = 0;
      }
      /**
       * Constructor for a code.
       * @param code code to use
       */
      EvSimField(int code) {
          this.value = code;
      }
      /**
       * @return the code of this field
       */
      @Override
      public int getCode() {
        return value;
      }
    }


    /**
     * Create from reader.
     * @param reader  reader to get data from
     * @throws DataException.ReadItemException     read error
     */
    public EvSimInfo(RecordReader reader) throws DataException.ReadItemException {
      super(reader, Common.IdMode.NONE, false);
      // Format version 20 and later store MCC and MNC as optional strings. Older data stores
      // shorts, which NetworkCodes formats into strings.
      final int version = reader.getVersion();
      slotIdx = reader.readByte(EvSimField.SLOT_IDX);
      simMcc = (version >= 20) ? reader.readOptionalString(EvSimField.SIM_MCC) : NetworkCodes.formatCode(reader.readShort(EvSimField.SIM_MCC));
      // Old-format MNC formatting takes the already decoded MCC, so MCC must be read first.
      simMnc = (version >= 20) ? reader.readOptionalString(EvSimField.SIM_MNC) : NetworkCodes.formatCode(this.simMcc, reader.readShort(EvSimField.SIM_MNC));
      phoneNumber = reader.readOptionalString(EvSimField.PHONE_NUMBER);
      imsi = reader.readOptionalString(EvSimField.IMSI);
    }

    /**
     * Initialize with specified field values.
     * @param slotIdx       index of the SIM slot
     * @param operator      full code of the operator (can be {@code null})
     * @param phoneNumber   phone number; can be null
     * @param imsi          IMSI of the SIM; can be null
     */
    public EvSimInfo(byte slotIdx, String operator, String phoneNumber, String imsi) {
      // Built without a reader; the base class receives null.
      super(null, Common.IdMode.NONE, false);
      this.slotIdx = slotIdx;
      // MCC and MNC are both derived from the one operator code, which may be null.
      simMcc = NetworkCodes.getMcc(operator);
      simMnc = NetworkCodes.getMnc(operator);
      this.phoneNumber = phoneNumber;
      this.imsi = imsi;
    }


    /** {@inheritDoc} */
    @Override
    public EvSimInfo read(RecordReader reader) throws DataException.ReadItemException {
      return new EvSimInfo(reader);
    }

    /** {@inheritDoc} */
    @Override
    public String getTypeName() {
        return "ev_sim";
    }

    /**
     * Write data to destination format.
     * @param writer      writer for the data
     */
    @Override
    public void write(RecordWriter writer) {
      // Always writes the string form of MCC and MNC, the layout read for version 20 and later.
      writer.putByte(EvSimField.SLOT_IDX, slotIdx);
      writer.putStringValue(EvSimField.SIM_MCC, simMcc);
      writer.putStringValue(EvSimField.SIM_MNC, simMnc);
      writer.putStringValue(EvSimField.PHONE_NUMBER, phoneNumber);
      writer.putStringValue(EvSimField.IMSI, imsi);
    }
}
