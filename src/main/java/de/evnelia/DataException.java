/*
 * Forms an unchecked hierarchy for record input and output. Each subclass builds its message from
 * a fixed phrase plus the field key, block type or file name, and keeps the underlying failure as
 * the cause. Catching ReadItemException also catches FieldException, and catching DataException
 * catches all of them.
 */
package de.evnelia;

/**
 * A failure while reading or writing records. Unchecked: the put methods of RecordWriter and the
 * write methods of the records declare none, and every read passes it on.
 */
public class DataException extends RuntimeException {

   public DataException(String message, Throwable cause) {
      super(message, cause);
   }

   /** A field could not be read. */
   public static class ReadItemException extends DataException {
      public ReadItemException(Throwable cause, Common.HasCode key) {
         // The key enters the message through string concatenation, so its toString() decides the
         // text, and a null key prints as null.
         super("read " + key, cause);
      }

      /** A field holds a value that its record cannot take. */
      public static class FieldException extends ReadItemException {
         public FieldException(Throwable cause, Common.HasCode key) {
            super(cause, key);
         }
      }
   }

   /** A field could not be written. */
   public static class WriteItemException extends DataException {
      public WriteItemException(Throwable cause, Common.HasCode key) {
         super("write " + key, cause);
      }
   }

   /** The file could not be opened for writing. */
   public static class CreateWriterException extends DataException {
      public CreateWriterException(Throwable cause, String name) {
         super("create writer " + name, cause);
      }
   }

   /** A block could not be written. */
   public static class WriteStructureException extends DataException {
      /**
       * The cause must itself be a DataException, so a block failure always wraps another
       * exception from this hierarchy, such as a WriteItemException.
       */
      public WriteStructureException(DataException cause, String typeName) {
         super("write block " + typeName, cause);
      }
   }

   /** The name of the next block could not be read. */
   public static class ReadStructureException extends DataException {
      public ReadStructureException(Throwable cause) {
         super("read block", cause);
      }
   }

   /** The block of this name is unknown or could not be read. */
   public static class CreateStructureException extends DataException {
      public CreateStructureException(Throwable cause, String name) {
         super("read block " + name, cause);
      }
   }
}
