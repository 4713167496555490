/*
 * Binds the current album's comment list and the add-comment bar, and handles the edit, delete and
 * send actions. On each store update selectDerivedState builds ViewProps from CommentBinder's row
 * selector plus lookups of comments, album, media id and users, and returns a runnable that
 * applies only the changed parts to the view. Rows are given binders through createCommentBinder
 * with this class as delegate, so row menu actions come back to editComment and deleteComment.
 * currEditCommentId links the edit steps: editComment sets it, and send, cancel or deleting that
 * comment reset it to -1, which returns the bar to add mode.
 */
package capture.lib.views.album.comments;

import capture.lib.CaptureStrings;
import capture.lib.DialogDisplayer;
import capture.lib.analytics.Analytics;
import capture.lib.logger.Logger;
import capture.lib.media.ImageFetcher;
import capture.lib.objectstore.objects.AlbumObject;
import capture.lib.objectstore.objects.CommentObject;
import capture.lib.objectstore.objects.UserObject;
import capture.lib.redux.MappingSelector5;
import capture.lib.redux.Selector;
import capture.lib.redux.SelectorContext;
import capture.lib.redux.UpdateCoordinator;
import capture.lib.services.AlbumsService;
import capture.lib.services.UndoService;
import capture.lib.state.AlbumsState;
import capture.lib.state.derived.album.CurrentAlbumSelectors;
import capture.lib.util.AlbumUtils;
import capture.lib.util.SparseArray;
import capture.lib.util.async.AsyncResult;
import capture.lib.views.BaseUpdatingViewBinder;
import capture.lib.views.misc.UserIconBinder;

import com.google.common.base.Objects;
import com.google.common.base.Optional;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executor;

public class CommentListBinder extends BaseUpdatingViewBinder implements CommentBinder.Delegate {

    /**
     * Snapshot of what the screen renders, plus the map used to resolve comment ids coming from
     * row actions.
     */
    private static final class ViewProps {
        private final List<CommentBinder.ItemViewProps> entries;
        private final SparseArray<CommentObject> commentsById;
        private final UserObject mainUser;
        private final boolean canAddComment;
        private final long mediaId;

        private ViewProps(List<CommentBinder.ItemViewProps> entries,
                          SparseArray<CommentObject> commentsById,
                          boolean canAddComment,
                          long mediaId,
                          UserObject mainUser) {
            this.entries = entries;
            this.commentsById = commentsById;
            this.mainUser = mainUser;
            this.canAddComment = canAddComment;
            this.mediaId = mediaId;
        }
    }

    private static Selector viewPropsSelector = new MappingSelector5(
            CommentBinder.viewPropsSelector,
            CurrentAlbumSelectors.nonDeletedCommentsByIdSelector,
            CurrentAlbumSelectors.currentAlbumObjectSelector,
            CurrentAlbumSelectors.validCurrentAlbumMediaIdSelector,
            AlbumsState.allUsersSelector) {
        @Override
        public Object map(Object entries, Object commentsById, Object currAlbumOpt, Object mediaId, Object allUsers) {
            return map((List<CommentBinder.ItemViewProps>) entries,
                    (SparseArray<CommentObject>) commentsById,
                    (Optional<AlbumObject>) currAlbumOpt,
                    (Long) mediaId,
                    (SparseArray<UserObject>) allUsers);
        }

        public ViewProps map(List<CommentBinder.ItemViewProps> entries,
                             SparseArray<CommentObject> commentsById,
                             Optional<AlbumObject> currAlbumOpt,
                             Long mediaId,
                             SparseArray<UserObject> allUsers) {
            // An absent album means no commenting; otherwise the album's permission check decides.
            boolean canAddComment = currAlbumOpt.isPresent() && AlbumUtils.canCurrentUserComment(currAlbumOpt.get());
            // The main user is stored under id 3.
            UserObject mainUser = allUsers.get(3L);
            return new ViewProps(entries, commentsById, canAddComment, mediaId, mainUser);
        }
    };

    /**
     * Props applied by the last update runnable; null before the first update, and every action
     * returns early until then.
     */
    private ViewProps currProps;

    private final CommentListView view;
    private final AlbumsService albumsService;
    private final UndoService undoService;
    private final ImageFetcher imageFetcher;
    private final Analytics analytics;
    private final Executor threadPoolExecutor;
    private final DialogDisplayer dialogDisplayer;

    private final UserIconBinder userIconBinder;

    public CommentListBinder(
            CommentListView view,
            AlbumsService albumsService,
            UndoService undoService,
            UpdateCoordinator updateCoordinator,
            ImageFetcher imageFetcher,
            Analytics analytics,
            Executor threadPoolExecutor,
            DialogDisplayer dialogDisplayer) {
        super(updateCoordinator);
        this.view = view;
        this.albumsService = albumsService;
        this.undoService = undoService;
        this.imageFetcher = imageFetcher;
        this.analytics = analytics;
        this.threadPoolExecutor = threadPoolExecutor;

        this.dialogDisplayer = dialogDisplayer;

        this.userIconBinder = new UserIconBinder(view.getAddCommentUserIconView(), imageFetcher, threadPoolExecutor);
    }

