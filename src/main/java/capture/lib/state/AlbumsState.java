/*
 * Holds the immutable state behind the album list and album detail screens, and exposes selectors
 * derived from it. Each @Reducer method copies the current fields into a Builder, changes some of
 * them, and returns a new AlbumsState, or returns this when the action would change nothing. The
 * private constructor always runs Builder.validate first. validate drops a current album that is
 * no longer in albums, and a focused media id that is no longer among the current album's files.
 * onObjectsChanged ignores every change until onInitialize has run. After that it updates users,
 * albums, the current album's files, comments and reactions, and the per-album checksum map, in
 * that order.
 */
package capture.lib.state;

import capture.lib.Checksum;
import capture.lib.actions.AlbumAction;
import capture.lib.actions.ObjectActions;
import capture.lib.objectstore.ChangeSet;
import capture.lib.objectstore.StoredObject;
import capture.lib.objectstore.objects.AlbumObject;
import capture.lib.objectstore.objects.CommentObject;
import capture.lib.objectstore.objects.FileObject;
import capture.lib.objectstore.objects.ReactionObject;
import capture.lib.objectstore.objects.SubscriptionObject;
import capture.lib.objectstore.objects.UserObject;
import capture.lib.redux.CollectionSelectors;
import capture.lib.redux.MappingSelector;
import capture.lib.redux.MappingSelector2;
import capture.lib.redux.Reducer;
import capture.lib.redux.Selector;
import capture.lib.redux.SubStateSelector;
import capture.lib.state.derived.SettingSelector;
import capture.lib.util.Pair;
import capture.lib.util.SparseArray;

import java.util.HashMap;

/**
 * All data needed by the Album list screen, and the Album detail screen.
 */
public class AlbumsState {
  /**
   * Represents an invalid selection in the media grid. Used for setting the default value for selection of media items.
   */
  public static final long INVALID_MEDIA_ID = 0;

  /**
   * Picks this sub-state out of the root State; every instance-level selector below maps from it.
   */
  public static final Selector<AlbumsState> selector = new SubStateSelector<>(State.selector, 1);

  /**
   * True once onInitialize has run; before that, onObjectsChanged returns this for any change set.
   */
  public static Selector<Boolean> isInitializedSelector = MappingSelector.map(selector, (state) -> state.isInitialized);

  /**
   * Albums keyed by id, set by onInitialize and kept current by onObjectsChanged; also the input
   * to albumCountSelector and albumFileCountsSelector.
   */
  public static final Selector<SparseArray<AlbumObject>> albumsSelector = new MappingSelector<AlbumsState, SparseArray<AlbumObject>>(selector) {
    @Override
    public SparseArray<AlbumObject> map(AlbumsState albumsState) {
      return albumsState.albums;
    }
  };

  public static final Selector<SparseArray<UserObject>> allUsersSelector = new MappingSelector<AlbumsState, SparseArray<UserObject>>(selector) {
    @Override
    public SparseArray<UserObject> map(AlbumsState albumsState) {
      return albumsState.allUsers;
    }
  };

  /**
   * Set only by SetCurrentAlbumContents, and emptied whenever the current album changes or
   * validate finds it gone.
   */
  public static final Selector<SparseArray<SubscriptionObject>> currentAlbumSubscriptionsSelector = new MappingSelector<AlbumsState, SparseArray<SubscriptionObject>>(selector) {
    @Override
    public SparseArray<SubscriptionObject> map(AlbumsState albumsState) {
      return albumsState.currentAlbumSubscriptions;
    }
  };

  /**
   * Filled by SetCurrentAlbumContents, then patched by updateCurrentAlbumChildObjects as reactions
   * on the current album's files change.
   */
  public static final Selector<SparseArray<ReactionObject>> currentAlbumReactionsSelector = new MappingSelector<AlbumsState, SparseArray<ReactionObject>>(selector) {
    @Override
    public SparseArray<ReactionObject> map(AlbumsState albumsState) {
      return albumsState.currentAlbumReactions;
    }
  };

