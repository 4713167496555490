/*
 * Derives everything the screen for the currently opened album needs from album, undo and timeline
 * state, as a chain of selectors where each one is built from the ones declared above it. The
 * current album id, its files and its comments are first filtered through the set of pending
 * undoable deletes, so deleted items disappear before any list, count or status is computed. The
 * filtered file map then feeds the ordering, counts, time span and per-file comment and reaction
 * status tables. The current media id is checked against that map before it is used to pick
 * comments, reactions or the owner name. Declaration order matters: a selector must come after
 * every selector it wraps, and the static block builds commentListSelector only after the comment
 * selectors it uses exist.
 */
package capture.lib.state.derived.album;

import capture.lib.objectstore.objects.AlbumObject;
import capture.lib.objectstore.objects.CommentObject;
import capture.lib.objectstore.objects.FileObject;
import capture.lib.objectstore.objects.ReactionObject;
import capture.lib.objectstore.objects.SubscriptionObject;
import capture.lib.objectstore.objects.UserObject;
import capture.lib.redux.CollectionSelectors;
import capture.lib.redux.MappingSelector;
import capture.lib.redux.MappingSelector2;
import capture.lib.redux.MappingSelector3;
import capture.lib.redux.MultimapValueSelector;
import capture.lib.redux.Selector;
import capture.lib.redux.SparseArrayValueSelector;
import capture.lib.redux.ValueRetainingListSelector;
import capture.lib.redux.ValueRetainingSparseArraySelector;
import capture.lib.state.AlbumsState;
import capture.lib.state.TimelineState;
import capture.lib.state.derived.FileGrouping;
import capture.lib.util.Pair;
import capture.lib.util.SparseArray;

import com.google.common.base.Optional;
import com.google.common.collect.ImmutableCollection;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Ordering;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import static capture.lib.state.AlbumsState.albumsSelector;
import static capture.lib.state.AlbumsState.allUsersSelector;
import static capture.lib.state.AlbumsState.currentAlbumCommentsSelector;
import static capture.lib.state.AlbumsState.currentAlbumIdSelector;
import static capture.lib.state.AlbumsState.currentAlbumMasterOrNotGroupedFilesSelector;
import static capture.lib.state.AlbumsState.currentAlbumNonMasterGroupFileFilesSelector;
import static capture.lib.state.AlbumsState.currentAlbumReactionsSelector;
import static capture.lib.state.AlbumsState.currentAlbumSubscriptionsSelector;
import static capture.lib.state.AlbumsState.currentMediaIdSelector;
import static capture.lib.state.AlbumsState.selectModeSelector;
import static capture.lib.state.UndoState.undoableObjectDeletesSelector;
import static capture.lib.state.derived.album.AlbumListSelectors.validAlbumCoverIdsSelector;

/**
 * Holds only static selectors and private helpers; the class is never instantiated by the code
 * here.
 */
public class CurrentAlbumSelectors {


    /**
     * File orderings built once from FileObject's comparators and handed out by
     * getAlbumFileOrdering, so a change of sorting reuses the same instance instead of allocating
     * a new one.
     */
    private static final Ordering<FileObject> DESCENDING_M_TIME = Ordering.from(FileObject.descendingModificationTime);
    private static final Ordering<FileObject> DESCENDING_C_TIME = Ordering.from(FileObject.descendingCreationTime);
    private static final Ordering<FileObject> ASCENDING_C_TIME = Ordering.from(FileObject.increasingCreationTime);
    /**
     * Sorts comments oldest first by creation time; Double.compare also gives a consistent result
     * for equal or NaN times, which a plain subtraction would not.
     */
    private static final Ordering<CommentObject> COMMENT_ORDERING = new Ordering<CommentObject>() {
        @Override
        public int compare(CommentObject a, CommentObject b) {
            return Double.compare(a.creationTime, b.creationTime);
        }
    };

    /**
     * @return the current album id. If the current album was deleted,
     * this selector will return -1.
     */
    private static final Selector<Long> nonDeletedCurrentAlbumIdSelector = new MappingSelector2<Long, Set<Long>, Long>(currentAlbumIdSelector, undoableObjectDeletesSelector) {
        @Override
        public Long map(Long currentAlbumId, Set<Long> deletedIds) {
            // The id is replaced with -1 rather than dropped so the output stays a plain Long;
            // currentAlbumObjectSelector then looks up -1 in the albums map.
            return deletedIds.contains(currentAlbumId) ? -1L : currentAlbumId;
        }
    };

