package capture.lib.views.settings;

import capture.lib.media.Image;

/** FreeUpSpaceSelectionItemView represents a single item in FreeUpSpaceSelectionView */
public interface FreeUpSpaceSelectionItemView {

    void setSelectionOverlayVisible(boolean visible);
    /**
     * Receives null for items that are not videos.
     */
    void setVideoDurationText(String text);
    void setImage(Image image);
}
