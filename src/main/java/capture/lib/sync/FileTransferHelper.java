/*
 * Carries out the local-database side of uploads for the syncers. It opens a file's bytes either
 * through the asset store or from a local path, and it updates a file object's checksum and size
 * through the object store. It also builds the transaction that applies a server upload or dedup
 * response to local objects. All collaborators come from the syncer delegate at construction and
 * are shared with it. Temporary upload files are removed through the delegate's executor.
 * Per-operation resume state is kept in a child sync object under the file, created on the first
 * store and reused after that.
 */
package capture.lib.sync;

import capture.lib.Asset;
import capture.lib.AssetStore;
import capture.lib.Checksum;
import capture.lib.actions.SlideshowActions;
import capture.lib.logger.Logger;
import capture.lib.objectstore.ObjectStore;
import capture.lib.objectstore.StoredObject;
import capture.lib.objectstore.objects.FileObject;
import capture.lib.objectstore.objects.SettingObject;
import capture.lib.objectstore.objects.SyncObject;
import capture.lib.serverapi.ApiClient;
import capture.lib.serverapi.HttpStatusException;
import capture.lib.state.StateStore;
import capture.lib.util.FileCleaner;
import capture.lib.util.async.AsyncResult;
import capture.lib.util.async.Function;
import lombok.SneakyThrows;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.Executor;

class FileTransferHelper {

	private final ObjectStore objectStore;
	private final AssetStore assetStore;
	private final FileCleaner fileCleaner;
	private final StateStore stateStore;
	private final Executor threadPoolExecutor;

	/**
	 * Each reference is fetched from the delegate once and kept in a final field, so later calls
	 * reuse these same objects.
	 */
	FileTransferHelper(AbstractSyncer.Delegate delegate) {
		objectStore = delegate.getObjectStore();
		assetStore = delegate.getAssetStore();
		threadPoolExecutor = delegate.getThreadPoolExecutor();
		fileCleaner = delegate.getFileCleaner();
		stateStore = delegate.getStateStore();
	}

	@SneakyThrows
	void withStream(FileObject fileObject, Function<InputStream, Void> function) throws AssetStore.AssetDataUnavailableException, AssetStore.AssetPermissionException,
			HttpStatusException, IOException, InterruptedException {
		String assetId = fileObject.assetId;

		// An asset ID takes precedence, so a file object with both an asset ID and a local path is
		// read through the asset store. An object with neither throws RuntimeException, so callers
		// must supply one of the two.
		if (assetId != null) {
			Asset asset = getAsset(assetId);
			asset.withStream(fileObject.id, true, fileObject.representsOriginalResourceForAsset(), function);
		} else if (fileObject.hasLocalFilePath()) {
			File filePath = fileObject.getLocalFilePath(fileCleaner);
			// The stream opened here is passed to the function and is closed when the function returns.
			try (InputStream fileInputStream = new FileInputStream(filePath)) {
				function.call(fileInputStream);
			}
		} else {
			throw new RuntimeException("expected file object with asset ID or local path");
		}
	}

	private Asset getAsset(String id) throws AssetStore.AssetDataUnavailableException, AssetStore.AssetPermissionException {
		return assetStore.getAsset(id);
	}

	/**
	 * Sets the checksum and file size for given file and returns updated file object.
	 */
	@SneakyThrows
	FileObject setChecksumAndSize(long fileId, Checksum checksum, long size) {
		// The lambda receives the currently stored object and casts it, so fileId must name a
		// FileObject or a ClassCastException follows; the method returns the object read from the
		// async result's value.
		AsyncResult result = objectStore.modifyObjectAsync(fileId, object -> {
			FileObject fileObject = (FileObject) object;
			return FileObject.withChecksumAndSize(fileObject, checksum, size);
		});
		return ((FileObject) result.getValue());
	}

	/**
	 * Reset checksum value and deduplication done flag.
	 */
	@SneakyThrows
	FileObject clearChecksumAndDedupDoneFlagAndSetNewSize(long fileId, long size) {
		// Works like setChecksumAndSize, but the stored object comes back with its checksum and
		// dedup-done flag cleared and the new size set.
		AsyncResult result = objectStore.modifyObjectAsync(fileId, object -> {
			FileObject fileObject = (FileObject) object;
			return FileObject.clearChecksumAndDedupDoneFlagAndSetNewSize(fileObject, size);
		});
		return ((FileObject) result.getValue());
	}


