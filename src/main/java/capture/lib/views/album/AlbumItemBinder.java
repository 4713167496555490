/*
 * Turns the current album's state into one props object per visible file and pushes those props
 * into reusable item views. A static selector combines the album, layout, ordered files, select
 * mode, users, comment and reaction status, non-master files, the current minute and device flags.
 * It maps each file to either FlowViewProps or GridViewProps. The grid and flow binders keep the
 * last bound props in currProps and compare old with new on each bind, so they call only the view
 * setters whose value changed, or every setter on the first bind. Taps and presses on an item are
 * forwarded to AlbumBinder with the bound item's id.
 */
package capture.lib.views.album;

import capture.lib.CaptureStrings;
import capture.lib.logger.Logger;
import capture.lib.media.ImageBinder;
import capture.lib.media.ImageFetcher;
import capture.lib.objectstore.objects.AlbumObject;
import capture.lib.objectstore.objects.FileObject;
import capture.lib.objectstore.objects.UserObject;
import capture.lib.redux.BooleanSelectors;
import capture.lib.redux.MappingSelector;
import capture.lib.redux.MappingSelector12;
import capture.lib.redux.Selector;
import capture.lib.redux.ValueRetainingListSelector;
import capture.lib.redux.ValueRetainingSparseArraySelector;
import capture.lib.state.AlbumsState;
import capture.lib.state.DeviceState;
import capture.lib.state.TimeState;
import capture.lib.state.derived.RemoteVariableSelectors;
import capture.lib.state.derived.album.CommentStatus;
import capture.lib.state.derived.album.CurrentAlbumSelectors;
import capture.lib.state.derived.album.ReactionStatus;
import capture.lib.util.AlbumUtils;
import capture.lib.util.Identifiable;
import capture.lib.util.SparseArray;
import capture.lib.views.album.comments.CommentBinder;
import capture.lib.views.misc.UserIconBinder;
import capture.lib.views.misc.UserIconBinderFactory;
import capture.lib.views.misc.UserIconView;

import com.google.common.base.Objects;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.UUID;

/**
 * Base binder for one item view; it owns the view and an ImageBinder, and subclasses decide which
 * props type they accept.
 */