    /**
     * Optional.fromNullable turns a missing album into absent, which is why the owner, sorting,
     * layout, ownership and sharing selectors below all check isPresent before reading fields.
     */
    public static final Selector<Optional<AlbumObject>> currentAlbumObjectSelector = new MappingSelector2<SparseArray<AlbumObject>, Long, Optional<AlbumObject>>(albumsSelector, nonDeletedCurrentAlbumIdSelector){

        @Override
        public Optional<AlbumObject> map(SparseArray<AlbumObject> albums, Long albumId) {
            AlbumObject album = albums.get(albumId);
            return Optional.fromNullable(album);
        }
    };

    /**
     * Yields -1 when no album is present; subscriberOrderingSelector treats any owner id at or
     * below 0 as unknown and then compares nothing.
     */
    public static final Selector<Long> currentAlbumOwnerIdSelector = MappingSelector.map(currentAlbumObjectSelector, value -> {
        return value.isPresent() ? value.get().owner : -1L ;
    });


    /**
     * Master or ungrouped files of the current album minus any id pending undoable deletion; most
     * of the selectors below start from this map rather than from the raw album files.
     */
    public static final Selector<SparseArray<FileObject>> nonDeletedCurrentAlbumFilesSelector = new MappingSelector2<SparseArray<FileObject>, Set<Long>, SparseArray<FileObject>>(currentAlbumMasterOrNotGroupedFilesSelector, undoableObjectDeletesSelector){

        @Override
        public SparseArray<FileObject> map(SparseArray<FileObject> stringFileObjectSparseArray, Set<Long> deletedIds) {
            return nonDeletedCurrentAlbumMapImpl(stringFileObjectSparseArray, deletedIds);
        }
    };

    /**
     * Falls back to 0 when the current media id is not among the non-deleted files, for example
     * right after that file was deleted; the comment and reaction status selectors short-circuit
     * on 0.
     */
    public static final Selector<Long> validCurrentAlbumMediaIdSelector = new MappingSelector2<Long, SparseArray<FileObject>, Long>(currentMediaIdSelector, nonDeletedCurrentAlbumFilesSelector){

        @Override
        public Long map(Long currentMediaId, SparseArray<FileObject> files) {
            return files.containsKey(currentMediaId) ? currentMediaId : 0L;
        }
    };

    /**
     * Same membership test as the selector above but returns the file itself, absent when the id
     * is not in the filtered map.
     */
    public static final Selector<Optional<FileObject>> validCurrentAlbumMediaFileSelector = new MappingSelector2<Long, SparseArray<FileObject>, Optional<FileObject>>(currentMediaIdSelector, nonDeletedCurrentAlbumFilesSelector){

        @Override
        public Optional<FileObject> map(Long currentMediaId, SparseArray<FileObject> files) {
            FileObject object = files.get(currentMediaId);
            return Optional.fromNullable(object);
        }
    };

    public static final Selector<Integer> nonDeletedCurrentAlbumFilesCountSelector = CollectionSelectors.sparseArraySize(nonDeletedCurrentAlbumFilesSelector);

    /**
     * Non-master members of file groups, filtered for deletes the same way but kept apart, so
     * counts and the ordered grid only ever see master or ungrouped files.
     */
    public static final Selector<SparseArray<FileObject>> nonDeletedCurrentAlbumNonMasterFilesSelector = new MappingSelector2<SparseArray<FileObject>, Set<Long>, SparseArray<FileObject>>(currentAlbumNonMasterGroupFileFilesSelector, undoableObjectDeletesSelector){

        @Override
        public SparseArray<FileObject> map(SparseArray<FileObject> stringFileObjectSparseArray, Set<Long> deletedIds) {
            return nonDeletedCurrentAlbumMapImpl(stringFileObjectSparseArray, deletedIds);
        }
    };

