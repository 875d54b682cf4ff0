/*
 * Binds a BooleanValue to a SharedPreferences key taken from getName(). load reads the key and
 * falls back to the default, save writes it back, and text edits notify the owner's listeners when
 * they change the value.
 */
package de.evnelia;

import android.content.SharedPreferences;

public final class BooleanPreference extends ConfigEntry {
    public final boolean defaultValue;
    public final BooleanValue value;

    public static BooleanPreference create(ConfigStore owner, BooleanValue defaultValue, ConfigStore.ConfigKey key) {
        BooleanPreference entry = new BooleanPreference(defaultValue, key, owner);
        entry.register(defaultValue);
        return entry;
    }

    public BooleanPreference(BooleanValue defaultValue, ConfigStore.ConfigKey key, ConfigStore owner) {
        super(owner, key, defaultValue);
        this.value = defaultValue;
        // Keeps a copy of the starting boolean, because later edits change the BooleanValue object
        // that this entry holds.
        this.defaultValue = defaultValue.value;
    }

    @Override
    public BooleanValue getValue() {
        return this.value;
    }

    @Override
    public void setValueText(String text, boolean save) {
        boolean oldValue = this.value.value;
        this.value.setText(text);
        // Listeners hear only saved changes: going from false to "TRUE" with save set notifies
        // them, while unchanged text or save off does not. A failed parse throws before this
        // check.
        if (save && oldValue != this.value.value) {
            this.owner.notifyListeners();
        }
    }

    @Override
    public void load(SharedPreferences prefs) {
        try {
            this.value.value = prefs.getBoolean(getName(), this.defaultValue);
        } catch (Throwable th) {
            this.value.value = this.defaultValue;
        }
    }

    @Override
    public void save(SharedPreferences.Editor editor) {
        editor.putBoolean(getName(), this.value.value);
    }
}
