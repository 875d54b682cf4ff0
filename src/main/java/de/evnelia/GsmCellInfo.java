/*
 * Holds one GSM cell's five fields. The constructor reads them in a fixed order and write() puts
 * them in the same order, while read() builds a fresh instance from another reader. DEFAULT is
 * built once, when the class loads, from Common.ALLOWED.
 */
package de.evnelia;

/**
 * Encoder/decoder for GSM cell data, beside LteCellInfo and WcdmaCellInfo.
 */
public final class GsmCellInfo extends CellRecord.CellRecordReader {

    /** Default source instance. */
    public static final GsmCellInfo DEFAULT = create(Common.ALLOWED);

    /** Received signal strength (dBm). */
    public final short rssi;
    /** Bit Error Rate. */
    public final short ber;
    /** Location area code (LAC). */
    public final int lac;
    /** Base station identity code (BSIC). */
    public final short bsic;
    /** Absolute RF Channel Number (ARFCN). */
    public final int arfcn;

    /**
     * Builds the static DEFAULT. A DataException trips the assertion when assertions are enabled;
     * otherwise DEFAULT is left null.
     */
    private static GsmCellInfo create(RecordReader reader) {
        try {
          return new GsmCellInfo(reader);
        } catch (DataException e) {
          assert false; return null;
        }
    }

    /** Fields of this class. */
    public enum GsmField implements Common.HasCode {
      RSSI,
      BER,
      LAC,
      BSIC,
      ARFCN;

      static {
        NullableArray.of(GsmField.values());
      }

      @Override
      public int getCode() {
        return 0;
      }
    }

    /**
     * Any failed read propagates out of the constructor, so no partly filled object is ever
     * returned.
     */
    public GsmCellInfo(RecordReader reader) throws DataException.ReadItemException {
      super(reader);
      rssi = reader.readShort(GsmField.RSSI);
      ber = reader.readShort(GsmField.BER);
      lac = reader.readInt(GsmField.LAC);
      bsic = reader.readShort(GsmField.BSIC);
      arfcn = reader.readInt(GsmField.ARFCN);
    }

    @Override
    public GsmCellInfo read(RecordReader reader) throws DataException.ReadItemException {
      return new GsmCellInfo(reader);
    }

    @Override
    public String getTypeName() {
        return "cell_gsm";
    }

    @Override
    public String getDisplayName() {
        return "gsm";
    }

    @Override
    public boolean isOptional() {
      return true;
    }

    @Override
    public String getSubtitle() {
      return "cell_gsm";
    }

    @Override
    public void write(RecordWriter writer) {
      // Uses the same field order as the constructor's reads.
      writer.putShort(GsmField.RSSI, rssi);
      writer.putShort(GsmField.BER, ber);
      writer.putInt(GsmField.LAC, lac);
      writer.putShort(GsmField.BSIC, bsic);
      writer.putInt(GsmField.ARFCN, arfcn);
    }
}
