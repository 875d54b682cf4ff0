/*
 * Binds a MutableString to a config key, persists it as a SharedPreferences string and validates
 * text set through setValueText against an emptiness rule and an optional regular expression.
 * setValueText applies the text, validates it, then notifies; on rejection it restores the old
 * text. The default is the value's text at construction and is what load uses when the key is
 * absent.
 */
package de.evnelia;

import android.content.SharedPreferences;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StringPref extends ConfigEntry {
   public final MutableString value;
   public String defaultValue;
   public boolean allowEmpty = true;
   public Pattern pattern;

   public static StringPref create(ConfigStore owner, MutableString value, ConfigStore.ConfigKey key) {
      return create(owner, value, key, 0);
   }

   public static StringPref create(ConfigStore owner, MutableString value, ConfigStore.ConfigKey key, int cfg) {
      StringPref rc = new StringPref(value, key, owner, cfg, null);
      rc.register(value);
      return rc;
   }

   public StringPref(MutableString value, ConfigStore.ConfigKey key, ConfigStore owner, int cfg, String pattern) {
      super(owner, key, cfg, value);
      this.value = value;
      this.defaultValue = value.text;
      this.setPattern(pattern);
   }

   @Override
   public MutableString getValue() {
      return this.value;
   }

   @Override
   public void setValueText(String text, boolean notify) throws ServiceException {
      String old = this.value.text;
      // Text equal to the current text is skipped with no validation or notification; a null
      // current text always proceeds. With pattern [0-9]+, "12a" fails validate with CNF_STR_REG
      // and the old text is restored.
      if (old == null || !old.equals(text)) {
         try {
            this.value.text = text;
            this.validate();
            if (notify) {
               this.owner.notifyListeners();
            }

         } catch (ServiceException e) {
            // restore the previous text when the new one is rejected
            this.value.text = old;
            throw e;
         }
      }
   }

   /**
    * An invalid expression throws PatternSyntaxException, and the current text is not revalidated
    * against a new pattern.
    */
   public void setPattern(String pattern) {
      this.pattern = pattern == null ? null : Pattern.compile(pattern);
   }

   @Override
   public void load(SharedPreferences prefs) {
      this.value.text = prefs.getString(this.getName(), this.defaultValue);
   }

   @Override
   public void save(SharedPreferences.Editor editor) {
      editor.putString(this.getName(), this.value.text);
   }

   public final void validate() throws ConfigEntryException {
      // Empty text skips the pattern, so with allowEmpty true it passes whatever the pattern;
      // non-empty text must match the whole pattern, not just part of it.
      if (this.value.isEmpty()) {
         if (!this.allowEmpty) {
            throw ConfigEntryException.ConfigEntryErrorCode.CNF_STR_EMP.withArgs(this.getKeyText());
         }
      } else if (this.pattern != null) {
         Matcher m = this.pattern.matcher(this.value.text);
         if (!m.matches()) {
            throw ConfigEntryException.ConfigEntryErrorCode.CNF_STR_REG.withArgs(this.value.text, this.getKeyText(), this.pattern.pattern());
         }
      }

   }
}
