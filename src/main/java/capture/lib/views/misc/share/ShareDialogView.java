/*
 * Share dialog callbacks driven by its binder: header and overlay text and visibility, the list of
 * album rows, and the share actions for a link or files. The nested factory creates a
 * ShareDialogItemBinder for each row view, and ShareDialogItemView holds the per-row setters that
 * ShareDialogItemBinder.bind calls.
 */
package capture.lib.views.misc.share;

import capture.lib.media.Image;
import capture.lib.util.async.AsyncResult;

import com.google.common.collect.ImmutableList;

public interface ShareDialogView {
    void setShareTargetHeaderText(String text);

    void setLearnMoreOverlayVisible(boolean visible);

    void setAddNewTargetText(String text);

    void setAddToAlbumText(String albumName);

    void setAddToNewAlbumViewsVisible(boolean visible);

    void setShareAttachmentButtonVisible(boolean visible);

    void setFullQualityShareExplanationVisible(boolean visible);

    /**
     * Receives the row list; ShareDialogItemBinder builds such lists sorted newest first.
     */
    void setShareItems(ImmutableList items);

    void shareUrl(String link);

    void shareFiles(long[] fileIds, boolean zipFileExists, boolean includeOriginals);

    void openAddAlbumAndOwnerNames(AsyncResult addNamesResult);

    AsyncResult navigateBack();

    interface ShareDialogItemBinderFactory {
        /**
         * Each row view gets its own binder, which keeps its own ImageBinder for that row.
         */
        ShareDialogItemBinder createItemBinder(ShareDialogItemView view);
    }

    interface ShareDialogItemView {
        void setEnabled(boolean enabled);

        void setItemTitle(String title);

        void setItemDescription(String description);

        /**
         * Called by bind when the album has no cover id above zero.
         */
        void setPlaceholderImage();

        void setImage(Image image);
    }
}