public abstract class AlbumItemBinder implements UserIconBinderFactory {
    // Selector converting album state to item view props
    static Selector viewPropsSelector;
    static {
        // The same album selector as the first input below, reused as the gate of the conditional
        // selector so an absent album yields the empty list.
        final Selector albumSelector = CurrentAlbumSelectors.currentAlbumObjectSelector;

        // We don't export this one, because we only include item props after we've loaded album data
        final Selector<List<ViewProps>> initializedPropsSelector = new MappingSelector12<Optional<AlbumObject>, Integer, List<FileObject>, Boolean, SparseArray<UserObject>, SparseArray<CommentStatus>, SparseArray<ReactionStatus>, SparseArray<FileObject>, Double, Boolean, Boolean, Boolean, List<ViewProps>>(
                CurrentAlbumSelectors.currentAlbumObjectSelector,
                CurrentAlbumSelectors.visibleAlbumLayoutSelector,
                ValueRetainingListSelector.retainValues(CurrentAlbumSelectors.orderedCurrentAlbumFiles),
                AlbumsState.selectModeSelector,
                ValueRetainingSparseArraySelector.retainValues(CurrentAlbumSelectors.allCurrentAlbumUsers),
                ValueRetainingSparseArraySelector.retainValues(CurrentAlbumSelectors.commentStatusByFileIdSelector),
                ValueRetainingSparseArraySelector.retainValues(CurrentAlbumSelectors.reactionStatusByFileIdSelector),
                ValueRetainingSparseArraySelector.retainValues(CurrentAlbumSelectors.nonDeletedCurrentAlbumNonMasterFilesSelector),
                TimeState.minuteSelector,
                RemoteVariableSelectors.booleanVariable(20360L),
                DeviceState.isTabletSelector,
                DeviceState.isIosSelector
        ) {
            // Builds one props object per file, in the order of the files list. The remote boolean
            // picks between the newer layout rules and the older ones.
            @Override
            public List<ViewProps> map(Optional<AlbumObject> optionalAlbum, Integer layout, List<FileObject> files, Boolean isSelecting, SparseArray<UserObject> users, SparseArray<CommentStatus> commentStatusByFileId, SparseArray<ReactionStatus> reactionStatusByFileId, SparseArray<FileObject> nonMasterFilesById, Double minute, Boolean newLayoutEnabled, Boolean isTablet, Boolean isIos) {
                // With no current album there is nothing to show, so the list is empty rather than
                // null.
                if (!optionalAlbum.isPresent()) {
                    return ImmutableList.of();
                }

                AlbumObject album = optionalAlbum.get();

                ImmutableList.Builder<ViewProps> props = ImmutableList.builder();
                // Comes from the remote boolean variable; false falls through to the older rules,
                // where only layout 2 is a flow layout.
                if (newLayoutEnabled) {
                    for (FileObject file : files) {
                        // Layout 2 is always a flow item; layouts 1 and 3 become flow only on an
                        // iOS tablet. Example: layout 3 on an iOS tablet gives FlowViewProps,
                        // while layout 3 on a phone gives small GridViewProps.
                        boolean flowItem = layout == 2
                                || ((layout == 1
                                || layout == 3)
                                && (isTablet && isIos));
                        if (flowItem) {
                            props.add(new FlowViewProps(
                                    file,
                                    commentStatusByFileId.get(file.id),
                                    reactionStatusByFileId.get(file.id),
                                    album,
                                    users,
                                    isSelecting,
                                    nonMasterFilesById,
                                    minute
                            ));
                        } else {
                            // Small items happen only off tablets and only for layouts 3 and 4;
                            // for example, layout 4 on a tablet gives a regular-size grid item.
                            boolean smallItem = !isTablet && (layout == 3 || layout == 4);
                            props.add(new GridViewProps(
                                    file,
                                    commentStatusByFileId.get(file.id),
                                    reactionStatusByFileId.get(file.id),
                                    isSelecting,
                                    smallItem,
                                    nonMasterFilesById
                            ));
                        }
                    }
                } else {
                    for (FileObject file : files) {
                        // Under the older rules, layouts other than 2 give grid items, and these
                        // are never small.
                        if (layout == 2) {
                            props.add(new FlowViewProps(
                                    file,
                                    commentStatusByFileId.get(file.id),
                                    reactionStatusByFileId.get(file.id),
                                    album,
                                    users,
                                    isSelecting,
                                    nonMasterFilesById,
                                    minute
                            ));
                        } else {
                            props.add(new GridViewProps(
                                    file,
                                    commentStatusByFileId.get(file.id),
                                    reactionStatusByFileId.get(file.id),
                                    isSelecting,
                                    false,
                                    nonMasterFilesById
                            ));
                        }
                    }
                }
                // The built list is immutable, so the view receives a snapshot that later state
                // changes cannot alter.
                return props.build();
            }

        };

        // Conditional means that either we are not showing the album and have no props, or we are showing it and have the initialized props
        viewPropsSelector = BooleanSelectors.conditional(
                MappingSelector.map(albumSelector, album -> ((Optional) album).isPresent()),
                initializedPropsSelector,
                ImmutableList.<AlbumItemBinder.ViewProps>of()
        );
    }

    /**
     * Fields shared by grid and flow items. They are all computed once in the constructor, and
     * equality compares every one of them.
     */
    public abstract static class ViewProps implements Identifiable {
        public final long id;
        public final boolean isVideo;
        public final boolean isLive;
        public final boolean isBurst;
        public final boolean selectMode;
        public final String imageContentDescription;
        public final String videoDuration;
        public final boolean lovedByMe;
        public final boolean isSmallItem;

        public ViewProps(FileObject file, ReactionStatus reactionStatus, boolean isInSelectMode, boolean isSmallItem, SparseArray<FileObject> nonMasterFilesById) {
            int fileGroupType = file.getGroupType();
            id = file.getId();
            isVideo = file.isVideo();
            // A photo counts as live for group type 3, which is always complete, or for type 2
            // when a companion file of its group is present among the non-master files.
            isLive = file.isPhoto()
                    && isConsideredComplete(nonMasterFilesById, file)
                    && (fileGroupType == 2 || fileGroupType == 3);
            // Burst needs group type 1 plus at least one other file of the same group among the
            // non-master files.
            isBurst = file.isPhoto()
                    && isConsideredComplete(nonMasterFilesById, file)
                    && fileGroupType == 1;
            selectMode = isInSelectMode;
            // Built from the file id, so items are told apart by id alone.
            imageContentDescription = "thumb_" + file.id;
            // Non-videos get an empty string rather than null, which keeps the equality check and
            // the trim in bindCommonProps working.
            videoDuration = file.isVideo() ? file.getFormattedDuration() : "";
            // reactionStatus must not be null here; a non-null myReaction is what marks the item
            // as loved.
            lovedByMe = reactionStatus.myReaction != null;
            this.isSmallItem = isSmallItem;
        }