	AbstractSyncer.TransactionRunnable getOperationCommittingEffectOfUploadStatus(long fileId, ApiClient.UploadResponse uploadResponse) {
		// Only builds a deferred action. Nothing is read or written until the caller runs it, so
		// the file is looked up at that moment, and a missing file aborts with RuntimeException.
		return () -> {
			FileObject fileObject = (FileObject) objectStore.getObject(fileId);
			if (fileObject == null)
				throw new RuntimeException("File not found: file ID: " + fileId + ", upload response: " + uploadResponse);
			// Captured before any status handling. If a file already marked dedup-done receives
			// status 3, the response came from an upload call, and the method throws.
			boolean hadSetChecksum = fileObject.isDedupDone();
			long newUsedSpace = uploadResponse.newUsedSpace;
			// A negative value skips this step. Zero or more is stored as its decimal string under
			// setting 1090, and this write comes before the switch, so it happens whatever the
			// status is.
			if (newUsedSpace >= 0)
				SettingObject.updateSetting(objectStore, 1090L, Long.toString(newUsedSpace));

			switch (uploadResponse.status) {

				// The server already holds matching content. The object for a pending edit's
				// revision is removed, the file is flagged as uploaded and may gain a revision ID,
				// and then ownership of the remote ID is settled against any local object that
				// already holds it.
				case 1: {
					Logger.debug("Found matching remote file for file: " + fileObject + " (remote ID = " + uploadResponse.fileId + ")");

					if (fileObject.hasRevisionId() && fileObject.hasPendingEditedResource()) {
						StoredObject revisionFile = objectStore.getObjectByRemoteId(fileObject.getRevisionId());
						if (revisionFile != null)
							objectStore.deleteObject(revisionFile.id);
					}

					FileObject updateObject = FileObject.withUploadCompleteInCurrentSessionFlag(fileObject);
					FileObject updatedFileObject = FileObject.maybeAddRevisionId(updateObject, uploadResponse.revisions);
					deleteTemporaryUploadFiles(fileObject);

					FileObject existingRemoteFile = (FileObject) objectStore.getObjectByRemoteId(uploadResponse.fileId);
					// An original-with-revision gets a separate original-revision object only when
					// no object with this remote ID exists, or the existing one carries no
					// revision ID.
					if ((existingRemoteFile == null || !existingRemoteFile.hasRevisionId()) && fileObject.isOriginalWithRevision())
						objectStore.insertObject(FileObject.asOriginalRevisionOf(fileObject, objectStore, fileObject.assetId, uploadResponse.fileId));

					// There are three outcomes: with no owner, the remote ID is set here; an owner
					// tied to another asset causes this object to be blacklisted; an ownerless
					// object is replaced. When the owner is this very object, this branch inserts
					// nothing.
					if (existingRemoteFile == null) {
						Logger.debug(updatedFileObject + ": No file object found with remote ID " + uploadResponse.fileId + ". Setting it on local file object: " + updatedFileObject.id);
						// Simply set remote id on existing local file object.
						objectStore.insertObject(FileObject.withRemoteId(updatedFileObject, uploadResponse.fileId));
					} else if (existingRemoteFile.hasLocalAsset()) {
						// Local file object with this remote file ID is connected to a different asset => blacklist current object
						if (existingRemoteFile.id != updatedFileObject.id) {
							Logger.debug(updatedFileObject + ": Local file object with remote ID " + uploadResponse.fileId + " found. It is already connected to an asset, so " +
									"blacklisting local file object: " + updatedFileObject.id);
							objectStore.insertObject(FileObject.blacklisted(updatedFileObject));
						}
					} else {
						// Local file object with this remote file ID is missing asset ID => replace with current object
						Logger.debug(updatedFileObject + ": Local file object with remote ID " + uploadResponse.fileId + " Remote file:" + existingRemoteFile + " " +
								"found. It is " + "missing asset ID, and is deleted in favour of the local file object: " + updatedFileObject.id);
						// The ownerless object is deleted before the remote ID is set here, so two
						// objects never hold the same remote ID at once; its creation time is
						// carried over.
						objectStore.deleteObject(existingRemoteFile.id);
						FileObject revisedObject = FileObject.withCreationTime(updatedFileObject, existingRemoteFile.creationTime);
						objectStore.insertObject(FileObject.withRemoteId(revisedObject, uploadResponse.fileId));
					}
					break;
				}

				// A new remote file was created. For an edited revision, the previous revision's
				// object is dropped. For an original-with-revision, an original-revision object is
				// inserted. The file is then stored with its new remote ID, after a slideshow tick
				// is dispatched.
				case 2: {
					Logger.debug("File created: " + fileObject + " (remote ID = " + uploadResponse.fileId + ")");

					if (fileObject.hasRevisionId()) {
						if (fileObject.hasPendingEditedResource()) {
							StoredObject revisionFile = objectStore.getObjectByRemoteId(fileObject.getRevisionId());
							if (revisionFile != null)
								objectStore.deleteObject(revisionFile.id);
						}
					} else if (fileObject.isOriginalWithRevision())
						objectStore.insertObject(FileObject.asOriginalRevisionOf(fileObject, objectStore, fileObject.assetId, uploadResponse.fileId));

					FileObject updateObject = FileObject.withUploadCompleteToRemoteId(fileObject, uploadResponse.fileId);
					FileObject updatedFileObject = FileObject.maybeAddRevisionId(updateObject, uploadResponse.revisions);
					deleteTemporaryUploadFiles(fileObject);

					stateStore.dispatch(new SlideshowActions.UpdateTick());

					objectStore.insertObject(updatedFileObject);
					break;
				}

				case 3: {
					// should only happen on dedup calls
					if (hadSetChecksum)
						throw new RuntimeException("received MUST_UPLOAD on upload call!");       // shouldn't do any DB changes
					Logger.debug("File must be uploaded: " + fileObject);

					// Only records dedup done. No remote ID is set and temporary files are kept,
					// so a later status 3 for this file hits the throw above.
					objectStore.insertObject(FileObject.dedupDone(fileObject));
					break;
				}

				case 4: {
					Logger.debug("File has been previously deleted remotely: " + fileObject);
					objectStore.insertObject(FileObject.blacklisted(fileObject));      // remote end deleted this file. consider the local file "tainted" so we don't upload it again
					deleteTemporaryUploadFiles(fileObject);
					break;
				}

				case 5: {
					Logger.debug("File is being processed: " + fileObject);
					// If no sync object exists for the file, one is added under it and a warning
					// is logged before the async status is written.
					SyncObject syncObject = getSyncObject(fileObject.id);
					if (syncObject == null) {
						Logger.warning("No sync object found for file: " + fileObject.id);
						syncObject = SyncObject.addSyncObjectUnderParent(objectStore, fileObject.id);
					}
					objectStore.insertObject(SyncObject.withAsyncStatus(syncObject, 2, 0L));
					break;
				}

				case 7: {
					Logger.debug("Latest already uploaded for asset, attempting original resource");
					FileObject updatedFileObject = FileObject.withModifiedAssets(fileObject, true, false);
					objectStore.insertObject(updatedFileObject);
					break;
				}

				// Only schedules cleanup; the file object itself is not changed for this status.
				case 8: {
					Logger.debug("File is too large to be uploaded: " + fileObject + ", size: " + fileObject.getSize());
					deleteTemporaryUploadFiles(fileObject);
					break;
				}

				// Any status without a case, including 6, throws, and no status-specific write is
				// made.
				default:
					throw new RuntimeException("unexpected upload/dedup status: " + uploadResponse.status);
			}
		};
	}

