/*
 * Wraps a RecordReader and captures the format version once, so every getter branches on the same
 * version. Each getter either reads its one field or returns a sentinel without reading. getType()
 * caches the radio type, and getLevel(), getLteRssnr() and getNrSinr() consult that cache. At
 * version 20, getLteRssnr() must run before getNrSinr() because it stores the raw value that
 * getNrSinr() returns for NR cells.
 */
package de.evnelia;

import static de.evnelia.CellRecord.CellField.*;

/**
 * Reads one cell's fields from a record and hides differences between format versions. Values
 * absent in older versions come back as a MIN_VALUE sentinel, null or UNKNOWN.
 */
public class CellRecordParser {

    /**
     * Every getter reads through this reader.
     */
    public final RecordReader reader;
    public final int version;
    /**
     * Set only by getType() and null until then.
     */
    public RadioTechnology type;
    /**
     * Holds the raw value last read by getLteRssnr(), even when that getter returns
     * Short.MIN_VALUE.
     */
    public short lteRssnr;

    public CellRecordParser(final RecordReader reader) {
        this.reader = reader;
        this.version = reader.getVersion();
    }

    public byte getSlot() throws DataException.ReadItemException {
        // Versions before 15 have no slot field, so nothing is read for them.
        byte slot = (version >= 15) ? reader.readByte(SLOT) : 0;
        // A stored MIN_VALUE also means slot 0, so callers never see the sentinel.
        if (slot == Byte.MIN_VALUE) slot = 0;
        return slot;
    }

    public NetworkType getTechnology() throws DataException.ReadItemException {
        return reader.readEnum(TECHN, NetworkType.class);
    }

    /**
     * Sets type, which getLevel(), getLteRssnr() and getNrSinr() depend on, so call this before
     * them.
     */
    public RadioTechnology getType() throws DataException.ReadItemException {
        // Assigns and returns in one expression, so the cached type always matches the last value
        // read.
        return type = reader.readEnum(TYPE, RadioTechnology.class);
    }

    /**
     * No version check, so this field is read for every format version.
     */
    public String getCarrier() {
        return reader.readOptionalString(CARRIER);
    }

    public String getMcc() throws DataException.ReadItemException {
        // Before version 20 codes were shorts; MIN_VALUE means absent and yields null.
        if (version < 20) {
            final short mcc = reader.readShort(MCC);
            // Example: at version 19, a stored Short.MIN_VALUE returns null, while any other short
            // goes through NetworkCodes.formatCode.
            return mcc != Short.MIN_VALUE ? NetworkCodes.formatCode(mcc) : null;
        }
        return reader.readOptionalString(MCC);
    }

    public String getMnc() throws DataException.ReadItemException {
        // Uses the same version split and null rule as getMcc().
        if (version < 20) {
            final short mnc = reader.readShort(MNC);
            return mnc != Short.MIN_VALUE ? NetworkCodes.formatCode(mnc) : null;
        }
        return reader.readOptionalString(MNC);
    }

    public short getLevel() throws DataException.ReadItemException {
        final short level = reader.readShort(LEVEL);
        // The level of version-30 NR cells is dropped, but the field is still read.
        return (version == 30 && type == RadioTechnology.NR) ? Short.MIN_VALUE : level;
    }

    public short getQual() throws DataException.ReadItemException {
        return reader.readShort(QUAL);
    }

    public long getCid() throws DataException.ReadItemException {
        if (version < 20) {
            final int cid = reader.readInt(CID);
            // Widens the int sentinel to the long one so callers test a single value.
            return cid != Integer.MIN_VALUE ? cid : Long.MIN_VALUE;
        }
        return reader.readLongValue(CID);
    }

    public int getXarfcn() {
        // Versions before 20 skip the read and return Integer.MIN_VALUE, the same as getTacLac().
        return version < 20 ? Integer.MIN_VALUE : reader.readInt(XARFCN);
    }

    public int getTacLac() {
        return version < 20 ? Integer.MIN_VALUE : reader.readInt(TAC_LAC);
    }

    /**
     * The GSM, WCDMA and LTE getters from here on share one rule: before version 20 no read
     * happens and Short.MIN_VALUE is returned.
     */
    public short getGsmBer() throws DataException.ReadItemException {
        return version < 20 ? Short.MIN_VALUE : reader.readShort(GSM_BER);
    }

    public short getGsmBsic() throws DataException.ReadItemException {
        return version < 20 ? Short.MIN_VALUE : reader.readShort(GSM_BSIC);
    }

    public short getWcdmaPsc() throws DataException.ReadItemException {
        return version < 20 ? Short.MIN_VALUE : reader.readShort(WCDMA_PSC);
    }

    public short getLtePci() throws DataException.ReadItemException {
        return version < 20 ? Short.MIN_VALUE : reader.readShort(LTE_PCI);
    }

    public short getLteRssnr() throws DataException.ReadItemException {
        // At exactly version 20, type must already be set, or type.equals() below throws.
        if (version < 20) return Short.MIN_VALUE;
        lteRssnr = reader.readShort(LTE_RSSNR);
        // At version 20, NR cells report MIN_VALUE here, while the raw value stays in lteRssnr for
        // getNrSinr().
        return (version > 20 || !type.equals(RadioTechnology.NR)) ? lteRssnr : Short.MIN_VALUE;
    }

    public short getLteCqi() throws DataException.ReadItemException {
        return version < 20 ? Short.MIN_VALUE : reader.readShort(LTE_CQI);
    }

    public short getLteTa() throws DataException.ReadItemException {
        return version < 20 ? Short.MIN_VALUE : reader.readShort(LTE_TA);
    }