        @Override
        public long getId() {
            return id;
        }

        @Override
        public boolean equals(Object obj) {
            // Requires the exact same class, so grid and flow props with the same id never compare
            // equal, and the subclasses can cast after calling super.equals.
            if (obj == null || !obj.getClass().equals(getClass())) {
                return false;
            }
            ViewProps otherProps = (ViewProps) obj;
            return this.id == otherProps.id
                    && this.isVideo == otherProps.isVideo
                    && this.isLive == otherProps.isLive
                    && this.isBurst == otherProps.isBurst
                    && this.selectMode == otherProps.selectMode
                    && Objects.equal(this.imageContentDescription, otherProps.imageContentDescription)
                    && Objects.equal(this.videoDuration, otherProps.videoDuration)
                    && this.lovedByMe == otherProps.lovedByMe
                    && this.isSmallItem == otherProps.isSmallItem;
        }
    }

    /**
     * Grid props add raw comment and reaction counts, which the grid view shows as numbers.
     */
    public static class GridViewProps extends ViewProps {
        public final int reactionCount;
        public final int commentCount;

        public GridViewProps(FileObject file, CommentStatus commentStatus, ReactionStatus reactionStatus, boolean isInSelectMode, boolean isSmallItem, SparseArray<FileObject> nonMasterFilesById) {
            super(file, reactionStatus, isInSelectMode, isSmallItem, nonMasterFilesById);
            // commentStatus and reactionStatus are both dereferenced here, so they must be
            // non-null for every file.
            reactionCount = reactionStatus.reactionCount;
            commentCount = commentStatus.count;
        }

        @Override
        public boolean equals(Object obj) {
            if (!super.equals(obj)) {
                return false;
            }
            // This cast holds because super.equals has already checked that the classes match.
            GridViewProps otherProps = (GridViewProps) obj;
            return reactionCount == otherProps.reactionCount
                    && commentCount == otherProps.commentCount;
        }

        @Override
        public int hashCode() {
            // Only id and the two counts are hashed; objects that are equal agree on all three, so
            // the hash stays consistent with equals.
            return Objects.hashCode(
                    id,
                    reactionCount,
                    commentCount
            );
        }
    }

    /**
     * Flow props carry the texts and visibility flags for a larger item with owner, love label,
     * comment bar and a preview of the latest comment.
     */
    public static class FlowViewProps extends ViewProps {
        public final String ownerName;
        public final boolean ownerVisible;
        public final String loveLabelText;
        public final boolean loveLabelVisible;
        public final boolean commentAndReactionBarVisible;
        public final String commentCountText;
        public final boolean previewCommentVisible;
        public final String viewAllCommentsText;
        public final UserObject owner;
        public final CommentBinder.ItemViewProps previewCommentProps;

        public FlowViewProps(FileObject file, CommentStatus commentStatus, ReactionStatus reactionStatus, AlbumObject album, SparseArray<UserObject> users, boolean isInSelectMode, SparseArray<FileObject> nonMasterFilesById, double minute) {
            // Flow items are never small.
            super(file, reactionStatus, isInSelectMode, false, nonMasterFilesById);
            // Passes the comment count along with three string keys, for zero, singular and
            // plural, to build the comment count text.
            commentCountText = CaptureStrings.getMaybeZeroOrPlural(commentStatus.count, "Album_CommentAction", "Album_CommentCountSingular", "Album_CommentCountPlural");
            commentAndReactionBarVisible = AlbumUtils.canCurrentUserComment(album);

            // A preview is built only when there is at least one comment; mostRecentComment is
            // then used, and its owner is looked up in the album's users.
            previewCommentProps = commentStatus.count > 0 ? new CommentBinder.ItemViewProps(
                    commentStatus.mostRecentComment,
                    users.get(commentStatus.mostRecentComment.owner),
                    album.isMine(),
                    minute
            ) : null;
            // Visibility follows directly from whether a preview was built, so the two can never
            // disagree.
            previewCommentVisible = previewCommentProps != null;
            // Empty unless there are at least two comments; for example, a count of 5 fills 5 into
            // the localized format, while a count of 1 gives "".
            viewAllCommentsText = commentStatus.count > 1 ? String.format(CaptureStrings.getString("Album_ViewAllComments"), commentStatus.count) : "";
            // Visible for any count above zero; the label text is still computed when the count is
            // zero.
            loveLabelVisible = reactionStatus.reactionCount > 0;
            loveLabelText = AlbumUtils.getLoveLabelText(reactionStatus);
            owner = users.get(file.owner);
            // The owner is shown only when found in users and either sharing is allowed or the
            // album has more than one user. Example: a single-user album with sharing off hides
            // the owner, and ownerName becomes "".
            ownerVisible = owner != null && (album.isSharingAllowed() || users.size() > 1);
            ownerName = ownerVisible ? owner.getName() : "";
        }

