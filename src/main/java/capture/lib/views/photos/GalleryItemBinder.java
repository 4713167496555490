/*
 * Keeps one GalleryItemView in step with the entry it shows and with the gallery-wide mode held by
 * GalleryBinder. bind reads selection mode, selection, sync and favorite status. It pushes to the
 * view only the values that differ from those it last pushed, which are cached in the curr*
 * fields. Press callbacks drive a timed long-press sequence through runDelayedAction, and each
 * step rebinds so the view's animation state follows the press. Video adds a duration overlay to
 * bind.
 */
package capture.lib.views.photos;

import capture.lib.media.ImageBinder;
import capture.lib.objectstore.objects.FileObject;
import capture.lib.util.Identifiable;

import com.google.common.base.Objects;

public class GalleryItemBinder {
    /**
     * Kept as fixed instances so cancelDelayedAction can remove the same Runnable that
     * runDelayedAction scheduled.
     */
    private final Runnable longPressStartedAction = new LongPressStartedAction();
    private final Runnable longPressEndedAction = new LongPressEndedAction();
    private Identifiable currEntry;
    private GalleryItemView view;
    private ImageBinder imageBinder;
    private Integer currAnimationState = null;

    private final GalleryBinder galleryBinder;
    private boolean activePress;
    private boolean unsyncedPress;
    private boolean isLongPressed;
    private boolean wasLongPressed;
    /**
     * Boxed and null until the first bind, so the Objects.equal checks fail once and the view gets
     * its initial overlay values.
     */
    private Boolean currSelectionActive;
    private Boolean currSelected;

    GalleryItemBinder(GalleryItemView view, GalleryBinder galleryBinder) {
        this.view = view;
        this.galleryBinder = galleryBinder;
        // Images are fetched through the gallery's shared fetcher, and each loaded bitmap is
        // handed to this view.
        this.imageBinder = ImageBinder.from(galleryBinder.imageFetcher, view, (img, bmp)
                -> img.setImage(bmp));
    }

    /**
     * Re-applies the current entry so press flags reach the view; does nothing before the first
     * bind.
     */
    private void rebind() {
        if (currEntry != null) {
            bind(currEntry);
        }
    }

    public void bind(Identifiable entry){
        long localId = entry.getId();
        boolean isSelectModeEnabled = galleryBinder.isSelectModeActive();
        //selection status can only be checked if in select mode
        boolean isActuallySelected = isSelectModeEnabled && galleryBinder.isSelected(localId);
        // True when this view gets its first entry or is reused for another id, e.g. currEntry id
        // 7 and entry id 9.
        boolean hasBeenRecycled = currEntry == null || currEntry.getId() != localId;

        //// STATES ////
        // Animation state handed to the view
        int state;
        // A press wins over selection: a long press gives 1, unselected gives 4, selected right
        // after a long press on the same entry gives 2, and other selected cases give 3. E.g. a
        // long-pressed selected item shows 1; after release, rebind sees isLongPressed false and
        // wasLongPressed true, so it shows 2.
        if (isLongPressed) state = 1;
        else if (!isActuallySelected) state = 4;
        else if (wasLongPressed && !hasBeenRecycled) state = 2;
        else state = 3;

        // Remembered so the bind after a long press ends can tell it followed one.
        wasLongPressed = isLongPressed;

        //// FILE METADATA STATE ////
        if (hasBeenRecycled || !Objects.equal(isSelectModeEnabled, currSelectionActive)) {
            if (isSelectModeEnabled) {
                // Add a prefix for Select mode. The selection state is a toggle so its label in
                // that mode is different than in the normal mode.
                view.setAccessibilityIdentifier("thumb_select_" + localId);
            } else {
                view.setAccessibilityIdentifier("thumb_" + localId);
            }
        }

        if (!Objects.equal(isSelectModeEnabled, currSelectionActive)) {
            currSelectionActive = isSelectModeEnabled;
            view.setSelectionOverlayVisible(isSelectModeEnabled);
        }

        //// SELECTED STATE ////
        if (!Objects.equal(isActuallySelected, currSelected)) {
            currSelected = isActuallySelected;
            view.setSelectionOverlayChecked(isActuallySelected);

            if (isActuallySelected) {
                view.setOverlayAccessibilityIdentifier("selected");
            } else {
                view.setOverlayAccessibilityIdentifier("unselected");
            }
        }

        if (!Objects.equal(state, currAnimationState)) {
            currAnimationState = state;
            view.animateToState(state, hasBeenRecycled);
        }

        //// UPLOADING / UPLOADED STATE ////
        // We only do this when in the normal (non-selection) mode.
        if (galleryBinder.selectionStateIndex == 0) {
            // Entries bound here must be FileObject instances for this cast.
            FileObject file = (FileObject)entry;

            if (file.hasRemoteId()) {
                if (galleryBinder.shouldRunAnimationForSyncedItem(localId)) {
                    if (galleryBinder.grayUnsyncedPhotos()) {
                        view.doSyncedAnimation();
                    }
                } else {
                    view.setAlphaOverlayVisible(false);
                    view.setUnsyncedOverlayVisible(false);
                }
            } else {
                // Items without a remote id are reported to the gallery and always get the
                // unsynced overlay, but the alpha overlay only when graying is on.
                galleryBinder.registerUnsynced(localId);
                if (galleryBinder.grayUnsyncedPhotos()) {
                    view.setAlphaOverlayVisible(true);
                }
                view.setUnsyncedOverlayVisible(true);
            }
        }

        //// FAVORITES ////
        view.setFavoriteOverlayVisible(galleryBinder.isItemFavorite(entry.getId()));

        //// IMAGE ////
        imageBinder.bindImage(localId, 1);

        // Stored last so the hasBeenRecycled check compares against the previously bound entry.
        this.currEntry = entry;

    }

