/*
 * A RecordReader that supplies no data: every numeric read gives zero, readBoolean gives false,
 * every string, array and boxed read gives null, and enum reads give the first constant. Fields
 * built purely from these reads therefore come out zeroed. It reports version 53, above the 46
 * that BatteryStatus checks, so that constructor still reads its power-save flag here and gets
 * false. close has nothing to release.
 */
package de.evnelia;

public final class DefaultValues implements RecordReader {
   @Override
   public int getVersion() {
      return 53;
   }

   @Override
   public void close() {
   }

   @Override
   public String readString(Common.HasCode key) {
      return null;
   }

   @Override
   public String readOptionalString(Common.HasCode key) {
      return null;
   }

   @Override
   public boolean readBoolean(Common.HasCode key) {
      return false;
   }

   /**
    * Gives null rather than Boolean.FALSE, unlike readBoolean.
    */
   @Override
   public Boolean readBooleanObject(Common.HasCode key) {
      return null;
   }

   @Override
   public byte readByte(Common.HasCode key) {
      return 0;
   }

   @Override
   public short readShort(Common.HasCode key) {
      return 0;
   }

   @Override
   public int readInt(Common.HasCode key) {
      return 0;
   }

   @Override
   public long readLongValue(Common.HasCode key) {
      return 0L;
   }

   @Override
   public float[] readFloatArray(Common.HasCode key) {
      return null;
   }

   @Override
   public String[] readStringArray(Common.HasCode key) {
      return null;
   }

   @Override
   public <E extends Enum<E>> E[] readEnumArray(Common.HasCode key, Class<E> enumClass) {
      return null;
   }

   @Override
   public long readLongField(Common.HasCode key) {
      return 0L;
   }

   @Override
   public float readFloat(Common.HasCode key) {
      return 0.0F;
   }

   @Override
   public float readFloatValue(Common.HasCode key) {
      return 0.0F;
   }

   @Override
   public double readDouble(Common.HasCode key) {
      return 0.0D;
   }

   // defaults to the first constant of the enum
   @Override
   public <E extends Enum<E>> E readEnum(Common.HasCode key, Class<E> enumClass) {
      // Precondition: the enum must declare at least one constant, otherwise indexing the empty
      // array throws ArrayIndexOutOfBoundsException.
      return enumClass.getEnumConstants()[0];
   }

   @Override
   public String readRawString(Common.HasCode key) {
      return null;
   }

   @Override
   public String readText(Common.HasCode key) {
      return null;
   }

   @Override
   public String readName(Common.HasCode key) {
      return null;
   }

   @Override
   public short[] readShortArray(Common.HasCode key) {
      return null;
   }

   @Override
   public String[] readOptionalStringArray(Common.HasCode key) {
      return null;
   }

   @Override
   public long[] readLongArray(Common.HasCode key) {
      return null;
   }

   @Override
   public int[] readIntArray(Common.HasCode key) {
      return null;
   }
}
