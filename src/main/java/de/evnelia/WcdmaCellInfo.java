package de.evnelia;

/**
 * Encoder/decoder for WCDMA cell data.
 */
public final class WcdmaCellInfo extends CellRecord.CellRecordReader {

    /** Default source instance. */
    public static final WcdmaCellInfo DEFAULT = create(Common.ALLOWED);

    /** Received signal code power (RSCP). */
    public final short rscp;
    /** Bit Error Rate. */
    public final short ber;
    /** Location area code (LAC). */
    public final int lac;
    /** Primary Scrambling Code (PSC). */
    public final short psc;
    /** UTRA Absolute RF Channel Number (UARFCN). */
    public final int uarfcn;
    /**
     * Builds DEFAULT from the reader. A DataException trips the assertion, and with assertions off
     * DEFAULT becomes null.
     */
    private static WcdmaCellInfo create(RecordReader reader) {
        try {
          return new WcdmaCellInfo(reader);
        } catch (DataException e) {
          assert false; return null;
        }
    }

    /** Fields of this class. */
    public enum WcdmaField implements Common.HasCode {
      RSCP,
      BER,
      LAC,
      PSC,
      UARFCN;

      static {
        NullableArray.of(WcdmaField.values());
      }

      /** {@inheritDoc} */
      @Override
      public int getCode() {
        // Every field reports code 0.
        return 0;
      }
    }

    /**
     * Create from reader.
     * @param reader  reader to get data from
     * @throws DataException.ReadItemException     read error
     */
    public WcdmaCellInfo(RecordReader reader) throws DataException.ReadItemException  {
      // The base class reads first. The fields follow in the same order and widths as write():
      // shorts for RSCP, BER and PSC, ints for LAC and UARFCN.
      super(reader);
      rscp = reader.readShort(WcdmaField.RSCP);
      ber = reader.readShort(WcdmaField.BER);
      lac = reader.readInt(WcdmaField.LAC);
      psc = reader.readShort(WcdmaField.PSC);
      uarfcn = reader.readInt(WcdmaField.UARFCN);
    }

    /** {@inheritDoc} */
    @Override
    public WcdmaCellInfo read(RecordReader reader) throws DataException.ReadItemException {
      return new WcdmaCellInfo(reader);
    }

    /** {@inheritDoc} */
    @Override
    public String getTypeName() {
        return "cell_wcdma";
    }

    /** @return type name for display, e.g. for UI */
    @Override
    public String getDisplayName() {
        return "wcdma";
    }

    /** {@inheritDoc} */
    @Override
    public boolean isOptional() {
      return true;
    }

    @Override
    public String getSubtitle() {
      return "cell_wcdma";
    }
    /**
     * Write data to destination format.
     * @param writer      write to write data
     */
    @Override
    public void write(RecordWriter writer) {
      // Keep this order and these widths in step with the constructor that reads them.
      writer.putShort(WcdmaField.RSCP, rscp);
      writer.putShort(WcdmaField.BER, ber);
      writer.putInt(WcdmaField.LAC, lac);
      writer.putShort(WcdmaField.PSC, psc);
      writer.putInt(WcdmaField.UARFCN, uarfcn);
    }
}
