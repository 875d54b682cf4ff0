package de.evnelia;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

public interface LogApi {

    /**
     * getKey() and getDisplayName() both return name(), so renaming a constant changes both.
     */
    enum LogLevel implements EnumSetting.Option {

        DEBUG,
        INFO,
        WARNING,
        ERROR,
        CRITICAL,
        NONE

        ;

        public static final NullableArray<LogLevel> levels = NullableArray.of(values());

        public static NullableArray<LogLevel> all() {
            return levels;
        }


        @Override
        public String getDisplayName() {
            return name();
        }

        @Override
        public String getKey() {
            return name();
        }

        public boolean isNone() {
            return this == NONE;
        }

    }

    final class LogRecord {

        /**
         * Guards the shared buffer and timeFormat; StringBuilder and SimpleDateFormat are not
         * thread-safe.
         */
        public static final Object lock = new Object(); // needed for formatting
        public static final StringBuilder buffer = new StringBuilder(1000);
        public static final DateFormat timeFormat = new SimpleDateFormat("HH:mm:ss.SSS", Locale.ROOT);

        public final String tag;
        public final LogLevel level;
        public final String message;
        public final long timestamp;
        public final Object[] args;

        /**
         * Caches the formatted text, thus preventing the formatter from formatting the statement
         * more than once. In case no parameters are provided it holds the raw message.
         */
        public String formatted;

        /**
         * The full line built by the first toString() call, reused afterwards.
         */
        public String cachedString;

        public LogRecord(final String tag, final LogLevel level, final Object message) {
            this.timestamp = System.currentTimeMillis();
            this.tag = tag;
            this.level = level;
            // A null message is stored as "null"; any other message is trimmed.
            this.message = (message == null) ? "null" : message.toString().trim();
            this.args = null;
        }

        public LogRecord(final String tag, final LogLevel level, final String format, final Object... args) {
            // Empty formats are rejected only when assertions are enabled.
            assert !FileUtils.isNullOrEmpty(format);
            timestamp = System.currentTimeMillis();
            this.tag = tag;
            this.level = level;
            this.message = (format == null) ? "null" : format.trim();
            this.args = args;
        }

        /**
         * Formatting may fail as some log statements contain '%' which might be confused with
         * formatting parameters. This happens for example when strings like "60%" are to be logged.
         * Also the format method expects the number of parameters to be equal to the number of
         * formatting placeholders in the string.
         * <p>
         * A failed formatting falls back to the raw message, so this method does not throw.
         * Formatting happens lazily.
         */
        @SuppressWarnings ("ConstantConditions")
        public String format() {
            if (formatted != null) return formatted;
            // With no arguments the message is used as is, so a lone '%' is never parsed.
            if (FileUtils.isEmptyArray(args)) return formatted = message;
            synchronized (lock) {
                try {
                    // Locale.US keeps number formatting the same whatever the device locale.
                    formatted = String.format(Locale.US, message, args);
                } catch (Throwable t) {
                    formatted = message;
                }
            }
            return formatted;
        }

        @Override
        public String toString() {
            if (cachedString != null) return cachedString;
            assert (timeFormat != null);
            // format() locks the same monitor again; Java monitors are reentrant, so this nesting
            // does not block.
            synchronized (lock) {
                buffer.setLength(0);
                buffer.append(tag).append(" | ")
                        .append(timeFormat.format(timestamp)).append(" | ")
                        .append(level.name()).append(" | ")
                        .append(format());
                return cachedString = buffer.toString();
            }
        }

    }

    abstract class LogHandler {

        public abstract void handle(LogRecord record);

    }

}