    /**
     * Indexes the non-master files by their group id; a group with no remaining non-master files
     * simply has no key in the result.
     */
    public static final Selector<ImmutableMultimap<UUID, FileObject> > nonMasterFilesByGroupIdSelector = new MappingSelector<SparseArray<FileObject>, ImmutableMultimap<UUID, FileObject>>(nonDeletedCurrentAlbumNonMasterFilesSelector) {


        @Override
        public ImmutableMultimap<UUID,FileObject> map(SparseArray<FileObject> stringFileObjectSparseArray) {
            ImmutableMultimap.Builder<UUID, FileObject> filesByGroupBuilder =  ImmutableMultimap.builder();
            for (FileObject f : stringFileObjectSparseArray.values()) {
                // Several files may share one group id, which is why a multimap is used instead of
                // a map.
                filesByGroupBuilder.put(f.getGroupId(), f);
            }

            return  filesByGroupBuilder.build();
        }
    };

    public static Selector<Boolean> emptyPlaceholderVisibleSelector = new MappingSelector2<AlbumsState, Integer, Boolean>(AlbumsState.selector, nonDeletedCurrentAlbumFilesCountSelector){

        @Override
        public Boolean map(AlbumsState albumsState, Integer count) {
            // Requires the loaded flag as well as a zero count, so an album that is still loading
            // with no files yet does not show the empty placeholder.
            return albumsState.currentAlbumLoaded && count == 0;
        }
    };

    public static final Selector<Integer> albumSortingSelector = MappingSelector.map(currentAlbumObjectSelector, value -> {
        // With no album present the sorting defaults to 2, which getAlbumFileOrdering maps to
        // descending modification time.
        return value.isPresent() ? value.get().getSorting() : 2;
    });

    private static final Selector<Ordering<FileObject>> currentAlbumOrderingSelector = MappingSelector.map(albumSortingSelector, value -> {
        // An unsupported sorting value makes getAlbumFileOrdering throw, so the failure surfaces
        // when this selector is evaluated.
        return getAlbumFileOrdering(value);
    });

    public static final Selector<List<FileObject>> orderedCurrentAlbumFiles = new MappingSelector2<SparseArray<FileObject>, Ordering<FileObject>, List<FileObject>>(nonDeletedCurrentAlbumFilesSelector, currentAlbumOrderingSelector){

        @Override
        public List<FileObject> map(SparseArray<FileObject> stringFileObjectSparseArray, Ordering<FileObject> fileObjectOrdering) {
            // The result is a new immutable list; the filtered file map itself is not reordered.
            List<FileObject> orderedFilesList = fileObjectOrdering.immutableSortedCopy(stringFileObjectSparseArray.values());
            return orderedFilesList;
        }
    };


    /**
     * Looks up the current album's entry in validAlbumCoverIdsSelector, passing 0L as the
     * fallback; it keys on the unfiltered current album id, not the delete-filtered one.
     */
    public static final Selector<Long> validCurrentCoverFileIdSelector = new SparseArrayValueSelector<>(validAlbumCoverIdsSelector, currentAlbumIdSelector, 0L);


    /**
     * Orders subscribers with the album owner first and the rest by ascending id of their
     * subscription; null users sort after non-null ones. Example: owner 7, users 3 and 5 with
     * subscription ids 20 and 12 give the order 7, 5, 3.
     */
    private static final Selector<Ordering<UserObject>> subscriberOrderingSelector = new MappingSelector2<Long, SparseArray<SubscriptionObject>, Ordering<UserObject>>(currentAlbumOwnerIdSelector, currentAlbumSubscriptionsSelector){

        @Override
        public Ordering<UserObject> map(Long ownerId, SparseArray<SubscriptionObject> subscriptions) {
            return new Ordering<UserObject>(){
                //if owner is not known yet, then just skip the comparison, and return 0
                final long currentOwnerId = ownerId;
                @Override
                public int compare(UserObject left, UserObject right) {
                    //if current owner id is not set yet, skip comparison and return 0
                    if (currentOwnerId <= 0 || subscriptions == null || (left == null && right == null)) {
                        return 0;
                    }

                    // Left wins if right is null or left is the owner; this check runs before the
                    // right-side check, so two owner entries compare as -1.
                    if (right == null || (left != null && left.getId() == currentOwnerId)) {
                        return -1;
                    }

                    if (left == null || right.getId() == currentOwnerId) {
                        return 1;
                    }

                    // Subscriptions are looked up by user id, so this map is expected to be keyed
                    // by user id, matching how albumSubscribersSelector iterates its keys.
                    SubscriptionObject s1 = subscriptions.get(left.id);
                    SubscriptionObject s2 = subscriptions.get(right.id);
                    // Long.signum turns the id difference into -1, 0 or 1 as a comparator result.
                    return Long.signum(s1.getId() - s2.getId());
                }
            };

        }

    };

