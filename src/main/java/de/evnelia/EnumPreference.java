/*
 * Stores the selected index of an EnumSetting in SharedPreferences under the entry's name. create
 * first copies the setting's current index into defaultValue and then registers the setting, so
 * the index held at creation becomes the fallback for load.
 */
package de.evnelia;

import android.content.SharedPreferences;

/**
 * Einstellwert, der einen Enum zur Auswahl bereithält.
 *
 */
public final class EnumPreference<T extends EnumSetting.Option> extends ConfigEntry {

    public final EnumSetting<T> setting;
    public int                  defaultValue;

    public EnumPreference( final EnumSetting<T> setting, final ConfigStore.ConfigKey key, final ConfigStore owner ) {
        super(owner, key, setting);
        this.setting = setting;
    }

    public static <T extends EnumSetting.Option> EnumPreference<T> create( final ConfigStore owner, final EnumSetting<T> setting, final ConfigStore.ConfigKey key ) {

        final EnumPreference<T> config = new EnumPreference<>(setting, key, owner);
        config.applySetting(setting);
        config.register(setting);

        return config;

    }

    @Override
    public EnumSetting<T> getValue( ) {
        return setting;
    }

    @Override
    public String getValueText( ) {
        return setting.getText();
    }

    @Override
    public void setValueText( final String value, final boolean notify ) {
        // The text is matched against option keys; an unknown key selects index 0.
        setting.setText(value);
        if( notify )
            owner.notifyListeners();
    }

    @Override
    public void load( final SharedPreferences settings ) {
        int index;
        try {
            // A value stored under another type makes getInt throw, and the index then becomes 0;
            // select also falls back to 0 for an out-of-range index, such as 7 with three options.
            index = settings.getInt(getName(), defaultValue);
        }
        catch( Throwable ex ) {
            index = 0;
        }
        setting.select(index);
    }

    @Override
    public void save( final SharedPreferences.Editor edit ) {
        edit.putInt(getName(), setting.getIndex());
    }

    public final void applySetting( final EnumSetting<T> value ) {
        setting.select(value.getIndex());
        defaultValue = value.getIndex();
    }

}
