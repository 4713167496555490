/*
 * Marks a file as imported as a favorite, using an object stored as a child of that file's object.
 * addImportedFavorite creates a locally owned marker with a freshly allocated id and inserts it
 * into the store. hasFileImportedAsFavorite loads the markers under a file and checks whether any
 * of them is locally owned.
 */
package capture.lib.objectstore;

import capture.lib.objectstore.objects.FileObject;
import capture.lib.state.StateUtil;
import capture.lib.util.SparseArray;

public class ImportedFavoriteObject extends StoredObject {

	public static class Builder extends StoredObject.Builder {

		@Override
		protected void doEnsureValid() {

		}

		@Override
		public StoredObject createObject() {
			return new ImportedFavoriteObject(this);
		}
	}

	public ImportedFavoriteObject(Builder builder) {
		super(builder);
	}

	@Override
	protected boolean dataEquals(StoredObject other) {
		return other instanceof ImportedFavoriteObject;
	}

	@Override
	public int getObjectType() {
		return OBJ_IMPORTED_FAVORITE;
	}

	/**
	 * The marker's parent is the file id, and its owner is set to OBJECT_OWNER_LOCAL so the lookup
	 * below can find it.
	 */
	public static ImportedFavoriteObject addImportedFavorite(ObjectStore store, long fileId) {
		ImportedFavoriteObject.Builder builder = new ImportedFavoriteObject.Builder();
		builder.parent = fileId;
		builder.owner = OBJECT_OWNER_LOCAL;
		builder.id = store.allocateObjectId();
		ImportedFavoriteObject newFav = new ImportedFavoriteObject(builder);
		store.insertObject(newFav);
		return newFav;
	}

	/**
	 * Returns false when no object has this id. The cast throws ClassCastException if the id
	 * belongs to a non-file object. Markers owned by anyone other than local do not count.
	 */
	public static boolean hasFileImportedAsFavorite(ObjectStore objectStore, long fileId) {
		FileObject fileObject = (FileObject)objectStore.getObject(fileId);
		if (fileObject == null) {
			return false;
		}
		long[] childIds = objectStore.getDatabase().selectObjectsOfTypeUnderParent(OBJ_IMPORTED_FAVORITE, fileObject.getId());
		SparseArray children = StateUtil.loadObjectMap(objectStore, childIds, false);
		if (children.size() == 0) {
			return false;
		}

		for (StoredObject child : (Iterable<StoredObject>)children.values()) {
			if (child.owner == StoredObject.OBJECT_OWNER_LOCAL) {
				return true;
			}
		}
		return false;
	}
}
