/*
 * Binds one selectable item view to an entry. It reads selection through the parent
 * SelectableShareMediaBinder and sends taps back to that binder for toggling.
 */
package capture.lib.views.misc;

import capture.lib.media.ImageBinder;
import capture.lib.util.Identifiable;

import com.google.common.base.Objects;

public class SelectableItemBinder {
    private final SelectableShareMediaBinder binder;
    private SelectableItemView view;
    private ImageBinder imageBinder;
    private Identifiable currEntry;
    /**
     * Null until the first bind, so the first bind always sets the overlay; later binds change the
     * overlay only when the selection flips.
     */
    private Boolean currSelected;

    SelectableItemBinder(SelectableItemView view, SelectableShareMediaBinder binder) {
        this.view = view;
        this.binder = binder;
        imageBinder = ImageBinder.from(binder.imageFetcher, view, (v, result) -> {
            ((ImageBinder.ImageView) v).setImage(result);
        });
    }

    public void bind(Identifiable entry) {
        long entryId = entry.getId();
        boolean newSelected = binder.isSelected(entryId);
        // Passed on as the layoutUpdated flag; it is true when the view now shows a different
        // entry than before.
        boolean entryChanged = currEntry == null || currEntry.getId() != entryId;
        if (!Objects.equal(newSelected, currSelected)) {
            currSelected = newSelected;

            view.setSelectionOverlayChecked(currSelected);
            view.animateToSelection(currSelected, entryChanged);
        }
        imageBinder.bindImage(entryId, 3);
        currEntry = entry;
    }

    /**
     * Taps before the first bind are ignored.
     */
    public void onTapped() {
        if (currEntry != null) {
            binder.onViewSelected(currEntry.getId());
        }
    }
}
