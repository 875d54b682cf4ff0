/*
 * Binds a DoubleConfigValue to a config key with an inclusive range, persists it to
 * SharedPreferences as a float and notifies the owning store's listeners when text input changes
 * it. Each create factory builds the entry and registers the value. Without explicit limits the
 * range is -Double.MAX_VALUE to Double.MAX_VALUE, which admits every finite number but rejects
 * infinities. The default is taken from the value at construction and is what load falls back on.
 */
package de.evnelia;

import android.content.SharedPreferences;

public final class DoublePref extends ConfigEntry {
   public final DoubleConfigValue value;
   public final double maxValue;
   public final double minValue;
   public final double defaultValue;

   public static DoublePref create(ConfigStore owner, DoubleConfigValue value, ConfigStore.ConfigKey name) {
      DoublePref rc = new DoublePref(value, name, owner, -Double.MAX_VALUE, Double.MAX_VALUE);
      rc.register(value);
      return rc;
   }

   public static DoublePref create(ConfigStore owner, DoubleConfigValue value, ConfigStore.ConfigKey key, double minValue, double maxValue) {
      DoublePref rc = new DoublePref(value, key, owner, minValue, maxValue);
      rc.register(value);
      return rc;
   }

   public DoublePref(DoubleConfigValue value, ConfigStore.ConfigKey key, ConfigStore owner, double minValue, double maxValue) {
      super(owner, key, value);
      this.value = value;
      this.minValue = minValue;
      this.maxValue = maxValue;
      this.defaultValue = value.getValue();
   }

   public DoublePref(DoubleConfigValue value, String key, ConfigStore owner, double minValue, double maxValue) {
      super(owner, key, value);
      this.value = value;
      this.minValue = minValue;
      this.maxValue = maxValue;
      this.defaultValue = value.getValue();
   }

   public static DoublePref create(ConfigStore owner, DoubleConfigValue value, String name) {
      DoublePref rc = new DoublePref(value, name, owner, -Double.MAX_VALUE, Double.MAX_VALUE);
      rc.register(value);
      return rc;
   }

   @Override
   public DoubleConfigValue getValue() {
      return this.value;
   }

   @Override
   public void setValueText(String text, boolean notify) throws ServiceException {
      // The old value is kept so a ServiceException from setText or the range check can put it
      // back. The range is checked only when the value changed: with range 0 to 10, text "12"
      // yields 12, throws CNF_NUM_LIM and restores the old value, while text equal to the current
      // value passes with no check and no notification.
      double old = this.value.getValue();

      try {
         this.value.setText(text);
         double val = this.value.getValue();
         if (val != old) {
            if (!(val < this.minValue) && !(val > this.maxValue)) {
               if (notify) {
                  this.owner.notifyListeners();
               }

            } else {
               throw ConfigEntryException.ConfigEntryErrorCode.CNF_NUM_LIM.withArgs(val, this.getKeyText(), this.minValue, this.maxValue);
            }
         }
      } catch (ServiceException e) {
         // restore the previous value when the new one is rejected
         this.value.set(old);
         throw e;
      }
   }

   @Override
   public void load(SharedPreferences prefs) {
      try {
         // Stored as a float, so precision is lost: 0.1 comes back as about 0.10000000149. An
         // entry of another type makes getFloat throw ClassCastException, caught below to reset to
         // the default. The loaded value is not range-checked.
         this.value.set(prefs.getFloat(this.getName(), (float)this.defaultValue));
      } catch (Throwable e) {
         this.value.set(this.defaultValue);
      }

   }

   @Override
   public void save(SharedPreferences.Editor editor) {
      editor.putFloat(this.getName(), (float)this.value.getValue());
   }
}