        @Override
        public boolean equals(Object obj) {
            if (!super.equals(obj)) {
                return false;
            }
            // Safe to cast because super.equals has confirmed the class.
            FlowViewProps other = (FlowViewProps) obj;
            return Objects.equal(ownerName, other.ownerName)
                  && ownerVisible == other.ownerVisible
                  && Objects.equal(loveLabelText, other.loveLabelText)
                  && loveLabelVisible == other.loveLabelVisible
                  && commentAndReactionBarVisible == other.commentAndReactionBarVisible
                  && Objects.equal(commentCountText, other.commentCountText)
                  && previewCommentVisible == other.previewCommentVisible
                  && Objects.equal(viewAllCommentsText, other.viewAllCommentsText)
                  && Objects.equal(owner, other.owner)
                  && Objects.equal(previewCommentProps, other.previewCommentProps);
        }

        @Override
        public int hashCode() {
            // Hashes id plus every flow field, all of which equals also compares.
            return Objects.hashCode(
                    id,
                    ownerName,
                    ownerVisible,
                    loveLabelText,
                    loveLabelVisible,
                    commentAndReactionBarVisible,
                    commentCountText,
                    previewCommentVisible,
                    viewAllCommentsText,
                    owner,
                    previewCommentProps
            );
        }
    }

    // An item is considered complete if its group type needs no companion file, or another file of its group is present
    private static boolean isConsideredComplete(SparseArray<FileObject> nonMasterFilesById, FileObject file) {
        // Group types 0 and 3 count as complete without a companion; other types need one.
        int fileGroupType = file.getGroupType();
        if (fileGroupType == 0 || fileGroupType == 3) {
            return true;
        }
        UUID groupId = file.getGroupId();
        // Linear scan over all non-master files. The constructor calls this up to twice per photo,
        // so building each item costs time in proportion to the number of non-master files.
        for (FileObject groupedFile : nonMasterFilesById.values()) {
            // Objects.equal treats two null group ids as equal, so a null id matches any
            // non-master file that also has no group id.
            if (Objects.equal(groupedFile.getGroupId(), groupId)) {
                return true;
            }
        }
        return false;
    }

    protected final AlbumItemView view;
    final AlbumBinder albumBinder;
    private final ImageBinder imageBinder;
    /**
     * Null until a bind succeeds, and set back to null when a bind gets props of the wrong type.
     * Every getter below treats null as unbound.
     */
    protected ViewProps currProps;

    /**
     * The view is required. The image binder casts the view back to ImageView to set each loaded
     * image.
     */
    AlbumItemBinder(AlbumItemView view, AlbumBinder albumBinder, ImageFetcher imageFetcher) {
        if (view == null) {
            throw new IllegalArgumentException("view was null");
        }
        this.view = view;
        this.albumBinder = albumBinder;
        this.imageBinder = ImageBinder.from(
                imageFetcher,
                view,
                (v, image) -> ((ImageBinder.ImageView) v).setImage(image)
        );
    }

    /**
     * An unbound binder reports id 0, and the press handlers below pass that 0 on to AlbumBinder.
     */
    public long getCurrentItemId() {
        if (currProps == null) {
            return 0L;
        }
        return currProps.getId();
    }

    boolean isLovedByMe() {
        return currProps != null && currProps.lovedByMe;
    }

    public void wasPressed() {
        albumBinder.onItemPressed(getCurrentItemId());
    }

    /**
     * Always returns true after forwarding the long press.
     */
    public boolean wasLongPressed() {
        albumBinder.onItemLongPressed(getCurrentItemId());
        return true;
    }

    public void loveWasPressed() {
        albumBinder.loveItemWasPressed(this);
    }

    public void loveLabelWasPressed() {
        // Sends the same id as getCurrentItemId, including 0 when unbound.
        albumBinder.showListOfUsersLovingFile(currProps == null ? 0 : currProps.getId());
    }

