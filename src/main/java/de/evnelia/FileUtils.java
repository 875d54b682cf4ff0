package de.evnelia;

import android.os.NetworkOnMainThreadException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 File related functions.
*/
public final class FileUtils
{
    /** A charset instance for UTF-8 encoding. */
    public  static final Charset UTF8 = Charset.forName( "UTF-8" );

/**
 Returns true if the specified string is null or empty.
*/
public static boolean isNullOrEmpty( String s )
    {
    return s == null || s.length() == 0;
    }

/**
 Reports whether the specified string consists of whitespace characters only.
 The following characters are treated as whitespace: space, TAB, newline
 character and carriage return.

 @param s A string or null.

 @return True if the argument is null, the empty string, or a string with only whitespace characters; return
         false if the string contains at least one character that is not whitespace.
*/
public static boolean isBlank( String s )
    {
    // A negative index means no character outside space, TAB, newline and carriage return was
    // found.
    return s == null || StringUtils.indexOfFirstNotIn( s, " \t\n\r" ) < 0;
    }

/**
 Returns true if the specified Java array is null or empty.

 @param a The Array to check or null.

 @return True if the argument is null or a zero-length array; return false if there is at least one item in the array.
*/
public static boolean isEmptyArray( Object a[] )
    {
    return a == null || a.length == 0;
    }

/**
 Sleeps the current thread for the specified time of milliseconds.

 This method is a replacement for Thread.sleep() that prevents polluting the code with exception
 handlers and to centrate all interrupt handling to a single location.

 If the thread gets interrupted, the interrupt flag of the current thread is set again, see {@link
 java.lang.Thread#interrupt()}.

 @param ms Time to sleep
 @see   Thread#sleep(long)
 @see   java.lang.Thread#interrupt()
 */
public static void sleep( int ms )
    {
    // Restoring the interrupt flag lets callers further up still see the interruption. The rest of
    // the sleep time is not made up.
    try
        {
        Thread.sleep( ms );
        }
    catch( InterruptedException exInterrupt )
        { Thread.currentThread().interrupt(); }
    }

/**
 Closes an object implementing the Closable interface. Errors are ignored; if closing is not allowed on the
 current thread, the object is closed on a new thread.

 @param closeable A Closeable object or null.
*/
public static void closeQuietly( final Closeable closeable )
    {
    // A null argument is accepted, so callers can close in a finally block without checking first.
    if( closeable == null ) return;

    try
        { closeable.close(); }
    catch( Throwable error )
        {
        // Android throws this when a stream is closed on the main thread and the close needs
        // network I/O. The retry closes it on a new thread. Any other error is dropped.
        if( error instanceof NetworkOnMainThreadException )
            new Thread( "FXtools.close()" )
                { public void run() { closeQuietly( closeable ); }}.start();
        }
    }

/**
 Converts a stack trace to a string.

 @param error   An exception object
*/
public static String stackTraceToString( Throwable error )
    {
    // The writer is never closed. A StringWriter holds no external resource.
    final StringWriter   s = new StringWriter( 1000 );
    final PrintWriter    p = new PrintWriter( s );

    error.printStackTrace( p );
    return s.toString();
    }

/**
 Describes the specified {@code Throwable} object and returns the description as a string.

 This method will invoke {@code error.toString()} to get the primary description. If the throwable has a non-empty
 description string, and the generated description does not contain this string, then the description of the
 throwable will be appended to the generated string. If the specified {@code Throwable} object is a {@link
 ServiceException}, the {@link ServiceException#describe()} method is used generate the description.

 @param error A {@code Throwable} object or null.

 @return A string describing the specified throwable object or null, if the error object was null.
*/
public static String describeThrowable( Throwable error )
    {
    if( error == null ) return null;

    if( error instanceof ServiceException ) return ((ServiceException) error).buildMessage();

    String  result;
    String  message;

    result = error.toString();
    message = error.getMessage();

    // Throwable.toString() already appends a non-null message, as in "java.io.IOException: disk
    // full". The contains() check keeps it from appearing twice. It only appends when a subclass
    // overrides toString().
    if( !isNullOrEmpty(message) && !result.contains(message) )
        result += ": " + message;

    return result;
    }

/**
 Converts a path to a path relative to the given directory. At most two backwards going references "../" are
 allowed in the relative path.

 @param base A path to a directory. If this path is empty or null, then the cache directory is used.

 @param abspath The path to convert to the relative path to the base.

 @return A relative path (relative to the base directory) or the original path, if the path cannot be relativated.
*/
public static String relativePath( final String base, final String abspath )
    {
    return relativePathLimited( base, abspath, 2 );
    }

/**
 Converts a path to a path relative to the given directory. The maximum number of backwards going references
 "../", that is allowed in the relative path, is given in the third argument.

 The returned string will be a relative path (eg. ../a.png or b/c.png). If more backwards going references would
 be needed, or if both paths start with different drive letters, then the path is returned unmodified.

 @param base A path to a directory. If this path is empty or null, then the cache directory is used.

 @param abspath The path to convert to the relative path to the base.

 @param maxbwd Maximum number of backwards going references allowed in the resulting path.

 @return A relative path (relative to the base directory) or the original path, if the path cannot be relativated.
*/
public static String relativePathLimited( String base, final String abspath, final int maxbwd )
    {
    // A null or empty base falls back to the cache directory, so only abspath must be non-empty.
    if( isNullOrEmpty(base) ) base = AppBase.getAppDataDir().getAbsolutePath();

    assert !isNullOrEmpty( base ) && !isNullOrEmpty( abspath );

    // Paths on different drive letters, such as "C:\a" and "D:\b", have no relative form. The
    // check is case-sensitive, so "c:" and "C:" count as different drives.
    if( base.length() >= 2 && abspath.length() >= 2 &&
        base.charAt(1) == ':' && abspath.charAt(1) == ':' &&
        base.charAt(0) != abspath.charAt(0) )
        return abspath;

    // At most one trailing separator is stripped from the base before it is split.
    final int   base_slash = "\\/".indexOf( base.charAt(base.length() - 1) );
    if( base_slash >= 0 ) base = base.substring( 0, base.length() - 1 );

    final    NullableArray<String> bnames = StringUtils.split( base, "\\/" );
    final NullableArray<String> cnames = StringUtils.split( abspath, "\\/" );
    // True when abspath ends with a separator. It is used below to put the trailing separator
    // back.
    final boolean               isdir = StringUtils.lastIndexOfAny( abspath, "\\/" ) == abspath.length() - 1;
    int                         bstart;

    /*  Determine the maximum index, the base and the canonical can share  */
    for( bstart = 0;
         bstart < Math.min( bnames.size(), cnames.size() - 1 ) && bnames.get(bstart).equals( cnames.get(bstart) );
         bstart++ );

    /*  If too many backwards going references would be needed, then return unmodified  */
    if( bnames.size() - bstart > maxbwd ) return abspath;

    /*  Otherwise create a relative path by adding some "../" for the remaining base parts  */
    final StringBuilder r = new StringBuilder( 1000 );

    // Each base component after the shared prefix needs one "..". Example: base components [a, b,
    // c] and path components [a, x, f.png] share one component. The result is "../../x/f.png",
    // allowed because 2 <= maxbwd.
    for( int x = bnames.size() - bstart; x > 0; x-- )
        { r.append( ".." ).append( File.separatorChar );}

    // All path components except the last are written as directories. The result always uses
    // File.separatorChar, whatever separators the input used.
    for( int x = bstart; x < cnames.size() - 1; x++ )
        r.append( cnames.get(x) ).append( File.separatorChar );

    // If the last component is empty, nothing more is appended, and the path ends with the
    // separator the loop wrote.
    if( !cnames.last().isEmpty() )
        {
        r.append( cnames.last() );
        if( isdir ) r.append( File.separatorChar );
        }

    return r.toString();
    }

/**
 Creates a new file instance with a new file extension.

 The dirname and the file name will be the same as in the input file, only the file extension (and the dot before the
 file extension) will be replaced or appended.

 @param file A valid file object or null.
 @param newext A file extension (without any path information) or null, if the method should remove the file extension.

 @return A file object referencing the same path as the {@code file} argument, but with the given file extension or
 without any file extension. If the input file object was null, then null will be returned.
*/
public static File withExtension( File file, String newext )
    {
    if( file == null ) return null;

    // getParent() is null for a bare file name, so the new file then has no directory part either.
    final String parent = file.getParent();
    String s = file.getName(), name;
    // Only the last dot of the name counts. "a.tar.gz" with "zip" becomes "a.tar.zip", and
    // ".profile" with "zip" becomes ".zip".
    int p = s.lastIndexOf( '.' );

    name = p >= 0 ? s.substring( 0, p ) : s;
    // The extension is accepted with or without its leading dot. A null or empty newext just
    // removes the old one.
    if( !isNullOrEmpty( newext ) )
        name += newext.charAt(0) == '.' ? newext : '.' + newext;

    return parent == null ? new File( name ) : new File( parent, name );
    }

/**
 Returns a list of all files in a specific directory, that match the requested file name pattern.

 @param dirname A directory name to search for files matching the given pattern.

 @param pattern If this argument is non-null and not empty, then it is used as a regular expression, in which every
 "*" matches any string without the characters ",", "<", ">", "*", "?", "\"" and "'", and every "$" is escaped.
 A file name matches, if the expression matches an end part of the file name.

 @param recurse If this argument is true, then this method will not only search for matching files in the specified
 directory, but also for matching files in all its subdirectories.

 @return A list containing the matching files.
*/
public static ArrayList<File> searchFiles( String dirname, String pattern, boolean recurse )
    {
    Pattern             f = null;
    ArrayList<File> r = new ArrayList<File>();

    if( !isNullOrEmpty(pattern) )
        {
        String regex;

        // Only "*" and "$" are rewritten. Other characters keep their regex meaning, so "." in the
        // pattern matches any character.
        if( (regex = pattern.replaceAll( "\\*", "[^,<>\\*\\?\"']*" )).indexOf('$') >= 0 )
            {
            final StringBuilder r2 = new StringBuilder( regex.length() + 100 );

            for( int x = 0; x < regex.length(); x++ )
                {
                final char c = regex.charAt(x);
                // Escaping "$" makes it match literally instead of anchoring the end. The class
                // inserted for "*" contains no "$", so escaping after the replacement is safe.
                if( c == '$' ) r2.append('\\');
                r2.append(c);
                }

            regex = r2.toString();
            }

        // An invalid pattern throws PatternSyntaxException here, and it is not caught.
        f = Pattern.compile( regex );
        }

    final long  t0 = System.currentTimeMillis();
    final boolean verbose = AppContext.isLoggingEnabled();

    try
        { r = collectFiles( r, new File( dirname ), recurse, f, false ); }
    catch( IOException error )
        { Logger.warning( "FXtools", describeThrowable( error ) ); }
    finally
        {
        final long dt = System.currentTimeMillis() - t0;

        // The slow-search warning is only logged when the search took over one second and logging
        // is enabled.
        if( dt > 1000 && verbose )
            Logger.warning( "FXtools", "Need %.1fs to search for '%s' files in '%s'!", dt * 1e-3, pattern, dirname );
        }

    return r;
    }

/**
 Reads a textfile and returns its content as a string, with a '\n' after every line.

 @param file_name The file, that should be loaded.

 @return The file content.

 @throws ServiceException.ErrorCode.ERR_FILEOPEN The file cannot be read.
 @throws ServiceException.ErrorCode.ERR_FILELOAD The file could not be loaded.
*/
public static String readFile( String file_name ) throws ServiceException { return readFileLines( file_name, null ); }

/**
 Reads a textfile and returns its content as a string.

 @param file_name The file, that should be loaded.

 @param handler A handler, that receives every line, or null. If the handler is null, then all lines are
        returned in a single string with a '\n' after every line.

 @return The collected lines.

 @throws ServiceException.ErrorCode.ERR_FILEOPEN The file cannot be read.
 @throws ServiceException.ErrorCode.ERR_FILELOAD The file could not be loaded.
*/
public static String readFileLines( final String file_name, final LineHandler handler ) throws ServiceException
    {
    assert !isNullOrEmpty( file_name );

    final File file = new File( file_name );

    // An unreadable file gets ERR_FILEOPEN. Every later failure, including one already raised by
    // readLines, is wrapped as ERR_FILELOAD.
    if( !file.canRead() ) throw ServiceException.ErrorCode.ERR_FILEOPEN.withArgs( file_name );

    BufferedReader    r = null;

    try
        {
        // Without a charset argument, InputStreamReader decodes with the platform default, not
        // UTF8.
        r = new BufferedReader( new InputStreamReader( new FileInputStream( file.getAbsolutePath() )));
        return readLines( r, file_name, handler );
        }
    catch( final Throwable error ) { throw ServiceException.ErrorCode.ERR_FILELOAD.withCause( error, file_name ); }
    finally { closeQuietly( r ); }
    }

/**
 Reads lines from a reader and constructs a string from these lines.

 @param r The reader to read from.

 @param name The name of the file or stream, that is included in the error message.

 @param handler A handler, that receives every line, or null. If the handler is null, then all lines are
        returned in a single string with a '\n' after every line.

 @return The collected lines.

 @throws ServiceException.ErrorCode.ERR_FILELOAD The lines could not be read.
*/
public static String readLines( final BufferedReader r, final String name, final LineHandler handler ) throws ServiceException
    {
    assert r != null;
    assert name != null;

    final StringBuilder   lines = new StringBuilder( 10000 );

    try
        {
        String line;

        // With a handler, each line is replaced by the handler's return value.
        while( (line = r.readLine()) != null )
            {
            if( handler != null ) line = handler.onLine( line );
            lines.append( line ).append( '\n' );
            }
        }
    catch( final Throwable error )
        { throw ServiceException.ErrorCode.ERR_FILELOAD.withCause( error,  name ); }

    return lines.toString();
    }

/**
 Writes a string to a text file. Write the complete string to the file.

 @param file_name Filename of the file to write.
 @param content String, which should be written to the file.

 @throws ServiceException.ErrorCode.ERR_FILESAVE The file could not be saved.
*/
public static void writeFile( final String file_name, final String content ) throws ServiceException
    {
    writeFileLines( file_name, content, null );
    }

/**
 Writes a string to a text file line by line. This method uses a callback handler for every line.

 @param file_name Filename of the file to write.
 @param content String, which should be written to the file.
 @param handler A handler, which receives the lines. This parameter may be null, which
                means, that the method writes the lines unchanged to the file.

 @throws ServiceException.ErrorCode.ERR_FILESAVE The file could not be saved.
*/
public static void writeFileLines( final String file_name, final String content, final LineHandler handler ) throws ServiceException
    {
    assert !isNullOrEmpty( file_name );
    assert content != null;

    final File f = new File( file_name );
    BufferedWriter       w = null;
    BufferedReader       s = null;
    String               line;

    try
        {
        // The file is created or truncated and written in the platform default charset.
        w = new BufferedWriter( new OutputStreamWriter( new FileOutputStream( f.getAbsolutePath() )));
        s = new BufferedReader( new StringReader( content ));

        // Re-reading the content as lines converts every line end to the platform separator from
        // newLine(). The last line always ends with one. With a handler, each line is replaced by
        // the handler's return value.
        while( (line = s.readLine()) != null )
            {
            if( handler != null ) line = handler.onLine( line );
            w.write( line, 0, line.length() ); w.newLine();
            }
        }
    catch( final Throwable error )
        { throw ServiceException.ErrorCode.ERR_FILESAVE.withCause( error, file_name ); }
    finally
        { closeQuietly( w ); }
    }

/**
 Reads a whole binary file into a newly allocated byte array.

 @param file The file, that should be loaded.
 @return A byte array with the file content.

 @throws ServiceException.ErrorCode.ERR_FILELOAD The file could not be loaded.
 @throws ServiceException.ErrorCode.ERR_FILEOPEN The file could not be opened for reading.
*/
public static byte[] readBytes( File file ) throws ServiceException
    {
    assert file != null;

    FileInputStream s = null;
    byte[]          r;

    if( !file.canRead() ) throw ServiceException.ErrorCode.ERR_FILEOPEN.withArgs( file.getName() );

    try
        {
        int len;

        s = new FileInputStream( file.getAbsolutePath() );
        // The array is sized from file.length() at this moment, cast to int. The single read is
        // expected to fill it, which the assertion checks only when assertions are enabled.
        r = new byte[ len = (int) file.length() ];

        final int read = s.read( r );
        assert read == len;
        }
    catch( final Throwable error )
        { throw ServiceException.ErrorCode.ERR_FILELOAD.withCause( error, file.getName() ); }
    finally
        { closeQuietly( s ); }

    return r;
    }

/**
 Reads the content of a raw input stream into a ByteArrayBuffer.

 The method reads the complete stream until EOF is reached.

 @param s   An input stream for reading.
 @param name The filename or an URL of the input stream. If a read error occurs, this string will be included
 in the exception message.

 @return A ByteArrayBuffer object. Note, that the array may be significantly larger than the
 number of bytes stored in the array buffer.

 @see ByteArrayBuffer#getData()
 @see ByteArrayBuffer#getCapacity()
*/
public static ByteArrayBuffer readStream( InputStream s, String name ) throws ServiceException
    {
    assert s != null;
    assert name != null;

    try
        {
        // The stream is not closed here; the caller owns it. Errors, including the interrupt
        // below, are rethrown as ERR_FILELOAD.
        final ByteArrayBuffer   r = new ByteArrayBuffer( 10000 );

        for( int bytes_read;; )
            {
            // Each read fills the free space after the bytes already stored.
            bytes_read = s.read( r.getData(), r.getSize(), r.getCapacity() - r.getSize() );
            if( bytes_read == -1 ) break;

            r.setSize( r.getSize() + bytes_read );

            if( Thread.currentThread().isInterrupted() )
                throw ServiceException.ErrorCode.ERR_INTERRUPTED.toException();

            // The buffer doubles only when it is exactly full, for example 10000, then 20000, then
            // 40000. This keeps the next read from ever asking for zero bytes, which would return
            // 0 and loop forever.
            if( r.getSize() == r.getCapacity() )
                r.ensureCapacity( r.getSize() * 2 );
            }

        return r;
        }
    catch( final Throwable error )
        { throw ServiceException.ErrorCode.ERR_FILELOAD.withCause( error, name ); }
    }

/**
 Deletes a a file or a directory with all containing files and subdirectories. If the specified file is a
 directory, then this method will remove all files within the directory and all subdirectories and then it will
 delete the directory itself.

 @param f A file or directory to delete.
 @return True, if the file or directory itself was deleted.
 @throws AssertionError The file argument is null.
*/
public static boolean deleteRecursively( File f )
    {
    assert f != null;

    // Children are deleted first because a directory must be empty to delete. Failures on children
    // are not reported. They only show up as a false result when the non-empty directory itself
    // cannot be deleted.
    if( f.isDirectory() )
        for( final File child : f.listFiles() )
            if( child.isDirectory() ) deleteRecursively( child ); else child.delete();

    return f.delete();
    }

/**
 Collects a number of files from a directory tree.

 @param l The list, that should receive the files.
 @param path The directory to search.
 @param walktree If this argument is true, the method will search for matching files in all
 subdirectories also.
 @param p If this argument is not null, then only files, whose name ends with a match of this pattern, are added.
 @param collect_directories If this argument is true, then this method adds the directories instead of the files.

 @return The list {@code l}.

 @throws NullPointerException If the path parameter is null.
*/
public static ArrayList<File> collectFiles( ArrayList<File>     l,
                                                    File    path,
                                                    boolean                   walktree,
                                                    Pattern                 p,
                                                    boolean                   collect_directories )
                                                    throws IOException
    {
    // listFiles() returns null for a non-directory or on an I/O error. isEmptyArray covers both
    // that and an empty directory, and l comes back unchanged.
    final File[] files = path.listFiles();
    if( isEmptyArray(files) ) return l;

    for( File f : files )
        {
        if( f.isDirectory() )
            {
            // A directory is added before its contents, so parents come before their children in
            // the list.
            if( collect_directories ) addIfMatches( l, f, p );
            if( walktree )
                l = collectFiles( l, f, walktree, p, collect_directories );
            }
        else if( !collect_directories )
            addIfMatches( l, f, p );
        }

    return l;
    }

/**
 Adds the file to the list, if the pattern is null or matches an end part of the file name.
*/
public static void addIfMatches( ArrayList<File> l, File f, Pattern p )
    {
    if( p == null ) l.add( f );
    else
        {
        final String      filename = f.getName();
        final Matcher  m = p.matcher( filename );

        // The first match found must end at the last character of the name. So "png" matches
        // "a.png" but not "png.txt".
        if( m.find() && m.end() == filename.length() )
            l.add( f );
        }
    }


/**
 Handles single lines of text, that are read from or written to a file.
*/
public static class LineHandler
    {
    /**
     Called for every single line.

     @param line A text line without the end of line marker.
    */
    public String onLine( String line ) { throw null; }
    }

}
