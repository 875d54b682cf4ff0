/*
 * Persists a FileSetting as a path string in SharedPreferences. The constructor keeps the
 * setting's file at that moment, which serves as the default path when nothing is stored.
 * setValueText stores the canonical form of a new path, and save writes the setting's absolute
 * path back.
 */
package de.evnelia;

import android.content.SharedPreferences;

import java.io.File;
import java.io.IOException;

/**
 * Einstellung für einen Datei-Pfad
 *
 */
public final class FilePreference extends ConfigEntry {

    public final FileSetting setting;
    public File              file;

    public FilePreference( final FileSetting setting, final boolean directory, final ConfigStore.ConfigKey key, final ConfigStore owner, final String extension ) {

        super(owner, key, 0, setting);
        this.setting = setting;
        // getFile substitutes the app data directory when the setting holds no file, so in that
        // case this default is that directory.
        this.file = setting.getFile();

    }

    public static FilePreference create( ConfigStore owner, final FileSetting setting, final ConfigStore.ConfigKey key, final boolean directory, final String extension ) {

        final FilePreference config = new FilePreference(setting, directory, key, owner, extension);
        config.register(setting);

        return config;

    }

    @Override
    public FileSetting getValue( ) {
        return setting;
    }

    @Override
    public void setValueText( final String value, final boolean notify ) {

        final File current = setting.getFile();
        final File pref = new File(value);
        if( current == null || !current.equals(pref) ) {
            try {
                // The canonical form resolves "." and ".." segments; if the I/O this needs fails,
                // the absolute path is used instead.
                setting.setFile(pref.getCanonicalFile());
            }
            catch( IOException ex ) {
                setting.setFile(pref.getAbsoluteFile());
            }
            // Listeners are notified only when the path actually changed and notify is set.
            if( notify )
                owner.notifyListeners();
        }

    }

    @Override
    public void load( final SharedPreferences settings ) {
        setting.set(settings.getString(getName(), file == null ? null : file.getAbsolutePath()));
    }

    @Override
    public void save( final SharedPreferences.Editor edit ) {
        edit.putString(getName(), setting.describe());
    }

}
