/*
 * Builds an unshown Snackbar in the app's colors and wires SnackbarActions to it: a tap on the
 * action calls onAction, and any other dismissal calls onDismissed. The caller decides when to
 * show it.
 */
package capture.app.util;

import android.view.View;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import capture.app.R;
import capture.lib.views.misc.SnackbarView;

import com.google.android.material.snackbar.Snackbar;

public class SnackbarCreator {

    public static Snackbar createSnackbar(
        View anchorView,
        String message,
        String actionString,
        SnackbarView.SnackbarActions actions,
        int duration) {
        // The LENGTH_LONG given here is overridden by setDuration(duration) at the end of the
        // chain.
        Snackbar snackbar = Snackbar.make(anchorView, message, Snackbar.LENGTH_LONG);
        captureColorize(snackbar);
        snackbar
            .setAction(actionString, v -> actions.onAction())
            .addCallback(
                new Snackbar.Callback() {
                    @Override
                    public void onDismissed(Snackbar snackbar, int event) {
                        // if dismissed without clicking on the action button.
                        if (event != Snackbar.Callback.DISMISS_EVENT_ACTION) {
                            // A tap on the action has already run onAction, so that event skips
                            // onDismissed; swipe, timeout and manual dismissal all report it.
                            actions.onDismissed();
                        }
                    }
                })
            .setDuration(duration);
        return snackbar;
    }

    // Applies the app's colors to the snackbar.
    private static void captureColorize(Snackbar snackbar) {
        View view = snackbar.getView();

        snackbar.setActionTextColor(
            ResourcesCompat.getColor(view.getResources(), R.color.White, null));

        view.setBackgroundColor(
            ResourcesCompat.getColor(view.getResources(), R.color.CaptureBlue500, null));

        // Looks up the message view by the Material library's id to recolor it.
        TextView textView =
            (TextView)
                view.findViewById(com.google.android.material.R.id.snackbar_text);

        textView.setTextColor(
            ResourcesCompat.getColor(view.getResources(), R.color.CaptureGrey50, null));

        // The same fixed content description is set for every message.
        textView.setContentDescription("snackbar_text");
    }
}