  /**
   * Filled by SetCurrentAlbumContents, then patched by updateCurrentAlbumChildObjects as comments
   * on the current album's files change.
   */
  public static final Selector<SparseArray<CommentObject>> currentAlbumCommentsSelector = new MappingSelector<AlbumsState, SparseArray<CommentObject>>(selector) {
    @Override
    public SparseArray<CommentObject> map(AlbumsState albumsState) {
      return albumsState.currentAlbumComments;
    }
  };

  /**
   * 0 means no album is open; validate resets it to 0 when the album is no longer in albums.
   */
  public static final Selector<Long> currentAlbumIdSelector = new MappingSelector<AlbumsState, Long>(selector) {
    @Override
    public Long map(AlbumsState albumsState) {
      return albumsState.currentAlbumId;
    }
  };

  /**
   * False between SetCurrentAlbum and the matching SetCurrentAlbumContents; while it is false,
   * object changes leave the current album's children untouched.
   */
  public static final Selector<Boolean> currentAlbumLoadedSelector = new MappingSelector<AlbumsState, Boolean>(selector) {
    @Override
    public Boolean map(AlbumsState albumsState) {
      return albumsState.currentAlbumLoaded;
    }
  };

  /**
   * validate resets this to 0 once the file is no longer in currentAlbumFiles.
   */
  public static final Selector<Long> currentMediaIdSelector = new MappingSelector<AlbumsState, Long>(selector) {
    @Override
    public Long map(AlbumsState albumsState) {
      return albumsState.currentMediaId;
    }
  };

  /**
   * All files under the current album, including files of asset type 0 and grouped non-master
   * files; the filters below split them.
   */
  public static final Selector<SparseArray<FileObject>> currentAlbumFilesSelector = new MappingSelector<AlbumsState, SparseArray<FileObject>>(selector) {
    @Override
    public SparseArray<FileObject> map(AlbumsState albumsState) {
      return albumsState.currentAlbumFiles;
    }
  };

  /**
   * Drops files whose asset type is 0; both group filters below start from this result, so such
   * files appear in neither.
   */
  private static final Selector<SparseArray<FileObject>> currentAlbumViewableFilesSelector =
      CollectionSelectors.filter(currentAlbumFilesSelector, (index, object) -> object.getAssetType() != 0);

  /**
   * Keeps ungrouped files (group type 0) and group masters. Its predicate is the exact negation of
   * the next selector's, so every viewable file lands in exactly one of the two.
   */
  public static final Selector<SparseArray<FileObject>> currentAlbumMasterOrNotGroupedFilesSelector = CollectionSelectors.filter(
      currentAlbumViewableFilesSelector,
      (index, object) -> object.getGroupType() == 0 || object.isMaster()
  );

  /**
   * Grouped files that are not the master: the complement of the previous selector within the
   * viewable files.
   */
  public static final Selector<SparseArray<FileObject>> currentAlbumNonMasterGroupFileFilesSelector = CollectionSelectors.filter(
      currentAlbumViewableFilesSelector,
      (index, object) -> object.getGroupType() != 0 && !object.isMaster()
  );

  /**
   * Returns the pair (private, shared), where an album counts as shared when sharing is allowed on
   * it. Example: three albums, one pending deletion, one shareable and one not, give (1, 1).
   */
  public static final Selector<Pair<Integer, Integer>> albumCountSelector = new MappingSelector<SparseArray<AlbumObject>, Pair<Integer, Integer>>(albumsSelector) {
    @Override
    public Pair<Integer, Integer> map(SparseArray<AlbumObject> albums) {
      int numberOfPrivateAlbums = 0;
      int numberOfSharedAlbums = 0;
      for (AlbumObject album : albums.values()) {
        if (album.isPendingDeletion()) {
          // Omit albums pending deletion
          continue;
        }
        if (album.isSharingAllowed()) {
          numberOfSharedAlbums++;
        } else {
          numberOfPrivateAlbums++;
        }
      }

      return new Pair<>(numberOfPrivateAlbums, numberOfSharedAlbums);
    }
  };

  /**
   * Cover FileObject per album id; getCoverFileIdForAlbum reads from the same map.
   */
  public static final Selector<SparseArray<FileObject>> albumCoverFilesSelector = new MappingSelector<AlbumsState, SparseArray<FileObject>>(selector) {
    @Override
    public SparseArray<FileObject> map(AlbumsState albumsState) {
      return albumsState.albumCoverFiles;
    }
  };

