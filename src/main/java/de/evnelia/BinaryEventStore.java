/*
 * Reads and writes a binary record log in which each record block is written as its name, then its
 * own fields, then optionally a count and that many child blocks. Reading opens the file as a zip
 * archive when it can, otherwise as a plain file, then checks a fixed header sequence: identifier
 * string, format name, version, an administrative block and an account flag. Writing through
 * create emits the same header sequence, so the two paths must stay in step. Every put and read
 * call adds the bytes it moves to byteCount; in read mode hasData compares that total with the
 * known length.
 */
package de.evnelia;

import de.evnelia.LogFile.LogField;
import de.evnelia.Common.HasCode;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * One class serves as both reader and writer; the constructor used decides which stream is set,
 * and the other stays null.
 */
public final class BinaryEventStore implements RecordReader, RecordWriter {

   /**
    * Identifier string for file header. To be checked when reading.
    */
   private static final String HEADER = "GARROTEC";

   /**
    * Current file format version.
    */
   private static final int VERSION = 53;

   /**
    * Set only in write mode by create or openAppend; nulled by close.
    */
   public DataOutputStream out;
   /**
    * Set only in read mode; wraps either the zip entry stream, an in-memory copy of it, or the
    * plain file.
    */
   public DataInputStream input;
   /**
    * Kept so close can release the archive when input reads straight from the entry.
    */
   public ZipInputStream zipIn;
   public final long length; // file size, -1: unknown (write mode)
   /**
    * Running total of bytes written or read; in read mode it is compared with length to detect the
    * end of data and to bound array sizes.
    */
   public long byteCount;
   /**
    * Thread expected by the assertions in every put method; writeBlock clears it when it finishes.
    */
   public Thread owner;
   /**
    * Caches each enum class's constants so the ordinals written by putEnum and read by readEnum
    * are resolved without repeated reflection.
    */
   public final Map<Class<?>, Enum<?>[]> enumConstants;
   public int version;

   /**
    * Creates an instance with no streams and no enum cache.
    */
   public BinaryEventStore() {
     length = -1;
     enumConstants = null;
     version = 0;
   }

   /**
    * Prepares an instance for writing: length stays -1, so hasData is false; the stream is
    * attached afterwards by create or openAppend.
    */
   public BinaryEventStore(File file, ToolRecord admin) {
     length = -1;
     enumConstants = new HashMap<Class<?>, Enum<?>[]>();
     version = VERSION;
   }

   /**
    * Opens a file for reading; on any failure, or if the header does not match, the streams are
    * closed and hasData returns false rather than an exception being thrown.
    */
   public BinaryEventStore(File file) {
      long fileSize = -1;
      assert file != null;
      enumConstants = new HashMap<Class<?>, Enum<?>[]>();
      ZipEntry entry;
      try {
        try {
          // Only the first zip entry is used.
          zipIn = new ZipInputStream(new BufferedInputStream(new FileInputStream(file)));
          entry = zipIn.getNextEntry();
          if (entry == null) {
            FileUtils.closeQuietly(zipIn);
            zipIn = null;
          } else {
            fileSize = entry.getSize();
            // A zip entry of unknown size is read fully into memory so that length can still be
            // known.
            if (fileSize == -1) {
              ByteArrayBuffer temp = FileUtils.readStream(zipIn, file.getName());
              input = new DataInputStream(new ByteArrayInputStream(temp.getData(), 0, temp.getSize()));
              fileSize = temp.getSize();
              FileUtils.closeQuietly(zipIn);
            } else
              input = new DataInputStream(zipIn);
          }
        } catch (Throwable x) {
          FileUtils.closeQuietly(zipIn);
        }
        // not a zip file: read it directly
        if (input == null) {
          // Reached when there is no zip entry or the zip attempt failed.
          fileSize = file.length();
          input = new DataInputStream(new BufferedInputStream(new FileInputStream(file), 10000));
        }
      } catch (Throwable x) {
        close();
      }
      // Assigned after the try blocks so the final field is set on every path, including failures.
      length = fileSize;

      try {
        // Checks the same sequence that create writes, in the same order.
        if (!HEADER.equals(readOptionalString(LogField.HEADER)) || !getFormat().equals(readOptionalString(LogField.ID)))
          close();
        else {
          version = readInt(LogField.VERSION);
          // the casts check the types of the leading records
          final ToolRecord admin = (ToolRecord) readEvent();
          if (readBoolean(LogField.HAS_ACNT)) {
            final AccountRecord account = (AccountRecord) readEvent();
          }
        }
      } catch (Throwable x) {
        close();
      }
    }

