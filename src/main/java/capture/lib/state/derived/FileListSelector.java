/*
 * Builds file filters, which are yes/no tests on a FileObject, and a selector that applies one
 * filter to every group of a file grouping. MappingSelectors turn slices of state, such as
 * undoable deletes, the current album's contents or timeline settings, into FileFilter lambdas.
 * FileListSelector pairs such a filter selector with a grouping selector, and GroupMappingSelector
 * then calls map for each group and makeGrouping to assemble the result. The or, except and and
 * combinators wrap two filters in a DualFilter, whose equality and hash depend only on those two
 * filters. A group that loses no files comes back as the same instance.
 */
package capture.lib.state.derived;

import capture.lib.objectstore.StoredObject;
import capture.lib.objectstore.objects.DeviceFolderObject;
import capture.lib.objectstore.objects.FileObject;
import capture.lib.redux.GroupMappingSelector;
import capture.lib.redux.MappingSelector;
import capture.lib.redux.MappingSelector9;
import capture.lib.redux.Selector;
import capture.lib.state.SyncState;
import capture.lib.state.TimelineState;
import capture.lib.state.UndoState;
import capture.lib.state.derived.album.CurrentAlbumFileContents;
import capture.lib.util.SparseArray;
import capture.lib.util.TimeUtil;

import com.google.common.base.Objects;
import com.google.common.base.Optional;

import java.util.Set;

/**
 * Applies a {@link FileFilter} to every group of a Grouping. A group from which nothing was
 * filtered out is passed on as-is.
 */
public final class FileListSelector extends GroupMappingSelector<FileGrouping.Grouping> {

    /**
     * Ignores the state entirely, so every file passes.
     */
    public static final Selector<FileFilter> keepAllFilterSelector = s -> file -> true;

    public static final Selector<FileFilter> undoableDeletesFilterSelector = new MappingSelector<Set<Long>, FileFilter>(
            UndoState.undoableObjectDeletesSelector
    ) {
        @Override
        public FileFilter map(Set<Long> undoableDeletes) {
            // Keeps only files whose id is in the undoable-delete set;
            // selectForAlbumFilterSelector subtracts it with except, so deleted but still undoable
            // files are dropped there.
            return (file) -> undoableDeletes.contains(file.id);
        }
    };

    public static final Selector<FileFilter> currentAlbumFilterSelector = new MappingSelector<CurrentAlbumFileContents, FileFilter>(
            CurrentAlbumFileContents.selector
    ) {
        @Override
        public FileFilter map(CurrentAlbumFileContents contents) {
            return (file) -> {
                // A file matches the album if either its asset id or its checksum is among the
                // album's contents; a file with no asset id and no checksum never matches.
                boolean searchByAssetId = file.assetId != null && contents.assetIds.contains(file.assetId);
                boolean searchByChecksum = file.hasChecksum() && contents.checksums.contains(file.getChecksum());
                return searchByAssetId || searchByChecksum;
            };
        }
    };