    /**
     * Ignores repeat presses while one is active and schedules the long-press start 0.1 seconds
     * later.
     */
    public void onPressed() {
            if (activePress) return;
            activePress = true;
            // delay in seconds
            view.runDelayedAction(longPressStartedAction, 0.1);
    }
    /**
     * While a press is active, a release notifies the gallery through onViewSelected, then cancels
     * pending actions and rebinds.
     */
    public void onReleased() {
            if (unsyncedPress) {
                unsyncedPress = false;

                if (currEntry != null && !galleryBinder.isSelectModeActive()) {
                    galleryBinder.onViewSelected(currEntry.getId());
                }
            }

        if (!activePress) return;
        activePress = false;
        if (currEntry != null) {
            galleryBinder.onViewSelected(currEntry.getId());
        }
        resetPressedState();
    }
    public void onPinched() {
        if (currEntry != null) {
            galleryBinder.onViewSelected(currEntry.getId());
        }
        resetPressedState();
    }
    /**
     * Ends the press without notifying the gallery.
     */
    public void onCanceled() {
            if (!activePress) return;
            activePress = false;
            resetPressedState();
    }

    /**
     * Cancels both pending actions so a timer from the ended press cannot fire later.
     */
    private void resetPressedState() {
        isLongPressed = false;
        view.cancelDelayedAction(longPressStartedAction);
        view.cancelDelayedAction(longPressEndedAction);
        rebind();
    }

    private class LongPressStartedAction implements Runnable {
        @Override
        public void run() {
            // The press may have ended after this was scheduled, so activePress is checked again.
            if (!activePress) return;
            isLongPressed = true;
            rebind();
            // delay in seconds
            view.runDelayedAction(longPressEndedAction, 0.2);
        }
    }

    /**
     * Runs 0.2 seconds after the long-press start, 0.3 after the press; in select mode it first
     * ends the press, then reports the long press.
     */
    private class LongPressEndedAction implements Runnable {
        @Override
        public void run() {
            if (!activePress) return;
            if (currSelectionActive) {
                onCanceled();
            }
            galleryBinder.onViewLongPressed(currEntry.getId());
        }
    }

    public static class Video extends GalleryItemBinder {
        private long currDuration;
        private boolean currDurationVisible;
        private final VideoGalleryItemView view;

        public Video(VideoGalleryItemView view, GalleryBinder galleryBinder) {
            super(view, galleryBinder);
            this.view = view;
        }

        @Override
        public void bind(Identifiable entry) {
            super.bind(entry);

            FileObject file = (FileObject)entry;
            long duration = file.duration;
            // A duration of zero or less hides the overlay.
            boolean newDurationVisible = duration > 0L;
            if (newDurationVisible != currDurationVisible) {
                currDurationVisible = newDurationVisible;
                view.setDurationOverlayVisible(newDurationVisible);
            }
            // The label is only reformatted when the duration changes while the overlay is
            // visible.
            if (newDurationVisible && duration != currDuration) {
                currDuration = duration;
                view.setDurationOverlayLabel(file.getFormattedDuration());
            }
        }

    }
}
