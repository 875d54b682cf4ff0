/*
 * Writes one log record a value at a time. Each block's write method calls these in a fixed field
 * order, and ScreenStats and WifiLink read their fields back in that same order.
 */
package de.evnelia;

import de.evnelia.Common.HasCode;

/**
 * Values are keyed by a HasCode field, such as LteCellInfo.LteField. LteCellInfo writes short
 * fields with putShort and int fields with putInt.
 */
public interface RecordWriter extends LogFile
    {
    void putString( HasCode key, String value );

    void putStringValue( HasCode key, String value );

    void putBoolean( HasCode key, boolean value );

    void putBooleanObject( HasCode key, Boolean value );

    void putByte( HasCode key, byte value );

    /**
     * ScreenStats and WifiLink store their short counters and readings with this.
     */
    void putShort( HasCode key, short value );

    void putInt( HasCode key, int value );

    void putLongValue( HasCode key, long value );

    void putLong( HasCode key, long value );

    void putFloat( HasCode key, float value );

    void putDouble( HasCode key, double value );

    void putEnum( HasCode key, Enum<?> value );

    void putStrings( HasCode key, String[] value );

    void putStringsOptional( HasCode key, String[] value );

    void putFloats( HasCode key, float[] value );

    void putRawString( HasCode key, String value );

    void putOptionalString( HasCode key, String value );

    void putShorts( HasCode key, short[] value );

    void putLongs( HasCode key, long[] value );

    void putEnums( HasCode key, Enum<?>[] enums, Enum<?> value );

    void putInts( HasCode key, int[] value );

    /**
     * Unlike the other methods it takes a whole DataBlock rather than one keyed value.
     */
    void writeBlock( DataBlock<?> data );

    }
