package capture.app.slideshow;

import android.view.View;

import capture.app.widget.RecyclerPagerAdapter;
import capture.app.widget.pinch.Pinchable;
import capture.lib.logger.Logger;
import capture.lib.objectstore.objects.FileObject;

import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;

abstract class BaseViewHolder extends RecyclerPagerAdapter.ViewHolder {
    private View itemView;
    private boolean isPrimaryView;
    private Snackbar errorSnackbar;

    BaseViewHolder(View itemView) {
        super(itemView);
        this.itemView = itemView;
    }

    // Display an error on this item; it is only shown while the item is the primary view.
    void handleError(String errorMessage) {
        if (itemView == null) {
            Logger.exception(new IllegalStateException("ItemView is null"),
                    "Can't display snackbar for null view.");
        } else {
            try {
                // Snackbar may throw an IllegalAccessError when the cell is no longer visible
                // so catching that error prevents crashing
                errorSnackbar = Snackbar.make(itemView, errorMessage, Snackbar.LENGTH_INDEFINITE);
                // Forget the snackbar once dismissed so it isn't shown again when the cell reappears.
                errorSnackbar.addCallback(new BaseTransientBottomBar.BaseCallback<Snackbar>() {
                    @Override
                    public void onDismissed(Snackbar transientBottomBar, int event) {
                        errorSnackbar = null;
                    }
                });
                // A snackbar made while off screen is only stored; onAppear shows it later.
                if (isPrimaryView) {
                    errorSnackbar.show();
                }
            } catch (IllegalAccessError e) {
                Logger.error("Could not show snack bar, slideshow cell no longer visible? "
                        + e.getMessage());
            }
        }
    }

    // Bind an object to this existing view.
    public abstract void bind(FileObject fileObject);

    // Return an object that handles pinch to zoom motions.
    public abstract Pinchable getPinchable();

    @Override
    protected void onAppear() {
        isPrimaryView = true;
        if (errorSnackbar != null) {
            errorSnackbar.show();
        }
    }

    @Override
    protected void onDisappear() {
        isPrimaryView = false;
        if (errorSnackbar != null) {
            // A dismissal here fires onDismissed, which clears errorSnackbar, so the error is not
            // shown again when the cell reappears.
            errorSnackbar.dismiss();
        }
    }
}