    /**
     * Combines nine state inputs into the timeline visibility filter; map receives them in the
     * order of the selectors below, which the type-argument comments label. The last input is a
     * boolean setting read through SettingSelector with a default of false.
     */
    private static final Selector currentVisibleTimelineFilterSelector = new MappingSelector9<
            Optional<Set<String>>, // optional remote IDs to include
            Integer, // media group mask
            Set<Long>, // undoable deleted file IDs
            Boolean, // show unsynced
            SparseArray<?>, // favoriteReactions
            SparseArray<DeviceFolderObject>, // device folders
            Set<Long>, // same ctime as old photos
            Integer, // recents filter
            Boolean, // keep older than firstlaunch
            FileFilter>(
            TimelineState.filteredTimelineFilesSelector,
            TimelineState.currentMediaTypeFilterSelector,
            UndoState.undoableObjectDeletesSelector,
            TimelineState.showUnsyncedPhotosSelector,
            TimelineState.favoriteReactionsSelector,
            SyncState.allDeviceFoldersSelector,
            TimelineState.hasSameCtimeUnsyncedOldFileIdsSelector,
            TimelineState.currentRecentsFilterSelector,
            SettingSelector.setting(1190L, false)
    ) {
        @Override
        public FileFilter map(Optional<Set<String>> restrictToTheseRemoteIds,
                              Integer mediaTypesMask,
                              Set<Long> undoableFileIds,
                              Boolean showOnlyUnsyncedPhotos,
                              final SparseArray<?> favoriteReactions,
                              SparseArray<DeviceFolderObject> deviceFolders,
                              final Set<Long> notShownByDefaultIds,
                              @AssetRecentFilter Integer recentsFilter,
                              Boolean keepFilesOlderThanFirstLaunch) {
            // Checks run in a fixed order and the first failing check drops the file: the
            // sync-mode branch first, then the media mask, then undoable deletes, then the
            // optional remote-id restriction.
            return (file) -> {

                // When this flag is true, a file with either a remote id or a local asset is a
                // candidate; when false, only files with a remote id that are not pending deletion
                // go on to the later checks.
                if (showOnlyUnsyncedPhotos) {

                    if (file.hasRemoteId() || file.hasLocalAsset()) {
                        // Pending-deletion and blacklisted files are dropped; a file older than
                        // first launch that has no remote id is also dropped unless the keep-older
                        // setting is true.
                        if (file.isPendingDeletion() || file.isBlacklisted()) {
                            return false;
                        } else if (!keepFilesOlderThanFirstLaunch && file.isOlderThanFirstLaunch() && !file.hasRemoteId()) {
                            return false;
                        }

                        /**
                         * Look for device folders that were excluded from sync.
                         */
                        long deviceFolderId = file.deviceFolderId;
                        // Zero means the file has no device folder; a folder id missing from
                        // deviceFolders keeps the file, and only a known folder with
                        // shouldBeSynced false drops it.
                        if (deviceFolderId != 0) {
                            DeviceFolderObject deviceFolderObject = deviceFolders.get(deviceFolderId);
                            if (deviceFolderObject != null && !deviceFolderObject.shouldBeSynced) {
                                return false;
                            }
                        }

                        /**
                         * If same Ctime as older cloud/remote photo then filter out.
                         */
                        if (!file.hasRemoteId() && file.hasLocalAsset()) {
                            // Only local-only files (a local asset but no remote id) are checked
                            // against the same-ctime set, so a file with a remote id stays even if
                            // its id is listed.
                            if (notShownByDefaultIds.contains(file.id)) {
                                return false;
                            }
                        }
                    } else {
                        // A file with neither a remote id nor a local asset has nothing to show in
                        // this mode.
                        return false;
                    }
                } else {
                    if (!file.hasRemoteId() || file.isPendingDeletion()) {
                        return false;
                    }
                }
                // The mask is matched as an exact value, not bit by bit: a mask of 3 hits no case
                // and adds no media restriction. Values 1, 2 and 4 require asset types 1, 2 and 3;
                // 8 keeps only files with an entry in favoriteReactions; 16 applies the recents
                // window.
                switch (mediaTypesMask) {
                    case 1:
                        if (file.getAssetType() != 1) {
                            return false;
                        }
                    break;
                    case 2:
                        if (file.getAssetType() != 2) {
                            return false;
                        }
                    break;
                    case 4:
                        if (file.getAssetType() != 3) {
                            return false;
                        }
                    break;
                    case 8:
                        long thisId = file.getId();
                        if (!favoriteReactions.containsKey(thisId)) {
                            return false;
                        }
                    break;
                    // With recentsFilter TODAY the window is 86400 seconds, so a file whose
                    // remoteTimestamp lies 90000 seconds before now is dropped while one 3600
                    // seconds old stays.
                    case 16:
                        // recents keep only remote files within the chosen interval
                        if (TimeUtil.currentTimeSeconds() - file.remoteTimestamp > getRecentIntervalFrom(recentsFilter)
                                || !file.hasRemoteId()) {
                            return false;
                        }
                    break;
                }

                // Runs after both sync-mode branches and the mask, so a file awaiting undo is
                // hidden in every mode.
                if (undoableFileIds.contains(file.id)) {
                    return false;
                }
                // When present, the set decides the result outright, so an empty set drops every
                // file; when absent, no remote-id restriction applies.
                if (restrictToTheseRemoteIds.isPresent()) {
                    return restrictToTheseRemoteIds.get().contains(file.getRemoteId());
                }
                return true;
            };
        }
    };

    public static final FileFilter keepAllFilter = file -> true;
    /**
     * Reachable means the file has a remote id or an asset id.
     */
    public static final FileFilter keepReachableFilter = file -> file.hasRemoteId() || file.assetId != null;
    public static final FileFilter keepVideosFilter = FileObject::isVideo;
    public static final FileFilter keepSyncedFilesFilter = file -> file.hasRemoteId() && !file.isPendingDeletion();

    /**
     * Local means the file has an asset id or a local file path.
     */
    public static final FileFilter keepLocalFilter = file -> file.assetId != null || file.hasLocalFilePath();
    public static final FileFilter keepAccountFilter = StoredObject::hasRemoteId;

    public static final FileFilter keepOlderThanFirstLaunchFilter = FileObject::isOlderThanFirstLaunch;
    public static final FileFilter blacklistedFilter = FileObject::isBlacklisted;

    /**
     * For picking files to add to an album, this keeps synced files, then removes those awaiting
     * undo, then removes those already in the current album.
     */
    public static final Selector selectForAlbumFilterSelector = MappingSelector.map(
            undoableDeletesFilterSelector,
            currentAlbumFilterSelector,
            (undoableFilter, alreadyAddedToAlbum) -> keepSyncedFilesFilter.except(undoableFilter).except(alreadyAddedToAlbum)
    );

