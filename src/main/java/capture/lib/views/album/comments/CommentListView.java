/*
 * Operations the comment list binder needs from its screen: the item list, the add-comment bar
 * with its user icon, an undo snackbar and scrolling to the newest comment.
 */
package capture.lib.views.album.comments;

import capture.lib.services.UndoService;
import capture.lib.views.misc.UserIconView;

import java.util.List;

public interface CommentListView {
    void setItems(List<CommentBinder.ItemViewProps> items);

    void setAddCommentVisible(boolean isVisible);
    void setAddCommentTextWithFocus(String text, boolean requestFocus);

    UserIconView getAddCommentUserIconView();

    void showUndoSnackbar(UndoService.UndoableAction undoableAction, String message);

    void ensureNewestCommentVisible();
}
