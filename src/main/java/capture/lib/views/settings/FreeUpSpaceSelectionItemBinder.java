package capture.lib.views.settings;

import capture.lib.media.ImageBinder;
import capture.lib.objectstore.objects.FileObject;
import capture.lib.util.Identifiable;

import com.google.common.base.Objects;

/** The FreeUpSpaceSelectionItemBinder binds a model item to FreeUpSpaceSelectionItemView */
public class FreeUpSpaceSelectionItemBinder {
    private Identifiable currItem;
    /**
     * Starts as a non-null sentinel so the first bind always pushes its text, even when that text
     * is null for a still image.
     */
    private String currDurationText = "dummy"; // different initial value to require update
    /**
     * Null until the first bind, so the first comparison always differs and the overlay state is
     * always pushed once.
     */
    private Boolean currSelectionOverlayVisible;
    private final FreeUpSpaceSelectionItemView view;
    private final FreeUpSpaceSelectionBinder binder;
    private final ImageBinder imageBinder;

    /** Constructor */
    @SuppressWarnings({"unchecked", "rawtypes"})
    FreeUpSpaceSelectionItemBinder(final FreeUpSpaceSelectionItemView view, final FreeUpSpaceSelectionBinder binder) {
        this.view = view;
        this.binder = binder;
        this.imageBinder = ImageBinder.from(
            binder.imageFetcher, view, (target, image) -> target.setImage(image)
        );
    }

    /** Bind the given item to the view */
    public void bind(final Identifiable item) {
        // Only FileObject items are accepted; any other Identifiable fails this cast.
        final FileObject fileObject = (FileObject)item;
        // The overlay shows for every item unless it was explicitly deselected, so items start out
        // selected.
        final boolean selectionOverlayVisible = !this.binder.isItemDeselected(item.getId());
        final String durationText;

        if (fileObject.isVideo()) {
            durationText = fileObject.getFormattedDuration();
        } else {
            durationText = null;
        }

        // check diff and update selection overlay
        if (!Objects.equal(selectionOverlayVisible, this.currSelectionOverlayVisible)) {
            this.currSelectionOverlayVisible = selectionOverlayVisible;
            this.view.setSelectionOverlayVisible(selectionOverlayVisible);
        }

        // check diff and update duration
        if (!Objects.equal(durationText, this.currDurationText)) {
            this.currDurationText = durationText;
            this.view.setVideoDurationText(durationText);
        }

        // update the image
        this.imageBinder.bindImage(item.getId(), 1);

        // remember the item
        this.currItem = item;
    }

    /** Called when the user has tapped or clicked on the item */
    public void onClicked() {
        // Taps before the first bind are ignored.
        if (this.currItem != null) {
            this.binder.onItemClicked(this.currItem.getId());
        }
    }

    /** Called when the user has long-pressed the item */
    public void onLongPress() {
        if (this.currItem != null) {
            this.binder.onItemLongPressed(this.currItem.getId());
        }
    }
}