  /**
   * Per album id, a map from file id to checksum covering the album's top-level, non-directory
   * files, as kept by updateAlbumFileChecksums.
   */
  public static final Selector<SparseArray<SparseArray<Checksum>>> albumChecksumsByAlbumIdSelector =
      new MappingSelector<AlbumsState, SparseArray<SparseArray<Checksum>>>(selector) {
        @Override
        public SparseArray<SparseArray<Checksum>> map(AlbumsState value) {
          return value.albumFileChecksums.freeze();
        }
      };

  /**
   * Counts an album's files by the size of its checksum map, so only the files
   * updateAlbumFileChecksums tracks are counted. Every id in albums gets an entry, with 0 when it
   * has no checksum map, and checksum maps for ids not in albums are ignored. Example: albums {5,
   * 9} with checksums {5: three files} give {5: 3, 9: 0}.
   */
  public static final Selector<SparseArray<Integer>> albumFileCountsSelector =
      new MappingSelector2<SparseArray<AlbumObject>, SparseArray<SparseArray<Checksum>>, SparseArray<Integer>>(albumsSelector,
          albumChecksumsByAlbumIdSelector) {
        @Override
        public SparseArray<Integer> map(SparseArray<AlbumObject> albums, SparseArray<SparseArray<Checksum>> allFiles) {
          SparseArray.Builder<Integer> counts = SparseArray.builder();
          for (long albumId : albums.keys()) {
            SparseArray<Checksum> filesOfAlbum = allFiles.get(albumId);
            counts.put(albumId, filesOfAlbum == null ? 0 : filesOfAlbum.size());
          }
          return counts.build();
        }
      };


  /**
   * One of AlbumListFilter, changed by ApplyFilterToAlbumList.
   */
  public static final Selector<Integer> currentAlbumFilterSelector = new MappingSelector<AlbumsState, Integer>(selector) {
    @Override
    public Integer map(AlbumsState state) {
      return state.currentAlbumListFilter;
    }
  };

  /**
   * Read through SettingSelector, not from the currentAlbumListSorting field that
   * onAlbumListSortingChanged updates; RECENT_ACTIVITY is passed as its second argument.
   */
  public static final Selector<Integer> currentAlbumSortingSelector =
      SettingSelector.setting(1520L, AlbumListSorting.RECENT_ACTIVITY);

  /**
   * Reads the active flag of the selection sub-state that SelectionState.selector returns, not
   * anything stored in AlbumsState.
   */
  public static Selector<Boolean> selectModeSelector =
      MappingSelector.map(SelectionState.selector(3), (state) -> state.active);

  /**
   * Trims surrounding whitespace, so a filter of only spaces yields an empty string; the stored
   * field keeps the untrimmed text.
   */
  public static Selector<String> currentAlbumNameFilterStringSelector =
      MappingSelector.map(selector, (state) -> state.currentAlbumNameFilter.trim());

  /**
   * Int values used for currentAlbumListFilter; ApplyFilterToAlbumList stores whatever filterId it
   * carries.
   */
  public @interface AlbumListFilter {
    public static final int ALL = 0;
    public static final int PRIVATE = 1;
    public static final int SHARED = 2;
  }

  /**
   * Int values for currentAlbumListSorting; RECENT_ACTIVITY is the initial value in the public
   * constructor.
   */
  public @interface AlbumListSorting {
    public static final int RECENT_ACTIVITY = 1000;
    public static final int CREATED = 1001;
    public static final int ALPHABETICALLY = 1002;
  }

  public final boolean isInitialized;
  public final SparseArray<UserObject> allUsers;
  public final SparseArray<AlbumObject> albums;
  /**
   * Outer key is the album id, inner key the file id.
   */
  public final SparseArray<SparseArray<Checksum>> albumFileChecksums;
  /**
   * Keyed by album id.
   */
  public final SparseArray<FileObject> albumCoverFiles;

