/*
 * Drives single-file uploads and downloads for the sync engine. startBatchOperation routes each
 * FileObject by sync category to prepareForUpload or prepareForDownload. Those methods check
 * preconditions, resolve the parent's remote ID and build an UploadInfo or DownloadInfo plus an
 * ApiClient, which then go to startUpload or startDownload. Transfers report back only through a
 * "fileId:category" operation string, which onOperationProgress and onOperationFinished parse to
 * route results to onUploadFinished or onDownloadFinished; results and caught errors are handed to
 * the delegate through operationWasFinished, together with the store changes to commit. Downloads
 * land in a temp file and are stored in the asset store once the file's whole group has arrived
 * and passed size and checksum checks. Subclasses supply the lookups that turn a local file or an
 * asset into a readable file.
 */
package capture.lib.sync;

import capture.lib.AssetStore;
import capture.lib.Checksum;
import capture.lib.LifecycleManager;
import capture.lib.actions.SlideshowActions;
import capture.lib.actions.SyncActions;
import capture.lib.logger.Logger;
import capture.lib.objectstore.ObjectStore;
import capture.lib.objectstore.StoredObject;
import capture.lib.objectstore.objects.FileObject;
import capture.lib.objectstore.objects.SyncObject;
import capture.lib.platform.AppSettingsService;
import capture.lib.platform.PlatformDelegate;
import capture.lib.serverapi.ApiClient;
import capture.lib.serverapi.ApiClientFactory;
import capture.lib.serverapi.HttpStatusException;
import capture.lib.serverapi.UploadUrlParams;
import capture.lib.services.CardService;
import capture.lib.state.State;
import capture.lib.state.StateStore;
import capture.lib.state.SyncState;
import capture.lib.util.ExceptionUtil;
import capture.lib.util.Pair;
import capture.lib.util.SparseArray;
import capture.lib.util.async.AsyncResult;
import capture.lib.util.async.CancellationToken;
import capture.lib.util.async.SynchronousExecutor;
import capture.lib.util.checksum.ChecksumUtil;
import capture.lib.util.checksum.ChecksummerFactory;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;
import com.google.common.io.Files;
import com.google.common.primitives.Longs;
import com.google.j2objc.annotations.ObjectiveCName;
import lombok.SneakyThrows;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutionException;

/*
 * Base class for file uploads and downloads.
 *
 * An API client is created for each file from the file's parent.
 *
 * getActiveOperations, startUpload and startDownload have default
 * implementations here; on iOS they are expected to be overridden.
 */
public abstract class BaseFileTransferer implements AbstractSyncer {

    /**
     * All collaborators are read from the delegate once in the constructor and never reassigned;
     * some default methods below still reach the same collaborators through the delegate directly.
     */
    protected final AbstractSyncer.Delegate delegate;
    /**
     * Builds the commit effect for a finished upload and records a changed size when
     * getUploadFilePartPath finds that the file on disk no longer matches.
     */
    protected final FileTransferHelper fileTransferHelper;
    protected final ObjectStore objectStore;
    protected final StateStore stateStore;
    protected final AssetStore assetStore;
    protected final PlatformDelegate platformDelegate;
    protected final CardService cardService;
    protected final ApiClientFactory apiClientFactory;
    protected final ChecksummerFactory checksummerFactory;
    protected final AppSettingsService appSettingsService;
    protected final LifecycleManager lifecycleManager;

    /******
     * START ABSTRACT Methods
     *****/

    /**
     * Returns a Pair<File,Long> of the file backing the specified
     * FileObject, and an offset of where to start reading it from.
     */
    protected abstract Pair<File,Long> getAssetAsFile(FileObject file,
            long desiredOffset, CancellationToken cancelToken)
                throws AssetStore.AssetDataUnavailableException;

    /**
     * Returns a Pair<File,Long> of the file backing the specified
     * FileObject, and an offset of where to start reading it from.
     */
    protected abstract Pair<File,Long> getLocalFileAsFile(
            FileObject file, long desiredOffset, long originalSize,
            CancellationToken cancelToken);

    /******
     * !!!!! END Abstract methods !!!!!
     *****/


    public BaseFileTransferer(AbstractSyncer.Delegate delegate) {
        this.delegate = delegate;
        this.fileTransferHelper = new FileTransferHelper(delegate);
        this.objectStore = delegate.getObjectStore();
        this.stateStore = delegate.getStateStore();
        this.assetStore = delegate.getAssetStore();
        this.platformDelegate = delegate.getPlatformDelegate();
        this.cardService = delegate.getCardService();
        this.apiClientFactory = delegate.getApiClientFactory();
        this.checksummerFactory = delegate.getChecksummerFactory();
        this.appSettingsService = delegate.getAppSettingsService();
        this.lifecycleManager = delegate.getLifecycleManager();
    }

    /**
     * Convenience form of the abstract lookup: it reads from offset 0 with no cancellation token
     * and drops the returned offset, so the caller gets only the backing file.
     */
    public File getAssetAsFile(FileObject file) throws AssetStore.AssetDataUnavailableException {
        return getAssetAsFile(file, 0L, null).first;
    }