    public static final Selector<List<UserObject>> albumSubscribersSelector = new MappingSelector3<SparseArray<SubscriptionObject>, SparseArray<UserObject>, Ordering<UserObject>, List<UserObject>>(currentAlbumSubscriptionsSelector, allUsersSelector, subscriberOrderingSelector){

        @Override
        public List<UserObject> map(SparseArray<SubscriptionObject> subscriptions, SparseArray<UserObject> users, Ordering<UserObject> userObjectOrdering) {
            ImmutableList.Builder<UserObject> subscriberUsers = new ImmutableList.Builder<>();
            for (int id : subscriptions.keys()) {
                UserObject u = users.get(id);
                if (u != null) {
                    subscriberUsers.add(u);
                }
            }
            return userObjectOrdering.immutableSortedCopy(subscriberUsers.build());

        }
    };

    public static final Selector<Pair<Double, Double>> timeSpanOfFilesInCurrentAlbumSelector = new MappingSelector<SparseArray<FileObject>, Pair<Double, Double>>(nonDeletedCurrentAlbumFilesSelector) {

        @Override
        public Pair<Double,Double> map(SparseArray<FileObject> filesById){
            if (filesById.isEmpty()) {
                return new Pair<>(0.0, 0.0);
            }

            double min = Double.MAX_VALUE;
            double max = Double.MIN_VALUE;
            for (FileObject f : filesById.values()) {
                double createdAt = f.creationTime;
                if (createdAt < min) {
                    min = createdAt;
                }

                if (createdAt > max) {
                    max = createdAt;
                }
            }

            return new Pair<>(min, max);
        }
    };


    /**
     * Non deleted comments indexed by comment id.
     */
    public static final Selector<SparseArray<CommentObject>> nonDeletedCommentsByIdSelector = new MappingSelector2<SparseArray<CommentObject>, Set<Long>, SparseArray<CommentObject>>(currentAlbumCommentsSelector, undoableObjectDeletesSelector){

        @Override
        public SparseArray<CommentObject> map(SparseArray<CommentObject> commentsById, Set<Long> deletedIds) {
            SparseArray.Builder<CommentObject> builder = SparseArray.<CommentObject>builder();
            for (CommentObject c : commentsById.values()) {
                if (!deletedIds.contains(c.parent) && !deletedIds.contains(c.id)) {
                    builder.put(c.id, c);
                }
            }
            return builder.build();
        }
    };


    private static final Selector<ImmutableMultimap<Long,CommentObject>> nonDeletedCommentsByFileSelector = new MappingSelector<SparseArray<CommentObject>, ImmutableMultimap<Long, CommentObject>>(nonDeletedCommentsByIdSelector) {

        @Override
        public ImmutableMultimap<Long, CommentObject> map(SparseArray<CommentObject> commentsById) {
            ImmutableMultimap.Builder<Long, CommentObject> builder = ImmutableMultimap.<Long, CommentObject>builder();
            for (CommentObject comment : commentsById.values()) {
                builder.put(comment.parent, comment);

            }
            return builder.build();
        }
    };

    /**
     * Not final because it is assigned in the static block below, after the selectors it depends
     * on have been built.
     */
    public static Selector<List<CommentObject>> commentListSelector;

    static {
        // Picks the comments filed under the validated current media id from the per-file
        // multimap.
        Selector<Collection<CommentObject>> nonDeletedCommentsOfCurrentMediaSelector = MultimapValueSelector.multimapValueSelector(nonDeletedCommentsByFileSelector, validCurrentAlbumMediaIdSelector);
        Selector<List<CommentObject>> unseenCommentListSelector = new MappingSelector<Collection<CommentObject>, List<CommentObject>>(nonDeletedCommentsOfCurrentMediaSelector) {

            @Override
            public List<CommentObject> map(Collection<CommentObject> nonDeletedCommentsOfCurrentMedia) {
                // Sorts that media's comments oldest first with COMMENT_ORDERING into an immutable
                // list.
                return COMMENT_ORDERING.immutableSortedCopy(nonDeletedCommentsOfCurrentMedia);
            }
        };

        // Wraps the sorted list in ValueRetainingListSelector; callers read commentListSelector,
        // not the unwrapped selector.
        commentListSelector = new ValueRetainingListSelector<>(unseenCommentListSelector);
    }