  public final long currentAlbumId;
  public final boolean currentAlbumLoaded;
  @AlbumListFilter
  public final int currentAlbumListFilter;
  /** one of AlbumListSorting */
  @AlbumListSorting
  public final int currentAlbumListSorting;
  public final SparseArray<FileObject> currentAlbumFiles;
  public final SparseArray<SubscriptionObject> currentAlbumSubscriptions;
  public final SparseArray<CommentObject> currentAlbumComments;
  public final SparseArray<ReactionObject> currentAlbumReactions;
  /**
   * The fileId of the media that is currently in focus, or 0 if none set.
   */
  public final long currentMediaId;
  public final String currentAlbumNameFilter;

  /**
   * Empty, uninitialized state used before onInitialize. It skips validate, which returns at once
   * anyway while isInitialized is false.
   */
  public AlbumsState() {
    isInitialized = false;
    allUsers = SparseArray.of();
    albums = SparseArray.of();
    albumFileChecksums = SparseArray.of();
    albumCoverFiles = SparseArray.of();
    currentAlbumId = 0;
    currentAlbumLoaded = false;
    currentAlbumListFilter = AlbumListFilter.ALL;
    currentAlbumListSorting = AlbumListSorting.RECENT_ACTIVITY;
    currentAlbumFiles = SparseArray.of();
    currentAlbumSubscriptions = SparseArray.of();
    currentAlbumComments = SparseArray.of();
    currentAlbumReactions = SparseArray.of();
    currentMediaId = INVALID_MEDIA_ID;
    currentAlbumNameFilter = "";
  }

  /**
   * Runs validate before copying. In an initialized rebuilt state, a positive currentAlbumId is
   * therefore in albums and a positive currentMediaId is in currentAlbumFiles. Each collection is
   * frozen as it is stored.
   */
  private AlbumsState(Builder builder) {
    builder.validate();
    isInitialized = builder.isInitialized;
    allUsers = builder.allUsers.freeze();
    albums = builder.albums.freeze();
    albumFileChecksums = builder.albumFileChecksums.freeze();
    albumCoverFiles = builder.albumCoverFiles.freeze();
    currentAlbumId = builder.currentAlbumId;
    currentAlbumLoaded = builder.currentAlbumLoaded;
    currentAlbumListFilter = builder.currentAlbumListFilter;
    currentAlbumListSorting = builder.currentAlbumListSorting;
    currentAlbumFiles = builder.currentAlbumFiles.freeze();
    currentAlbumSubscriptions = builder.currentAlbumSubscriptions.freeze();
    currentAlbumComments = builder.currentAlbumComments.freeze();
    currentAlbumReactions = builder.currentAlbumReactions.freeze();
    currentMediaId = builder.currentMediaId;
    currentAlbumNameFilter = builder.currentAlbumNameFilter;
  }

  /**
   * Returns 0 when the album has no cover file entry.
   */
  public long getCoverFileIdForAlbum(long albumId) {
    FileObject coverFile = albumCoverFiles.get(albumId);
    return coverFile != null ? coverFile.id : 0;
  }

  /**
   * Replaces users, albums, checksums and cover files wholesale and marks the state initialized.
   * The current album selection carries over, and validate clears it if the new album map lacks
   * that id.
   */
  @Reducer
  public AlbumsState onInitialize(AlbumAction.Initialize initializeAction) {
    Builder builder = new Builder(this);
    builder.isInitialized = true;
    builder.allUsers = initializeAction.users;
    builder.albums = initializeAction.albums;
    builder.albumFileChecksums = initializeAction.albumFileChecksums;
    builder.albumCoverFiles = initializeAction.albumCoverFiles;
    return new AlbumsState(builder);
  }

  /**
   * Selecting the same album again returns this, so loaded contents stay. Any other id, including
   * 0, clears the per-album collections and marks them unloaded. When the state is initialized and
   * a media id is focused, validate then resets it to 0 because the emptied file map cannot
   * contain it.
   */
  @Reducer
  public AlbumsState onSetCurrentAlbum(AlbumAction.SetCurrentAlbum setCurrentAlbumAction) {
    if (currentAlbumId == setCurrentAlbumAction.albumId) {
      return this;
    }

    Builder builder = new Builder(this);
    builder.currentAlbumId = setCurrentAlbumAction.albumId;
    builder.currentAlbumLoaded = false;
    builder.currentAlbumFiles = SparseArray.of();
    builder.currentAlbumSubscriptions = SparseArray.of();
    builder.currentAlbumComments = SparseArray.of();
    builder.currentAlbumReactions = SparseArray.of();
    return new AlbumsState(builder);
  }