    @Override
    public AsyncResult initialize() {
        // Registers the transfers that the platform reports as still running with the delegate as
        // scheduled operations. Each file gets a fresh CancellationToken whose listener finishes
        // its operations as CANCELED with no store changes. With the default getActiveOperations
        // the list is empty, so nothing is registered.
        return getActiveOperations()
            .then(activeFiles -> {
                // Groups the reported operations by file ID, because one file may appear in more
                // than one entry.
                Multimap<Long, OperationInfo> activeFileMap = HashMultimap.create();
                for (OperationInfo i : activeFiles) {
                    activeFileMap.put(i.fileId, i);
                }
                for (Long fileId : activeFileMap.keys()) {
                    final Collection<OperationInfo> infos = activeFileMap.get(fileId);
                    CancellationToken previousOperationsToken;
                    // With one entry, cancelling the token finishes just that operation as
                    // CANCELED.
                    if (infos.size() == 1) {
                        OperationInfo info = infos.iterator().next();
                        CancellationToken singleToken = new CancellationToken();

                        singleToken.addListener(token -> {
                            operationWasFinished(info.syncCategory, info.fileId, OperationError.CANCELED, () -> {});
                        }, SynchronousExecutor.instance);

                        previousOperationsToken = singleToken;
                    } else {

                        // With several entries, one shared token finishes all of them as CANCELED,
                        // so cancelling the file ends every reported operation for it.
                        CancellationToken cancelToken = new CancellationToken();

                        cancelToken.addListener(token -> {
                            for (OperationInfo info : infos) {
                                operationWasFinished(info.syncCategory, info.fileId, OperationError.CANCELED, () -> {});
                            }
                        }, SynchronousExecutor.instance);

                            previousOperationsToken = cancelToken;
                    }

                    // Registration uses the category of whichever entry the collection yields
                    // first, while the token still covers all of the file's entries.
                    final OperationInfo info = infos.iterator().next();
                    Logger.debug("Registering already active operation for file " + fileId
                            + " in sync category " + info.syncCategory);
                    delegate.registerScheduledOperation(fileId, info.syncCategory,
                            previousOperationsToken);
                }
                // The AsyncResult carries no value; it only signals that registration has
                // completed.
                return null;
            }, SynchronousExecutor.instance);
    }

    @Override
    public AsyncResult shutdown() {
        // Returns an already-completed result; nothing is released here.
        return AsyncResult.of(null);
    }

    /*
    Expected to be overridden on iOS.
    Returns a list of the upload/download operations which are currently active.
     */
    protected AsyncResult<List<OperationInfo>> getActiveOperations() {
        // The warning is skipped under tests, because the default reports no active operations.
        if (delegate.getPlatformDelegate().getPlatform().equals("iOS") && !delegate.getPlatformDelegate().isRunningTests()) {
            Logger.warning("Override BaseFileTransferer.getActiveOperations on iOS");
        }
        // An empty list means initialize registers nothing.
        return AsyncResult.of(new ArrayList<OperationInfo>());
    }

    @Override
    public int supportedBatchSize() {
        // Asks for one file per batch, but startBatchOperation still handles a longer list by
        // starting each entry in turn with the shared token.
        return 1;
    }

    @Override
    public void startBatchOperation(int syncCategory, List<StoredObject> operations,
                                    CancellationToken cancelToken) {
        for (StoredObject op : operations) {
            // Each operation is started on its own. A failure in one is caught inside
            // startOperation and does not stop the rest.
            startOperation(syncCategory, op, cancelToken);
        }
    }

    private void startOperation(int syncCategory, StoredObject objectWrapper,
                                CancellationToken cancelToken) {
        try {
            // The cast sits inside the try, so a non-FileObject ends as a finished operation with
            // an error code instead of an exception escaping the batch.
            FileObject file = (FileObject) objectWrapper;
            switch (syncCategory) {
                // upload categories
                case 6:
                case 11:
                    {
                        // prepareForUpload throws for any unmet precondition or for a server
                        // status that rules the upload out; those throws land in the catch below.
                        Pair<UploadInfo, ApiClient> prepareInfo = prepareForUpload(
                                syncCategory, file, cancelToken);
                        UploadInfo uploadInfo = prepareInfo.first;
                        ApiClient client = prepareInfo.second;
                        startUpload(uploadInfo, client, cancelToken);
                    }
                    break;

                // download categories
                case 7:
                case 12:
                    {
                        Pair<DownloadInfo, ApiClient> prepareInfo = prepareForDownload(
                                syncCategory, file, cancelToken);
                        // Check if file is already downloaded
                        if (prepareInfo == null) {
                            // Null means prepareForDownload found a valid temp file and has
                            // already finished the operation through onDownloadFinished, so no
                            // transfer is started.
                            return;
                        }
                        DownloadInfo downloadInfo = prepareInfo.first;
                        ApiClient client = prepareInfo.second;
                        startDownload(downloadInfo, client, cancelToken);
                    }
                    break;

                default:
                    // An unknown category is thrown, so the catch below finishes the operation
                    // with an error code.
                    throw new RuntimeException("bad category: " + syncCategory);
            }

        } catch (Throwable t) {
            // Expected failure kinds are logged as plain errors with their message; anything else
            // goes through Logger.exception.
            if (t instanceof AssetStore.AssetDataUnavailableException) {
                Logger.error("Asset data not available while starting file transfer: "
                        + t.getMessage());
            } else if (t instanceof ApiClient.SizeChangedException) {
                Logger.error("File size changed while starting file transfer: "
                        + t.getMessage());
            } else if (ExceptionUtil.isIntermittentNetworkFailure(t)) {
                Logger.error("network error starting file transfer: " + t.getMessage());
            } else {
                Logger.exception(t, "error starting file transfer");
            }
            // Maps the throwable to a numeric error code and finishes the operation with no store
            // changes.
            int errorCode = OperationError.errorFromThrowable(t);
            operationWasFinished(syncCategory, objectWrapper.id, errorCode, () -> {});
        }
    }

