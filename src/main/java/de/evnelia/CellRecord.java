/*
 * Holds one cell sample: slot, radio technology, operator codes, signal values and per-technology
 * LTE and NR fields, with each value keyed by a CellField constant. A record is either read back
 * through a RecordReader, which branches on the stored format version, or built directly with all
 * values. write emits each stored value under its CellField, and toAppData copies a subset into
 * the tool model. EMPTY is a shared instance built once from Common.ALLOWED in the static block.
 */
package de.evnelia;

import de.evnelia.Common.HasCode;
import de.evnelia.DataException.ReadItemException;
import de.evnelia.TrackingState.ListState;
import de.evnelia.TrackingState.ScalarState;
import de.garrotec.data.tool.model.NCmqAppToolCellData;
import de.garrotec.data.tool.model.NCmqAppToolData;

import java.util.Arrays;

import static de.evnelia.CellRecord.CellField.*;

/**
 * One cell sample. It can be built from a RecordReader or through the canonical constructor.
 * All fields are final.
 */
public final class CellRecord extends ListState<CellRecord.CellRecordReader> {
    public final byte slot;
    public final NetworkType technology;
    public final RadioTechnology type;
    public final String carrier;
    public final long cid;
    public final short level;
    public final short quality;
    public final String mcc, mnc;
    public final int arfcn, tac;
    public final short gsmBer, gsmBsic, wcdmaPsc;
    public final short ltePci, lteRssnr, lteCqi, lteTa, lteBandwidth;
    public final short nrSinr, nrSsRsrp, nrSsRsrq;
    public final TriState endcAvail, nrAvail, dcnrRestr;
    public final DataRestriction nrStatus;
    public final Boolean nrNsa;
    public final TriState carrierAggr;
    public final long hlpCid;
    public final String[] addPlmns;
    public final int[] bandwidths;
    public final int cellAge;
    public final CellInfoType sampleType;

    /**
     * Below version 0x14 the getters run in the older order (MCC, MNC and carrier first). In both
     * branches every field is assigned exactly once, as the final fields require.
     */
    public CellRecord(final RecordReader reader) throws ReadItemException {
        super(reader);
        final int version = reader.getVersion();
        final CellRecordParser info = new CellRecordParser(reader);
        this.slot = info.getSlot();
        if (version >= 0x14) {
            this.technology = info.getTechnology();
            this.type = info.getType();
            // For version 0x14 and later OVER_TYPE is requested but its value is discarded; no
            // field keeps it.
            info.getOverType();
            this.carrier = info.getCarrier();
            this.mcc = info.getMcc();
            this.mnc = info.getMnc();
            this.level = info.getLevel();
            this.quality = info.getQual();
            this.cid = info.getCid();
        } else {
            this.mcc = info.getMcc();
            this.mnc = info.getMnc();
            this.carrier = info.getCarrier();
            this.technology = info.getTechnology();
            this.type = info.getType();
            this.cid = info.getCid();
            this.level = info.getLevel();
            this.quality = info.getQual();
        }
        this.arfcn = info.getXarfcn();
        this.tac = info.getTacLac();
        this.gsmBer = info.getGsmBer();
        this.gsmBsic = info.getGsmBsic();
        this.wcdmaPsc = info.getWcdmaPsc();
        this.ltePci = info.getLtePci();
        this.lteRssnr = info.getLteRssnr();
        this.lteCqi = info.getLteCqi();
        this.lteTa = info.getLteTa();
        this.lteBandwidth = info.getLteBwidth();
        this.nrSinr = info.getNrSinr();
        this.nrSsRsrp = info.getNrSsRsrp();
        this.nrSsRsrq = info.getNrSsRsrq();
        this.endcAvail = info.getEndcAvail();
        this.nrAvail = info.getNrAvail();
        this.dcnrRestr = info.getDcnrRestr();
        this.nrStatus = info.getNrStatus();
        this.nrNsa = info.getNrNsa();
        this.carrierAggr = info.getCarrierAggr();
        this.hlpCid = info.getHlpCid();
        this.addPlmns = info.getAddPlmns();
        this.bandwidths = info.getBands();
        this.cellAge = info.getCellAge();
        this.sampleType = info.getSampleType();
    }

