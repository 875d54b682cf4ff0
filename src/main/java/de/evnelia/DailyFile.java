package de.evnelia;

import java.io.File;
import java.util.Calendar;
import java.util.Locale;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/**
 * Verwalten einer Datendatei, die für einen bestimmten Tag gilt.
 * Bei der Erzeugung wird die Datei nicht gelesen oder geöffnet.
 * Der Zeitbereich ist konstant, spätestens ums Mitternacht wechselt er.
 *
 */
public final class DailyFile {

    /**
     * Day boundaries are computed in UTC, so the file changes at UTC midnight whatever the device
     * time zone or daylight saving rule is.
     */
    public final static TimeZone  utcZone  = new SimpleTimeZone( 0, "UTC" );

    public final String           prefix;

    public final Calendar         calendar;

    /**
     * currentDay holds the UTC midnight of the current day in epoch milliseconds; dayEnd is
     * exactly 24 hours after it and is exclusive.
     */
    public long                   currentDay;
    public long                   dayEnd;
    public boolean                frozen;

    public File                   file;
    public int                    format;

    public DailyFile( final String prefix ) {

        this.prefix = prefix;
        calendar = Calendar.getInstance(utcZone);

    }

    /**
     * @return the Prefix used to build the file name
     */
    public String getPrefix( ) {
        return prefix;
    }

    /**
     * @return the File related to current day.
     */
    public File getFile( ) {
        return file;
    }

    public long getCurrentDay( ) {
        return currentDay;
    }

    /**
     * Ermittelt die Datei des aktuellen Tages.
     * @return {@code true} wenn die Datei neu angelegt werden muss, {@code false} sonst
     */
    public boolean prepareFile( ) {

        // resolveDay runs first because it may delete the previous day's file before the new path
        // is built.
        final long day = resolveDay();
        final File dat = new File(AppContext.getStorageDir(), fileName(day));
        final boolean exists = dat.exists();
        final boolean changed = !exists;

        // 53 = aktuelles Format, 52 = Datei nicht lesbar
        int format = 53;
        if( exists ) {
            // The file's version is probed only while this.format is still 0; later calls keep the
            // local default of 53 and so never rename again.
            if( this.format == 0 ) {
                this.format = 53;
                try {
                    final LogFile log = new BinaryEventStore().tryOpen(dat);
                    format = log.getVersion();
                    log.close();
                }
                catch( Throwable ex ) {
                    // Any failure while opening or reading counts as unreadable (52), which
                    // differs from 53 and leads to the rename below.
                    format = 52;
                }
            }
        }
        else {
            this.format = 53;
        }

        // A file in another format is moved aside under the "_old" name, and true tells the caller
        // to create a fresh file under the regular name.
        if( this.format != format && exists ) {
            // Format unterschiedlich.
            // Aktuelle Datei umbenennen
            dat.renameTo(new File(AppContext.getStorageDir(), oldFileName(day)));
            // Neue Datei übernehmen
            file = new File(AppContext.getStorageDir(), fileName(day));
            currentDay = day;
            return true;
        }

        file = dat;
        currentDay = day;
        return changed;

    }

    public void setFrozen( final boolean value ) {
        frozen = value;
    }

    public final long resolveDay( ) {

        if( frozen )
            return currentDay;

        final long now = System.currentTimeMillis();
        // Both bounds are strict, so the first millisecond of a day also recomputes, which yields
        // the same midnight.
        if( now > currentDay && now < dayEnd )
            return currentDay;

        calendar.setTimeInMillis(now);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        final long lastDay = currentDay;
        currentDay = calendar.getTimeInMillis();
        // Example: at 02:30 UTC currentDay is that day's 00:00 and dayEnd lies 86 400 000 ms
        // later.
        dayEnd = currentDay + 24 * 60 * 60 * 1000L;

        // Abgelaufene Datei sicherheitshalber löschen
        final long delta = currentDay - lastDay;
        // The old file is deleted if the clock went backwards or more than three days (259 200 000
        // ms) passed since the last resolved day.
        if( file != null && (delta < 0L || delta > 3 * 24 * 60 * 60 * 1000L) )
            file.delete();
        return currentDay;
    }

    /**
     * Midnights are multiples of 86 400 000 ms, so dividing by 100 000 is exact; e.g. 86 400 000
     * gives prefix_<deviceId>_864.nq2.
     */
    public final String fileName( final long dayID ) {
        return String.format(
            Locale.ROOT,
            "%s_%s_%d%s",
            prefix,
            AppDatabase.getInstance().getDeviceId(),
            dayID / 100000L,
            ".nq2");
    }

    /**
     * Same day number as fileName with "_old" before the extension, e.g.
     * prefix_<deviceId>_864_old.nq2.
     */
    public final String oldFileName( final long dayID ) {
        return String.format(
            Locale.ROOT,
            "%s_%s_%d_%s%s",
            prefix,
            AppDatabase.getInstance().getDeviceId(),
            dayID / 100000L,
            "old",
            ".nq2");
    }

}
