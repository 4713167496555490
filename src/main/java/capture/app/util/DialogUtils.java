/*
 * Dismisses a dialog DISMISS_DELAY_MILLIS (125 ms) later on the main thread, logging any exception
 * from dismiss instead of throwing it.
 */
package capture.app.util;

import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;

import capture.lib.logger.Logger;

public class DialogUtils {

    public static final int DISMISS_DELAY_MILLIS = 125;

    public static void dismissDelayed(Dialog dialog) {
        // Binding to the main looper lets this be called from any thread, since dismiss always
        // runs on the main thread.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(() -> {
            try {
                dialog.dismiss();
            } catch (Exception e) {
                Logger.exception(e, "Exception thrown on delayed dialog dismissal!");
            }
        } , DISMISS_DELAY_MILLIS);
    }
}
