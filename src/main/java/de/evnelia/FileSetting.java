/*
 * Holds a File whose null value is replaced by the app data directory, either when set is called
 * with null or lazily by ensureFile before describe and getFile read it, so readers see the
 * fallback instead of null.
 */
package de.evnelia;

import java.io.File;

public final class FileSetting extends ConfigValue {

    public File file;

    public FileSetting( final File file ) {
        this.file = file;
    }

    @Override
    public String toString( ) {
        return describe();
    }

    @Override
    public void set( String value ) {
        this.file = value == null ? AppBase.getAppDataDir() : new File(value);
    }

    @Override
    public String describe( ) {
        ensureFile();
        return file.getAbsolutePath();
    }

    public void setFile( File file ) {
        this.file = file == null ? AppBase.getAppDataDir() : file;
    }

    public File getFile( ) {
        ensureFile();
        return file;
    }

    public final void ensureFile( ) {
        if( file == null )
            file = AppBase.getAppDataDir();
    }

}
