/*
 * Reads one log record a value at a time, each value picked by its HasCode field tag, with one
 * method per value type. Because it extends LogFile, callers can ask getVersion before reading and
 * skip fields their format version lacks, as WifiLink does for BSSID2ND and WIFI_STANDARD.
 */
package de.evnelia;

import de.evnelia.Common.HasCode;
import de.evnelia.DataException.ReadItemException;

/**
 * A failed read is reported as a DataException.ReadItemException, which is unchecked: the methods
 * that declare it name it, readOptionalString, readBoolean, readInt, readRawString, readText,
 * readName and readIntArray declare none.
 */
public interface RecordReader extends LogFile {
    String readString(HasCode tag) throws ReadItemException;

    String readOptionalString(HasCode tag);

    boolean readBoolean(HasCode tag);

    Boolean readBooleanObject(HasCode tag) throws ReadItemException;

    byte readByte(HasCode tag) throws ReadItemException;

    short readShort(HasCode tag) throws ReadItemException;

    int readInt(HasCode tag);

    /**
     * ScreenStats reads its times with this and writes them with RecordWriter.putLongValue; its
     * counts use readShort and putShort the same way.
     */
    long readLongValue(HasCode tag) throws ReadItemException;

    float[] readFloatArray(HasCode tag) throws ReadItemException;

    String[] readStringArray(HasCode tag) throws ReadItemException;

    <E extends Enum<E>> E[] readEnumArray(HasCode tag, Class<E> cls) throws ReadItemException;

    long readLongField(HasCode tag) throws ReadItemException;

    float readFloat(HasCode tag) throws ReadItemException;

    double readDouble(HasCode tag) throws ReadItemException;

    float readFloatValue(HasCode tag) throws ReadItemException;

    <E extends Enum<E>> E readEnum(HasCode tag, Class<E> cls) throws ReadItemException;

    String readRawString(HasCode tag);

    String readText(HasCode tag);

    String readName(HasCode tag);

    short[] readShortArray(HasCode tag) throws ReadItemException;

    String[] readOptionalStringArray(HasCode tag) throws ReadItemException;

    long[] readLongArray(HasCode tag) throws ReadItemException;

    int[] readIntArray(HasCode tag);
}
