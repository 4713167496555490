/*
 * Declares what the photos screen view must support: the search tooltip and button, empty and
 * read-only placeholders, selection mode and its toolbar, album and share dialogs, navigation to
 * other screens, and upload status on cards. It also defines SearchLipNoticeConfig, a value object
 * that pairs an option number with a FabEmphasis and a CloseHint. The view receives it through
 * setLipSearchNoticeConfig.
 */
package capture.lib.views.photos;

import capture.lib.state.derived.cards.CardEntry;
import capture.lib.state.derived.cards.UploadStatus;
import capture.lib.util.async.AsyncResult;
import capture.lib.views.LipView;
import capture.lib.views.cards.CardListItemView;
import capture.lib.views.misc.NavigatableView;

import com.google.common.collect.ImmutableSet;

import java.util.List;

public interface PhotosView extends GalleryView, LipView, NavigatableView {
    class SearchLipNoticeConfig {
        public final int option;
        public final FabEmphasis fabEmphasis;
        public final CloseHint closeHint;

        public SearchLipNoticeConfig(int option, FabEmphasis fabEmphasis, CloseHint closeHint) {
            this.option = option;
            this.fabEmphasis = fabEmphasis;
            this.closeHint = closeHint;
        }

        /**
         * Equality needs the exact same runtime class and a matching option, with both enums
         * compared by identity, so a subclass instance never equals a base instance.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj == null || obj.getClass() != getClass()) {
                return false;
            }

            SearchLipNoticeConfig that = (SearchLipNoticeConfig)obj;
            return this.option == that.option
                    && this.fabEmphasis == that.fabEmphasis
                    && this.closeHint == that.closeHint;
        }
    }

    enum FabEmphasis {
        NONE,
        HAND,
        CHEVRON,
        PULSES
    }

    enum CloseHint {
        NONE, CHEVRON, NOT_NOW
    }
    void showSearchTooltip(double delaySeconds);

    void setSearchButtonMode(int mode);
    void setEnableClear(boolean enabled);

    void updateRecentsFilterIconVisibility(boolean hasDates);

    void setEmptyPlaceholderIllustration(String title);
    void setEmptyPlaceholderText(String text);
    void setEmptyPlaceholderVisible(boolean visible);
    void setReadOnlyPlaceholderVisible(boolean visible);

    /**
     * Methods taking a CardListItemView receive the card the action came from.
     */
    void fixNoPhotosPermission(CardListItemView sender);

    void setSelectionModeActive(boolean active);
    void setSelectionToolbarState(String string, boolean shareEnabled, boolean sendTransferEnabled);

    void setLipSearchNoticeConfig(SearchLipNoticeConfig config);

    void setResults(int resultCount);

    /**
     * Dialog outcomes come back through the passed AsyncResult instead of a return value.
     */
    void showAlbumListDialog(List<Long> albumList, AsyncResult result, boolean moveOption, boolean addShared);
    void showShareDialog(AsyncResult<ImmutableSet<Long>> result);

    void goToSettings(CardListItemView card);
    void goToAlbum(long albumId, boolean scrollToDetail);
    void goToShare(ImmutableSet<Long> selection, boolean isGroupMode);

    void goToBuyMoreStorage(CardListItemView card);
    void goToUploads(CardListItemView card);
    void goToFreeUpSpace();
    void shareAlbum(long albumId);

    void setUploadStatus(CardEntry card, UploadStatus uploadStatus, String value);
}