    /**
     * These are the values that recentsFilter carries into getRecentIntervalFrom.
     */
    public @interface AssetRecentFilter {
        int DEFAULT = 0;
        int TODAY = 1;
        int SEVENDAYS = 2;
        int THIRTYDAYS = 3;
    }

    /**
     * Returns the recents window in seconds: TODAY gives 86400 and THIRTYDAYS gives 2592000 (30 ×
     * 86400). SEVENDAYS, DEFAULT and any unknown value fall through to 604800 (7 × 86400).
     */
    private static double getRecentIntervalFrom(@AssetRecentFilter int recentIntervalType) {
        switch (recentIntervalType) {
            case AssetRecentFilter.THIRTYDAYS:
                return 2592000.0;
            case AssetRecentFilter.TODAY:
                return 86400.0;
            case AssetRecentFilter.SEVENDAYS:
            default:
                return 604800.0;
        }
    }

    /**
     * Timeline files left after the current visibility filter.
     */
    public static final FileListSelector currentVisibleTimelineFilesSelector = new FileListSelector(
            currentVisibleTimelineFilterSelector,
            TimelineState.allTimelineFilesSelector
    );

    @FunctionalInterface
    public interface FileFilter {
        boolean keepFile(FileObject file);

        /**
         * The result keeps a file if either filter keeps it; evaluation short-circuits, so other
         * is not asked when this filter already keeps the file.
         */
        default DualFilter or(FileFilter other) {
            return new DualFilter(this, other) {
                @Override
                public boolean keepFile(FileObject file) {
                    // as long as one keeps
                    return filter1.keepFile(file) || filter2.keepFile(file);
                }
            };
        }

        /**
         * The result keeps files that this filter keeps and other rejects; other is consulted only
         * when this filter keeps the file.
         */
        default DualFilter except(FileFilter other) {
            return new DualFilter(this, other) {
                @Override
                public boolean keepFile(FileObject file) {
                    return filter1.keepFile(file) && !filter2.keepFile(file);
                }
            };
        }

        /**
         * No override is needed here, because DualFilter's own keepFile already requires both
         * filters to keep the file.
         */
        default DualFilter and(FileFilter other) {
            return new DualFilter(this, other);
        }
    }

    public static class DualFilter implements FileFilter {

        FileFilter filter1;
        FileFilter filter2;
        /**
         * The hash is fixed at construction from the class and both filters, so filter1 and
         * filter2 must not be reassigned afterwards or equal filters could hash differently.
         */
        private final int hashCode;

        DualFilter(FileFilter filter1, FileFilter filter2) {
            this.hashCode = Objects.hashCode(DualFilter.class, filter1, filter2);
            this.filter1 = filter1;
            this.filter2 = filter2;
        }

        @Override
        public boolean keepFile(FileObject file) {
            return filter1.keepFile(file) && filter2.keepFile(file);
        }

        @Override
        public int hashCode() {
            return hashCode;
        }

        @Override
        public boolean equals(Object obj) {
            // Equality compares only the two parts through their own equals, so two DualFilters
            // built from the same two filter objects are equal.
            if (!(obj instanceof DualFilter)) {
                return false;
            } else {
                DualFilter other = (DualFilter) obj;
                return filter1.equals(other.filter1) && filter2.equals(other.filter2);
            }
        }
    }

    public FileListSelector(Selector filterSelector, Selector baseSelector) {
        // The parent takes the arguments in the opposite order: the grouping selector first, then
        // the filter selector.
        super(baseSelector, filterSelector);
    }

    @Override
    public FileGrouping.Grouping makeGrouping(SparseArray trimmedGroups) {
        return new FileGrouping.Grouping(trimmedGroups);
    }

    @Override
    public FileGrouping.AbstractGroup map(FileGrouping.AbstractGroup group, Object filterObj) {
        // Casts the generic arguments; a group that is not a FileGrouping.Group or a filter that
        // is not a FileFilter throws ClassCastException.
        return map((FileGrouping.Group) group, (FileFilter) filterObj);
    }

    public FileGrouping.Group map(FileGrouping.Group group, FileFilter filter) {
        // The new group keeps the original key, and the files that pass are added in iteration
        // order.
        FileGrouping.Group newGroup = new FileGrouping.Group(group.key);
        for (FileObject file : group) {
            if (filter.keepFile(file)) {
                newGroup.add(file);
            }
        }
        // newGroup only holds files taken from group, so equal sizes mean every file passed:
        // keeping 5 of 5 returns the original group, while keeping 4 of 5 returns the new one.
        if (newGroup.size() == group.size()) { // nothing filtered out, reuse the original group
            return group;
        }
        return newGroup;
    }

}