  /**
   * Contents whose albumId differs from currentAlbumId are dropped, so contents for an album that
   * is no longer open cannot overwrite the newer selection.
   */
  @Reducer
  public AlbumsState onSetCurrentAlbumContents(AlbumAction.SetCurrentAlbumContents setCurrentAlbumContentsAction) {
    if (currentAlbumId != setCurrentAlbumContentsAction.albumId) {
      return this;
    }

    Builder builder = new Builder(this);
    builder.currentAlbumLoaded = true;
    builder.currentAlbumFiles = setCurrentAlbumContentsAction.albumFiles;
    builder.currentAlbumSubscriptions = setCurrentAlbumContentsAction.subscriptions;
    builder.currentAlbumComments = setCurrentAlbumContentsAction.albumComments;
    builder.currentAlbumReactions = setCurrentAlbumContentsAction.albumReactions;
    return new AlbumsState(builder);
  }

  /**
   * A new id that is positive but not among currentAlbumFiles is reset to 0 by validate once the
   * state is initialized.
   */
  @Reducer
  public AlbumsState onSetCurrentItem(AlbumAction.SetCurrentItem setCurrentItemAction) {
    if (currentMediaId == setCurrentItemAction.fileId) {
      return this;
    }
    Builder builder = new Builder(this);
    builder.currentMediaId = setCurrentItemAction.fileId;
    return new AlbumsState(builder);
  }

  /**
   * Returns this when the filter is already set, so repeating it produces no new state.
   */
  @Reducer
  public AlbumsState onAlbumListFilterChanged(AlbumAction.ApplyFilterToAlbumList action) {
    if (currentAlbumListFilter == action.filterId) {
      return this;
    }
    Builder builder = new Builder(this);
    builder.currentAlbumListFilter = action.filterId;
    return new AlbumsState(builder);
  }

  /**
   * Updates only the field here; currentAlbumSortingSelector does not read it.
   */
  @Reducer
  public AlbumsState onAlbumListSortingChanged(AlbumAction.ApplySortingToAlbumList action) {
    if (currentAlbumListSorting == action.sortingId) {
      return this;
    }
    Builder builder = new Builder(this);
    builder.currentAlbumListSorting = action.sortingId;
    return new AlbumsState(builder);
  }

  /**
   * Always builds a new state, even when the incoming map is the one already held.
   */
  @Reducer
  public AlbumsState onSetCoverFiles(AlbumAction.SetCoverFiles action) {
    Builder builder = new Builder(this);
    builder.albumCoverFiles = action.albumCoverFiles;
    return new AlbumsState(builder);
  }

  /**
   * Stores the raw text; trimming happens only in currentAlbumNameFilterStringSelector. Like
   * onSetCoverFiles, this always builds a new state.
   */
  @Reducer
  public AlbumsState onAlbumNameFilterChanged(AlbumAction.ApplyNameFilterToAlbumList action) {
    Builder builder = new Builder(this);
    builder.currentAlbumNameFilter = action.filterText;
    return new AlbumsState(builder);
  }

  /**
   * The steps run in order: users and albums first, then the current album's children, then
   * checksums. updateAlbumFileChecksums reads builder.albums, so it sees albums added in the same
   * change set. maybeRebuild validates against the new albums before deciding whether anything
   * changed.
   */
  @Reducer
  public AlbumsState onObjectsChanged(ObjectActions.ObjectsChanged action) {
    if (!isInitialized) {
      // We need to be initialized before processing any object changes.
      return this;
    }

    Builder builder = new Builder(this);
    // Users and albums are both filtered with OfTypeUnderParent using parent id 1 and true as the
    // last argument; album files below use the current album id and false.
    builder.allUsers = StateUtil.updatedObjectsSatisfyingPredicate(new StateUtil.OfTypeUnderParent(7, 1L), allUsers, action.changes, true);
    builder.albums = StateUtil.updatedObjectsSatisfyingPredicate(new StateUtil.OfTypeUnderParent(3, 1L), albums, action.changes, true);
    updateCurrentAlbumChildObjects(builder, action.changes);
    updateAlbumFileChecksums(builder, action.changes);
    return builder.maybeRebuild(this);
  }

