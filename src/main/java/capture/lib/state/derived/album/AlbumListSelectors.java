/*
 * Builds derived album views from store state through chained selectors. nonDeletedAlbumsSelector
 * filters the raw album map by share flag, pending deletion, two fixed ids and the undoable-delete
 * set. Its output then feeds the cover-id, addable, count and sharing selectors. The map methods
 * shown here rebuild their results from their inputs each time, keyed by album id, and keep no
 * state of their own. The dirty-files selector works differently: it collects parent ids of dirty
 * objects from a sync-state selector.
 */
package capture.lib.state.derived.album;

import capture.lib.objectstore.StoredObject;
import capture.lib.objectstore.objects.AlbumObject;
import capture.lib.objectstore.objects.FileObject;
import capture.lib.redux.CollectionSelectors;
import capture.lib.redux.MappingSelector;
import capture.lib.redux.MappingSelector2;
import capture.lib.redux.MappingSelector3;
import capture.lib.redux.Selector;
import capture.lib.state.AlbumsState;
import capture.lib.state.SyncState;
import capture.lib.state.UndoState;
import capture.lib.util.SparseArray;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

public class AlbumListSelectors {
    public final static Selector<SparseArray<AlbumObject>> nonDeletedAlbumsSelector = new MappingSelector2<SparseArray<AlbumObject>, Set<Long>, SparseArray<AlbumObject>>(
            AlbumsState.albumsSelector, UndoState.undoableObjectDeletesSelector) {
        @Override
        public SparseArray<AlbumObject> map(SparseArray<AlbumObject> albums, Set<Long> deletedIds) {
            SparseArray.Builder<AlbumObject> result = SparseArray.builder();
            for (AlbumObject album : albums.values()) {
                // Regular shares and albums already pending deletion are dropped before the id
                // checks, so they never reach the result, even when their ids are absent from
                // deletedIds.
                if (album.isRegularShare() || album.isPendingDeletion()) {
                    continue;
                }
                // albums with ids 5 and 6 are always left out
                if (album.getId() != 5L &&
                        album.getId() != 6L &&
                        !deletedIds.contains(album.getId())) {
                    // Results are keyed by album id, which is the key the cover-id and addable
                    // selectors later iterate over.
                    result.put(album.getId(), album);
                }
            }
            return result.build();
        }
    };
    /**
     * For each non-deleted album id, yields its cover file id, or 0 when the cover map has no
     * entry for that album or the cover file is in the undoable-delete set; e.g. album 12 whose
     * cover file 40 awaits undoable deletion maps to 0.
     */
    public final static Selector<SparseArray<Long>> validAlbumCoverIdsSelector = new MappingSelector3<SparseArray<AlbumObject>, SparseArray<FileObject>, Set<Long>, SparseArray<Long>>(
            nonDeletedAlbumsSelector, AlbumsState.albumCoverFilesSelector, UndoState.undoableObjectDeletesSelector) {
        @Override
        public SparseArray<Long> map(SparseArray<AlbumObject> albums, SparseArray<FileObject> file, Set<Long> deletedIds) {
            SparseArray.Builder<Long> result = SparseArray.builder();
            for (int i : albums.keys()) {
                FileObject coverFile = file.get(i);
                long coverFileId = coverFile != null ? coverFile.getId() : 0;
                // A cover whose deletion can still be undone is treated like a missing cover.
                if (deletedIds.contains(coverFileId)) {
                    coverFileId = 0;
                }
                result.put(i, coverFileId);
            }
            return result.build();
        }
    };
    /**
     * Maps the dirty objects of sync categories 3, 4 and 6 to the set of their parent ids; the set
     * builder drops duplicates, so several dirty objects under one album add that id once.
     */
    public static Selector<Set<Long>> idsOfAlbumsWithDirtyFilesSelector = new MappingSelector<SparseArray<StoredObject>, Set<Long>>(
            SyncState.selectorForDirtyObjectsByIdForCategories(3, 4, 6)){
        @Override
        public Set<Long> map(SparseArray<StoredObject> dirtyObjects) {
            ImmutableSet.Builder albumIds = ImmutableSet.builder();
            for (StoredObject removedDirtyObject : dirtyObjects.values()) {
                albumIds.add(removedDirtyObject.getParentId());
            }
            return albumIds.build();
        }
    };

    /**
     * Non-deleted albums other than the current one that files can be added to: own albums and albums allowing uploads.
     */
    public final static Selector<SparseArray<AlbumObject>> addableToAlbumsSelector = new MappingSelector2<SparseArray<AlbumObject>, Long, SparseArray<AlbumObject>>(
            nonDeletedAlbumsSelector, AlbumsState.currentAlbumIdSelector) {
        @Override
        public SparseArray<AlbumObject> map(SparseArray<AlbumObject> nonDeletedAlbums, Long currentAlbumId) {
            SparseArray.Builder<AlbumObject> result = SparseArray.builder();
            for (AlbumObject album : nonDeletedAlbums.values()) {
                // The album currently shown is skipped, so a file is never offered its own album
                // as a target.
                if (album.getId() == currentAlbumId) {
                    continue;
                }
                // Keeps an album if either isMine or areUploadsAllowed holds; e.g. someone else's
                // album with uploads allowed stays, and one with uploads off is dropped.
                if (!album.isMine() &&
                        !album.areUploadsAllowed()) {
                    continue;
                }
                result.put(album.getId(), album);
            }
            return result.build();
        }
    };

    /**
     * Counts entries of the already filtered map, so hidden, shared and deleted albums are not
     * counted.
     */
    public final static Selector<Integer> nonDeletedAlbumsCountSelector =  MappingSelector.map(nonDeletedAlbumsSelector, sparseArray -> ((SparseArray) sparseArray).size());

    /**
     * Non-deleted albums that allow sharing
     */
    public final static Selector<SparseArray<AlbumObject>> nonDeletedSharedAlbumsSelector = CollectionSelectors.filter(nonDeletedAlbumsSelector, (idx, album) -> album.isSharingAllowed());
}
