/*
 * Represents one named option of a ConfigStore and wraps a ConfigValue that turns text into a
 * value and back. When the index is above zero, the name joins the key name and the index;
 * getKeyText gives a shorter label for display. Subclasses load and save the entry through
 * SharedPreferences. Toggling enabled notifies this entry's one observer, while setValueText can
 * instead notify every listener of the owning store.
 */
package de.evnelia;

import android.content.SharedPreferences;

import de.garrotec.mc.R;

public abstract class ConfigEntry {

  /**
   * Error codes map to Android string resource ids, and withArgs builds an exception that carries
   * format arguments but no cause.
   */
  public final static class ConfigEntryException extends ServiceException {

    public enum ConfigEntryErrorCode implements AppException.ErrorCode {
      CNF_STR_REG(R.string.FXA_CNF_STR_REG),
      CNF_STR_EMP(R.string.FXA_CNF_STR_EMP),
      CNF_NUM_LIM(R.string.FXA_CNF_NUM_LIM),
      CNF_FILE_NEX(R.string.FXA_CNF_FILE_NEX),
      CNF_FILE_CRD(R.string.FXA_CNF_FILE_CRD);
      public final int resourceId;


      private ConfigEntryErrorCode(final int resourceId) {
        this.resourceId = resourceId;
      }


      @Override
      public int getResourceId() {
        return this.resourceId;
      }


      public ConfigEntryException withArgs(final Object... args) {
        return new ConfigEntryException(this, args);
      }
    }


    public ConfigEntryException(final ConfigEntryErrorCode code, final Object... args) {
      super(code, null, args);
    }
  }

  public final ConfigStore owner;
  /**
   * Only one observer can be attached at a time, and it is called only when setEnabled actually
   * flips the flag.
   */
  public ConfigObserver observer;
  public final int index;
  public final ConfigStore.ConfigKey keyType;
  public final String name;
  public final ConfigValue configValue;
  public boolean enabled, changed;

  public ConfigEntry(final ConfigStore owner, final ConfigStore.ConfigKey key, final ConfigValue value) {
    this(owner, key.name(), key, 0, value);
  }


  /**
   * Name example: key FOO with index 2 gives "FOO2", while index 0 or a negative index gives
   * "FOO".
   */
  public ConfigEntry(final ConfigStore owner, final ConfigStore.ConfigKey key, final int index, final ConfigValue value) {
    this(owner, (index > 0) ? key.name() + index : key.name(), key, index, value);
  }


  public ConfigEntry(final ConfigStore owner, final String name, final ConfigValue value) {
    this(owner, name, null, 0, value);
  }


  /**
   * A null or empty name is caught only by an assert. Each entry starts enabled and not changed.
   */
  public ConfigEntry(final ConfigStore owner, final String name, final ConfigStore.ConfigKey key, int index, final ConfigValue value) {
    assert !FileUtils.isNullOrEmpty(name);
    this.configValue = value;
    this.owner = owner;
    this.name = name;
    this.keyType = key;
    this.index = index;
    this.enabled = true;
    this.changed = false;
  }


  public final String getName() {
    return this.name;
  }


  /**
   * Without a key type, the name is returned unchanged. Otherwise " index" is appended and the
   * text is cut at its first newline when that newline is past position 0. Example: key
   * "Limit\nkm" with index 3 becomes "Limit\nkm 3", and the result is "Limit".
   */
  public final String getKeyText() {
    if (this.keyType == null) {
      return this.name;
    }
    String key = this.keyType.getKey();
    if (this.index > 0) {
      key += (" " + this.index);
    }
    int pos = StringUtils.indexOf(key, '\n');
    if (pos > 0) {
      key = key.substring(0, pos);
    }
    return key;
  }


  public final boolean isEnabled() {
    return this.enabled;
  }


  /**
   * The early return means the observer fires only on a real transition. The observer is read into
   * a local variable before the null check.
   */
  public final void setEnabled(final boolean enabled) {
    if (this.enabled == enabled) {
      return;
    }
    this.enabled = enabled;
    ConfigObserver task = this.observer;
    if (task != null) {
      task.perform();
    }
  }


  public final boolean isChanged() {
    return changed;
  }


  public ConfigValue getValue() {
    return configValue;
  }


  public String getValueText() {
    return this.configValue.getText();
  }


  /**
   * With notify set to true, every listener of the owning store is told, not only those interested
   * in this entry.
   */
  public void setValueText(String valueText, boolean notify) throws ServiceException {
    this.configValue.setText(valueText);
    if (notify) {
      owner.notifyListeners();
    }
  }


  /**
   * Delegates to the owner, which appends this entry to its list so that loadAll and saveAll reach
   * it.
   */
  public void register(ConfigValue value) {
    this.owner.register(this, value);
  }


  public abstract void load(SharedPreferences prefs);


  public abstract void save(SharedPreferences.Editor editor);
}