	public void deleteTemporaryUploadFiles(FileObject fileObject) {
		// The cleanup is queued and not awaited, so it may still be pending or running when the
		// transaction returns.
		threadPoolExecutor.execute(() -> {
			assetStore.deleteTemporaryUploadFiles(fileObject);  // cleanup temp files
		});
	}

	private SyncObject getSyncObject(long fileId) {
		// Looks up the type-8 child under the file; an ID of zero or less means there is none, and
		// null is returned.
		long syncObjectId = objectStore.getDatabase().selectObjectIdForChildOfTypeUnderParent(8, fileId);
		if (syncObjectId <= 0)
			return null;

		return (SyncObject) objectStore.getObject(syncObjectId);
	}

	/**
	 * Stores operation-specific state variables for a particular operation.
	 *
	 * @param opId ID of the DB object whose state we're storing (e.g. fileId for uploads).
	 * @param state Saved state specific to the operation or null.
	 */
	void storeOperationState(long opId, byte[] state, int stateType) {
		SyncObject.Builder syncObjectBuilder = new SyncObject.Builder();

		// This works as an upsert. An existing child sync object is copied and only its state type
		// and bytes are replaced. Otherwise a new object with a freshly allocated ID is parented
		// to opId. A null state is stored as null.
		long existingOperationState = objectStore.getDatabase().selectObjectIdForChildOfTypeUnderParent(8, opId);
		if (existingOperationState > 0) {
			// update existing object, add on top of it
			syncObjectBuilder.reset(((SyncObject) objectStore.getObject(existingOperationState)));
		} else {
			// create new object
			syncObjectBuilder.parent = opId;
			syncObjectBuilder.id = objectStore.allocateObjectId();
		}

		syncObjectBuilder.operationStateType = stateType;
		syncObjectBuilder.operationState = state;
		SyncObject syncObject = new SyncObject(syncObjectBuilder);
		objectStore.insertObject(syncObject);
	}

	AsyncResult storeOperationStateAsync(long opId, byte[] state, int stateType) {
		// Wraps storeOperationState in a transaction run on the store's executor. The label embeds
		// both values, so type 3 and ID 42 give "Storing operation state 3, ID 42".
		return objectStore.runTransactionOnExecutor(() -> {
			storeOperationState(opId, state, stateType);
			return null;
		}, "Storing operation state " + stateType + ", ID " + opId);
	}

}
