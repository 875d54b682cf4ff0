/*
 * Holds neighbour cells in column form: one slot byte for the record and an array for each Column
 * key, matching NeighbourCell's fields except tidx. It is built either directly from arrays or
 * from a RecordReader of version 39 or later. write emits the columns in the order the reading
 * constructor consumes them, under the type name cell_nb.
 */
package de.evnelia;

import de.evnelia.DataException.ReadItemException;

public final class NeighbourCellColumns extends TrackingState.ScalarState {

    public final static NeighbourCellColumns EMPTY;

    static {
        // EMPTY is built from Common.ALLOWED as in NeighbourCell. If that read fails with
        // assertions off, EMPTY stays null.
        NeighbourCellColumns empty;
        try {
            empty = new NeighbourCellColumns(Common.ALLOWED);
        } catch (ReadItemException e) {
            assert false;
            empty = null;
        }
        EMPTY = empty;
    }

    /**
     * The keys are the same as NeighbourCell.Attribute without TIDX. getCode returns 3 for MCC and
     * MNC and 0 for the rest, because the no-argument and boolean constructors both store 0.
     */
    public enum Column implements Common.HasCode {
        SLOT(false),
        TYPE(false),
        MCC(3),
        MNC(3),
        LEVEL,
        QUAL,
        CID,
        XARFCN,

        // 2G & 3G fields
        TAC_LAC,
        GSM_BER,
        GSM_BSIC,

        // 3G
        WCDMA_PSC,

        // 4G
        LTE_PCI,
        LTE_RSSNR,
        LTE_CQI,
        LTE_TA,
        LTE_BWIDTH,

        // 5G
        NR_SINR,
        NR_SS_RSRP,
        NR_SS_RSRQ;

        static {
            NullableArray.of(values());
        }

        public final int size;

        Column(){
            this(true);
        }

        Column(boolean state){
            this.size = 0;
        }

        Column(int size){
            this.size = size;
        }

        @Override
        public int getCode() {
            return size;
        }
    }

    /* Field initialization */

    public final byte slot;
    /**
     * Both constructors store the arrays by reference, not as copies, so a caller that keeps an
     * array sees later changes to it here and the reverse.
     */
    public final RadioTechnology[] types;
    public final String[] mccs;
    public final String[] mncs;
    public final short[] levels;
    public final short[] quals;
    public final long[] cids;
    public final int[] xarfcns;

    // 2G & 3G fields
    public final int[] tacLacs;
    public final short[] gsmBers;
    public final short[] gsmBsics;

    // 3G
    public final short[] wcdmaPscs;

    // 4G
    public final short[] ltePcis;
    public final short[] lteRssnrs;
    public final short[] lteCqis;
    public final short[] lteTas;
    public final short[] lteBwidths;

    // 5G
    public final short[] nrSinrs;
    public final short[] nrSsRsrps;
    public final short[] nrSsRsrqs;

    /* Constructor */

    // constructor override with columns inserted
    public NeighbourCellColumns(RadioTechnology[] types, byte slot, String[] mccs, String[] mncs, short[] levels, short[] quals, long[] cids, int[] xarfcns,
                          int[] tacLacs, short[] gsmBers, short[] gsmBsics, short[] wcdmaPscs, short[] ltePcis, short[] lteRssnrs,
                          short[] lteCqis, short[] lteTas, short[] lteBwidths, short[] nrSinrs, short[] nrSsRsrps, short[] nrSsRsrqs) {
        // Passes a null reader to the superclass, unlike the reading constructor; every field
        // comes from the arguments.
        super(null, Common.IdMode.NONE, false);
        this.slot = slot;
        this.types = types;
        this.mccs = mccs;
        this.mncs = mncs;
        this.levels = levels;
        this.quals = quals;
        this.cids = cids;
        this.xarfcns = xarfcns;
        this.tacLacs = tacLacs;
        this.gsmBers = gsmBers;
        this.gsmBsics = gsmBsics;
        this.wcdmaPscs = wcdmaPscs;
        this.ltePcis = ltePcis;
        this.lteRssnrs = lteRssnrs;
        this.lteCqis = lteCqis;
        this.lteTas = lteTas;
        this.lteBwidths = lteBwidths;
        this.nrSinrs = nrSinrs;
        this.nrSsRsrps = nrSsRsrps;
        this.nrSsRsrqs = nrSsRsrqs;
    }