    //generate CommentStatus's for all available files so we don't have to generate them on the fly when files are recycling on the photo grid.
    public static final Selector<SparseArray<CommentStatus>> commentStatusByFileIdSelector = new MappingSelector2<ImmutableMultimap<Long,CommentObject>, SparseArray<FileObject>, SparseArray<CommentStatus>>(nonDeletedCommentsByFileSelector, nonDeletedCurrentAlbumFilesSelector){

        @Override
        public SparseArray<CommentStatus> map(ImmutableMultimap<Long, CommentObject> multimap, SparseArray<FileObject> files) {
            SparseArray.Builder<CommentStatus> builder = SparseArray.builder();
            for (int fileId : files.keys()) {
                // The multimap is keyed by long while the file keys are ints, so the key is
                // widened before lookup; a Long/Integer mismatch would never match.
                ImmutableCollection<CommentObject> commentsForFile = multimap.get((long)fileId);
                CommentStatus status = commentsForFile == null || commentsForFile.size() == 0 ? CommentStatus.empty :
                        new CommentStatus(mostRecent(commentsForFile), commentsForFile.size());
                builder.put(fileId, status);
            }

            return builder.build();
        }
    };

    public static Selector<CommentStatus> commentStatusSelector = new MappingSelector2<SparseArray<CommentStatus>, Long, CommentStatus>(commentStatusByFileIdSelector,validCurrentAlbumMediaIdSelector ){

        @Override
        public CommentStatus map(SparseArray<CommentStatus> commentStatuses, Long currentMediaId) {
            if (currentMediaId == 0) {
                return CommentStatus.empty;
            }
            return commentStatuses.get(currentMediaId, CommentStatus.empty);
        }
    };




    private static final Selector<SparseArray<SparseArray<ReactionObject>>> reactionsByFileSelector =
    ValueRetainingSparseArraySelector.<SparseArray<ReactionObject>>retainValues(new MappingSelector<SparseArray<ReactionObject>, SparseArray<SparseArray<ReactionObject>>>(currentAlbumReactionsSelector) {
        @Override
        public SparseArray<SparseArray<ReactionObject>> map(SparseArray<ReactionObject> reactionsById) {
            SparseArray<SparseArray<ReactionObject>> reactionsGroupedByFileId = new SparseArray<>();
            for (ReactionObject reaction: reactionsById.values()) {
                SparseArray<ReactionObject> reactionsForFile = reactionsGroupedByFileId.get(reaction.parent);
                if (reactionsForFile == null) {
                    reactionsForFile = new SparseArray<>();
                    reactionsGroupedByFileId.put(reaction.parent, reactionsForFile);
                }
                reactionsForFile.put(reaction.id, reaction);
            }
            // The grouped array is frozen before being returned from the selector.
            return reactionsGroupedByFileId.freeze();
        }
    });

    //generate ReactionStatus's for all available files so we don't have to generate them on the fly when files are recycling on the photo grid.
    public static final Selector<SparseArray<ReactionStatus>> reactionStatusByFileIdSelector = new MappingSelector2<SparseArray<SparseArray<ReactionObject>>, SparseArray<FileObject>, SparseArray<ReactionStatus>>(reactionsByFileSelector, nonDeletedCurrentAlbumFilesSelector){

        @Override
        public SparseArray<ReactionStatus> map(SparseArray<SparseArray<ReactionObject>> reactionsGroupedByFileId, SparseArray<FileObject> files) {
            SparseArray.Builder<ReactionStatus> builder = SparseArray.builder();
            for (int fileId : files.keys()) {
                SparseArray<ReactionObject> reactionsForFile = reactionsGroupedByFileId.get(fileId);
                ReactionStatus status = reactionsForFile == null || reactionsForFile.size() == 0 ? ReactionStatus.empty :
                        new ReactionStatus(getMine(reactionsForFile), (reactionsForFile.size()));
                builder.put(fileId, status);
            }

            return builder.build();
        }
    };

