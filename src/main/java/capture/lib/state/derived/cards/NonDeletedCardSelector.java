/*
 * Narrows all stored cards to those that are not being removed; kept cards follow the order of
 * cardObjectsById.values(). A card is dropped if its id, parent or album id is an undoable delete,
 * or if its parent is pending deletion in any of the three dirty categories. It is also dropped if
 * a set file id other than the parent is pending deletion, or if a set album id other than the
 * parent is pending deletion, missing from albums state or marked for deletion there.
 */
package capture.lib.state.derived.cards;

import capture.lib.objectstore.StoredObject;
import capture.lib.objectstore.objects.AlbumObject;
import capture.lib.objectstore.objects.CardObject;
import capture.lib.redux.MappingSelector6;
import capture.lib.state.AlbumsState;
import capture.lib.state.CardState;
import capture.lib.state.SyncState;
import capture.lib.state.UndoState;
import capture.lib.util.SparseArray;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

class NonDeletedCardSelector extends MappingSelector6<SparseArray<AlbumObject>, SparseArray<StoredObject>, SparseArray<StoredObject>, SparseArray<CardObject>, AlbumsState, Set<Long>, List<CardObject>> {
  public static NonDeletedCardSelector selector = new NonDeletedCardSelector();

  private NonDeletedCardSelector() {
    super(SyncState.selectorForDirtyObjectsByIdForCategory(1), SyncState.selectorForDirtyObjectsByIdForCategory(5),
        SyncState.selectorForDirtyObjectsByIdForCategory(2),
        CardState.cardObjectsByIdSelector,
        AlbumsState.selector, UndoState.undoableObjectDeletesSelector);
  }

  @Override
  public List<CardObject> map(SparseArray<AlbumObject> dirtyAlbums, SparseArray<StoredObject> dirtyAlbums2, SparseArray<StoredObject> dirtyParticipants, SparseArray<CardObject> cardObjectsById, AlbumsState albumsById, Set<Long> undoableDeletes) {
    ArrayList<CardObject> result = new ArrayList<>(cardObjectsById.size());
    for (CardObject card: cardObjectsById.values()) {
      if (undoableDeletes.contains(card.id) || undoableDeletes.contains(card.parent) || undoableDeletes.contains(card.albumId)
          || isDeleted(card.parent, dirtyAlbums) || isDeleted(card.parent, dirtyAlbums2) || isDeleted(card.parent, dirtyParticipants)) {
        continue;
      }
      if (card.fileId > 0 && card.fileId != card.parent && isDeleted(card.fileId, dirtyAlbums2)) {
        continue;
      }
      // When the album is the parent, only the undo and dirty checks above apply, so a parent
      // album missing from albumsById does not drop the card.
      if (card.albumId > 0 && card.albumId != card.parent) {
        if (isDeleted(card.albumId, dirtyAlbums)) {
          continue;
        }
        AlbumObject album = albumsById.albums.get(card.albumId);
        if (album == null || album.isPendingDeletion()) {
          continue;
        }
      }
      result.add(card);
    }
    return result;
  }

  /**
   * An id that is absent from the dirty map counts as not deleted.
   */
  private static boolean isDeleted(long objectId, SparseArray dirtyIds) {
    StoredObject object = (StoredObject) dirtyIds.get(objectId);
    return object != null && object.isPendingDeletion();
  }
}
