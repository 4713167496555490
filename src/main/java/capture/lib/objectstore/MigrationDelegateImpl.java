/*
 * Performs database migration steps over every file object row. Each step reads a row, adjusts its
 * flags, and writes it back. A missing row raises ObjectNotFoundException and stops the step
 * partway.
 */
package capture.lib.objectstore;

import capture.lib.objectstore.database.ObjectDatabase;
import capture.lib.objectstore.database.ObjectRow;

class MigrationDelegateImpl implements ObjectDatabase.MigrationDelegate {
	private final ObjectStore objectStore;

	MigrationDelegateImpl(ObjectStore objectStore) {
		this.objectStore = objectStore;
	}

	@Override
	public void changeAllLocalAssetTypesToUnknown() {
		ObjectDatabase db = objectStore.getDatabase();
		long[] fileIds = db.selectIdsForObjectsOfType(StoredObject.OBJ_FILE);
		// One row is reused for every id; selectObjectById overwrites it each time.
		ObjectRow row = new ObjectRow();
		for (long id : fileIds) {
			if (!db.selectObjectById(id, row)) {
				throw new ObjectNotFoundException(id);
			}

			// Clear the asset type bits
			row.flags &= ~7;
			db.updateObject(row);
		}
	}

	@Override
	public void rewriteFileObjectPendingCreationFlags() {
		ObjectDatabase db = objectStore.getDatabase();
		long[] fileIds = db.selectIdsForObjectsOfType(StoredObject.OBJ_FILE);
		ObjectRow row = new ObjectRow();
		for (long id : fileIds) {
			if (!db.selectObjectById(id, row)) {
				throw new ObjectNotFoundException(id);
			}

			// All-zero halves mean no remote id, as in StoredObject.hasRemoteId. Such files are
			// set to pending creation, and all others have it cleared.
			if (row.remoteIdHi == 0 && row.remoteIdLo == 0) {
				row.flags |= StoredObject.OBJFLAG_PENDING_CREATION;
			}
			else {
				row.flags &= ~StoredObject.OBJFLAG_PENDING_CREATION;
			}
			db.updateObject(row);
		}
	}
}