    public static Selector<ReactionStatus> reactionStatusSelector = new MappingSelector2<SparseArray<ReactionStatus>, Long, ReactionStatus>(reactionStatusByFileIdSelector,validCurrentAlbumMediaIdSelector ){

        @Override
        public ReactionStatus map(SparseArray<ReactionStatus> reactionStatuses, Long currentMediaId) {
            if (currentMediaId == 0) {
                return ReactionStatus.empty;
            }
            return reactionStatuses.get(currentMediaId, ReactionStatus.empty);
        }
    };


    //all user ids of the album subscribers, comments, and files
    private static final Selector<Set<Long>> allCurrentAlbumUserIds = new MappingSelector3<SparseArray<SubscriptionObject>, SparseArray<FileObject>, ImmutableMultimap<Long, CommentObject>, Set<Long>>(currentAlbumSubscriptionsSelector, nonDeletedCurrentAlbumFilesSelector, nonDeletedCommentsByFileSelector){

        @Override
        public Set<Long> map(SparseArray<SubscriptionObject> subscriptions, SparseArray<FileObject> filesById, ImmutableMultimap<Long, CommentObject> commentsByFileId) {
            Set<Long> allUsersInAlbum = new HashSet<>();

            for (SubscriptionObject sub : subscriptions.values()) {
                allUsersInAlbum.add(sub.owner);
            }

            for (FileObject file : filesById.values()) {
                allUsersInAlbum.add(file.owner);

                // Comments whose parent is not among the non-deleted files are never reached here,
                // so their owners are not included unless they appear elsewhere.
                ImmutableCollection<CommentObject> commentsForFile = commentsByFileId.get(file.id);
                if (commentsForFile == null) {
                    continue;
                }

                for (CommentObject comment : commentsForFile) {
                    allUsersInAlbum.add(comment.owner);
                }
            }

            return ImmutableSet.copyOf(allUsersInAlbum);
        }
    };

    /**
     * Populated with current album users only.
     */
    public static final Selector<SparseArray<UserObject>> allCurrentAlbumUsers  =
            ValueRetainingSparseArraySelector.<UserObject>retainValues(new MappingSelector2<Set<Long>, SparseArray<UserObject>, SparseArray<UserObject>>(allCurrentAlbumUserIds, allUsersSelector) {

                @Override
                public SparseArray<UserObject> map(Set<Long> currentAlbumUserIds, SparseArray<UserObject> allUsers) {
                    SparseArray<UserObject> currentAlbumUsersBuilder = new SparseArray<>(currentAlbumUserIds.size());
                    // Fill the users that are part of the current album only
                    for (long userId : currentAlbumUserIds) {
                        currentAlbumUsersBuilder.put(userId, allUsers.get(userId));
                    }

                    // Freeze the current album users map
                    return currentAlbumUsersBuilder.freeze();
                }
            });


    public static final Selector<String> currentFileOwnerNameSelector = new MappingSelector2<SparseArray<UserObject>, Optional<FileObject>, String>(allCurrentAlbumUsers,validCurrentAlbumMediaFileSelector){

        @Override
        public String map(SparseArray<UserObject> users, Optional<FileObject> optExpectedFile) {
            if (!optExpectedFile.isPresent()) {
                return "";
            }

            FileObject expectedFile = optExpectedFile.get();
            String name = users.get(expectedFile.owner) == null? null: users.get(expectedFile.owner).getName();
            return name == null? "" : name;
        }
    };


    public static final Selector<Boolean> isOwnerOfCurrentAlbumSelector = MappingSelector.map(currentAlbumObjectSelector, value -> {
        // False when no album is present.
        return value.isPresent() && value.get().isMine();
    });


    public static final Selector<Boolean> isCurrentAlbumSharedSelector = MappingSelector.map(currentAlbumObjectSelector, value -> {
        // False when no album is present.
        return value.isPresent() && value.get().isSharingAllowed();
    });

    public static final Selector<Integer> albumLayoutSelector = MappingSelector.map(currentAlbumObjectSelector, value -> {
        // Layout defaults to 0 when no album is present.
        return value.isPresent() ? value.get().getLayout() : 0;
    });

    // in select mode, layout 2 is shown as layout 1
    public static final Selector<Integer> visibleAlbumLayoutSelector = MappingSelector.map(albumLayoutSelector, selectModeSelector, (layout, selectMode) -> {
        return selectMode && layout == 2 ? 1 : layout;
    });

    /**
     * Counts non-deleted files for which isVideo is true.
     */
    public static final Selector<Integer> numberOfVideosSelector = CollectionSelectors.count(nonDeletedCurrentAlbumFilesSelector, (key, file) -> file.isVideo());