  /**
   * Recomputes the files under the current album, then applies comment and reaction changes whose
   * parent is one of those files. Each collection is copied only when a change actually touches
   * it, so untouched collections keep their identity for maybeRebuild. Returns at once when no
   * album is open or its contents are not loaded yet.
   */
  private void updateCurrentAlbumChildObjects(Builder builder, ChangeSet changes) {
    if (builder.currentAlbumId <= 0 || !builder.currentAlbumLoaded) {
      // If we're not viewing an album, then all the album child objects will end up being no-ops.
      // Simply short-circuit here and save a little effort.
      return;
    }
    // Files are updated first because the comment and reaction checks below test membership in
    // this new map; a comment on a file added in the same change set is therefore kept.
    builder.currentAlbumFiles = StateUtil.updatedObjectsSatisfyingPredicate(new StateUtil.OfTypeUnderParent(4, builder.currentAlbumId), currentAlbumFiles,
        changes, false);

    // null means unchanged. The first matching change copies the builder's collection, and later
    // changes modify that copy.
    SparseArray<CommentObject> comments = null;
    SparseArray<ReactionObject> reactions = null;
    boolean fileDeleted = false;

    for (ChangeSet.Change change : changes) {
      StoredObject storedObject = change.getObject();
      switch (storedObject.getObjectType()) {
        // Any file deletion, inside this album or not, triggers the orphan sweep below; the file
        // map itself was already updated above.
        case 4:
          if (!change.isPresentAfter()) {
            fileDeleted = true;
          }
          break;
        // Comment changes count only when their parent file is in the updated file map; all others
        // are ignored.
        case 5:
          if (builder.currentAlbumFiles.containsKey(storedObject.parent)) {
            if (comments == null) {
              comments = new SparseArray<>(builder.currentAlbumComments);
            }
            if (change.isPresentAfter()) {
              comments.put(storedObject.id, (CommentObject) storedObject);
            } else {
              comments.remove(storedObject.id);
            }
          }
          break;
        // Reactions are handled the same way as comments.
        case 11:
          if (builder.currentAlbumFiles.containsKey(storedObject.parent)) {
            if (reactions == null) {
              reactions = new SparseArray<>(builder.currentAlbumReactions);
            }
            if (change.isPresentAfter()) {
              reactions.put(storedObject.id, (ReactionObject) storedObject);
            } else {
              reactions.remove(storedObject.id);
            }
          }
          break;
      }
    }

    // Removes comments and reactions whose parent file is no longer in the updated file map.
    // Example: once file 7 is gone from currentAlbumFiles, its comments 20 and 21 are dropped,
    // even though the change set held no comment changes.
    if (fileDeleted) {
      SparseArray<CommentObject> newComments = comments != null ? comments : builder.currentAlbumComments;
      SparseArray<ReactionObject> newReactions = reactions != null ? reactions : builder.currentAlbumReactions;
      // Clean up any reactions or comments which were on the file(s) that just got deleted.
      SparseArray<CommentObject> killedComments = null;
      for (CommentObject comment : newComments.values()) {
        if (!builder.currentAlbumFiles.containsKey(comment.parent)) {
          if (killedComments == null) {
            // Removals go to a copy made on the first hit, so iterating newComments.values() is
            // not disturbed, and a sweep that finds nothing leaves the collection as it was.
            killedComments = new SparseArray<>(newComments);
          }
          killedComments.remove(comment.id);
        }
      }
      SparseArray<ReactionObject> killedReactions = null;
      for (ReactionObject reaction : newReactions.values()) {
        if (!builder.currentAlbumFiles.containsKey(reaction.parent)) {
          if (killedReactions == null) {
            killedReactions = new SparseArray<>(newReactions);
          }
          killedReactions.remove(reaction.id);
        }
      }
      // Replaces the collection only when the sweep removed something; otherwise comments keeps
      // its earlier value, which may still be null.
      if (killedComments != null) {
        comments = killedComments;
      }
      if (killedReactions != null) {
        reactions = killedReactions;
      }
    }

    // Stored only when changed, so maybeRebuild can still return the old instance when nothing was
    // touched.
    if (comments != null) {
      builder.currentAlbumComments = comments.freeze();
    }
    if (reactions != null) {
      builder.currentAlbumReactions = reactions.freeze();
    }
  }

