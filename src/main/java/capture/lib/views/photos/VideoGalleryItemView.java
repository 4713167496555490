/*
 * Gallery item view with setters for a duration overlay's visibility and label.
 */
package capture.lib.views.photos;

public interface VideoGalleryItemView extends GalleryItemView {
    void setDurationOverlayVisible(boolean visible);

    void setDurationOverlayLabel(String string);
}