    public NeighbourCellColumns(final RecordReader reader) throws ReadItemException.FieldException {
        super(reader, Common.IdMode.NONE, false);
        final int version = reader.getVersion();

        // column entries start with V39
        assert version > 38;

        // No branching by version follows: every column is read for any version, and only the
        // assertion above, when enabled, rejects versions below 39.
        slot     = reader.readByte     (Column.SLOT);
        // One slot value covers the whole record, while every other column is read as an array.
        types    = reader.readEnumArray(Column.TYPE, RadioTechnology.class);
        mccs     = reader.readStringArray(Column.MCC);
        mncs     = reader.readStringArray(Column.MNC);
        levels   = reader.readShortArray(Column.LEVEL);
        quals    = reader.readShortArray(Column.QUAL);
        cids     = reader.readLongArray(Column.CID);
        xarfcns  = reader.readIntArray(Column.XARFCN);

        // 2G & 3G
        tacLacs  = reader.readIntArray(Column.TAC_LAC);
        gsmBers  = reader.readShortArray(Column.GSM_BER);
        gsmBsics = reader.readShortArray(Column.GSM_BSIC);

        // 3G
        wcdmaPscs = reader.readShortArray(Column.WCDMA_PSC);

        // 4G
        ltePcis  = reader.readShortArray(Column.LTE_PCI);
        lteRssnrs= reader.readShortArray(Column.LTE_RSSNR);
        lteCqis  = reader.readShortArray(Column.LTE_CQI);
        lteTas   = reader.readShortArray(Column.LTE_TA);
        lteBwidths = reader.readShortArray(Column.LTE_BWIDTH);

        // 5G
        nrSinrs  = reader.readShortArray(Column.NR_SINR);
        nrSsRsrps= reader.readShortArray(Column.NR_SS_RSRP);
        nrSsRsrqs= reader.readShortArray(Column.NR_SS_RSRQ);
    }

    @Override
    public NeighbourCellColumns read(RecordReader reader) throws ReadItemException.FieldException {
        // Returns a new instance read from the reader; the receiver's own arrays are not used.
        return new NeighbourCellColumns(reader);
    }

    @Override
    public String getTypeName() {
        // This differs from NeighbourCell's nb, so the scalar and column layouts are told apart by
        // type name.
        return "cell_nb";
    }

    @Override
    public void write(RecordWriter writer) {
        // The column order here matches the reading constructor, so adding a column means changing
        // Column, both constructors and this method together.
        writer.putByte(Column.SLOT, slot);
        writer.putEnums(Column.TYPE, types, RadioTechnology.UNKNOWN);
        writer.putStrings(Column.MCC, mccs);
        writer.putStrings(Column.MNC, mncs);
        writer.putShorts(Column.LEVEL, levels);
        writer.putShorts(Column.QUAL, quals);
        writer.putLongs(Column.CID, cids);
        writer.putInts(Column.XARFCN, xarfcns);

        // 2G & 3G
        writer.putInts(Column.TAC_LAC, tacLacs);
        writer.putShorts(Column.GSM_BER, gsmBers);
        writer.putShorts(Column.GSM_BSIC, gsmBsics);

        // 3G
        writer.putShorts(Column.WCDMA_PSC, wcdmaPscs);

        // 4G
        writer.putShorts(Column.LTE_PCI, ltePcis);
        writer.putShorts(Column.LTE_RSSNR, lteRssnrs);
        writer.putShorts(Column.LTE_CQI, lteCqis);
        writer.putShorts(Column.LTE_TA, lteTas);
        writer.putShorts(Column.LTE_BWIDTH, lteBwidths);

        // 5G
        writer.putShorts(Column.NR_SINR, nrSinrs);
        writer.putShorts(Column.NR_SS_RSRP, nrSsRsrps);
        writer.putShorts(Column.NR_SS_RSRQ, nrSsRsrqs);
    }
}