    /**
     * Default implementation; expected to be overridden on iOS.
     */
    protected void startUpload(UploadInfo uploadInfo, ApiClient apiClient,
                               CancellationToken cancelToken) {
        // Unlike getActiveOperations, this warns on iOS even while tests are running.
        if (delegate.getPlatformDelegate().getPlatform().equals("iOS")) {
            Logger.warning("Override BaseFileTransferer.startUpload on iOS");
        }
        end:
        {
            // An errorCode of 0 means success. If the upload throws, result stays null and is
            // still passed on, with the error code set.
            int errorCode = 0;
            String errorMessage = "";
            ApiClient.UploadResponse result = null;
            try {
                // try-with-resources closes the source stream before onOperationFinished runs,
                // whether the upload succeeded or threw.
                try (InputStream fileInput = platformDelegate.getInputStream(uploadInfo.sourceFilePath)) {
                    URL uploadUrl = new URL(uploadInfo.uploadUrl);
                    // Passes the offset to start reading at in the source file and that file's
                    // length, both as computed by getUploadFilePartPath. Progress is forwarded
                    // keyed by the operation string.
                    result = apiClient.uploadFile(
                        fileInput, uploadUrl, uploadInfo.offset, uploadInfo.size,
                        cancelToken, uploadInfo.asyncUpload,
                        /*progressListener=*/(double p) -> {
                            this.onOperationProgress(uploadInfo.operationInfoString, p);
                        });
                }
            } catch (Exception e) {
                // Any exception, including a malformed upload URL, becomes an error code through
                // errorFromThrowable; the message is generic and does not include the exception
                // text.
                errorCode = OperationError.errorFromThrowable(e);
                errorMessage = "Error uploading file";
            }
            // Reached after a success or a caught failure, so each default upload reports one
            // finish.
            this.onOperationFinished(uploadInfo.operationInfoString, result,
                    errorCode, errorMessage);
        }
    }

    /**
     * Default implementation; expected to be overridden on iOS.
     */
    protected void startDownload(DownloadInfo downloadInfo, ApiClient apiClient,
                                 CancellationToken cancelToken) {
        if (delegate.getPlatformDelegate().getPlatform().equals("iOS")) {
            Logger.warning("Override BaseFileTransferer.startDownload on iOS");
        }
        end:
        {
            int errorCode = 0;
            String errorMessage = "";
            try {
                // The target is the temp download path chosen by prepareForDownload.
                // onDownloadFinished later checks that file's size and checksum, so a short or
                // corrupt file is caught there.
                URL downloadUrl = new URL(downloadInfo.downloadUrl);
                File targetFile = new File(downloadInfo.targetFilePath);
                apiClient.downloadFile(downloadUrl, targetFile, downloadInfo.size,
                                       cancelToken,
                                       (double p) -> this.onOperationProgress(downloadInfo.operationInfoString, p));
            } catch (Exception e) {
                errorCode = OperationError.errorFromThrowable(e);
                // Unlike the upload message, this one includes the exception's text.
                errorMessage = "Error downloading file: " + e;
            }
            // Downloads carry no response body, hence null; onOperationFinished does not look at
            // it for download categories.
            this.onOperationFinished(downloadInfo.operationInfoString, null,
                    errorCode, errorMessage);
        }
    }

    /**
     * Adapts one file to the delegate's batch-completion call by wrapping its ID in a one-element
     * array. work holds the store changes to apply along with the completion.
     */
    private void operationWasFinished(int syncCategory, long fileId,
            int errorCode, AbstractSyncer.TransactionRunnable work) {

        delegate.batchOperationWasFinished(syncCategory, new long[] {fileId},
                errorCode, work);
    }

    protected void onOperationProgress(String operationInfoString, double progress) {
        // An unparseable string is dropped here (parse has already logged it), so no progress
        // reaches the delegate for it.
        OperationInfo info = OperationInfo.parse(operationInfoString);
        if (info == null) {
            return;
        }
        // Progress is keyed by file ID only; the category in the string is not used.
        delegate.updateOperationProgress(info.fileId, progress);
    }

    protected void onOperationFinished(String operationInfoString,
                                       ApiClient.UploadResponse uploadResponse,
                                       int errorCode, String errorMessage) {
        // Without a parsed string the file cannot be identified, so the operation is not finished
        // from here.
        OperationInfo info = OperationInfo.parse(operationInfoString);
        if (info == null) {
            Logger.error("Error parsing operation info string: " + operationInfoString);
            return;
        }
        switch (info.syncCategory) {
            // upload categories
            case 6:
            case 11:
                // A successful upload must return a body. A null one becomes error code 1, so
                // onUploadFinished never builds an effect from a missing response.
                if (uploadResponse == null && errorCode == 0) {
                    errorCode = 1;
                    errorMessage = "Missing response body";
                }
                onUploadFinished(info, uploadResponse, errorCode, errorMessage);
                break;

            // download categories
            case 7:
            case 12:
                // Downloads need no response here; the downloaded file itself is checked in
                // onDownloadFinished.
                onDownloadFinished(info, errorCode, errorMessage);
                break;

            default:
                // An unknown category is only logged; its operation is not finished.
                Logger.error("bad category: " + info.syncCategory);
                break;
        }
    }