  /**
   * Keeps, per album, a map from file id to checksum for top-level, non-directory files directly
   * under an album in builder.albums. It starts from a copy of the outer map and keeps per-album
   * inner copies in checksumsToUpdate, so each album is copied at most once per change set.
   * Entries of deleted albums are removed, and the updated inner maps are written back after the
   * loop.
   */
  private void updateAlbumFileChecksums(Builder builder, ChangeSet changes) {
    // New outer map filled by putAll, so the map held by the current state is left as it is.
    SparseArray<SparseArray<Checksum>> changesBuilder = new SparseArray<>(builder.albumFileChecksums.size());
    changesBuilder.putAll(builder.albumFileChecksums);

    // Keyed by album id; holds an album's editable copy of checksums once the first change for
    // that album is seen.
    HashMap<Long, SparseArray<Checksum>> checksumsToUpdate = new HashMap<>();
    for (ChangeSet.Change change : changes) {
      StoredObject storedObject = change.getObject();

      switch (storedObject.getObjectType()) {
        case 4:
          // Looks up builder.albums, which already reflects this change set's album updates.
          AlbumObject albumObject = builder.albums.get(storedObject.parent);
          if (albumObject == null) {
            // we don't care that a file is being changed outside an album. bail.
            continue;
          }

          FileObject fileObject = (FileObject) storedObject;
          if (fileObject.getGroupType() != 0 && !fileObject.isMaster()) {
            // when it comes to checksums, we only care about top level files.
            // non-master files will have the same checksum as the one it's grouped with.
            continue;
          }

          if (fileObject.isDirectory()) {
            // we don't care about album directories.
            continue;
          }

          // Example: a new file with checksum C has a null before and C after, so it is only
          // added. A removed file has a checksum before and null after, so it is only removed. An
          // update does both and replaces the entry.
          Checksum beforeChecksum = change.before == null ? null : ((FileObject) change.before).getChecksum();
          Checksum afterChecksum = change.after == null ? null : ((FileObject) change.after).getChecksum();
          if (beforeChecksum != afterChecksum) {
            // there was a change in checksum. update the checksum SparseArray for the album.
            SparseArray<Checksum> checksums;
            // Reuses the copy made for an earlier change to the same album, so several file
            // changes accumulate in one map.
            if (checksumsToUpdate.containsKey(albumObject.id)) {
              checksums = checksumsToUpdate.get(albumObject.id);
            } else {
              SparseArray<Checksum> existingAlbumChecksums = changesBuilder.get(albumObject.id);
              // Copies the album's existing inner map, or starts an empty one for an album with no
              // entry yet.
              checksums = existingAlbumChecksums == null ? new SparseArray<>(1) : new SparseArray<>(existingAlbumChecksums.size());
              if (existingAlbumChecksums != null) {
                checksums.putAll(existingAlbumChecksums);
              }
              checksumsToUpdate.put(albumObject.id, checksums);
            }

            long fileId = change.getObjectId();
            if (beforeChecksum != null) {
              // this was a deletion or update. we need to remove the existing checksum value.
              checksums.remove(fileId);
            }

            if (afterChecksum != null) {
              // this was an addition or update. we need to add the new checksum value.
              checksums.put(fileId, afterChecksum);
            }
          }
          break;
        // Removes a deleted album's whole inner map; the id is read from change.before.
        case 3:
          // clean up checksums for deleted albums.
          if (!change.isPresentAfter()) {
            changesBuilder.remove(change.before.id);
          }
          break;
      }
    }

    // An album deleted in this change set never has an entry here, because its files were skipped
    // when builder.albums no longer held it.
    for (Long changedAlbumId : checksumsToUpdate.keySet()) {
      changesBuilder.put(changedAlbumId, checksumsToUpdate.get(changedAlbumId));
    }

    // before saving the new checksums, we must freeze all of the SparseArrays.
    for (SparseArray<Checksum> checksums : changesBuilder.values()) {
      checksums.freeze();
    }
    builder.albumFileChecksums = changesBuilder.freeze();
  }