    public void openSlideshowWasPressed(boolean shuffled) {
        albumBinder.openSlideshowWasPressed(getCurrentItemId(), shuffled);
    }


    /**
     * Implementations compare the new props against currProps, update the view, and then store the
     * new props.
     */
    public abstract void bind(ViewProps bindProps);

    public boolean isUnbound() {
        return currProps == null;
    }

    public boolean isConsideredLivePhoto() {
        return currProps != null && currProps.isLive;
    }

    public boolean isConsideredBurstPhoto() {
        return currProps != null && currProps.isBurst;
    }

    /**
     * Each field is compared with the previous props, so an unchanged field costs no view call. On
     * the first bind, oldProps is null and every setter runs.
     */
    void bindCommonProps(ViewProps oldProps, ViewProps newProps) {
        boolean firstBinding = oldProps == null;
        if (firstBinding || !Objects.equal(oldProps.getId(), newProps.getId())) {
            // The image is reloaded only when the item id changes, so rebinding the same file
            // keeps its image.
            imageBinder.bindImage(newProps.getId(), 3);
        }
        if (firstBinding || !Objects.equal(oldProps.imageContentDescription, newProps.imageContentDescription)) {
            view.setImageContentDescription(newProps.imageContentDescription);
        }
        if (firstBinding || !Objects.equal(oldProps.videoDuration, newProps.videoDuration)) {
            // The duration is trimmed before display; non-videos pass an empty string.
            view.setVideoDuration(newProps.videoDuration.trim());
        }
        if (firstBinding || !Objects.equal(oldProps.isLive, newProps.isLive)) {
            view.setLiveIconVisible(newProps.isLive);
        }
        if (firstBinding || !Objects.equal(oldProps.isBurst, newProps.isBurst)) {
            view.setBurstIconVisible(newProps.isBurst);
        }
        if (firstBinding || !Objects.equal(oldProps.lovedByMe, newProps.lovedByMe)) {
            // Binding passes false for animated; the view is just set to match the state.
            view.setLovedByMe(newProps.lovedByMe, false);
        }
        if (firstBinding || !Objects.equal(oldProps.selectMode, newProps.selectMode)) {
            view.setSelectMode(newProps.selectMode);
        }
    }

    @Override
    public UserIconBinder createUserIconBinder(UserIconView userIconView) {
        return albumBinder.createUserIconBinder(userIconView);
    }

    public static class GridItemBinder extends AlbumItemBinder {
        /**
         * Tracks the overlay state the view was last given. It starts null, so the first bind
         * always sets overlay visibility.
         */
        private Boolean currSelectionActive;

        GridItemBinder(AlbumItemView view, AlbumBinder albumBinder, ImageFetcher imageFetcher) {
            super(view, albumBinder, imageFetcher);
        }

        @Override
        public void bind(ViewProps bindProps) {
            // Common props are bound before the type check, so props of the wrong kind still
            // update the shared views before currProps is cleared. The next bind then counts as a
            // first bind.
            bindCommonProps(currProps, bindProps);
            if (bindProps instanceof GridViewProps) {
                // currProps is only ever a GridViewProps or null in this binder, so this cast
                // holds.
                bindGridProps((GridViewProps) currProps, (GridViewProps) bindProps);
                currProps = bindProps;
            } else {
                Logger.error("Binding flow props on grid item binder!");
                currProps = null;
            }
        }

        private void bindGridProps(GridViewProps oldProps, GridViewProps newProps) {
            boolean firstBinding = oldProps == null;
            AlbumItemView.GridItemView gridView = (AlbumItemView.GridItemView) this.view;
            // Small items show zero counts.
            if (firstBinding || oldProps.commentCount != newProps.commentCount) {
                if (newProps.isSmallItem) {
                    gridView.setCommentCount(0);
                } else {
                    gridView.setCommentCount(newProps.commentCount);
                }
            }
            if (firstBinding || oldProps.reactionCount != newProps.reactionCount) {
                if (newProps.isSmallItem) {
                    gridView.setReactionCount(0);
                } else {
                    gridView.setReactionCount(newProps.reactionCount);
                }
            }
            // Needed because switching size with unchanged counts skips both blocks above.
            // Example: small to regular with 2 comments sets the comment count back to 2 here.
            if (firstBinding || oldProps.isSmallItem != newProps.isSmallItem) {
                if (newProps.isSmallItem) {
                    gridView.setCommentCount(0);
                    gridView.setReactionCount(0);
                } else {
                    gridView.setCommentCount(newProps.commentCount);
                    gridView.setReactionCount(newProps.reactionCount);
                }
            }
            long id = newProps.getId();
            // Whether the item is checked comes from AlbumBinder on every bind, not from the
            // props, so a selection change shows on the next bind even when the props are equal.
            boolean selected = newProps.selectMode && albumBinder.isSelected(id);
            // Compared with the tracked Boolean, not with the old props, so a null currProps after
            // a mismatched bind does not force a redundant call.
            if (!Objects.equal(newProps.selectMode, currSelectionActive)) {
                gridView.setSelectionOverlayVisible(newProps.selectMode);
                currSelectionActive = newProps.selectMode;
            }
            // The checked state is set only while selecting; once select mode ends, the overlay is
            // hidden instead.
            if (newProps.selectMode) {
                gridView.setSelectionOverlayChecked(selected);
            }
        }
    }