    /**
     * Gets the file to be uploaded (maybe from the asset store, and passing
     * cancelToken to the asset store loader), gets the SyncObject of the
     * file (if it exists), and returns a pair of:
     * (1) upload info with the details of the operation we'll start, and
     * (2) APIClient corresponding to the parent under which we're uploading the file.
     */
    @SneakyThrows
    private Pair<UploadInfo, ApiClient> prepareForUpload(
            int syncCategory, FileObject file, CancellationToken cancelToken)
            throws AssetStore.AssetDataUnavailableException, IOException {

        Logger.info("Uploading file: " + file);

        end:
        {
            // Only files with no remote ID yet can be uploaded. A file that already has one is
            // rejected before any network call.
            if (file.hasRemoteId()) {
                throw new RuntimeException("upload file has remote ID: " + file);
            }

            // Starts the SyncObject lookup on the store executor now and waits for it only after
            // the parent checks, so the two store reads can overlap.
            AsyncResult<SyncObject> syncObjectPromise = getSyncObjectAsync(file.id);

            // getValue waits for the lookup. @SneakyThrows lets its checked exceptions propagate
            // without being declared.
            StoredObject parent =
                objectStore.getObjectAsync(file.parent).getValue();
            if (parent == null) {
                throw new RuntimeException("error getting file parent");
            }
            // Get the parent remote ID that we should upload the file under.
            UUID parentRemoteId = parent.getRemoteId();
            if (parentRemoteId == null) {
                throw new RuntimeException("can't upload file under parent which has no remote id");
            }

            if (file.isBlacklisted()) {
                throw new RuntimeException("trying to upload blacklisted file");
            }

            // Rejects files over 8 GiB, that is 8 × 1024³ = 8,589,934,592 bytes; a file of exactly
            // that size passes.
            if (file.getSize() > 8L*1024*1024*1024) {
                throw new RuntimeException("trying to upload a file which is too large");
            }

            // The value is null when the file has no SyncObject child; in that case the async
            // branch below always asks the server.
            SyncObject syncObject = syncObjectPromise.getValue();

            // The state is read once, so the URL params and the async-upload setting come from the
            // same snapshot.
            final State state = stateStore.getState();
            UploadUrlParams params = UploadUrlParams.from(file, state, syncObject, lifecycleManager,
                    platformDelegate, objectStore);
            // The client is created for the parent, under whose remote ID the file is uploaded.
            ApiClient apiClient = apiClientFactory.createApiClient(parent);

            // Async upload applies only to media files in the main collection that were not manual
            // uploads, and only when settings variable 20240 is true. Other files use a plain
            // upload from offset 0.
            boolean useAsyncUpload = (
                file.isMediaFileInMainFileCollection() && !file.isManualUpload()
                && state.settings.getVariableAsBoolean(20240L));

            String uploadUrl;
            long offset;
            if (!useAsyncUpload) {
                // A plain upload sends the whole file, so no resume offset is tracked.
                offset = 0;

                uploadUrl = apiClient.getUploadFileUrl(parentRemoteId, params)
                    .toExternalForm();
            } else {
                boolean isIOS = platformDelegate.getPlatform().equals("iOS");
                // Skips the status request and uses the stored resumeOffset only when the
                // SyncObject shows no last error and no failures, and its asyncStatus is neither 2
                // nor 3 (on iOS, also not 1). Example: asyncStatus 1 with no errors resumes from
                // resumeOffset on other platforms but asks the server on iOS.
                if (syncObject != null && syncObject.lastError == 0 && syncObject.failureCount <= 0
                        && syncObject.asyncStatus != 2
                        && syncObject.asyncStatus != 3
                        && (!isIOS || syncObject.asyncStatus != 1)) {
                    offset = syncObject.resumeOffset;
                    Logger.info("Not checking async upload status for file " + file.id + ", with status " + syncObject.asyncStatus + " resuming at " + syncObject.resumeOffset);
                } else {
                    // Here the server decides. "resumable" resumes at the bytes it already holds,
                    // "not_started" starts at 0, and every other status aborts by throwing.
                    ApiClient.AsyncUploadResponse statusResponse =
                        apiClient.getAsyncUploadStatus(
                                parentRemoteId, file.getChecksum(), params);
                    Logger.debug("Async upload status for file " + file.id + ": " + statusResponse.status);

                    switch (statusResponse.status) {
                        case "exists":
                            // An "exists" answer ends the operation through startOperation's
                            // catch; nothing here marks the file as uploaded in the store.
                            throw new RuntimeException("file is already uploaded: " + file);

                        case "uploading":
                            throw new ApiClient.AlreadyProcessingException(
                                "file already uploading (on another device?): " + file);

                        case "processing":
                            throw new ApiClient.AlreadyProcessingException(
                                "upload file is already processing: " + file);

                        case "resumable":
                            // Example: if the server reports 3,000,000 bytes received, both the
                            // upload URL and the source part start at offset 3,000,000.
                            offset = statusResponse.bytesReceived;
                            Logger.info("Server has " + offset + " bytes for file " + file.id
                                + ", will resume from this offset");
                            break;

                        case "not_started":
                            offset = 0;
                            break;

                        default:
                            throw new RuntimeException("unexpected async upload status: "
                                    + statusResponse.status);
                    }
                }
                // The async URL is built from the checksum and the chosen offset, so it changes
                // whenever the resume point changes.
                uploadUrl = apiClient.getAsyncUploadFileUrl(parentRemoteId,
                    file.getChecksum(), offset, params).toExternalForm();
                Logger.info("Async upload URL for file " + file.id
                    + " with offset " + offset + ": " + uploadUrl);
            }

            // Gets the bytes to send from the chosen offset. This also re-verifies the file's size
            // and throws SizeChangedException if it has changed.
            UploadFileInfo uploadFile = getUploadFilePartPath(file, offset, file.getSize(), cancelToken);

            // The operation string is the only link between the transfer and its later callbacks,
            // so it must round-trip through OperationInfo.parse.
            String operationInfoString = new OperationInfo(file.id, syncCategory).toString();
            // offsetInFile and partFileLength give where to start reading in the returned source
            // file and that file's length. They can differ from the chosen offset and the file
            // size when the subclass supplies a partial file.
            UploadInfo uploadInfo = new UploadInfo(
                    operationInfoString,
                    uploadUrl, uploadFile.partFilePath, uploadFile.offsetInFile,
                    uploadFile.partFileLength,
                    delegate.allowMobileUpload(file), useAsyncUpload);
            return Pair.makePair(uploadInfo, apiClient);
        }
    }

