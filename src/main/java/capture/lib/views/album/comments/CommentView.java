/*
 * Operations a comment row gives its binder: set the text, expose the owner icon view, copy to the
 * clipboard and attach a binder.
 */
package capture.lib.views.album.comments;

import capture.lib.views.misc.UserIconView;

public interface CommentView {
    void populateClipBoard(String text);
    void setBinder(CommentBinder binder);
    UserIconView getCommentOwnerIconView();
    void setCommentText(String commentText);
}
