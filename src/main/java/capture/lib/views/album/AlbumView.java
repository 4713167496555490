/*
 * Operations the album screen offers to its controller: item list and layout, header, scrolling,
 * select mode and multi-selection, dialogs, sharing, slideshow and leaving the screen. It also
 * inherits navigation and the rename popup.
 */
package capture.lib.views.album;

import capture.lib.util.async.AsyncResult;
import capture.lib.util.async.Function;
import capture.lib.views.misc.NavigatableView;

import com.google.common.collect.ImmutableSet;

import java.util.List;

public interface AlbumView extends NavigatableView, AlbumNameChangeView {
    /**
     * Each item is either grid or flow props, and the view should show it with the binder of
     * matching kind.
     */
    void setItems(List<AlbumItemBinder.ViewProps> items);
    void updateItems();
    void setLayout(int layout);
    void setScrollPosition(int position);
    void exitToAlbumList();
    void setHeaderProps(AlbumHeaderBinder.ViewProps headerViewProps);
    void setSelectMode(boolean selectMode);
    void openEditUserNameDialog(String reason, Function<String, Void> callback);
    void showAlbumListDialog(List<Long> albums, AsyncResult asyncResult);
    void shareLinkToAlbum(String url, String shareMessage);
    void showUserListDialog(int titleResId);
    void shareSelection(ImmutableSet<Long> fileIds);
    void onSelectionCountChanged(String selectionCountText);
    void startMultiSelection();
    void endMultiSelection();
    void openSlideshowAtId(long currentItemId, boolean shuffled, long defaultDuration);
    void showPotmTerms();
    void openSharingOptions();
    void leaveOrDeleteAlbum();
    void previewImageWithId(long id);
    void openPostCreateShareDialog();
}
