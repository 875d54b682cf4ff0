package de.evnelia;

/**
 * Static facade that wraps log calls into LogRecord objects and hands each record to every
 * registered LogHandler. Handlers live in a shared LazySet; addHandler and removeHandler change
 * it, while dispatch reads a snapshot taken on each call. Debug calls build a record only when the
 * app is debuggable.
 */
public final class Logger implements LogApi {

    public static final LazySet<LogHandler> handlers = LazySet.of(LogHandler.class);


    @SuppressWarnings ("ConstantConditions")
    public static void dispatch(final LogRecord record) {
        assert (record.level != LogLevel.DEBUG || AppBase.isDebuggable());
        final NullableArray<LogHandler> snapshot = handlers.snapshot();
        // Walks the snapshot from its last index down to 0, so handlers run in reverse snapshot
        // order.
        for (int i = snapshot.size() - 1; i >= 0; i--) {
            snapshot.get(i).handle(record);
        }
    }


    /*
     * WARNING / ERROR TAKING THROWABLE
     */


    public static void warning(final String tag, final Throwable throwable) {
        // With a String argument, Java picks the (String, Object) overload over the varargs one,
        // so the stack trace is never used as a format string.
        warning(tag, FileUtils.stackTraceToString(throwable));
    }

    public static void error(final String tag, final Throwable throwable) {
        error(tag, FileUtils.stackTraceToString(throwable));
    }


    /*
     * NO FORMATTING INTERFACE
     */


    public static void info(final String tag, final Object message) {
        dispatch(new LogRecord(tag, LogLevel.INFO, message));
    }

    public static void debug(final String tag, final Object message) {
        // Checking first skips building the record on non-debuggable builds and keeps the DEBUG
        // assert in dispatch from failing.
        if (AppBase.isDebuggable()) dispatch(new LogRecord(tag, LogLevel.DEBUG, message));
    }

    public static void warning(final String tag, final Object message) {
        dispatch(new LogRecord(tag, LogLevel.WARNING, message));
    }

    public static void error(final String tag, final Object message) {
        dispatch(new LogRecord(tag, LogLevel.ERROR, message));
    }


    /*
     * WITH FORMATTING INTERFACE
     */


    public static void debug(final String tag, final String format, final Object... args) {
        if (AppBase.isDebuggable()) dispatch(new LogRecord(tag, LogLevel.DEBUG, format, args));
    }

    public static void info(final String tag, final String format, final Object... args) {
        dispatch(new LogRecord(tag, LogLevel.INFO, format, args));
    }

    public static void warning(final String tag, final String format, final Object... args) {
        dispatch(new LogRecord(tag, LogLevel.WARNING, format, args));
    }

    public static void error(final String tag, final String format, final Object... args) {
        dispatch(new LogRecord(tag, LogLevel.ERROR, format, args));
    }


    /*
     * ROUTER
     */


    @SuppressWarnings ("ConstantConditions")
    public static void addHandler(final LogHandler handler) {
        assert (handler != null);
        // A handler may be registered only once; with assertions enabled, the assert rejects a
        // duplicate.
        assert !handlers.contains(handler);
        handlers.add(handler);
    }

    @SuppressWarnings ("ConstantConditions")
    public static void removeHandler(final LogHandler handler) {
        assert (handler != null);
        handlers.discard(handler);
    }

}