    /**
     * Reacts to the upload to the server finishing, successfully or unsuccessfully.
     * If successful, finishes the operation with the effect of the upload status.
     * If there was an error, finishes the operation with that error, clearing
     * the checksum and dedup-done-flag on checksum or size errors.
     */
    protected void onUploadFinished(OperationInfo info, ApiClient.UploadResponse uploadResponse,
                                    int errorCode, String errorMessage) {
        try {
            if (errorCode != 0) {
                Logger.error(errorMessage);
                operationWasFinished(info.syncCategory, info.fileId, errorCode, () -> {
                    // This cleanup runs as the finishing work for the failed operation. For codes
                    // 6 and 7 (logged as a bad checksum and a size change) it clears the stored
                    // checksum and dedup-done flag; other codes change nothing.
                    if (errorCode == 6) {
                        Logger.debug("Bad Checksum response while uploading file; " +
                                "clearing checksum and dedup-done-flag");
                        objectStore.modifyObject(info.fileId, o -> {
                            FileObject newFile = (FileObject) o;
                            return FileObject.clearChecksumAndDedupDoneFlag(newFile);
                        });
                    } else if (errorCode == 7) {
                        Logger.debug("Size changed while uploading file; " +
                                "clearing checksum and dedup-done-flag");
                        objectStore.modifyObject(info.fileId, o -> {
                            FileObject newFile = (FileObject) o;
                            return FileObject.clearChecksumAndDedupDoneFlag(newFile);
                        });
                    }
                });

                return;
            }

            // Build the effect corresponding to the effect of the files' upload
            // having finished.
            AbstractSyncer.TransactionRunnable effect
                = fileTransferHelper.getOperationCommittingEffectOfUploadStatus(info.fileId, uploadResponse);

            // errorCode is 0 on this path, so the operation finishes as a success that commits the
            // effect.
            operationWasFinished(info.syncCategory, info.fileId, errorCode, effect);

        } catch (Throwable t) {
            // A failure while handling the result still finishes the operation, with the mapped
            // error code and no store changes.
            Logger.exception(t, "error handling finished upload");
            int errCode = OperationError.errorFromThrowable(t);
            operationWasFinished(info.syncCategory, info.fileId, errCode, () -> {});
        }
    }

    /**
     * Given one of our FileObjects (with a localFilePath or assetId), returns
     * a File of either its local file path, or a partial file representing
     * its remaining amount.
     *
     * desiredOffset is the offset into the file from which we want to upload.
     *
     * size is the expected size of the file.
     */
    private UploadFileInfo getUploadFilePartPath(FileObject file,
            long desiredOffset, long size, CancellationToken cancelToken)
            throws AssetStore.AssetDataUnavailableException, ApiClient.SizeChangedException {

        File sourceFile;
        long offset;

        // First, get the file as a java.io.File, either from its local
        // file path or from the asset store (matching the requested desiredOffset).
        if (file.hasLocalFilePath()) {
            Pair<File,Long> p =
                getLocalFileAsFile(file, desiredOffset, size, cancelToken);
            sourceFile = p.first;
            offset = p.second;
        } else if (file.assetId != null) {
            Pair<File,Long> p =
                getAssetAsFile(file, desiredOffset, cancelToken);
            sourceFile = p.first;
            offset = p.second;
        } else{
            throw new RuntimeException("file missing localFilePath and assetId can't be uploaded");
        }

        // Rebuilds the full file size from the part returned. Example: desiredOffset 1000 and a
        // 4000-byte partial file read from offset 0 gives 4000 + 1000 − 0 = 5000; the whole
        // 5000-byte file read from offset 1000 also gives 5000.
        long newSize = sourceFile.length() + desiredOffset - offset;

        // Sanity check: Add the desired offset to the file size we
        // got and make sure it matches what we thought it was. If it
        // doesn't, we log a message and re-checksum the file.
        if (file.getSize() >= 0 && newSize != file.getSize()) {
            Logger.error("Size changed from " + file.getSize()
                + " to " + newSize + "; re-checksumming: " + file);
            // The new size is saved before throwing. startOperation then logs the
            // SizeChangedException and finishes the operation with its error code.
            fileTransferHelper.clearChecksumAndDedupDoneFlagAndSetNewSize(file.id, newSize);
            throw new ApiClient.SizeChangedException(newSize, file.getSize());
        }

        // The length returned is the whole source file's length, not the length minus the offset.
        return new UploadFileInfo(sourceFile.getPath(), offset, sourceFile.length());
    }

    /**
     * Carries the file to read, the offset to start reading at in it, and that file's total
     * length, as returned by getUploadFilePartPath.
     */
    static class UploadFileInfo {
        final String partFilePath;
        final Long offsetInFile;
        final Long partFileLength;

        UploadFileInfo(String partFilePath, Long offsetInFile, Long partFileLength) {
            this.partFilePath = partFilePath;
            this.offsetInFile = offsetInFile;
            this.partFileLength = partFileLength;
        }
    }

    /**
     * Looks up the client for the file's parent, gets the target file
     * path and download URL for the file, tidies up the local state
     * (deleting a corrupt previous download), and returns a pair of:
     * (1) download info with the details of the operation we'll start, and
     * (2) APIClient corresponding to the parent from which we're downloading the file.
     * Returns null if the file was already downloaded.
     */
    @SneakyThrows
    private Pair<DownloadInfo, ApiClient> prepareForDownload(
            int syncCategory, FileObject file, CancellationToken cancelToken)
            throws IOException {

        Logger.debug("Downloading file: " + file);

        end:
        {
            // Each precondition throws; startOperation's catch turns the throw into a finished
            // operation with an error code.
            if (!file.isPendingDownload()) {
                throw new RuntimeException("file should be pending download: " + file);
            }
            if (file.isDownloadDone()) {
                throw new RuntimeException("file shouldn't be marked as done downloading: " + file);
            }
            if (file.hasLocalAsset()) {
                throw new RuntimeException("file is already downloaded: " + file);
            }
            if (!file.hasRemoteId()) {
                throw new RuntimeException("can't download file missing remote ID: " + file);
            }
            if (!file.hasChecksum()) {
                throw new RuntimeException("can't download file missing checksum: " + file);
            }

            // As with uploads, the parent must be stored and have a remote ID, because the
            // download URL is built from it.
            StoredObject parent =
                objectStore.getObjectAsync(file.parent).getValue();
            if (parent == null) {
                throw new RuntimeException("error getting file parent: " + file);
            }
            UUID parentRemoteId = parent.getRemoteId();
            if (parentRemoteId == null) {
                throw new RuntimeException("can't download file under parent which has no remote id: " + file);
            }

            String operationInfoString = new OperationInfo(file.id, syncCategory).toString();

            // Check if we've already got the file downloaded locally, so
            // we don't have to do it again.
            File tempFilePath = delegate.getFileCleaner()
                    .getTempDownloadFile(file.id, file.name);
            // A leftover temp file is reused only if both its length and its checksum match;
            // checksumming reads the whole file and is passed cancelToken.
            if (tempFilePath.exists()) {
                if ((tempFilePath.length() == file.getSize())
                        && checksumFile(tempFilePath, cancelToken).equals(file.getChecksum())) {
                    // Finishes the operation directly as a successful download, and returning null
                    // tells startOperation not to start a transfer.
                    onDownloadFinished(new OperationInfo(file.id, syncCategory), 0, "");

                    return null;
                } else {
                    // File is corrupt (or size changed?); delete it.
                    if (!tempFilePath.delete()) {
                        Logger.error("error deleting pre-existing file before download: "
                            + tempFilePath);
                    }
                }
            }

            ApiClient client = delegate.getApiClientFactory().createApiClient(parent);
            String downloadUrl = client.getFileUrl(parentRemoteId, file.getRemoteId());

            // The temp path is the download target. It must match the path that
            // onDownloadFinished, gatherGroupFiles and fileToStore compute through getFileCleaner
            // for the same ID and name.
            DownloadInfo downloadInfo = new DownloadInfo(operationInfoString,
                    downloadUrl, tempFilePath.getPath(), file.getSize());
            return Pair.makePair(downloadInfo, client);
        }
    }