    public short getLteBwidth() throws DataException.ReadItemException {
        return version < 20 ? Short.MIN_VALUE : reader.readShort(LTE_BWIDTH);
    }

    public short getNrSinr() throws DataException.ReadItemException {
        if (version < 20) return Short.MIN_VALUE;
        final short sinr = reader.readShort(NR_SINR);
        // At version 20, NR cells take the value kept by getLteRssnr(), so call that first;
        // otherwise the field's default 0 is returned.
        return (version > 20 || !type.equals(RadioTechnology.NR)) ? sinr : lteRssnr;
    }

    public short getNrSsRsrp() throws DataException.ReadItemException {
        // These two NR fields begin one version later; for example, version 20 returns
        // Short.MIN_VALUE without a read.
        return (version < 21) ? Short.MIN_VALUE : reader.readShort(NR_SS_RSRP);
    }

    public short getNrSsRsrq() throws DataException.ReadItemException {
        return (version < 21) ? Short.MIN_VALUE : reader.readShort(NR_SS_RSRQ);
    }

    /**
     * Stored as TriState from version 30 on and as a boolean for versions 25 to 29, so those
     * versions never yield UNKNOWN.
     */
    public TriState getEndcAvail() throws DataException.ReadItemException {
        return
                (version > 29) ? reader.readEnum(ENDC_AVAIL, TriState.class) :
                        (version >= 25) ? ((reader.readBoolean(ENDC_AVAIL)) ? TriState.TRUE : TriState.FALSE) :
                                TriState.UNKNOWN;
    }

    public TriState getNrAvail() throws DataException.ReadItemException {
        // Follows the same version ladder as getEndcAvail().
        return
                (version > 29) ? reader.readEnum(NR_AVAIL, TriState.class) :
                        (version >= 25) ? ((reader.readBoolean(NR_AVAIL)) ? TriState.TRUE : TriState.FALSE) :
                                TriState.UNKNOWN;
    }

    public TriState getDcnrRestr() throws DataException.ReadItemException {
        // Follows the same version ladder as getEndcAvail().
        return
                (version > 29) ? reader.readEnum(DCNR_RESTR, TriState.class) :
                        (version >= 25) ? ((reader.readBoolean(DCNR_RESTR)) ? TriState.TRUE : TriState.FALSE) :
                                TriState.UNKNOWN;
    }

    public DataRestriction getNrStatus() throws DataException.ReadItemException {
        // NR status is read as an enum from version 29 on, one version earlier than the TriState
        // fields.
        if (version >= 29) return reader.readEnum(NR_STATUS, DataRestriction.class);
        // Example: version 26 reads the enum form, version 28 passes a short to
        // DataRestriction.fromCode, and version 24 returns NONE without a read.
        if (version >= 25) {
            // stored as a numeric code from version 27 on
            return (version >= 27) ? DataRestriction.fromCode(reader.readShort(NR_STATUS))
                    : reader.readEnum(NR_STATUS, DataRestriction.class);
        }
        return DataRestriction.NONE;
    }

    /**
     * The boolean form starts at version 28, three versions after the other TriState fields.
     */
    public TriState getCarrierAggr() throws DataException.ReadItemException {
        return (version > 29) ? reader.readEnum(CARRIER_AGGR, TriState.class) :
                (version >= 28) ? ((reader.readBoolean(CARRIER_AGGR)) ? TriState.TRUE : TriState.FALSE) :
                        TriState.UNKNOWN;
    }

    public long getHlpCid() throws DataException.ReadItemException {
        // The field exists only from version 39 on; earlier versions return Long.MIN_VALUE without
        // a read.
        return version > 38 ? reader.readLongValue(HLP_CID) : Long.MIN_VALUE;
    }

    public String[] getAddPlmns() throws DataException.ReadItemException {
        // Null, rather than an empty array, marks versions before 35.
        return (version >= 35) ? reader.readStringArray(ADD_PLMNS) : null;
    }

    /**
     * Null marks versions before 35, as in getAddPlmns().
     */
    public int[] getBands() {
        // From version 40 the values come from the BANDWIDTHS field, for versions 35 to 39 from
        // BANDS.
        return (version >= 40) ? reader.readIntArray(BANDWIDTHS) :
                (version >= 35) ? reader.readIntArray(BANDS) : null;
    }

    /**
     * Example: version 34 returns Integer.MIN_VALUE without a read, version 35 reads a long, and
     * version 37 reads an int.
     */
    public int getCellAge() throws DataException.ReadItemException {
        // Versions 35 and 36 stored a long; the cast keeps only its low 32 bits.
        return (version > 36) ? reader.readInt(CELL_AGE) :
                (version >= 35) ? (int) reader.readLongValue(CELL_AGE) :
                        Integer.MIN_VALUE;
    }

    public CellInfoType getSampleType() throws DataException.ReadItemException {
        // Versions before 35 skip the read and report UNKNOWN.
        return (version < 35) ? CellInfoType.UNKNOWN : reader.readEnum(SAMPLE_TYPE, CellInfoType.class);
    }

    public CellNetworkType getOverType() throws DataException.ReadItemException {
        // The field is read only for versions 45 to 50; later versions get UNKNOWN without a read.
        if (version < 45) return CellNetworkType.UNKNOWN;
        return (version > 50) ? CellNetworkType.UNKNOWN : reader.readEnum(OVER_TYPE, CellNetworkType.class);
    }

    public Boolean getNrNsa() throws DataException.ReadItemException {
        // The boxed Boolean lets null stand for versions before 53, where no field is read.
        return (version >= 53) ? reader.readBooleanObject(NR_NSA) : null;
    }

}
