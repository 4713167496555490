/*
 * Implements SnackbarView by creating a snackbar through SnackbarCreator and showing it 500 ms
 * later; dismiss can cancel a show that has not happened yet. showGeneration counts dismiss calls,
 * and each delayed show keeps the count it was posted with and shows only if no dismiss came in
 * between. The bottom margin comes from an optional dimension resource, minus the bottom safe-area
 * inset on Android 15 and later, and is scaled by scaleBottomPadding.
 */
package capture.app.util;

import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.DimenRes;

import capture.lib.views.misc.SnackbarView;

import com.google.android.material.snackbar.Snackbar;

public class SnackbarDelegate implements SnackbarView {

    private final View parentView;
    private Snackbar snackbar;
    /**
     * 0 means no configured margin.
     */
    private final int bottomMarginDimenRes;
    private float bottomPaddingScale = 1.0f;
    private int showGeneration;
    private SnackbarActions pendingActions;

    public SnackbarDelegate(ViewGroup parentView) {
        this(parentView, 0);
    }

    public SnackbarDelegate(ViewGroup parentView, @DimenRes int bottomMarginDimenRes) {
        this.parentView = parentView;
        this.bottomMarginDimenRes = bottomMarginDimenRes;
    }

    /**
     * Example on API 35 and later: a 48 px resource and a 64 px inset give -16; below that level
     * the inset is not subtracted and the result stays 48.
     */
    private int getEffectiveBottomMargin(View view) {
        int bottomMargin =
            bottomMarginDimenRes == 0
                ? 0
                : ViewUtil.getPxOffset(view.getContext(), bottomMarginDimenRes);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            bottomMargin -= ViewUtil.getBottomSafeAreaInset(view);
        }
        return bottomMargin;
    }

    private void createSnackbar(
        String message, String actionString, SnackbarActions actions, int duration) {
        snackbar = SnackbarCreator.createSnackbar(parentView, message, actionString, actions, duration);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            int bottomMargin = getEffectiveBottomMargin(parentView);
            // Only a negative margin is applied at creation; the scaled value is set once the
            // snackbar is shown.
            if (bottomMargin < 0) {
                ViewUtil.setBottomMargin(snackbar.getView(), bottomMargin);
            }
        }
        snackbar.addCallback(
            new Snackbar.Callback() {
                @Override
                public void onShown(Snackbar s) {
                    updateBottomMargin();
                    onSnackbarShown(s.getView());
                }
            });
    }

    @Override
    public void showSnackbar(
            String message, String actionString, SnackbarActions actions, int duration) {
        createSnackbar(message, actionString, actions, duration);
        Snackbar toShow = snackbar;
        int generation = showGeneration;
        // Remembered so dismiss can report onDismissed for a snackbar that never got shown.
        pendingActions = actions;
        // show after a short delay
        parentView.postDelayed(
                () -> {
                    if (generation == showGeneration) {
                        // Cleared only if no later showSnackbar replaced it, so a newer pending
                        // show keeps its entry.
                        if (pendingActions == actions) {
                            pendingActions = null;
                        }
                        toShow.show();
                    }
                },
                500);
    }

    @Override
    public void dismiss() {
        // Invalidates every delayed show posted before this call.
        showGeneration++;
        // A snackbar still waiting for its delayed show is never shown, so its dismissal is
        // reported here.
        if (pendingActions != null) {
            SnackbarActions actions = pendingActions;
            pendingActions = null;
            actions.onDismissed();
        }
        if (snackbar != null) {
            snackbar.dismiss();
        }
    }

    public void scaleBottomPadding(float scale) {
        this.bottomPaddingScale = scale;
        // Before the first showSnackbar there is no snackbar, so the scale is only stored and is
        // used when the next one is shown.
        if (snackbar != null) {
            updateBottomMargin();
        }
    }

    private void updateBottomMargin() {
        View snackbarView = snackbar.getView();

        // Requires snackbar to be set; the cast truncates toward zero, so -16 with scale 0.5 gives
        // -8.
        int updatedMargin = (int) (getEffectiveBottomMargin(snackbarView) * bottomPaddingScale);
        ViewUtil.setBottomMargin(snackbarView, updatedMargin);
    }

    /**
     * Subclass hook called from onShown after the margin is updated; it does nothing here.
     */
    protected void onSnackbarShown(View snackbarView) {}
}