    /**
     * This is the path used throughout this class for a file's download, derived from its ID and
     * name.
     */
    public File getTempDownloadFile(FileObject file) {
        return delegate.getFileCleaner().getTempDownloadFile(file.id, file.name);
    }

    /**
     * Reacts to the download (to disk) finishing, successfully or unsuccessfully.
     * If successful, stores the downloaded file in the asset store. If the
     * file is part of a group, the whole group is stored once all of its
     * files are downloaded; until then the file is only marked as done.
     * If there was an error, finishes the operation with that error.
     */
    protected void onDownloadFinished(OperationInfo info, int errorCode, String errorMessage) {
        try {
            if (errorCode != 0) {
                Logger.error(errorMessage);
                // A failed download finishes with its code and no store changes; any temp file is
                // left as it is.
                operationWasFinished(info.syncCategory, info.fileId, errorCode, () -> {});
                return;
            }

            // getValue waits for the store lookup. A missing object is thrown and reported by the
            // catch below.
            FileObject newAssetFile = (FileObject) objectStore.getObjectAsync(info.fileId).getValue();
            if (newAssetFile == null) {
                throw new RuntimeException("FileObject not found for finished download: " + info);
            }

            // This is the token registered for this object; it is passed to the checksum and to
            // storeAsset.
            CancellationToken cancelToken = delegate.getCancellationTokenForObject(newAssetFile.id);

            // Sanity check: Make sure that the file isn't missing
            // and its size and checksum match.
            File tempPathFile = delegate.getFileCleaner().getTempDownloadFile(newAssetFile.id, newAssetFile.name);
            // A missing temp file has length 0, so the check fails here unless the expected size
            // is 0.
            if ((tempPathFile.length() != newAssetFile.getSize()) ||
                    !checksumFile(tempPathFile, cancelToken).equals(newAssetFile.getChecksum())) {
                throw new RuntimeException("file missing or corrupt after download finished: " + tempPathFile);
            }

            final ArrayList<FileObject> files = new ArrayList<>();
            int groupType = newAssetFile.getGroupType();

            // If this file isn't part of a group, the "group" of files to
            // store is just this file.
            if (groupType != 0) {
                // See if other files of this group are still pending.
                // Do this in a transaction so files aren't adding or getting
                // done at the same time as us.
                final boolean hasPendingGroupFiles = objectStore.runTransactionOnExecutor(() -> {

                    // Candidates come from the dirty objects of categories 12 and 7, the two
                    // download categories. files collects the candidates, and the returned count
                    // tallies those already done.
                    SyncState ss = stateStore.getState().sync;
                    int numGatheredFiles =
                        gatherGroupFiles(newAssetFile, groupType,
                            ss.dirtyObjectsByIdByCategory[12],
                            files);
                    // The list and the count accumulate across both categories.
                    numGatheredFiles +=
                        gatherGroupFiles(newAssetFile, groupType,
                            ss.dirtyObjectsByIdByCategory[7],
                            files);

                    // Example: with two other pending group files of which only one is done, the
                    // count is 1 and the list size is 2, so this file is only marked done and the
                    // group waits.
                    if (numGatheredFiles != files.size()) {

                        // Not all other pending files of this group are
                        // done downloading yet. So just mark our file as
                        // done downloading; the group gets stored when its
                        // last file finishes.

                        objectStore.modifyObject(newAssetFile, o -> {
                            return markDownloadDone((FileObject) o);
                        });
                        // true means this operation finishes now with no effect. The group is
                        // stored later, when a finishing file finds every other member done.
                        return true;
                    }
                    // false means every other pending file of the group is done, so the whole
                    // group is stored below.
                    return false;

                }, "Getting whole group done, ID " + newAssetFile.getId()).getValue();

                // Finishing here ends this file's operation even though its asset is not stored
                // yet.
                if (hasPendingGroupFiles) {
                    operationWasFinished(info.syncCategory, info.fileId,
                        0, () -> {});
                    return;
                }
            }

            // At this point, this file's group is done downloading.
            // So store it in the asset store, and use the resulting map of
            // file IDs to asset IDs to update all files in the group.

            final Map<Long, String> assetIdsForFilesInGroup;

            final List<AssetStore.FileToStore> fileGroup = new ArrayList<>();

            // This file joins the gathered ones; for an ungrouped file the list holds only this
            // file.
            files.add(newAssetFile);

            // The order of the files in the array matters:
            // masters come first, then non-video files, then by ID.

            Collections.sort(files, (FileObject first, FileObject second) -> {
                // Masters sort first; after that, non-video files come before videos, then files
                // go by ascending ID. Example: a non-master photo with ID 5, a master video with
                // ID 9 and a non-master video with ID 3 sort as 9, 5, 3.
                if (first.isMaster() != second.isMaster()) {
                    return second.isMaster() ? 1 : -1;
                }
                if (first.isVideo() != second.isVideo()) {
                    return second.isVideo() ? -1 : 1;
                }
                return Longs.compare(first.id, second.id);

            });

            for (FileObject file : files) {
                // Each entry points the asset store at the file's temp download path, under the
                // name from getFileNameToStore.
                fileGroup.add(fileToStore(file));
            }

            // Stores the whole group in one call; the returned map links each file ID to its new
            // asset ID.
            assetIdsForFilesInGroup = assetStore.storeAsset(fileGroup, cancelToken, null);

            // The finishing work updates every file in the group, not just this one. Each file
            // gets its asset ID attached, then progress is cleared for all their IDs and a
            // slideshow tick is dispatched.
            operationWasFinished(info.syncCategory, info.fileId, 0, () -> {
                long uptdatedFileIds[] = new long[files.size()];
                int fi = 0;
                for (FileObject file : files) {
                    objectStore.modifyObject(file, f -> attachAssetId(assetIdsForFilesInGroup, (FileObject)f));
                    uptdatedFileIds[fi++] = file.getId();
                }
                // Progress is cleared only after all files are updated, in one action that covers
                // the whole group.
                stateStore.dispatch(new SyncActions.ClearOperationProgress(uptdatedFileIds));
                stateStore.dispatch(new SlideshowActions.UpdateTick());
            });
        } catch (Throwable t) {
            // A failure anywhere, including a checksum mismatch or a storeAsset error, finishes
            // the operation with the mapped error code and no store changes.
            Logger.exception(t, "error handling finished download");
            int errCode = OperationError.errorFromThrowable(t);
            operationWasFinished(info.syncCategory, info.fileId, errCode, () -> {});
        }
    }