    /**
     * Creates a new instance from the reader and leaves this one unchanged, so any instance such
     * as EMPTY can serve as the factory.
     */
    @Override
    public CellRecord read(final RecordReader reader) throws ReadItemException {
        return new CellRecord(reader);
    }

    @Override
    public String getTypeName() {
        return "cell";
    }

    /**
     * OVER_TYPE and BANDS are never written; the bandwidths array goes out under BANDWIDTHS.
     */
    @Override
    public void write(final RecordWriter writer) {
        writer.putByte(SLOT, slot);
        writer.putEnum(TECHN, technology);
        writer.putEnum(TYPE, type);
        writer.putStringValue(CARRIER, carrier);
        writer.putStringValue(MCC, mcc);
        writer.putStringValue(MNC, mnc);

        writer.putShort(LEVEL, level);
        writer.putShort(QUAL, quality);
        writer.putLongValue(CID, cid);
        writer.putInt(XARFCN, arfcn);
        writer.putInt(TAC_LAC, tac);

        writer.putShort(GSM_BER, gsmBer);
        writer.putShort(GSM_BSIC, gsmBsic);
        writer.putShort(WCDMA_PSC, wcdmaPsc);
        writer.putShort(LTE_PCI, ltePci);
        writer.putShort(LTE_RSSNR, lteRssnr);
        writer.putShort(LTE_CQI, lteCqi);
        writer.putShort(LTE_TA, lteTa);
        writer.putShort(LTE_BWIDTH, lteBandwidth);
        writer.putShort(NR_SINR, nrSinr);
        writer.putShort(NR_SS_RSRP, nrSsRsrp);
        writer.putShort(NR_SS_RSRQ, nrSsRsrq);
        writer.putEnum(ENDC_AVAIL, endcAvail);
        writer.putEnum(NR_AVAIL, nrAvail);
        writer.putEnum(DCNR_RESTR, dcnrRestr);
        writer.putEnum(NR_STATUS, nrStatus);
        writer.putBooleanObject(NR_NSA, nrNsa);
        writer.putEnum(CARRIER_AGGR, carrierAggr);
        writer.putLongValue(HLP_CID, hlpCid);
        writer.putStrings(ADD_PLMNS, addPlmns);
        writer.putInts(BANDWIDTHS, bandwidths);
        writer.putInt(CELL_AGE, cellAge);
        writer.putEnum(SAMPLE_TYPE, sampleType);
    }

    public short getLevel() {
        return level;
    }

    public RadioTechnology getType() {
        return type;
    }

    /**
     * technology and type must be non-null, since toString is called on both. Fields such as
     * gsmBsic, the NR availability flags, hlpCid and cellAge are not copied.
     */
    public NCmqAppToolData toAppData(final int defaultSlot) {
        NCmqAppToolCellData cellData = new NCmqAppToolCellData();
        cellData.setSlot(slot);
        // Marks whether this record's slot equals the caller's default slot; for example, slot 1
        // with defaultSlot 0 gives false.
        cellData.setDefaultSlot(slot == defaultSlot);
        cellData.setTechn(technology.toString());
        cellData.setType(type.toString());
        cellData.setCarrier(carrier);
        cellData.setMcc(mcc);
        cellData.setMnc(mnc);
        cellData.setLvl(level);
        cellData.setQual(quality);
        cellData.setCid(cid);
        cellData.setArfcn(arfcn);
        cellData.setTac(tac);
        cellData.setGsmBer(gsmBer);
        cellData.setWcdmaPsc(wcdmaPsc);
        cellData.setLtePci(ltePci);
        cellData.setRssnr(lteRssnr);
        cellData.setCqi(lteCqi);
        cellData.setLteTa(lteTa);
        cellData.setLteBw(lteBandwidth);
        cellData.setNrSinr(nrSinr);
        cellData.setNrSSrsrp(nrSsRsrp);
        cellData.setNrSSrsrq(nrSsRsrq);
        // Arrays.toString gives, for example, "[20000, 10000]", and the text "null" for a null
        // array.
        cellData.setBandwidths(Arrays.toString(bandwidths));
        return cellData;
    }

