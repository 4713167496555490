/*
 * Adds to an image view a setter for the selection overlay and a call that animates selection.
 */
package capture.lib.views.misc;

import capture.lib.media.ImageBinder;

public interface SelectableItemView extends ImageBinder.ImageView {
    void setSelectionOverlayChecked(boolean selectionChecked);
    void animateToSelection(boolean selectionChecked, boolean layoutUpdated);
}
