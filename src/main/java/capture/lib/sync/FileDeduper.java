/*
 * Decides whether a checksummed file needs uploading, first by matching its checksum against known
 * timeline files locally, then by asking the server. performOperation checks its preconditions:
 * the file has a checksum, dedup is not done, the parent has a remote id, the file is not
 * blacklisted, and it is at most 8 GiB. It then starts the sync object lookup asynchronously and
 * calls localDedup. Local statuses 7 and 1 are committed directly; any other result triggers
 * dedupUploadFile with parameters built from app state and the sync object. Every path returns the
 * runnable from getOperationCommittingEffectOfUploadStatus.
 */
package capture.lib.sync;

import capture.lib.ServiceProvider;
import capture.lib.logger.Logger;
import capture.lib.objectstore.StoredObject;
import capture.lib.objectstore.objects.FileObject;
import capture.lib.objectstore.objects.SyncObject;
import capture.lib.platform.AppSettingsService;
import capture.lib.redux.UpdateCoordinator;
import capture.lib.serverapi.ApiClient;
import capture.lib.serverapi.UploadUrlParams;
import capture.lib.state.TimelineState;
import capture.lib.state.derived.FileGrouping;
import capture.lib.util.async.AsyncResult;
import capture.lib.util.async.CancellationToken;
import lombok.SneakyThrows;

import java.io.IOException;
import java.util.Iterator;
import java.util.Objects;
import java.util.UUID;

class FileDeduper extends AbstractSynchronousSyncer {
    private final FileTransferHelper fileTransferHelper;
    private final UpdateCoordinator updateCoordinator;
    private final AppSettingsService appSettingsService;

    FileDeduper(Delegate delegate, UpdateCoordinator updateCoordinator, AppSettingsService appSettingsService) {
        super(delegate);
        this.fileTransferHelper = new FileTransferHelper(delegate);
        this.updateCoordinator = updateCoordinator;
        this.appSettingsService = appSettingsService;
    }

    @Override
    @SneakyThrows
    TransactionRunnable performOperation(final StoredObject object, CancellationToken cancellation) throws IOException {
        final FileObject file = (FileObject) object;

        Logger.debug("Deduping file: " + file);

        if (!file.hasChecksum()) {
            throw new RuntimeException("dedup file must have checksum: " + file);
        }
        if (file.isDedupDone()) {
            throw new RuntimeException("dedup already done for file: " + file);
        }

        // The lookup starts here and is only awaited in the server branch. It overlaps with the
        // parent fetch and the local scan, and its result goes unused when local dedup decides.
        AsyncResult<SyncObject> syncObject = getSyncObjectAsync(file.id);

        StoredObject parent = objectStore.getObjectAsync(file.parent).getValue();
        if (parent == null) {
            throw new RuntimeException("error getting file parent");
        }
        UUID parentRemoteId = parent.getRemoteId();
        if (parentRemoteId == null) {
            throw new RuntimeException("can't upload file under parent which has no remote id");
        }

        if (file.isBlacklisted()) {
            throw new RuntimeException("trying to dedup blacklisted file");
        }

        // The limit is 8,589,934,592 bytes, and a file of exactly that size passes. The L suffixes
        // keep the product from overflowing int.
        if (file.getSize() > 8L * 1024L * 1024L * 1024L) {
            throw new RuntimeException("trying to dedup a file which is too large");
        }

        // localDedup returns status 5 with a null id for manual uploads and when no match is
        // found, which sends the file to the server branch. Its status 4 also goes to the server
        // branch.
        ApiClient.UploadResponse idResponse = localDedup(file);

        // 7: wrong asset for revision, 1: exists and ready
        if (idResponse.status == 7) {
            Logger.debug("Local dedup determined file has wrong asset for revision");
            return fileTransferHelper.getOperationCommittingEffectOfUploadStatus(file.id, idResponse);
        } else if (idResponse.status == 1) {
            Logger.debug("Local dedup determined file already exists and doesn't need to be uploaded");
            return fileTransferHelper.getOperationCommittingEffectOfUploadStatus(file.id, idResponse);
        } else {
            // syncObject.getValue() blocks until the lookup ends and may yield null when the file
            // has no sync object.
            UploadUrlParams urlParams = UploadUrlParams.from(file, delegate.getStateStore().getState(), syncObject.getValue(), delegate.getLifecycleManager(), delegate.getPlatformDelegate(), delegate.getObjectStore());

            ApiClient.UploadResponse uploadResponse = apiClientFactory.createApiClient(parent)
                    .dedupUploadFile(parentRemoteId, urlParams);

            return fileTransferHelper.getOperationCommittingEffectOfUploadStatus(file.id, uploadResponse);
        }
    }