    public static class FlowItemBinder extends AlbumItemBinder {
        private final UserIconBinder ownerIconBinder;
        private final CommentBinder previewCommentBinder;

        /**
         * The owner icon and preview comment binders are created once per item view, and the
         * preview comment view is given its binder so it can route its own events.
         */
        FlowItemBinder(AlbumItemView.FlowItemView view, AlbumBinder albumBinder, ImageFetcher imageFetcher) {
            super(view, albumBinder, imageFetcher);
            ownerIconBinder = albumBinder.createUserIconBinder(view.getOwnerIconView());
            previewCommentBinder = albumBinder.createCommentBinder(view.getPreviewCommentView());
            view.getPreviewCommentView().setBinder(previewCommentBinder);
        }

        @Override
        public void bind(ViewProps bindProps) {
            bindCommonProps(currProps, bindProps);
            if (bindProps instanceof FlowViewProps) {
                // currProps holds only FlowViewProps or null here, so this cast holds.
                bindFlowProps((FlowViewProps) currProps, (FlowViewProps) bindProps);
                currProps = bindProps;
            } else {
                Logger.error("Binding grid props on flow item binder!");
                currProps = null;
            }
        }

        private void bindFlowProps(FlowViewProps oldProps, FlowViewProps newProps) {
            boolean firstBinding = oldProps == null;
            AlbumItemView.FlowItemView flowView = (AlbumItemView.FlowItemView) this.view;
            if (firstBinding || !Objects.equal(oldProps.ownerName, newProps.ownerName)) {
                flowView.setOwnerName(newProps.ownerName);
            }
            // Compared with Objects.equal, so the icon is rebound only when the owner value
            // changes.
            if (firstBinding || !Objects.equal(oldProps.owner, newProps.owner)) {
                ownerIconBinder.bindUser(newProps.owner);
            }
            if (firstBinding || !Objects.equal(oldProps.ownerVisible, newProps.ownerVisible)) {
                flowView.setOwnerVisible(newProps.ownerVisible);
            }
            if (firstBinding || !Objects.equal(oldProps.commentCountText, newProps.commentCountText)) {
                flowView.setCommentCountText(newProps.commentCountText);
            }
            if (firstBinding || !Objects.equal(oldProps.loveLabelText, newProps.loveLabelText)) {
                flowView.setLoveLabel(newProps.loveLabelText);
            }
            if (firstBinding || !Objects.equal(oldProps.loveLabelVisible, newProps.loveLabelVisible)) {
                flowView.setLoveLabelVisible(newProps.loveLabelVisible);
            }
            if (firstBinding || !Objects.equal(oldProps.commentAndReactionBarVisible, newProps.commentAndReactionBarVisible)) {
                flowView.setCommentAndLoveBarVisible(newProps.commentAndReactionBarVisible);
            }
            if (firstBinding || !Objects.equal(oldProps.previewCommentVisible, newProps.previewCommentVisible)) {
                flowView.setPreviewCommentVisible(newProps.previewCommentVisible);
            }
            // Compares by reference, so any newly built preview props cause a rebind even when
            // equal. When there is no preview, the comment binder is left alone and only its
            // visibility changes.
            if (newProps.previewCommentProps != null && (firstBinding || oldProps.previewCommentProps != newProps.previewCommentProps)) {
                previewCommentBinder.bind(newProps.previewCommentProps);
            }
            if (firstBinding || !Objects.equal(oldProps.viewAllCommentsText, newProps.viewAllCommentsText)) {
                flowView.setViewAllCommentsText(newProps.viewAllCommentsText);
            }
        }
    }
}