    /**
     * Anything that is not a video counts as a photo. Example: 10 files with 3 videos give 7
     * photos.
     */
    public static final Selector<Integer> numberOfPhotosSelector = MappingSelector.map(CollectionSelectors.sparseArraySize(nonDeletedCurrentAlbumFilesSelector), numberOfVideosSelector, (all, videos) -> {
        return all - videos;
    });

    /**
     * Counts only comments that survived the delete filter, so comments on a deleted file are not
     * counted.
     */
    public static final Selector<Integer> numberOfCommentsSelector = CollectionSelectors.sparseArraySize(nonDeletedCommentsByIdSelector);

    /**
     * Unlike the comment count, this counts the raw reactions of the current album with no delete
     * filtering.
     */
    public static final Selector<Integer> numberOfReactionsSelector = CollectionSelectors.sparseArraySize(currentAlbumReactionsSelector);

    public static final Selector<Integer> numberOfAlbumSubscribersSelector = CollectionSelectors.sparseArraySize(currentAlbumSubscriptionsSelector);

    // Counts the checksums of the current album's files that are not matched by any file in the timeline.
    public static final Selector<Integer> numberOfItemsNotInTimelineSelector =
            new MappingSelector2<CurrentAlbumFileContents, FileGrouping.Grouping, Integer>(CurrentAlbumFileContents.selector, TimelineState.allTimelineFilesSelector) {

                @Override
                public Integer map(CurrentAlbumFileContents currentAlbumFileContents, FileGrouping.Grouping timelineGrouping) {
                    // Starts from the number of album checksums and subtracts one for each
                    // timeline file whose checksum is in that collection, returning 0 as soon as
                    // the count reaches zero. Example: 3 checksums and a timeline holding files
                    // matching two of them give 1.
                    int notInTimelineCount = currentAlbumFileContents.checksums.size();
                    for (FileObject file : timelineGrouping) {
                        if (notInTimelineCount == 0) {
                            return 0;
                        }
                        if (currentAlbumFileContents.checksums.contains(file.getChecksum())) {
                            --notInTimelineCount;
                        }
                    }
                    return notInTimelineCount;
                }
            };


    private static Ordering<FileObject> getAlbumFileOrdering(int sorting) {
        // Sorting -1 and 0 both mean descending creation time, 1 ascending creation time and 2
        // descending modification time.
        switch (sorting) {
            case -1:
            case 0:
                return DESCENDING_C_TIME;
            case 1:
                return ASCENDING_C_TIME;
            case 2:
                return DESCENDING_M_TIME;
        }

        // Any other sorting value is rejected with an unchecked exception rather than a default
        // ordering.
        throw new RuntimeException("not supported album sorting " + sorting);
    }

    private static SparseArray<FileObject> nonDeletedCurrentAlbumMapImpl(SparseArray<FileObject> stringFileObjectSparseArray, Set<Long> deletedIds) {
        // With no pending deletes the input map is returned unchanged, so no copy is made in the
        // common case.
        if (deletedIds.isEmpty()) {
            return stringFileObjectSparseArray;
        }

        // Otherwise the map is copied and every pending delete id is removed from the copy,
        // including ids that belong to other object types, then the copy is frozen.
        SparseArray<FileObject> nonDeletedFiles = new SparseArray<>(stringFileObjectSparseArray);
        for (long id : deletedIds) {
            nonDeletedFiles.remove(id);
        }
        return nonDeletedFiles.freeze();
    }

    private static CommentObject mostRecent(ImmutableCollection<CommentObject> commentsForFile) {

        // Keeps the comment with the greatest creation time; because the test is strictly greater,
        // the first one seen wins a tie.
        CommentObject mostRecent = null;
        double latestTime = Double.MIN_VALUE;
        for (CommentObject c : commentsForFile) {
            if (c.creationTime > latestTime) {
                latestTime = c.creationTime;
                mostRecent = c;
            }
        }

        return mostRecent;
    }

    private static ReactionObject getMine(SparseArray<ReactionObject> reactions) {
        // Returns the first reaction that isMine reports as the user's own, or null when there is
        // none.
        for (ReactionObject reaction : reactions.values()) {
            if (reaction.isMine()) {
                return reaction;
            }
        }

        return null;
    }

 }