    /**
     * Forces an update as soon as listening starts, so the view gets its first props without
     * waiting for a state change.
     */
    @Override
    public void startListeningForUpdates() {
        super.startListeningForUpdates();
        updateCoordinator.updateSynchronously();
    }

    public CommentBinder createCommentBinder(CommentView commentView) {
        return new CommentBinder(this, commentView, imageFetcher, threadPoolExecutor, dialogDisplayer);
    }

    /**
     * Id of the comment being edited, or -1 in add mode; every check uses > 0, so any non-positive
     * id counts as add mode.
     */
    private long currEditCommentId = -1;
    @Override
    public void editComment(long commentId) {
        ViewProps props = currProps;
        if (props == null) { return; }

        // Looks the id up among non-deleted comments, so a comment deleted in the meantime is
        // ignored.
        CommentObject comment = props.commentsById.get(commentId);
        if (comment == null) { return; }

        // Prefills the bar with the existing text and opens the keyboard; setting the id makes the
        // next send an edit instead of an add.
        view.setAddCommentTextWithFocus(comment.getText(), true /*showKeyboard*/);
        currEditCommentId = comment.id;
    }

    @Override
    public void deleteComment(long commentId) {
        ViewProps props = currProps;
        if (props == null) { return; }

        CommentObject comment = props.commentsById.get(commentId);
        if (comment == null) { return; }
        // The deletion goes through the undo service, and the returned set is handed to the
        // snackbar as its undoable action.
        UndoService.DeleteSet deleteSet =
                undoService.addUndoDeleteObjects(Collections.singletonList(comment.id));
        String message = CaptureStrings.getString("Story_Comment_Deleted");
        view.showUndoSnackbar(deleteSet, message);

        // If it was in edit mode, clear the comment add bar now
        if (comment.id == currEditCommentId) {
            currEditCommentId = -1;
            view.setAddCommentTextWithFocus("", false /*showKeyboard*/);
        }
    }

    /**
     * Leaves edit mode and clears the bar, returning whether an edit was active.
     */
    public boolean maybeCancelEdit() {
        if (currEditCommentId > 0) {
            currEditCommentId = -1;
            view.setAddCommentTextWithFocus("", false /*showKeyboard*/);
            return true;
        }
        return false;
    }

    public void onSendClicked(String text) {
        ViewProps props = currProps;
        if (props == null) { return; }

        if (currEditCommentId > 0) {
            // The bar is cleared and edit mode ended whether or not the edit succeeded; a failure
            // is only logged.
            albumsService.editComment(text, currEditCommentId).setCallback((dummy, error) -> {
                if (error != null) {
                    Logger.exception(error, "error editing comment");
                }
                currEditCommentId = -1;
                view.setAddCommentTextWithFocus("", false /*showKeyboard*/);
            });
        } else {
            // The new comment is attached to the media id from the current props; on failure the
            // typed text stays in the bar.
            albumsService.addComment(text, props.mediaId).setCallback((dummy, error) -> {
                if (error != null) {
                    Logger.exception(error, "error adding comment");
                    return;
                }
                // Scroll, analytics and clearing run only when adding succeeded.
                view.ensureNewestCommentVisible();
                analytics.addComment();
                view.setAddCommentTextWithFocus("", false /*showKeyboard*/);
            });
        }
    }

    @Override
    public Runnable selectDerivedState(SelectorContext selectorContext) {
        ViewProps newProps = (ViewProps) selectorContext.select(viewPropsSelector);
        if (selectorContext.selectPrev(this) != null &&
                newProps == (ViewProps)selectorContext.selectPrev(viewPropsSelector)) {
            return UpdateCoordinator.noop;
        }

        return () -> {
            boolean isFirstBind = (currProps == null);
            if (isFirstBind || !Objects.equal(newProps.entries, currProps.entries)) {
                // If the last entry changes, scroll to show the newest comment.
                //
                // prevLastId stores the former "last one" and nextLastId is the "last one" after this update (once the updated comment
                // list is set). If they differ, we want to scroll.
                long prevLastId = (currProps == null || currProps.entries.isEmpty()) ? 0 :
                        currProps.entries.get(currProps.entries.size()-1).getId();
                long nextLastId = newProps.entries.isEmpty() ? 0 :
                        newProps.entries.get(newProps.entries.size()-1).getId();

                view.setItems(newProps.entries);
                if (prevLastId != nextLastId) {
                    // The scroll is delayed slightly so it runs after the list has been updated,
                    // and it is skipped if the binder stopped listening in between.
                    AsyncResult.delay(0.001).setCallback((a,b) -> {
                        if (isListeningForUpdates()) {
                            view.ensureNewestCommentVisible();
                        }
                    });
                }
            }
            if (isFirstBind || !Objects.equal(newProps.mainUser, currProps.mainUser)) {
                userIconBinder.bindUser(newProps.mainUser);
            }
            if (isFirstBind || !Objects.equal(newProps.canAddComment, currProps.canAddComment)) {
                view.setAddCommentVisible(newProps.canAddComment);
            }
            // Stored last so that every comparison above is made against the previous props.
            currProps = newProps;
        };
    }

    @Override
    public boolean isPreviewCommentContext() {
        // Always false, so CommentBinder opens the row menu on click and never calls showComment
        // from this list.
        return false;
    }

    @Override
    public void showComment(long commentId) {
        // do nothing
    }
}
