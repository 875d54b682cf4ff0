/*
 * Holds one neighbouring cell as a scalar tracking state: slot, type, tidx, MCC and MNC, level,
 * qual, cid, xarfcn and fields for each technology from 2G to 5G. The reading constructor maps
 * several stored record versions onto one set of fields. Anything a version lacks is filled with
 * Short.MIN_VALUE, Integer.MIN_VALUE, Long.MIN_VALUE or null, and write always emits the full set.
 * The Attribute values are the keys for both reading and writing.
 */
package de.evnelia;

import de.evnelia.DataException.ReadItemException;

import static de.evnelia.NeighbourCell.Attribute.*;

@Deprecated
public final class NeighbourCell extends TrackingState.ScalarState {

    public final static NeighbourCell EMPTY;

    static {
        // EMPTY is built once from Common.ALLOWED. With assertions disabled, a read failure leaves
        // EMPTY null instead of failing class initialisation.
        NeighbourCell empty;
        try {
            empty = new NeighbourCell(Common.ALLOWED);
        } catch (ReadItemException e) {
            assert false;
            empty = null;
        }
        EMPTY = empty;
    }

    public enum Attribute implements Common.HasCode {
        SLOT(false),
        TYPE(false),
        TIDX(false),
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

        @Override
        public int getCode() {
            // Returns size, which is 3 for MCC and MNC and 0 for every other attribute. The
            // no-argument and boolean constructors both store 0 and ignore the flag.
            return size;
        }

        public final int size;

        Attribute(){
            this(true);
        }

        Attribute(boolean state){
            this.size = 0;
        }

        Attribute(int size){
            this.size = size;
        }

    }

    /* Field initialization */

    public final byte slot;
    public final byte tidx;
    public final String mcc;
    public final String  mnc;
    public final RadioTechnology type;
    public final short level;
    public final short qual;

    public final short gsmBer;
    public final short gsmBsic;

    public final short wcdmaPsc;
    public final long  cid;
    public final int xarfcn;

    public final short ltePci;
    public final int  tacLac;

    public final short lteCqi;
    public final short lteTa;
    public final short lteRssnr;
    public final short lteBwidth;

    public final short nrSinr;
    public final short nrSsRsrp;
    public final short nrSsRsrq;

    /* Constructor */

