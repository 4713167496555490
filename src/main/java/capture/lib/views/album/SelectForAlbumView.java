/*
 * Extends the gallery view with returning a picked-file count and a selection toolbar.
 */
package capture.lib.views.album;

import capture.lib.views.photos.GalleryView;

public interface SelectForAlbumView extends GalleryView {
    void navigateBack(int mediaCount);
    void setSelectionToolbarState(String title, boolean isTabsEnabled);
}
