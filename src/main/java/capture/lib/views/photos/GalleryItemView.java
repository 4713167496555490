/*
 * Defines what a gallery cell must offer its binder: delayed runnables timed in seconds that are
 * cancelled by passing the same instance, overlay toggles, accessibility identifiers and an
 * integer animation state.
 */
package capture.lib.views.photos;

import capture.lib.media.ImageBinder;

public interface GalleryItemView extends ImageBinder.ImageView {
    void runDelayedAction(Runnable runnable, double delaySeconds);
    void cancelDelayedAction(Runnable runnable);
    void setSelectionOverlayChecked(boolean checked);
    void setAlphaOverlayVisible(boolean visible);
    void setOverlayAccessibilityIdentifier(String identifier);
    void setAccessibilityIdentifier(String identifier);


    void animateToState(int state, boolean animate);
    void setSelectionOverlayVisible(boolean b);
    void setUnsyncedOverlayVisible(boolean b);
    void doSyncedAnimation();

    void setFavoriteOverlayVisible(boolean b);
}