    public NeighbourCell(final RecordReader reader) throws ReadItemException.FieldException {
        super(reader, Common.IdMode.NONE, false);
        // The version chooses between the layout read from version 20 on and the older layout
        // below it.
        final int version = reader.getVersion();

        if (version >= 20) {
            // since 20
            slot     = reader.readByte     (SLOT);
            type     = reader.readEnum     (Attribute.TYPE, RadioTechnology.class);
            tidx     = reader.readByte     (TIDX);
            mcc      = reader.readOptionalString(MCC);
            var mnc  = reader.readOptionalString(MNC);
            // For record versions 20 to 35 the MNC of an NR cell is always dropped, whatever value
            // was stored.
            if (version <= 35) {
                // nullify MNC where required
                if (type == RadioTechnology.NR) {
                    mnc = null;
                }
            }
            this.mnc = mnc;
            level    = reader.readShort    (LEVEL);
            qual     = reader.readShort    (QUAL);
            cid      = reader.readLongValue(CID);
            xarfcn   = reader.readInt(XARFCN);

            // 2G & 3G
            tacLac   = reader.readInt(TAC_LAC);
            // Version 20 has no GSM_BER, GSM_BSIC, LTE_BWIDTH, NR_SS_RSRP or NR_SS_RSRQ to read,
            // so those fields get Short.MIN_VALUE.
            final boolean log20 = version == 20;
            gsmBer   = log20 ? Short.MIN_VALUE : reader.readShort(GSM_BER);
            gsmBsic  = log20 ? Short.MIN_VALUE : reader.readShort(GSM_BSIC);

            // 3G
            wcdmaPsc = reader.readShort(WCDMA_PSC);

            // 4G
            ltePci   = reader.readShort(LTE_PCI);
            // The raw value is kept because, for a version-20 NR cell, it becomes nrSinr below
            // while lteRssnr is reset.
            final short rssnrRead = reader.readShort(LTE_RSSNR);
            var rssnr= rssnrRead;
            if(log20) {
                // version 20 has no RSSNR for NR
                if(type.equals(RadioTechnology.NR))
                    rssnr = Short.MIN_VALUE;
            }
            lteRssnr = rssnr;
            lteCqi   = reader.readShort(LTE_CQI);
            lteTa    = reader.readShort(LTE_TA);
            lteBwidth= log20 ? Short.MIN_VALUE : reader.readShort(LTE_BWIDTH);
            // 5G
            var sinr = reader.readShort(NR_SINR);
            // NR_SINR is still read first. For a version-20 NR cell it is then replaced by the
            // value from the RSSNR column.
            if(log20) {
                if (type.equals(RadioTechnology.NR))
                    sinr = rssnrRead; // for 5G sinr was located in the rssnr column (!)
            }
            nrSinr   = sinr;
            nrSsRsrp = log20 ? Short.MIN_VALUE : reader.readShort(NR_SS_RSRP);
            nrSsRsrq = log20 ? Short.MIN_VALUE : reader.readShort(NR_SS_RSRQ);
        } else {
            // Below version 20, version 15 divides the layouts. Before 15 there is no slot, MCC,
            // MNC, TAC_LAC, RSSNR, CQI or TA, and slot defaults to 0.
            final boolean mode15 = version >= 15;

            slot      = mode15 ? reader.readByte (SLOT) : 0;
            type      = reader.readEnum    (Attribute.TYPE, RadioTechnology.class);
            tidx      = reader.readByte    (TIDX);

            // Operator codes are stored as numbers in these versions. Short.MIN_VALUE marks a
            // missing one, and a stored MCC of 262 becomes the string 262.
            final short mcc = mode15 ? reader.readShort(MCC) : Short.MIN_VALUE;
            final short mnc = mode15 ? reader.readShort(MNC) : Short.MIN_VALUE;

            // mcc + mnc can be null
            this.mcc  = (mcc == Short.MIN_VALUE) ? null : Short.toString(mcc);
            this.mnc  = (mnc == Short.MIN_VALUE) ? null :
                NetworkCodes.formatCode(this.mcc, (int) mnc);

            level     = reader.readShort   (LEVEL);
            qual      = reader.readShort   (QUAL);
            int value = reader.readInt     (CID);
            // Widening keeps the missing marker: Integer.MIN_VALUE becomes Long.MIN_VALUE, while
            // 12345 becomes 12345L.
            cid       = (value == Integer.MIN_VALUE) ? Long.MIN_VALUE : value;

            // Any negative channel number counts as missing, so -1 is stored as Integer.MIN_VALUE.
            if ((value = reader.readInt(XARFCN)) < 0)
                value = Integer.MIN_VALUE;
            xarfcn    = value;

            tacLac    = mode15 ? reader.readInt  (TAC_LAC) : Integer.MIN_VALUE;
            // GSM, bandwidth and 5G fields did not exist before version 20.
            gsmBer    = Short.MIN_VALUE;
            gsmBsic   = Short.MIN_VALUE;
            wcdmaPsc  = reader.readShort (WCDMA_PSC);
            ltePci    = reader.readShort (LTE_PCI);
            lteRssnr  = mode15 ? reader.readShort(LTE_RSSNR) : Short.MIN_VALUE;
            lteCqi    = mode15 ? reader.readShort(LTE_CQI) : Short.MIN_VALUE;
            lteTa     = mode15 ? reader.readShort(LTE_TA) : Short.MIN_VALUE;
            lteBwidth = Short.MIN_VALUE;

            // 5G
            nrSinr    = Short.MIN_VALUE;
            nrSsRsrp  = Short.MIN_VALUE;
            nrSsRsrq  = Short.MIN_VALUE;
        }
    }

    @Override
    public NeighbourCell read(RecordReader reader) throws ReadItemException.FieldException {
        // Each call returns a new instance read from the reader; the receiver's own fields are not
        // used.
        return new NeighbourCell(reader);
    }

    @Override
    public String getTypeName() {
        return "nb";
    }

    @Override
    public void write(RecordWriter writer) {
        // Writes every attribute in the same sequence as the read path for version 20 and later,
        // whatever version the record came from. Older records therefore go out with their
        // MIN_VALUE and null markers and with string operator codes.
        writer.putByte(SLOT, slot);
        writer.putEnum(Attribute.TYPE, type);
        writer.putByte(TIDX, tidx);

        writer.putStringValue(MCC, mcc);
        writer.putStringValue(MNC, mnc);
        writer.putShort(LEVEL, level);
        writer.putShort(QUAL, qual);

        writer.putLongValue(CID, cid);
        writer.putInt(XARFCN, xarfcn);
        writer.putInt(TAC_LAC, tacLac);

        writer.putShort(GSM_BER, gsmBer);
        writer.putShort(GSM_BSIC, gsmBsic);

        writer.putShort(WCDMA_PSC, wcdmaPsc);
        writer.putShort(LTE_PCI, ltePci);

        writer.putShort(LTE_RSSNR, lteRssnr);
        writer.putShort(LTE_CQI, lteCqi);
        writer.putShort(LTE_TA, lteTa);

        writer.putShort(LTE_BWIDTH, lteBwidth);

        writer.putShort(NR_SINR, nrSinr);
        writer.putShort(NR_SS_RSRP, nrSsRsrp);
        writer.putShort(NR_SS_RSRQ, nrSsRsrq);
    }

    public short getLevel() {
        return level;
    }
}