    /**
     * Only CARRIER, MCC, MNC and ADD_PLMNS set a nonzero maxLength (20, 3, 3 and 6). All others, including the
     * two-flag constants, get 0.
     */
    public enum CellField implements HasCode {
        SLOT,
        TECHN,
        TYPE,
        OVER_TYPE(true, false),
        CARRIER(20),
        MCC(3),
        MNC(3),
        LEVEL,
        QUAL,
        CID,
        XARFCN,
        TAC_LAC,
        GSM_BER,
        GSM_BSIC,
        WCDMA_PSC,
        LTE_PCI,
        LTE_RSSNR,
        LTE_CQI,
        LTE_TA,
        LTE_BWIDTH,
        NR_SINR,
        NR_SS_RSRP,
        NR_SS_RSRQ,
        ENDC_AVAIL,
        NR_AVAIL,
        DCNR_RESTR,
        NR_STATUS,
        NR_NSA,
        CARRIER_AGGR,
        HLP_CID,
        ADD_PLMNS(6),
        BANDS(true, false),
        BANDWIDTHS,
        CELL_AGE,
        SAMPLE_TYPE;

        public final int maxLength;

        CellField() {
            this(0);
        }

        CellField(final boolean ver, final boolean local) {
            this(0);
        }

        CellField(final int maxLength) {
            this.maxLength = maxLength;
        }

        @Override
        public int getCode() {
            return maxLength;
        }

        static {
            NullableArray.of(values());
        }
    }

    public static abstract class CellRecordReader extends ScalarState {
        public CellRecordReader(final RecordReader reader) {
            super(reader, false, true);
        }
    }
    /**
     * Built in the static block below. With assertions disabled, a DataException there leaves
     * EMPTY null.
     */
    public static final CellRecord EMPTY;

    static {
        CellRecord record = null;
        try {
            record = new CellRecord(Common.ALLOWED);
        } catch (DataException e) {
            assert false;
        }
        EMPTY = record;
    }

    /**
     * Canonical constructor
     */
    public CellRecord(
            final byte slot,
            final NetworkType technology,
            final RadioTechnology type,
            final String carrier,
            final String mcc, final String mnc,
            final short level,
            final short quality, final long cid, final int arfcn, final int tac,
            final short gsmBer, final short gsmBsic,
            final short wcdmaPsc,
            final short ltePci, final short lteRssnr, final short lteCqi, final short lteTa,
            final short lteBandwidth,
            final short nrSinr, final short nrSsRsrp, final short nrSsRsrq,
            final TriState endcAvail, final TriState nrAvail, final TriState dcnrRestr,
            final DataRestriction nrStatus, final Boolean nrNsa,
            final TriState carrierAggr, final long hlpCid,
            final String[] addPlmns, final int[] bands, final int cellAge, final CellInfoType sampleType) {
        // No reader is passed to the base class for a record built from values.
        super(null);
        this.slot = slot;
        this.mcc = mcc;
        this.mnc = mnc;
        this.carrier = carrier;
        this.technology = technology;
        this.type = type;
        this.cid = cid;
        this.level = level;
        this.quality = quality;
        this.arfcn = arfcn;
        this.tac = tac;
        this.gsmBer = gsmBer;
        this.gsmBsic = gsmBsic;
        this.wcdmaPsc = wcdmaPsc;
        this.ltePci = ltePci;
        this.lteRssnr = lteRssnr;
        this.lteCqi = lteCqi;
        this.lteTa = lteTa;
        this.lteBandwidth = lteBandwidth;
        this.nrSinr = nrSinr;
        this.nrSsRsrp = nrSsRsrp;
        this.nrSsRsrq = nrSsRsrq;
        this.endcAvail = endcAvail;
        this.nrAvail = nrAvail;
        this.dcnrRestr = dcnrRestr;
        this.nrStatus = nrStatus;
        this.carrierAggr = carrierAggr;
        this.nrNsa = nrNsa;
        this.hlpCid = hlpCid;
        // Both arrays are stored as given, not copied, so callers must not change them after
        // construction.
        this.addPlmns = addPlmns;
        this.bandwidths = bands;
        this.cellAge = cellAge;
        this.sampleType = sampleType;
    }
}
