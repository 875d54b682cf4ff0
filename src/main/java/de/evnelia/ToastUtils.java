/*
 * Shows toasts from any thread. A call made off the main thread is reposted to the main looper
 * through a lazily created handler and runs again there. On the main thread the previous toast is
 * cancelled first, so only the newest message stays visible.
 */
package de.evnelia;

import android.app.Application;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import de.garrotec.mc.R;

public final class ToastUtils {

    // Button label resources of the message dialogs
    static {
        int closeLabel = R.string.FXA_MSG_BTN_CLOSE;
        int yesLabel = R.string.FXA_MSG_BTN_YES;
        int noLabel = R.string.FXA_MSG_BTN_NO;
        int exitLabel = R.string.FXA_MSG_BTN_EXIT;
        int continueLabel = R.string.FXA_MSG_BTN_CONTINUE;
        int againLabel = R.string.FXA_MSG_BTN_AGAIN;
        int menuLabel = R.string.FXA_MSG_BTN_MENU;
    }

    public static void show(String msg) {
        showToast(msg, false);
    }

    /**
     * Holds the last toast shown, so the next call can cancel it.
     */
    public static Toast toast;
    public static void showToast(String msg,boolean longMessage) {
        if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    // Runs on the main thread, so the re-entered showToast takes the direct path.
                    ToastUtils.display(msg, longMessage);
                }
            });
            return;
        }
        if (toast!=null)
            toast.cancel();
        toast=null;
        try {
            Application application = AppContext.getApplication();
            toast = Toast.makeText(application, msg, longMessage?Toast.LENGTH_LONG:Toast.LENGTH_SHORT);
            toast.show();
        } catch (Throwable ex) {
            // Failures to create or show the toast are logged, not thrown.
            Logger.error("FXAuiToolsMsg2", ex);
        }
    }

    public static Handler mainHandler;

    public static void runOnMainThread(Runnable runnable) {
        if (mainHandler==null)
            mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(runnable);
    }

    public static void display(String msg, boolean longMessage) {
        showToast(msg,longMessage);
    }
}
