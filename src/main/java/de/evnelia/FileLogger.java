/*
 * Writes log records as semicolon-separated lines to a file and keeps that file bounded in size.
 * init creates one shared instance, which opens the file through resolveLogFile and registers
 * itself with Logger; shutdown reverses both steps. handle formats each record under the instance
 * lock, reopens the file if it has vanished, and after every line calls rotateIfNeeded. Once about
 * a million characters have been counted, rotateIfNeeded keeps roughly the newer half of the file.
 */
package de.evnelia;

import android.util.Log;

import de.garrotec.mc.R;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Log handler for log file.
 */
public final class FileLogger
    extends LogApi.LogHandler
{
    /**
     * Single shared handler; init sets it only while it is null, and shutdown clears it.
     */
    public static FileLogger instance;
    public final File configuredFile;
    public final boolean flushEachLine;
    public final DateFormat dateFormat;
    public final DateFormat timeFormat;

    /**
     * Character count of the file: open seeds it with the file length, write adds each string's
     * length and handle adds one per line break; rotateIfNeeded compares it with 1000000.
     */
    public long bytesWritten;
    public File logFile;
    /**
     * Set lazily to log.txt in the app data directory and used whenever the configured file cannot
     * be used.
     */
    public File defaultFile;
    public BufferedWriter writer;

    public FileLogger(File configuredFile, boolean flushEachLine)
    {
        this.dateFormat = new SimpleDateFormat("dd.MM", Locale.getDefault());
        this.timeFormat = new SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault());
        this.configuredFile = configuredFile;
        this.flushEachLine = flushEachLine;
        open();
        Logger.addHandler(this);
    }

    public static void init(File configuredFile, boolean flushEachLine)
    {
        if (instance != null)
        {
            return;
        }
        // While an instance exists, a later init with another file or flush setting is ignored.
        instance = new FileLogger(configuredFile, flushEachLine);
    }

    public static void shutdown()
    {
        FileLogger l = instance;
        if (l != null)
        {
            Logger.removeHandler(l);
            instance.close();
            instance = null;
        }
    }

    public boolean isOpen()
    {
        return this.writer != null;
    }

    @Override
    public void handle(LogApi.LogRecord rec)
    {
        // Checked outside the lock, so a logger whose file could not be resolved drops records
        // without waiting for the lock.
        if (!isOpen())
        {
            return;
        }
        Date d = new Date(rec.timestamp);
        synchronized (this)
        {
            // If the file has been removed, reopening creates it again. Until that succeeds,
            // records are dropped.
            if (!configuredFile.exists())
            {
                open();
                if (!isOpen())
                {
                    return;
                }
            }
            try
            {
                // Each line has the form dd.MM;HH:mm:ss.SSS;LEVEL;tag;message, in the default
                // locale's formatting.
                write(dateFormat.format(d));
                write(";");
                write(timeFormat.format(d));
                write(";");
                write(rec.level.name());
                write(";");
                write(rec.tag);
                write(";");
                write(rec.format());
                writer.newLine();
                bytesWritten++;
                if (flushEachLine)
                {
                    writer.flush();
                }
                // rotateIfNeeded flushes the writer before copying, so the line just written is
                // included even when flushEachLine is false.
                rotateIfNeeded();
            }
            catch (IOException e)
            {
                // On write error reopen file
                open();
            }
            catch (Throwable ex)
            {
                // On other errors write to the system log
                String t = FileUtils.stackTraceToString(ex);
                Log.e("FXlogFile", t);
            }
        }
    }

    public final void write(String data)
        throws IOException
    {
        // Counts chars, not encoded bytes, so for non-ASCII text the rotation limit is only
        // approximate.
        bytesWritten += data.length();
        writer.append(data);
    }

    public final void rotateIfNeeded()
        throws IOException
    {
        if (bytesWritten < 1000000)
        {
            return;
        }
        // Example: for a 1,200,000-byte file the reader skips 600,000 bytes, moves past the next
        // newline so no partial line is kept, and copies the rest to FXlogFile beside the log.
        // That copy replaces the log, and open resets bytesWritten to about 600,000, so the next
        // rotation follows after about 400,000 more characters.
        writer.flush();
        writer.close();

        // Open the current log file
        FileInputStream fis = new FileInputStream(logFile);

        // move file pointer to offset bytes (approx half the file)
        fis.skip(logFile.length() / 2);

        File newFile = new File(logFile.getParent(), "FXlogFile");
        // Create output file stream
        FileOutputStream fos = new FileOutputStream(newFile);

        // Create buffer
        byte[] buffer = new byte[10000];
        int read;
        // Seek for next line start
        boolean skipped = false;
        // Reads one byte at a time up to and including the first newline after the midpoint; if
        // there is none, the copy loop below reads nothing.
        read = fis.read();
        while (!skipped && read >= 0)
        {
            if (read == '\n')
            {
                skipped = true;
                break;
            }
            read = fis.read();
        }
        // Copy the record data
        read = fis.read(buffer);
        while (read > 0)
        {
            fos.write(buffer, 0, read);
            read = fis.read(buffer);
        }
        // Close files
        fis.close();
        fos.close();
        // replace old file with the newly created one
        logFile.delete();
        newFile.renameTo(logFile);
        // Reopening appends to the shortened file and reseeds bytesWritten from its length.
        open();
    }

    public final void closeWriter()
    {
        // Clearing logFile as well makes isOpen false and forces the next open to resolve the file
        // again.
        FileUtils.closeQuietly(writer);
        writer = null;
        logFile = null;
    }

    public final void open()
    {
        closeWriter();
        try
        {
            //
            // Select correct file
            //
            logFile = resolveLogFile(configuredFile);
            // A null result from resolveLogFile leaves the logger closed, and handle then drops
            // records.
            if (logFile != null)
            {
                this.bytesWritten = logFile.length();
                writer = new BufferedWriter(new FileWriter(logFile, true), 10000);
            }
        }
        catch (Throwable e)
        {
            // Any failure while opening the writer is logged and leaves the logger closed.
            Logger.error("FXlogFile", LogMessage.MSG_FLOG_INIT.getText(), e);
            closeWriter();
        }
    }

    /**
     * An existing writable file is used. An existing read-only file falls back to the default
     * file, unless it is the default, which gives null. A missing file gets its parent directories
     * and is created, falling back to the default if creation fails. On an exception the file is
     * returned without these checks.
     */
    public final File resolveLogFile(File file)
    {
        File canonicalFile = file;
        try
        {
            // Only a missing relative path is made canonical; absolute paths and existing files
            // are used as given.
            if (!file.exists() && file.getPath().charAt(0) != '/')
            {
                canonicalFile = file.getCanonicalFile();
            }
            // The default is log.txt in the app's data directory.
            if (defaultFile == null)
            {
                defaultFile = new File(AppBase.getAppDataDir(), "log.txt");
            }
            if (canonicalFile.exists())
            {
                if (canonicalFile.canWrite())
                {
                    return canonicalFile;
                }
                if (defaultFile.equals(canonicalFile))
                {
                    Logger.error("FXlogFile", LogMessage.MSG_FLOG_FDEFAPP.format(defaultFile.getName()));
                    return null;
                }
                Logger.warning("FXlogFile", LogMessage.MSG_FLOG_FAPP.format(canonicalFile));
                return resolveLogFile(defaultFile);
            }
            File dir = canonicalFile.getCanonicalFile().getParentFile();
            if (dir != null)
            {
                dir.mkdirs();
            }
            if (canonicalFile.createNewFile())
            {
                return canonicalFile;
            }
            Logger.warning("FXlogFile", LogMessage.MSG_FLOG_FILE.format(canonicalFile));
            return resolveLogFile(defaultFile);
        }
        catch (Throwable ex)
        {
            Logger.warning("FXlogFile", LogMessage.MSG_FLOG_INIT.getText(), ex);
            return canonicalFile;
        }
    }

    public final synchronized void close()
    {
        closeWriter();
    }

    public enum LogMessage
    {
        MSG_FLOG_FILE(R.string.FXA_MSG_FLOG_FILE),
        MSG_FLOG_FAPP(R.string.FXA_MSG_FLOG_FAPP),
        MSG_FLOG_FDEFAPP(R.string.FXA_MSG_FLOG_FDEFAPP),
        MSG_FLOG_INIT(R.string.FXA_MSG_FLOG_INIT),
        ;
        public final int resId;

        LogMessage(int resId)
        {
            this.resId = resId;
        }

        public String getText()
        {
            return ResourceUtils.getString(resId);
        }

        public String format(Object... args)
        {
            return ResourceUtils.formatString(resId, args);
        }
    }

}
