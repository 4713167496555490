/*
 * Turns the current album's comments into per-row display values and binds one comment row to its
 * view. A shared selector maps the comment list, all users, album ownership and the current time
 * into a list of ItemViewProps, each carrying an HTML-formatted line with the owner name, the
 * escaped text and a relative time. A list binder hands each row's props to bind, which pushes
 * only the text or owner icon that changed and keeps the props for later clicks. Clicks either ask
 * the delegate to show the comment or open a copy/edit/delete menu whose items depend on who owns
 * the album and the comment.
 */
package capture.lib.views.album.comments;

import capture.lib.CaptureStrings;
import capture.lib.DialogDisplayer;
import capture.lib.media.ImageFetcher;
import capture.lib.objectstore.objects.CommentObject;
import capture.lib.objectstore.objects.UserObject;
import capture.lib.redux.MappingSelector4;
import capture.lib.redux.Selector;
import capture.lib.redux.ValueRetainingListSelector;
import capture.lib.state.AlbumsState;
import capture.lib.state.TimeState;
import capture.lib.state.derived.album.CurrentAlbumSelectors;
import capture.lib.util.Identifiable;
import capture.lib.util.MiscUtil;
import capture.lib.util.SparseArray;
import capture.lib.util.TimeUtil;
import capture.lib.views.misc.UserIconBinder;

import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;

public class CommentBinder {
    /**
     * Menu item ids given to the dialog and matched again in the click handler of onMoreClicked,
     * so the three values must stay distinct.
     */
    private static int COPY = 1;
    private static int EDIT = 2;
    private static int DELETE = 3;

    /**
     * Immutable display values for one comment row; equality compares every field, so two props
     * are equal only when they would render and behave the same.
     */
    public static final class ItemViewProps implements Identifiable {
        private final long commentId;
        private final boolean isAlbumOwner;
        private final boolean isCommentOwner;

        private final UserObject userObject;
        private final String text;

        public ItemViewProps(
                CommentObject commentObject, UserObject commentOwner, boolean isAlbumOwner, double currTime) {
            this.commentId = commentObject.getId();
            this.userObject = commentOwner;

            // The text is built once here and so freezes the relative time at currTime; a later
            // time needs a new ItemViewProps.
            this.text = formatCommentText(commentObject, commentOwner, currTime);
            this.isAlbumOwner = isAlbumOwner;
            this.isCommentOwner = commentObject.isMine();
            // Hashed once from the same fields equals compares, with the class mixed in; caching
            // is possible because every field is final.
            this.hash = Objects.hashCode(ItemViewProps.class, commentId, commentOwner, text, isAlbumOwner, isCommentOwner);
        }
        private final int hash;

        @Override
        public long getId() { return commentId; }

        @Override
        public int hashCode() { return hash; }

        @Override
        public boolean equals(Object obj) {
            if (!(obj instanceof ItemViewProps)) { return false; }
            ItemViewProps other = (ItemViewProps)obj;
            // Comparing the cached hash first lets most unequal props fail before the field
            // comparisons.
            return (this.hash == other.hash) &&
                    (this.commentId == other.commentId) &&
                    Objects.equal(this.userObject, other.userObject) &&
                    Objects.equal(this.text, other.text) &&
                    (this.isAlbumOwner == other.isAlbumOwner) &&
                    (this.isCommentOwner == other.isCommentOwner);
        }
    }

    /**
     * Callbacks a comment row uses for actions it cannot perform itself; CommentListBinder
     * implements them for the full list.
     */
    public interface Delegate {
        boolean isPreviewCommentContext();
        void showComment(long commentId);
        void deleteComment(long commentId);
        void editComment(long commentId);
    }

    public static Selector viewPropsSelector = new ValueRetainingListSelector(
            new MappingSelector4(
                    CurrentAlbumSelectors.commentListSelector,
                    AlbumsState.allUsersSelector,
                    CurrentAlbumSelectors.isOwnerOfCurrentAlbumSelector,
                    TimeState.timeSelector) {
        @Override
        public Object map(Object commentsList, Object allUsers, Object isOwnerOfCurrentAlbum, Object currentTime) {
            return map((List<CommentObject>) commentsList,
                    (SparseArray<UserObject>) allUsers,
                    (Boolean) isOwnerOfCurrentAlbum,
                    (Double) currentTime);
        }

        public List<ItemViewProps> map(List<CommentObject> commentsList,
                                       SparseArray<UserObject> allUsers,
                                       Boolean isOwnerOfCurrentAlbum,
                                       Double currentTime) {
            ImmutableList.Builder<ItemViewProps> result = ImmutableList.builder();
            for (CommentObject comment : commentsList) {
                // A comment whose owner is missing from allUsers gets a null owner, which
                // formatCommentText turns into an empty name and the icon binder receives as is.
                UserObject commentOwner = allUsers.get(comment.owner);
                ItemViewProps itemProps = new ItemViewProps(
                        comment, commentOwner, isOwnerOfCurrentAlbum, currentTime);
                result.add(itemProps);
            }
            return result.build();
        }
    });

    private final CommentView itemView;
    private final Delegate delegate;
    private final DialogDisplayer dialogDisplayer;

