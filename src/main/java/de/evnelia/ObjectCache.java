package de.evnelia;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public final class ObjectCache
    {
    public final File      file;

    public ObjectCache( String name )
        {
        file = new File( AppContext.getDataDir(), name );
        }

    /**
     * maxAge is in milliseconds, compared with the file's last modification time. Expiry is only
     * checked here, when the cache is constructed.
     */
    public ObjectCache( String name, long maxAge )
        {
        file = new File( AppContext.getDataDir(), name );
        if( exists() && System.currentTimeMillis() - file.lastModified() > maxAge )
            delete();
        }

    public boolean exists()
        {
        return file.exists();
        }

    public void delete()
        {
        file.delete();
        }

    public void writeObject( Object o )
        {
        // Writing null keeps the previously cached file untouched.
        if( o == null ) return; // Don't write null objects

        // Locking on this only orders writes made through the same instance. Reads are not locked.
        synchronized( this )
            {
            ObjectOutputStream out = null;

            try
                {
                // FileOutputStream truncates the file. A failure is only logged and can leave a
                // partly written file.
                out = new ObjectOutputStream( new BufferedOutputStream( new FileOutputStream(file)));
                out.writeObject( o );
                }
            catch( Throwable ex )
                { Logger.error( "NCsysHlpSerialData", ex ); }
            finally { FileUtils.closeQuietly(out); }
            }
        }

    public Object readObject()
        {
        if( !file.exists() ) return null;

        ObjectInputStream   input = null;
        FileInputStream     stream = null;

        try
            {
            input = new ObjectInputStream( new BufferedInputStream(stream = new FileInputStream(file)));
            // An empty or truncated file ends in EOFException and yields null without logging.
            // Other errors are logged at info level and also yield null.
            return input.readObject();
            }
        catch( EOFException forOldData )
            { return null; }
        catch( Throwable ex )
            { Logger.info( "NCsysHlpSerialData", ex ); }
        finally { FileUtils.closeQuietly( input ); FileUtils.closeQuietly( stream ); }

        return null;
        }

/**
 Gets the cached object from the internal cache and casts it to the specified class. This method uses
 the class object to convert objects from the cache.

 @param clazz The expected class of the cache object. If the cache object is of a different class or if
 the object has not been cached yet, this method will return null.

 @return An object of the desired class.
*/
public <T> T readObjectAs( Class<T> clazz )
    {
    if( !file.exists() ) return null;

    ObjectInputStream   input = null;
    FileInputStream     stream = null;

    try
        {
        input = new ObjectInputStream( new BufferedInputStream(stream = new FileInputStream(file)));
        // If the stored object is of another class, cast() throws. That is logged and null is
        // returned.
        return clazz.cast( input.readObject() );
        }
    catch( EOFException forOldData )
        { return null; }
    catch( Throwable ex )
        { Logger.info( "NCsysHlpSerialData", ex ); }
    finally { FileUtils.closeQuietly( input ); FileUtils.closeQuietly( stream ); }

    return null;
    }
    }
