/*
 * Forwards Logger records to Android's system log, building the tag from the app name and record
 * tag and mapping each level to a Log priority; install() creates the single handler, whose
 * constructor registers it with Logger.
 */
package de.evnelia;

import android.util.Log;

public final class AndroidLogSink extends LogApi.LogHandler {

    public static AndroidLogSink instance;

    /**
     * Idempotent. Calling the constructor directly would register an extra handler with Logger.
     */
    public static void install() {
        if (instance != null)
            return;

        instance = new AndroidLogSink();

    }

    public AndroidLogSink() {
        Logger.addHandler(this);

    }

    @Override
    public void handle(LogApi.LogRecord record) {
        // For example, app name "Demo" and record tag "Net" produce the tag "Demo-Net".
        String tag = AppBase.getAppName()+"-"+record.tag;
        switch (record.level) {
            case DEBUG:
                Log.d(tag, record.format());
                break;
            case INFO:
                Log.i(tag, record.format());
                break;
            case WARNING:
                Log.w(tag, record.format());
                break;
            case ERROR:
                Log.e(tag, record.format());
                break;
            // CRITICAL has no separate priority here and is logged as an error, like ERROR.
            case CRITICAL:
                Log.e(tag, record.format());
                break;
            default:
                assert (false);
        }
    }
}
