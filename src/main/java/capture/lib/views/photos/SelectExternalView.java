/*
 * Gallery view driven by SelectMediaBinder's done and toolbar calls.
 */
package capture.lib.views.photos;

public interface SelectExternalView extends GalleryView {
    void onToolbarDone();
    void setSelectionToolbarState(String countLabel, boolean reportingEnabled);
}