  /**
   * Mutable copy of the AlbumsState fields. Reducers change fields on it, then call either the
   * private constructor or maybeRebuild.
   */
  private static class Builder {
    boolean isInitialized;
    SparseArray<UserObject> allUsers;
    SparseArray<AlbumObject> albums;
    SparseArray<SparseArray<Checksum>> albumFileChecksums;
    SparseArray<FileObject> albumCoverFiles;
    long currentAlbumId;
    boolean currentAlbumLoaded;
    @AlbumListFilter
    int currentAlbumListFilter;
    @AlbumListSorting
    int currentAlbumListSorting;
    SparseArray<FileObject> currentAlbumFiles;
    SparseArray<SubscriptionObject> currentAlbumSubscriptions;
    SparseArray<CommentObject> currentAlbumComments;
    SparseArray<ReactionObject> currentAlbumReactions;
    long currentMediaId;
    String currentAlbumNameFilter;

    /**
     * Starts as a field-for-field copy that shares the same collections, so untouched fields keep
     * their identity.
     */
    Builder(AlbumsState instance) {
      isInitialized = instance.isInitialized;
      allUsers = instance.allUsers;
      albums = instance.albums;
      albumFileChecksums = instance.albumFileChecksums;
      albumCoverFiles = instance.albumCoverFiles;
      currentAlbumId = instance.currentAlbumId;
      currentAlbumLoaded = instance.currentAlbumLoaded;
      currentAlbumListFilter = instance.currentAlbumListFilter;
      currentAlbumListSorting = instance.currentAlbumListSorting;
      currentAlbumFiles = instance.currentAlbumFiles;
      currentAlbumSubscriptions = instance.currentAlbumSubscriptions;
      currentAlbumComments = instance.currentAlbumComments;
      currentAlbumReactions = instance.currentAlbumReactions;
      currentMediaId = instance.currentMediaId;
      currentAlbumNameFilter = instance.currentAlbumNameFilter;
    }

    /**
     * Returns early before initialization. The album check runs before the media check, so
     * removing the current album empties currentAlbumFiles and thereby also clears a positive
     * currentMediaId.
     */
    void validate() {
      if (!isInitialized) {
        return;
      }
      // Make sure current album still exists.
      if (currentAlbumId > 0 && !albums.containsKey(currentAlbumId)) {
        // Current album deleted.
        currentAlbumId = 0;
        currentAlbumLoaded = false;
        currentAlbumFiles = SparseArray.of();
        currentAlbumSubscriptions = SparseArray.of();
        currentAlbumComments = SparseArray.of();
        currentAlbumReactions = SparseArray.of();
      }
      if (currentMediaId > 0 && !currentAlbumFiles.containsKey(currentMediaId)) {
        // Current media is not among the current album's files. Reset selection.
        currentMediaId = 0;
      }
    }

    /**
     * Validates first, then returns the given instance when the collections are the same
     * references and the flags, album id, filter and sorting match. The name filters are compared
     * after upper-casing both, so text that differs only in letter case counts as unchanged here.
     */
    AlbumsState maybeRebuild(AlbumsState instance) {
      validate();
      if (isInitialized == instance.isInitialized && allUsers == instance.allUsers && albums == instance.albums && albumFileChecksums == instance.albumFileChecksums
          && albumCoverFiles == instance.albumCoverFiles && currentAlbumId == instance.currentAlbumId && currentAlbumLoaded == instance.currentAlbumLoaded
          && currentAlbumListFilter == instance.currentAlbumListFilter && currentAlbumListSorting == instance.currentAlbumListSorting
          && currentAlbumFiles == instance.currentAlbumFiles && currentAlbumSubscriptions == instance.currentAlbumSubscriptions
          && currentAlbumComments == instance.currentAlbumComments && currentAlbumReactions == instance.currentAlbumReactions
          && currentAlbumNameFilter.toUpperCase().equals(instance.currentAlbumNameFilter.toUpperCase())) {
        return instance;
      }
      return new AlbumsState(this);
    }
  }
}
