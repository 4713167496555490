package capture.lib.views.collections;

import capture.lib.media.ImageBinder;

/**
 * The view for item in the collections view.
 */
public interface CollectionItemView extends ImageBinder.ImageView {
    /**
     * The view's select mode flag, apart from the selection overlay.
     */
    void setSelectMode(boolean selectMode);

    void setFavoriteOverlayVisible(boolean isVisible);

    void setSelectionOverlayVisible(boolean isVisible);

    /**
     * Unchecked whenever select mode is off.
     */
    void setSelectionOverlayChecked(boolean isChecked);
}
