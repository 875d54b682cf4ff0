/*
 * Holds an int behind the double-based DoubleConfigValue interface, converting text through an
 * optional NumberFormat. Parse failures become ConfigException PARSE_INT, which Lombok's
 * @SneakyThrows lets escape without a throws clause.
 */
package de.evnelia;

import java.text.NumberFormat;
import java.text.ParseException;

import lombok.SneakyThrows;

public final class IntValue extends DoubleConfigValue {
   public int value;
   public NumberFormat formatter = null;

   public IntValue(int value) {
      this.setValue(value);
   }

   @Override
   public void set(double val) {
      // The cast truncates toward zero: 3.9 gives 3 and -3.9 gives -3; NaN gives 0, and values
      // past the int range clamp to Integer.MIN_VALUE or Integer.MAX_VALUE.
      this.value = (int)val;
   }

   @Override
   public double getValue() {
      return this.value;
   }

   public void setValue(int value) {
      this.value = value;
   }

   @Override
   public String toString() {
      return Integer.toString(this.value);
   }

   @Override
   public String describe() {
      return Integer.toString(this.value);
   }

   @Override
   @SneakyThrows
   public void set(String text) {
      try {
         // No trimming here, unlike parsePlain, so " 5" fails.
         this.value = Integer.parseInt(text);
      } catch (NumberFormatException e) {
         throw ConfigException.ConfigErrorCode.PARSE_INT.withCause(e, new Object[]{text});
      }
   }

   @Override
   public String getText() {
      return this.formatter != null ? this.formatter.format(this.value) : Integer.toString(this.value);
   }

   @Override
   @SneakyThrows
   public void setText(String text) {
      // Text that FileUtils.isNullOrEmpty accepts resets the value to 0 instead of failing.
      if (FileUtils.isNullOrEmpty(text)) {
         this.value = 0;
      } else if (this.formatter == null) {
         this.parsePlain(text);
      } else {
         try {
            // NumberFormat.parse reads from the start and may stop early, so "12abc" gives 12, and
            // intValue truncates a parsed 3.7 to 3.
            Number num = this.formatter.parse(text);
            this.value = num.intValue();
         } catch (ParseException e) {
            throw ConfigException.ConfigErrorCode.PARSE_INT.withCause(e, new Object[]{text});
         }
      }
   }

   public final void parsePlain(String s) throws ConfigException {
      try {
         this.value = Integer.parseInt(s.trim());
      } catch (Throwable e) {
         throw ConfigException.ConfigErrorCode.PARSE_INT.withCause(e, new Object[]{s});
      }
   }
}
