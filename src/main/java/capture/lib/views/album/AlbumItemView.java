/*
 * Setters that an album item view offers to its binder. The base methods serve both kinds.
 * GridItemView adds counts and a selection overlay, and FlowItemView adds owner, love label and
 * comment texts and exposes child views for the owner icon and the comment preview.
 */
package capture.lib.views.album;

import capture.lib.media.ImageBinder;
import capture.lib.views.album.comments.CommentView;
import capture.lib.views.misc.UserIconView;

public interface AlbumItemView extends ImageBinder.ImageView {
    void setLiveIconVisible(boolean visible);
    void setBurstIconVisible(boolean visible);
    void setVideoDuration(String text);
    void setSelectMode(boolean selectMode);
    /**
     * animated lets the view choose whether to animate the change; binding from props passes
     * false.
     */
    void setLovedByMe(boolean lovedByMe, boolean animated);
    void setImageContentDescription(String text);

    interface GridItemView extends AlbumItemView {
        void setCommentCount(int count);
        void setReactionCount(int count);
        void setSelectionOverlayVisible(boolean isVisible);
        void setSelectionOverlayChecked(boolean checked);
    }

    interface FlowItemView extends AlbumItemView {
        void setOwnerName(String ownerName);
        void setOwnerVisible(boolean visible);
        void setLoveLabelVisible(boolean visible);
        void setPreviewCommentVisible(boolean visible);
        void setCommentAndLoveBarVisible(boolean visible);
        void setLoveLabel(String loveLabelText);
        void setCommentCountText(String commentCountText);
        void setViewAllCommentsText(String viewAllCommentsText);

        UserIconView getOwnerIconView();
        CommentView getPreviewCommentView();
    }
}