    /**
     * Used as the store-modify function for a file whose temp download is complete while its group
     * is still incomplete.
     */
    public static FileObject markDownloadDone(FileObject f) {
        return FileObject.withDownloadDone(f, true);
    }

    public static FileObject attachAssetId(Map<Long, String> assetMap,
                                           FileObject initialValue) {
            // Looks up the file's own ID in the map from storeAsset, then records the download as
            // complete against that asset ID.
            String assetId = assetMap.get(initialValue.id);
            FileObject updatedFile =
                FileObject.withDownloadCompleteToAssetId(initialValue, assetId);
            return updatedFile;
    }

    /**
     * Adds to allFiles every other file of the same group which is pending
     * download, and returns how many of them are already done downloading.
     */
    private int gatherGroupFiles(FileObject newAssetFile, int groupType,
            SparseArray<StoredObject> allObjects, ArrayList<FileObject> allFiles)
                throws AssetStore.AssetDataUnavailableException,
                        AssetStore.AssetPermissionException,
                        HttpStatusException, IOException, InterruptedException {
        int numGatheredFiles = 0;
        for (StoredObject o : allObjects.values()) {
            // only file objects
            if (o.getObjectType() != 4) {
                continue;
            }
            // Skips the file being finished, because the caller adds it to the list itself.
            if (o.id == newAssetFile.id) {
                continue;
            }

            final FileObject file = (FileObject) o;
            // A file belongs to the group when it is still pending download and has the same group
            // type and group ID as the file being finished.
            if (file.isPendingDownload() && file.getGroupType() == groupType
                    && file.getGroupId().equals(newAssetFile.getGroupId())) {

                // Every matching file is added, done or not, so the caller can compare the list
                // size against the done count.
                allFiles.add(file);
                if (file.isDownloadDone()) {
                    // Sanity check: Make sure that the downloaded file
                    // still has the expected size.
                    File tempPathFile = delegate.getFileCleaner()
                            .getTempDownloadFile(file.id, file.name);
                    // Only the length is rechecked here, not the checksum.
                    if (file.getSize() == tempPathFile.length()) {
                        numGatheredFiles += 1;
                    } else {
                        Logger.error("previously downloaded file now missing or corrupt; forcing re-download");
                        // The stale temp file is deleted, the file is marked not done and it is
                        // not counted, so the group stays incomplete.
                        tempPathFile.delete();
                        objectStore.modifyObject(file, (StoredObject fileInDb) -> {
                            return markDownloadNotDone((FileObject) fileInDb);
                        });
                    }
                }
            }
        }
        return numGatheredFiles;
    }

    public static FileObject markDownloadNotDone(FileObject f) {
        return FileObject.withDownloadDone(f, false);
    }

    private AssetStore.FileToStore fileToStore(FileObject fileObject) {
        // The source path is the temp download file, while the stored name may differ from the
        // object's name.
        final String filenameToStore = getFileNameToStore(fileObject.name);
        final String filePath = delegate.getFileCleaner()
                .getTempDownloadFile(fileObject.id, fileObject.name)
                .getPath();
        return new AssetStore.FileToStore(fileObject, filePath, filenameToStore);
    }

    static public String getFileNameToStore(String fileName) {
        // Compares suffixes case-insensitively by uppercasing, then cuts the suffix from the
        // original name and appends ".MOV". Example: "IMG_1.jpg__.mov__" ends with ".JPG__.MOV__"
        // (12 characters) and becomes "IMG_1.MOV"; names with any other ending come back
        // unchanged.
        String lowercase = fileName.toUpperCase();
        if (lowercase.endsWith(".JPG__.MOV__")) {
            return fileName.substring(0, fileName.length() - 12) + ".MOV";
        } else if (lowercase.endsWith(".HEIC__.MOV__")) {
            // The HEIC form is 13 characters long, so "A.HEIC__.MOV__" becomes "A.MOV".
            return fileName.substring(0, fileName.length() - 13) + ".MOV";
        }
        return fileName;
    }