    /**
     * Scans every group of the newest timeline file selection for another file whose three
     * checksum parts all match and which has a remote id. The first such file decides the result:
     * status 7 or 4 when its remote id equals this file's revision id and a pending edited or
     * original resource exists, otherwise 1. With no match it returns 5.
     */
    @SneakyThrows
    private ApiClient.UploadResponse localDedup(FileObject file) {
        if (file.isManualUpload()) {
            // Manual uploads are never locally deduped
            return new ApiClient.UploadResponse(null, 5);
        }

        FileGrouping.Grouping timelineFiles = updateCoordinator.createNewestSelectorContext()
                .select(TimelineState.allTimelineFilesSelector);

        for (Iterator<FileGrouping.Group> iterGroup = timelineFiles.iterGroups().iterator(); iterGroup.hasNext(); ) {
            for (FileObject timelineFile : iterGroup.next()) {
                // Skips the file itself, which may also appear in the timeline.
                if (timelineFile.id == file.id) {
                    continue;
                }

                if (timelineFile.checksum1 != file.checksum1
                        || timelineFile.checksum2 != file.checksum2
                        || timelineFile.checksum3 != file.checksum3) {
                    continue;
                }

                if (!timelineFile.hasRemoteId()) {
                    continue;
                }

                // The match counter persists in app settings and grows by one for each match found
                // across runs.
                long dedupCount = appSettingsService.getLong("localDedupExistsCount", 0L) + 1;
                appSettingsService.edit().setLong("localDedupExistsCount", dedupCount).apply();

                // Reports counts 10, 1010, 2010 and so on as logged exceptions.
                if (dedupCount % 1000L == 10L) {
                    Logger.exception(new Exception("Local dedup found existing timeline file."
                                    + " asset file: " + file
                                    + " timeline file: " + timelineFile),
                            "Local dedup exception");
                }
                // In debug builds this logs the first 99 matches and every 20th after that. It
                // also lists other files with the same name, size and approximate creation time;
                // this is only logged and never changes the result.
                if (ServiceProvider.isDebugBuild() && (dedupCount < 100L || dedupCount % 20L == 0L)) {
                    Logger.debug("[MetadataMatch] " + dedupCount + " Local dedup found existing timeline file."
                            + "\nasset file: " + file
                            + "\ntimeline file: " + timelineFile);

                    objectStore.runTransactionOnExecutor(() -> {
                        for (FileObject timelineFileCandidate : objectStore.getAccountFilesWithFileNameSizeAndApproximateCreationTime(
                                file.name, file.getSize(), file.creationTime))
                        {
                            if (timelineFileCandidate.id == file.id) {
                                continue;
                            }

                            Logger.debug("[MetadataMatch] timeline file candidate: " + timelineFileCandidate);
                        }
                        return null;
                    }, "checking for candidates").getValue();
                }

                // A pending edited resource takes precedence, giving 7. With neither pending
                // resource, the code falls through to status 1.
                if (Objects.equals(timelineFile.getRemoteId(), file.getRevisionId())) {
                    // The revision ID which was going to be used is already in use
                    if (file.hasPendingEditedResource()) {
                        return new ApiClient.UploadResponse(timelineFile.getRemoteId(), 7);
                    }
                    if (file.hasPendingOriginalResource()) {
                        return new ApiClient.UploadResponse(timelineFile.getRemoteId(), 4);
                    }
                }

                // Update the `remoteTimestamp` of current asset file to match remote timestamp of the linked timeline file.
                objectStore.runTransactionOnExecutor(() -> {
                    objectStore.insertObject(
                            FileObject.withRemoteTimestamp(file, timelineFile.remoteTimestamp)
                    );
                    return null;
                }, "Error update remote timestamp");

                // The timestamp transaction is not awaited, so status 1 can be returned before the
                // update is applied.
                return new ApiClient.UploadResponse(timelineFile.getRemoteId(), 1);
            }
        }

        return new ApiClient.UploadResponse(null, 5);
    }

    /**
     * Runs getSyncObject on the object store executor so the caller can wait on it later.
     */
    private AsyncResult<SyncObject> getSyncObjectAsync(long objectId) {
        return objectStore.runOnExecutor(
                () -> getSyncObject(objectId),
                "Getting sync object for ID " + objectId);
    }

    /**
     * Finds the sync child (type 8) of the file. An id of zero or less means none exists, and the
     * method returns null.
     */
    private SyncObject getSyncObject(long fileId) {
        // 8: sync object type
        long objectId = objectStore.getDatabase().selectObjectIdForChildOfTypeUnderParent(8, fileId);
        if (objectId <= 0) {
            return null;
        }

        return (SyncObject) objectStore.getObject(objectId);
    }
}