    private final UserIconBinder userIconBinder;

    public CommentBinder(
            Delegate delegate,
            CommentView itemView,
            ImageFetcher imageFetcher,
            Executor executor,
            DialogDisplayer dialogDisplayer) {
        this.delegate = delegate;
        this.itemView = itemView;

        this.dialogDisplayer = dialogDisplayer;
        this.userIconBinder = new UserIconBinder(itemView.getCommentOwnerIconView(), imageFetcher, executor);
    }

    /**
     * Builds the row's HTML as a grey name and colon, the black comment text, and a light grey
     * bullet with the time. For example, text "a<b" with time label "4 d" ends up as "a&lt;b" and
     * "4&nbsp;d" in the output.
     */
    private static String formatCommentText(
            CommentObject commentObject, UserObject commentOwner, double currTime) {
        String userNameHtml  = "";
        if (commentOwner != null) {
            String userName = MiscUtil.ellipsizeUserName(commentOwner.getName());
            userNameHtml = userName;
        }

        String commentText = "";
        String timeText = "";
        if (commentObject != null) {
            commentText = commentObject.getText();
            String cappedTime = TimeUtil.getDateLabel(commentObject.getTimeStamp(), currTime, false);
            // A null label falls back to the localized "a few seconds ago" string.
            if (cappedTime == null) {
                cappedTime = CaptureStrings.getString("Generic_Time_AFewSecondsAgo");
            }

            // Keep the time label on one line.
            cappedTime = cappedTime.replace(" ", "&nbsp;");

            timeText = cappedTime;
        }

        // These escapings make sure that the content is sane (i.e. ensure no < characters enter the system)
        userNameHtml = htmlEscape(userNameHtml);
        commentText = htmlEscape(commentText);
        // Note: Do NOT escape the timeText, as it contains html entities like &nbsp;, which get blown away by htmlEscape.

        // e.g. "name: text \u2022&nbsp;4d", each part in its own color
        return String.format(Locale.US,
                "<font color=\"%1$s\">%2$s:</font> <font color=\"%3$s\">%4$s</font> <font color=\"%5$s\">\u2022&nbsp;%6$s</font>",
                "#999999",
                userNameHtml,
                "#000000",
                commentText,
                "#CCCCCC",
                timeText);
    }

    /**
     * Last bound props; null until the first bind, and both click handlers do nothing while it is
     * null.
     */
    private ItemViewProps currProps;

    /**
     * Only text and owner are rendered, so only they are compared with the previous props; the
     * ownership flags take effect on the next click through currProps.
     */
    public void bind(ItemViewProps newProps) {
        boolean isFirstBind = (currProps == null);
        if (isFirstBind || !Objects.equal(currProps.text, newProps.text)) {
            itemView.setCommentText(newProps.text);
        }
        if (isFirstBind || !Objects.equal(currProps.userObject, newProps.userObject)) {
            userIconBinder.bindUser(newProps.userObject);
        }

        currProps = newProps;
    }

    public void onSingleClick() {
        ItemViewProps props = currProps;
        if (props == null) { return; }

        // In a preview context a click opens the comment; otherwise it opens the same menu as the
        // more button.
        if (delegate.isPreviewCommentContext()) {
            delegate.showComment(props.getId());
        } else {
            onMoreClicked();
        }
    }

    public void onMoreClicked() {
        ItemViewProps props = currProps;
        if (props == null) { return; }

        // The album owner may delete any comment, and a comment's owner may delete their own.
        boolean canDeleteComment = props.isAlbumOwner || props.isCommentOwner;
        // The handler captures this props instance, so a bind that happens while the menu is open
        // does not change which comment the chosen action targets.
        DialogDisplayer.MenuItem.Handler clickHandler = menuItemId -> {
            if (menuItemId == COPY) {
                itemView.populateClipBoard(props.text);
            } else if (menuItemId == EDIT) {
                delegate.editComment(props.getId());
            } else if (menuItemId == DELETE) {
                delegate.deleteComment(props.getId());
            }
        };

        // Last argument: 0 shows the item, 4 otherwise.
        DialogDisplayer.MenuItem[] menuItems = new DialogDisplayer.MenuItem[] {
                new DialogDisplayer.MenuItem(CaptureStrings.getString("Story_Comment_Copy"),
                        COPY, null, "album_slideshow_comment_overflow_copy_clipboard"),
                new DialogDisplayer.MenuItem(CaptureStrings.getString("Story_Comment_Edit"),
                        EDIT,
                        null,
                        "album_slideshow_comment_overflow_edit",
                        props.isCommentOwner ? 0 : 4),
                new DialogDisplayer.DestructiveItem(CaptureStrings.getString("Story_Comment_Delete"),
                        DELETE,
                        null,
                        "album_slideshow_comment_overflow_delete",
                        canDeleteComment ? 0 : 4),
        };

        dialogDisplayer.showMenu(null, clickHandler, menuItems);
    }

    /**
     * Escapes "&" first so the entities added by the later replacements are not escaped again: "<"
     * becomes "&lt;", not "&amp;lt;". Single quotes are left unchanged.
     */
    private static String htmlEscape(String string) {
        return string
                .replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;");
    }
}
