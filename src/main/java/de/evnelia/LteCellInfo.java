package de.evnelia;

import de.evnelia.CellRecord.CellRecordReader;
import de.evnelia.DataException.ReadItemException;
import de.evnelia.Common.HasCode;

public final class LteCellInfo extends CellRecordReader
    {
    /** An instance read from the default reader, or null if it could not be read. */
    public static final LteCellInfo defaultInstance;

    /**
     * A DataException leaves defaultInstance null. Only the assertion, when enabled, flags it.
     */
    static
        {
        LteCellInfo inst = null;

        try { inst = new LteCellInfo( Common.ALLOWED ); }
        catch( DataException exInvalidDefaultData ) { assert false; }

        defaultInstance = inst;
        }

    /** LTE RSRP */
    public final short      rsrp;
    /** LTE RSRQ */
    public final short      rsrq;
    /** LTE RSSNR */
    public final short      rssnr;
    /** LTE CQI */
    public final short      cqi;
    /** LTE Timing advance */
    public final short      timingAdvance;
    /** LTE TAC (Tracking area Code) */
    public final int        tac;
    /** LTE EARFCN (E-UTRAN Absolute RF Channel Number) */
    public final int        earfcn;
    /** LTE PCI (Physical Cell Identity) */
    public final short      pci;

/**
 Initializes the data from a record reader.

 @param r A record reader.

 @throws DataException.ReadItemException The record could not be read.
*/
public LteCellInfo( RecordReader r ) throws ReadItemException
    {
    // Fields are read in the same order write() puts them, with timing advance last. Keep both
    // methods in the same order.
    super( r );

    rsrp = r.readShort( LteField.RSRP );
    rsrq = r.readShort( LteField.RSRQ );
    rssnr = r.readShort( LteField.RSSNR );
    cqi = r.readShort( LteField.CQI );

    tac = r.readInt( LteField.TAC );
    earfcn = r.readInt( LteField.EARFCN );
    pci = r.readShort( LteField.PCI );
    timingAdvance = r.readShort( LteField.TIMING_ADV );
    }

/**
 * Each read produces a new, immutable record instead of updating this one.
 */
@Override
public LteCellInfo read( RecordReader r ) throws ReadItemException { return new LteCellInfo( r ); }

/**
 * Declaration order matches the read and write order of the fields, not their order in the class.
 */
public static enum LteField implements HasCode
    {
    /** LTE RSRP */
    RSRP,
    /** LTE RSRQ */
    RSRQ,
    /** LTE RSSNR */
    RSSNR,
    /** LTE CQI */
    CQI,
    /** LTE TAC (Tracking area Code) */
    TAC,
    /** LTE EARFCN (E-UTRAN Absolute RF Channel Number) */
    EARFCN,
    /** LTE PCI (Physical Cell Identity) */
    PCI,
    /** LTE Timing advance */
    TIMING_ADV,
    ;

    static
        { NullableArray.of( values() ); }

    /**
     * The flag is always true for the declared constants and is not stored.
     */
    LteField() { this( true ); }

    LteField( boolean flag ) {}

    /**
     * Every constant reports code 0, so getCode() alone does not distinguish the fields.
     */
    @Override
    public int getCode() { return 0; }
    }

@Override public String  getTypeName() { return "cell_lte"; }
@Override public String  getDisplayName() { return "lte"; }

@Override public boolean isOptional() { return true; }

@Override public String  getSubtitle() { return "cell_lte"; }

/**
 Write the data of this record to a writer.

 @param w A writer instance
*/
@Override
public void write( RecordWriter w )
    {
    w.putShort( LteField.RSRP, rsrp );
    w.putShort( LteField.RSRQ, rsrq );
    w.putShort( LteField.RSSNR, rssnr );
    w.putShort( LteField.CQI, cqi );

    w.putInt( LteField.TAC, tac );
    w.putInt( LteField.EARFCN, earfcn );
    w.putShort( LteField.PCI, pci );
    w.putShort( LteField.TIMING_ADV, timingAdvance );
    }
    }