    /**
     * Moves the downloaded file at tempFilePath to the temp download file
     * of its FileObject, falling back to a copy if the rename fails.
     */
    protected void handleDownloadedFile(String operationInfoString, String tempFilePath) {
        try {
            OperationInfo info = OperationInfo.parse(operationInfoString);
            // A parse failure is ignored, and the downloaded file stays at tempFilePath.
            if (info == null) {
                return;
            }

            FileObject newAssetFile = (FileObject)
                objectStore.getObjectAsync(info.fileId).getValue();
            if (newAssetFile == null) {
                throw new RuntimeException("FileObject not found for handling of downloaded file: " + info);
            }

            // Make sure the destination of the rename doesn't exist.
            File destinationFile = delegate.getFileCleaner().getTempDownloadFile(info.fileId, newAssetFile.name);
            // Clears the destination before renameTo, which can fail when the target exists. A
            // failed delete is logged, and the rename is still tried.
            if (destinationFile.exists()) {
                if (!destinationFile.delete()) {
                    Logger.error("error deleting temp file that is in the way: " + destinationFile);
                }
            }

            // Move downloaded file to real file.
            File srcFilePath = new File(tempFilePath);
            // When the rename fails the file is copied instead, and the source is not removed
            // after copying.
            if (!srcFilePath.renameTo(destinationFile)) {
                Logger.error("error moving file from " + srcFilePath + " to "
                    + destinationFile + "; falling back to copy");
                try {
                    Files.copy(srcFilePath, destinationFile);
                } catch (IOException e) {
                    // A copy failure is only logged; the caller is not told, and
                    // onDownloadFinished's size check then finds the file missing.
                    Logger.exception(e, "error copying file from " + srcFilePath + " to " + destinationFile);
                }
            }
        } catch (Exception e) {
            // Any failure here is logged and swallowed.
            Logger.exception(e, "error handling downloaded file: " + tempFilePath);
        }
    }

    @ObjectiveCName("getFileObjectFromInfoString:")
    protected FileObject getFileObjectFromInfoString(String operationInfoString) {
        // Returns null for an unparseable string or an interrupted or failed store lookup. A
        // missing object throws RuntimeException to the caller, because the catch covers only the
        // two checked exceptions.
        OperationInfo info = OperationInfo.parse(operationInfoString);
        if (info == null) {
            return null;
        }
        FileObject f;

        try {
            f = (FileObject) objectStore.getObjectAsync(info.fileId).getValue();

            if (f == null) {
                throw new RuntimeException("FileObject not found by operation info string: " + info);
            }
        } catch (InterruptedException | ExecutionException e) {
            Logger.exception(e, "Can't get file object from operation info string!");
            return null;
        }
        return f;
    }

    /**
     * Checksums the whole file from its start; try-with-resources closes the stream even if
     * checksumming throws.
     */
    private Checksum checksumFile(File file, CancellationToken cancelToken) throws IOException {
        try (InputStream fileInput = new FileInputStream(file)) {
            return ChecksumUtil.checksumStream(fileInput,
                delegate.getChecksummerFactory(), cancelToken)
                    .checksum;
        }
    }

    /**
     * Returns an AsyncResult whose value is the SyncObject whose
     * parent is fileId, or null if there is no such SyncObject
     */
    private AsyncResult<SyncObject> getSyncObjectAsync(long fileId) {

        // Runs the database query on the store executor; callers wait for the result with
        // getValue.
        return objectStore.runOnExecutor(() -> {
            return getSyncObject(fileId);
        }, "Getting sync object for ID " + fileId);
    }

    /**
     * Returns a SyncObject whose parent is the indicated file,
     * or null if there is none.
     */
    private SyncObject getSyncObject(long fileId) {

        // 8 is the sync object type
        long syncObjectId = objectStore.getDatabase().selectObjectIdForChildOfTypeUnderParent(8, fileId);
        // A non-positive ID is treated as having no SyncObject.
        if (syncObjectId <= 0) {
            return null;
        }
        return (SyncObject) objectStore.getObject(syncObjectId);
    }

    /**
     * Compact key for an operation, carried as "fileId:syncCategory" through platform transfers
     * and back into the callbacks.
     */
    private static final class OperationInfo {
        public final long fileId;
        public final int syncCategory;

        OperationInfo(long fileId, int syncCategory) {
            this.fileId = fileId;
            this.syncCategory = syncCategory;
        }

        @Override
        public String toString() {
            // Example: file 42 in category 7 gives "42:7".
            return fileId + ":" + syncCategory;
        }

        static OperationInfo parse(String operationInfoString) {
            try {
                // Malformed input such as "42" (no second part), "x:7" or null throws inside the
                // try and yields null after logging. Any parts after the second are ignored.
                String[] parts = operationInfoString.split(":");
                return new OperationInfo(Long.parseLong(parts[0]), Integer.parseInt(parts[1]));
            } catch (Exception e) {
                Logger.exception(e, "error parsing OperationInfo string");
                return null;
            }
        }
    }

    /**
     * Holds what an uploader needs: the callback key, the target URL, the source file with its
     * start offset and length, the delegate's mobile-upload answer for the file, and whether the
     * async endpoint is used.
     */
    protected static final class UploadInfo {
        public final String operationInfoString;
        public final String uploadUrl;
        public final String sourceFilePath;
        public final long offset;
        public final long size;
        public final boolean allowMobile;
        public final boolean asyncUpload;

        UploadInfo(String operationInfoString, String uploadUrl,
                   String sourceFilePath, long offset, long size,
                   boolean allowMobile, boolean asyncUpload) {
            this.operationInfoString = operationInfoString;
            this.uploadUrl = uploadUrl;
            this.sourceFilePath = sourceFilePath;
            this.offset = offset;
            this.size = size;
            this.allowMobile = allowMobile;
            this.asyncUpload = asyncUpload;
        }
    }
    /**
     * Holds what a downloader needs: the callback key, the source URL, the temp path to write to
     * and the expected size.
     */
    protected static final class DownloadInfo {
        public final String operationInfoString;
        public final String downloadUrl;
        public final String targetFilePath;
        public final long size;

        DownloadInfo(String operationInfoString, String downloadUrl,
                     String targetFilePath, long size) {
            this.operationInfoString = operationInfoString;
            this.downloadUrl = downloadUrl;
            this.targetFilePath = targetFilePath;
            this.size = size;
        }
    }
}
