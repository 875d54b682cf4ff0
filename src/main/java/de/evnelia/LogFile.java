/*
 * Common base of RecordReader and RecordWriter: both report the log's format version and can close
 * it, and LogField names log fields with their sizes as codes.
 */
package de.evnelia;

/**
 * DailyFile opens logs only to read getVersion and then closes them.
 */
public interface LogFile extends Common {

    /**
     * @return the format version of the log
     */
    int getVersion( );

    /**
     * Schließen des aktuellen Logs
     */
    void close( );

    /**
     * getCode is 0 for fields declared without a size.
     */
    public enum LogField implements Common.HasCode {

        /**
         * HEADER reports code 8, while VERSION below reports 0.
         */
        HEADER(8),
        VERSION,
        HAS_ACNT,
        ID(20),
        DATA(100),
        EVENTS;

        public final int size;

        LogField( ) {
            this.size = 0;
        }

        LogField( final int size ) {
            this.size = size;
        }

        @Override
        public int getCode( ) {
            return size;
        }

    }

}