   /**
    * Appends records to an existing file without writing a header, since the file is expected to
    * carry one already; a missing file raises an error naming the file.
    */
   public static RecordWriter openAppend(File file) throws DataException {
      if (file.exists())
        try {
          final BinaryEventStore instance = new BinaryEventStore(file, null);
          instance.out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file, true), 10000));
          instance.owner = Thread.currentThread();
          return instance;
        } catch (IOException x) {
          throw new DataException.CreateWriterException(x, "binary");
        }
      throw new DataException.CreateWriterException(null, file.getName());
   }

   /**
    * Writes the header sequence that the reading constructor expects; on a write failure the
    * output is closed before the error is passed on.
    */
   public static RecordWriter create(File file, ToolRecord admin) throws DataException {
      BinaryEventStore  output = null;
      try {
        output = new BinaryEventStore(file, admin);
        output.out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file), 10000));
        output.owner = Thread.currentThread();
        // The assertions in the put methods require owner to be set before this first write.
        output.putStringValue(LogField.HEADER, HEADER);
        output.putStringValue(LogField.ID, output.getFormat());
        output.putInt(LogField.VERSION, VERSION);
        output.writeBlock(admin);
        // writeBlock clears owner in its finally block, so it has to be set again before the next
        // put call.
        output.owner = Thread.currentThread();
        output.putBoolean(LogField.HAS_ACNT, false);
        return output;
      } catch (IOException x) {
        throw new DataException.CreateWriterException(x, "binary");
      } catch (DataException x) {
        output.close();
        throw x;
      }
   }

   /**
    * Returns a reader only if data remains after the header; any error yields null.
    */
   public RecordReader tryOpen(File file) {
      try {
        final BinaryEventStore instance = new BinaryEventStore(file);
        if (instance.hasData())
          return instance;
        instance.close();
      } catch (Throwable _ignored) {/* silent */}
      return null;
   }

   @Override
   public void close() {
      // Nulling the streams makes hasData false and lets close be called more than once.
      if ((out != null || input != null)) {
        synchronized (this) {
          FileUtils.closeQuietly(out);
          FileUtils.closeQuietly(input);
          FileUtils.closeQuietly(zipIn);
          out = null;
          input = null;
          zipIn = null;
        }
      }
    }

   public String getFormat() {
      return "binary";
   }

   @Override
   public int getVersion() {
      return version;
   }

   /**
    * Recursion re-enters the same lock; after each nested call owner is null, so the parent may
    * not make further put calls without setting it again.
    */
   @Override
   public void writeBlock(DataBlock<?> block) throws DataException {
      if (block != null) synchronized (this) {
         owner = Thread.currentThread();
         try {
            putStringValue(LogField.DATA, block.getDisplayName());
            block.write(this);
            // Only blocks reporting isEmpty carry a child count, which readEvent reads under the
            // same condition.
            if (block.isEmpty()) {
               List<DataBlock<?>> children = nonNullChildren(block);
               // Zero is written when there are no children or all of them are null.
               if (children == null)
                  putInt(LogField.EVENTS, 0);
               else {
                  putInt(LogField.EVENTS, children.size());
                  for (final DataBlock<?> sub : children)
                     writeBlock(sub);
               }
            }
          } catch (DataException x) {
            throw new DataException.WriteStructureException(x, block.getTypeName());
          } finally {
            owner = null;
          }
        }
    }

   /**
    * Writes a short length, -1 for null, followed by two bytes per character; the key's code is
    * the maximum length, and longer values are cut. For example, with code 8, "ABCDEFGHIJ" is
    * written as length 8 and "ABCDEFGH".
    */
   @Override
   public void putString(HasCode key, String value) throws DataException {
      assert Thread.currentThread() == owner;
      assert out != null;
      assert key.getCode() > 0;
      assert key.getCode() < Short.MAX_VALUE;
       try {
         int size = value == null ? -1 : value.length();
         if (size > key.getCode())
            value = value.substring(0, size = key.getCode());
         out.writeShort(size);
         byteCount += 2;
         if (size > 0) {
            out.writeChars(value);
            byteCount += 2 * size;
         }
      } catch (Throwable x) {
         throw new DataException.WriteItemException(x, key);
      }
    }

   /**
    * Same truncation rule as putString, but writeBytes keeps only the low byte of each character,
    * so one byte is written per character.
    */
   @Override
   public void putStringValue(HasCode key, String value) throws DataException {
      assert Thread.currentThread() == owner;
      assert out != null;
      assert key.getCode() > 0;
      assert key.getCode() < Short.MAX_VALUE;
       try {
         int size = value == null ? -1 : value.length();
         if (size > key.getCode())
            value = value.substring(0, size = key.getCode());
         out.writeShort(size);
         byteCount += 2;
         if (size > 0) {
            out.writeBytes(value);
            byteCount += size;
         }
      } catch (Throwable x) {
         throw new DataException.WriteItemException(x, key);
      }
    }

   @Override
   public void putBoolean(HasCode key, boolean value) throws DataException {
      assert Thread.currentThread() == owner;
      assert out != null;
      try {
         out.writeByte(value ? 1 : 0);
         byteCount += 1;
      } catch (Throwable x) {
         throw new DataException.WriteItemException(x, key);
      }
    }

   /**
    * Null is written as byte -1, which readBooleanObject maps back to null.
    */
   @Override
   public void putBooleanObject(HasCode key, Boolean value) throws DataException {
      assert Thread.currentThread() == owner;
      assert out != null;
      try {
         if (value == null)
            out.writeByte(-1);
         else
            out.writeByte(value ? 1 : 0);
         byteCount += 1;
      } catch (Throwable x) {
         throw new DataException.WriteItemException(x, key);
      }
    }

   @Override
   public void putByte(HasCode key, byte value) throws DataException {
      assert Thread.currentThread() == owner;
      assert out != null;
      try {
         out.writeByte(value);
         byteCount += 1;
      } catch (Throwable x) {
         throw new DataException.WriteItemException(x, key);
      }
    }

   @Override
   public void putShort(HasCode key, short value) throws DataException {
      assert Thread.currentThread() == owner;
      assert out != null;
      try {
         out.writeShort(value);
         byteCount += 2;
      } catch (Throwable x) {
         throw new DataException.WriteItemException(x, key);
      }
    }

   @Override
   public void putInt(HasCode key, int value) throws DataException {
      assert Thread.currentThread() == owner;
      assert out != null;
      try {
         out.writeInt(value);
         byteCount += 4;
      } catch (Throwable x) {
         throw new DataException.WriteItemException(x, key);
      }
    }

   @Override
   public void putLongValue(HasCode key, long value) throws DataException {
      assert Thread.currentThread() == owner;
      assert out != null;
      try {
         out.writeLong(value);
         byteCount += 8;
      } catch (Throwable x) {
         throw new DataException.WriteItemException(x, key);
      }
    }

   @Override
   public void putLong(HasCode key, long value) throws DataException {
       putLongValue(key, value);
    }

   @Override
   public void putFloat(HasCode key, float value) throws DataException {
      assert Thread.currentThread() == owner;
      assert out != null;
      try {
         out.writeFloat(value);
         byteCount += 4;
      } catch (Throwable x) {
         throw new DataException.WriteItemException(x, key);
      }
    }

   @Override
   public void putDouble(HasCode key, double value) throws DataException {
      assert Thread.currentThread() == owner;
      assert out != null;
      try {
         out.writeDouble(value);
         byteCount += 8;
      } catch (Throwable x) {
         throw new DataException.WriteItemException(x, key);
      }
    }

   /**
    * Writes the ordinal as one byte, or as a short once the enum has 100 or more constants; -1
    * marks null. For example, ordinal 42 of a 10-constant enum is the single byte 42.
    */
   @Override
   public void putEnum(HasCode key, Enum<?> value) throws DataException {
      if (value == null)
         putByte(key, (byte)-1); // marker for null
      else {
         Enum<?>[] constants = enumConstants.get(value.getDeclaringClass());
         if (constants == null) {
            constants =  value.getDeclaringClass().getEnumConstants();
            enumConstants.put(value.getDeclaringClass(), constants);
         }
         assert constants.length < 1000;
         // enums with 100 or more constants are stored as short
         if (constants.length < 100)
            putByte(key, (byte)value.ordinal());
         else
            putShort(key, (short)value.ordinal());
      }
    }

   /**
    * Null and empty arrays both write a count of 0, so both read back as null.
    */
   @Override
   public void putStrings(HasCode key, String[] strings) throws DataException {
      if (strings == null)
         putInt(key, 0);
      else {
         putInt(key, strings.length);
         for (final String text : strings)
            putString(key, text);
      }
    }

   @Override
   public void putStringsOptional(HasCode key, String[] strings) throws DataException {
       putStrings(key, strings);
    }

   @Override
   public void putFloats(HasCode key, float[] values) throws DataException {
      if (values == null)
         putInt(key, 0);
      else {
         putInt(key, values.length);
         for (final float value : values)
            putFloat(key, value);
      }
    }

   @Override
   public void putRawString(HasCode key, String value) throws DataException {
       putStringValue(key, value);
    }

   @Override
   public void putOptionalString(HasCode key, String value) throws DataException {
       putStringValue(key, value);
    }

   @Override
   public void putShorts(HasCode key, short[] values) throws DataException {
      if (values == null)
         putInt(key, 0);
      else {
         putInt(key, values.length);
         for (final short value : values)
            putShort(key, value);
      }
    }

   @Override
   public void putLongs(HasCode key, long[] values) throws DataException {
      if (values == null)
         putInt(key, 0);
      else {
         putInt(key, values.length);
         for (final long value : values)
            putLongValue(key, value);
      }
    }

   /**
    * The fallback argument is not used by this writer.
    */
   @Override
   public void putEnums(HasCode key, Enum<?>[] values, Enum<?> fallback) throws DataException {
      if (values == null)
         putInt(key, 0);
      else {
         putInt(key, values.length);
         for (final Enum<?> value : values)
            putEnum(key, value);
      }
    }

   @Override
   public void putInts(HasCode key, int[] values) throws DataException
   {
      if (values == null)
         putInt(key, 0);
      else {
         putInt(key, values.length);
         for (final int value : values)
            putInt(key, value);
      }
   }

   /**
    * Always false in write mode, because length is -1 there.
    */
   public boolean hasData() {
      return input != null && length > byteCount;
   }

   /**
    * Mirrors writeBlock: it reads the name, asks the registry's prototype to read its fields, and
    * for blocks reporting isEmpty reads the child count and each child recursively; null children
    * are skipped.
    */
   public DataBlock<?> readEvent() throws DataException {
      final String name;
      try {
         name = readOptionalString(LogField.DATA);
      } catch (Throwable x) {
         throw new DataException.ReadStructureException(x);
      }
      // An unknown name fails here before any field is consumed.
      final DataBlock<?> block = SampleRegistry.getInstance().get(name);
      if (block == null)
         throw new DataException.CreateStructureException(null, name);
      try {
         final DataBlock<?> result = block.read(this);
         if (result.isEmpty()) {
            final int nEvents = readInt(LogField.EVENTS);
            final List<DataBlock<?>> children = (List) result.getChildren();
            for (int k = 0; k < nEvents; k++) {
               final DataBlock<?> event = readEvent();
               if (event != null)
                  children.add(event);
            }
         }
         return result;
      } catch (Throwable x) {
         throw new DataException.CreateStructureException(x, name);
      }
   }

   /**
    * Inverse of putString: -1 gives null and 0 gives the empty string; a length above the key's
    * code is rejected, not truncated.
    */
   @Override
   public String readString(HasCode key) throws DataException.ReadItemException {
      assert input != null;
      assert hasData();
      assert key.getCode() > 0;
      assert key.getCode() < Short.MAX_VALUE;
      try {
         final int len = input.readShort();
         byteCount += 2;
         if (len < 0)
            return null;
         if (len == 0)
            return "";
         if (len > key.getCode())
            throw new DataException.ReadItemException(null, key);
         final StringBuilder temp = new StringBuilder(len);
         for (int i = 0; i < len; i++) {
            temp.append(input.readChar());
            byteCount += 2;
         }
         return temp.toString();
      } catch (Throwable x) {
         throw new DataException.ReadItemException(x, key);
      }
    }

   /**
    * Reads one byte per character, as written by putStringValue, widening each one unsigned to a
    * char.
    */
   @Override
   public String readOptionalString(HasCode key) throws DataException.ReadItemException {
      assert input != null;
      assert hasData();
      assert key.getCode() > 0;
      assert key.getCode() < Short.MAX_VALUE;
      try {
         final int len = input.readShort();
         byteCount += 2;
         if (len < 0)
            return null;
         if (len == 0)
            return "";
         if (len > key.getCode())
            throw new DataException.ReadItemException(null, key);
         final StringBuilder temp = new StringBuilder(len);
         for (int i = 0; i < len; i++) {
            temp.append((char)(input.readByte() & 0xFF));
            byteCount += 1;
         }
         return temp.toString();
      } catch (Throwable x) {
         throw new DataException.ReadItemException(x, key);
      }
    }

   @Override
   public boolean readBoolean(HasCode key) throws DataException.ReadItemException {
      assert input != null;
      assert hasData();
      try {
         byteCount += 1;
         return input.readByte() == (byte)1;
      } catch (Throwable x) {
         throw new DataException.ReadItemException(x, key);
      }
    }

   @Override
   public Boolean readBooleanObject(HasCode key) throws DataException.ReadItemException {
      assert input != null;
      assert hasData();
      try {
         byteCount += 1;
         final byte temp = input.readByte();
         // -1 gives null, 1 gives true, and any other byte gives false.
         return temp == -1 ? null : temp == (byte)1;
      } catch (Throwable x) {
         throw new DataException.ReadItemException(x, key);
      }
    }

   @Override
   public byte readByte(HasCode key) throws DataException.ReadItemException {
      assert input != null;
      assert hasData();
      try {
         byteCount += 1;
         return input.readByte();
      } catch (Throwable x) {
         throw new DataException.ReadItemException(x, key);
      }
    }

   @Override
   public short readShort(HasCode key) throws DataException.ReadItemException {
      assert input != null;
      assert hasData();
      try {
         byteCount += 2;
         return input.readShort();
      } catch (Throwable x) {
         throw new DataException.ReadItemException(x, key);
      }
    }

   @Override
   public int readInt(HasCode key) throws DataException.ReadItemException {
      assert input != null;
      assert hasData();
      try {
         byteCount += 4;
         return input.readInt();
      } catch (Throwable x) {
         throw new DataException.ReadItemException(x, key);
      }
    }

   @Override
   public long readLongValue(HasCode key) throws DataException.ReadItemException {
      assert input != null;
      assert hasData();
      try {
         byteCount += 8;
         return input.readLong();
      } catch (Throwable x) {
         throw new DataException.ReadItemException(x, key);
      }
    }

   /**
    * A stored count of 0 returns null rather than an empty array.
    */
   @Override
   public float[] readFloatArray(HasCode key) throws DataException.ReadItemException {
      final int len = checkArrayLength(key, readInt(key), 4);
      if (len == 0)
         return null;
      final float[] temp = new float[len];
      for (int i = 0; i < len; i++)
         temp[i] = readFloat(key);
      return temp;
    }

   @Override
   public String[] readStringArray(HasCode key) throws DataException.ReadItemException {
      final int len = checkArrayLength(key, readInt(key), 2);
      if (len == 0)
         return null;
      final String[] temp = new String[len];
      for (int i = 0; i < len; i++)
         temp[i] = readString(key);
      return temp;
    }

   @Override
   public <E extends Enum<E>> E[] readEnumArray(HasCode key, Class<E> type) throws DataException.ReadItemException {
      // Unlike the other array readers, a count of 0 gives an empty array, not null.
      final int len = checkArrayLength(key, readInt(key), 1);
      //noinspection unchecked
      final E[] result = (E[])Array.newInstance(type, len);
      for (int i = 0; i < len; i++)
         result[i] = readEnum(key, type);
      return result;
    }

   @Override
   public long readLongField(HasCode key) throws DataException.ReadItemException {
       return readLongValue(key);
    }

   @Override
   public float readFloat(HasCode key) throws DataException.ReadItemException {
      assert input != null;
      assert hasData();
      try {
         byteCount += 4;
         return input.readFloat();
      } catch (Throwable x) {
         throw new DataException.ReadItemException(x, key);
      }
    }

   /**
    * Magnitudes of 0.0001 or less become NaN; for example, 0.00005 reads as NaN while 0.5 stays
    * 0.5.
    */
   @Override
   public float readFloatValue(HasCode key) throws DataException.ReadItemException {
       final float temp = readFloat(key);
       return Math.abs(temp) > 0.0001f ? temp : Float.NaN;
   }

   @Override
   public double readDouble(HasCode key) throws DataException.ReadItemException {
      assert input != null;
      assert hasData();
      try {
         byteCount += 8;
         return input.readDouble();
      } catch (Throwable x) {
         throw new DataException.ReadItemException(x, key);
      }
    }

   /**
    * Decodes what putEnum wrote. For enums of 100 or more constants, the first byte is the high
    * half of the short: ordinal 300 was written as bytes 1 and 44, giving (1 << 8) | 44 = 300.
    */
   @Override
   public <E extends Enum<E>> E readEnum(HasCode key, Class<E> type) throws DataException.ReadItemException {
      Enum<?>[] constants = enumConstants.get(type);
      if (constants == null) {
         constants = type.getEnumConstants();
         enumConstants.put(type, constants);
      }
      assert constants.length < 1000;
      int index = readByte(key);
      // A null marker is recognised before the second byte is read, matching the single -1 byte
      // that putEnum writes for null.
      if (index == (byte)-1)
         return null; // marker for null
      if (constants.length >= 100)
         index = (index << 8) | (readByte(key) & 0xFF);
      assert index >= 0;
      // Ordinals outside the current enum are rejected, not mapped.
      if (index < 0 || index >= constants.length)
         throw new DataException.ReadItemException(null, key);
       return type.cast(constants[index]);
    }

   @Override
   public String readRawString(HasCode key) throws DataException.ReadItemException {
       return readOptionalString(key);
    }

   @Override
   public String readText(HasCode key) throws DataException.ReadItemException {
       return readOptionalString(key);
    }

   @Override
   public String readName(HasCode key) throws DataException.ReadItemException {
       return readOptionalString(key);
    }

   @Override
   public short[] readShortArray(HasCode key) throws DataException.ReadItemException {
      final int len = checkArrayLength(key, readInt(key), 2);
      if (len == 0)
         return null;
      final short[] temp = new short[len];
      for (int i = 0; i < len; i++)
         temp[i] = readShort(key);
      return temp;
    }

   @Override
   public String[] readOptionalStringArray(HasCode key) throws DataException.ReadItemException {
       return readStringArray(key);
    }

   @Override
   public long[] readLongArray(HasCode key) throws DataException.ReadItemException {
      final int len = checkArrayLength(key, readInt(key), 8);
      if (len == 0)
         return null;
      final long[] temp = new long[len];
      for (int i = 0; i < len; i++)
         temp[i] = readLongValue(key);
      return temp;
    }

   @Override
   public int[] readIntArray(HasCode key) throws DataException.ReadItemException {
      final int len = checkArrayLength(key, readInt(key), 4);
      if (len == 0)
         return null;
      final int[] temp = new int[len];
      for (int i = 0; i < len; i++)
         temp[i] = readInt(key);
      return temp;
    }

   /**
    * Rejects negative counts and counts whose minimum size exceeds the bytes left; for example,
    * with length 100 and byteCount 90, three longs need 24 bytes and fail. The check is skipped
    * when length is unknown.
    */
   private int checkArrayLength(HasCode key, int len, int elementSize) throws DataException.ReadItemException {
      if (len < 0 || (length >= 0 && (long) len * elementSize > length - byteCount))
         throw new DataException.ReadItemException(null, key);
      return len;
   }

   /**
     * Returns the children of specified block, except null values.
     *
     * Null entries are removed from the block's list; null is returned
     * if the block has no children or none remain.
     */
   public final List<DataBlock<?>> nonNullChildren(DataBlock<?> block) {
      // The block's own list is changed in place; the loop runs backwards so each removal leaves
      // the unvisited indexes intact.
      List<DataBlock<?>> children = (List) block.getChildren();
      if (children == null)
         return null;
      for (int pos = children.size() - 1; pos >= 0; pos--)
         if (children.get(pos) == null)
            children.remove(pos);
      return children.isEmpty() ? null : children;
   }

}
