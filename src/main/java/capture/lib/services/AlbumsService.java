/*
 * Keeps the app's album state in step with the local object store and the backend. Reads go
 * through the object store's executor and local edits go through its transactions; network work
 * (subscribing, keeping files, PotM uploads) runs on the thread pool. initState builds the
 * starting album state in a single Initialize action. objectStoreChanged then recomputes cover
 * files for whichever albums the state holds. Most methods return an AsyncResult, so callers must
 * chain on it rather than assume the change has landed when the call returns.
 */
package capture.lib.services;

import capture.lib.AssetStore;
import capture.lib.Checksum;
import capture.lib.actions.AlbumAction;
import capture.lib.actions.TimelineActions;
import capture.lib.logger.Logger;
import capture.lib.objectstore.ChangeSet;
import capture.lib.objectstore.ObjectNotFoundException;
import capture.lib.objectstore.ObjectStore;
import capture.lib.objectstore.objects.AlbumObject;
import capture.lib.objectstore.objects.CommentObject;
import capture.lib.objectstore.objects.FileObject;
import capture.lib.objectstore.objects.ReactionObject;
import capture.lib.objectstore.objects.SubscriptionObject;
import capture.lib.platform.AppSettingsService;
import capture.lib.platform.PlatformDelegate;
import capture.lib.serverapi.ApiClient;
import capture.lib.serverapi.ApiClientFactory;
import capture.lib.serverapi.BackendChangeDownloader;
import capture.lib.serverapi.HttpStatusException;
import capture.lib.serverapi.UploadUrlParams;
import capture.lib.state.AlbumsState;
import capture.lib.state.State;
import capture.lib.state.StateStore;
import capture.lib.state.StateUtil;
import capture.lib.sync.BaseFileTransferer;
import capture.lib.util.Pair;
import capture.lib.util.SparseArray;
import capture.lib.util.async.AsyncResult;
import capture.lib.util.async.CancellationToken;

import com.google.common.collect.ImmutableList;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executor;

/**
 * Registered as a ChangeSet listener, so object-store commits reach objectStoreChanged;
 * objectStoreWillChange does nothing.
 */
public class AlbumsService implements ChangeSet.ChangeListener {

    private final StateStore stateStore;
    private final ObjectStore objectStore;
    private final AssetStore assetStore;
    private final ApiClientFactory apiClientFactory;
    /**
     * Runs blocking network work, kept apart from the object store's own executor used by
     * runOnExecutor and runTransactionOnExecutor.
     */
    private final Executor threadPoolExecutor;
    /**
     * Used only by ensureSubscribedToAlbum to pull backend changes right after subscribing.
     */
    private final BackendChangeDownloader backendChangeDownloader;
    /**
     * Written by the PotM upload path, which records its outcome under the "potmSubmitPhotoStage"
     * key.
     */
    private final AppSettingsService appSettingsService;
    private final BaseFileTransferer fileTransferer;
    private final PlatformDelegate platformDelegate;

    /**
     * Only stores its dependencies; no store reads or dispatches happen until initState or another
     * method is called.
     */
    public AlbumsService(StateStore stateStore, ObjectStore objectStore, AssetStore assetStore, ApiClientFactory apiClientFactory, Executor threadPoolExecutor, BackendChangeDownloader backendChangeDownloader, AppSettingsService appSettingsService, BaseFileTransferer fileTransferer, PlatformDelegate platformDelegate) {
        this.stateStore = stateStore;
        this.objectStore = objectStore;
        this.assetStore = assetStore;
        this.apiClientFactory = apiClientFactory;
        this.threadPoolExecutor = threadPoolExecutor;
        this.backendChangeDownloader = backendChangeDownloader;
        this.appSettingsService = appSettingsService;
        this.fileTransferer = fileTransferer;
        this.platformDelegate = platformDelegate;
    }

    /**
     * Runs synchronously on the calling thread, querying two sets of albums under parent 1. Cover
     * files and checksums are computed only for the second set before everything is dispatched in
     * one Initialize action.
     */
    public void initState() {
        SparseArray<AlbumObject> albumObjects = objectStore.selectObjectsOfTypeUnderParent(7, 1L);
        SparseArray<AlbumObject> sharedAlbumObjects = objectStore.selectObjectsOfTypeUnderParent(3, 1L);
        // An empty map of existing covers is passed, so the middle fallback in loadAlbumCoverFiles
        // never applies at startup. Each cover is either the album's preferred file or its lowest
        // non-deleted file ID.
        SparseArray<FileObject> coverFiles = loadAlbumCoverFiles(sharedAlbumObjects, SparseArray.of());
        SparseArray<SparseArray<Checksum>> albumChecksums = loadAlbumChecksums(sharedAlbumObjects);
        this.stateStore.dispatch(new AlbumAction.Initialize(albumObjects, sharedAlbumObjects, albumChecksums, coverFiles));
    }

    /**
     * Recomputes covers for the albums held in state, feeding in the covers already chosen so an
     * album keeps its current cover when its preferred one vanishes.
     */
    @Override
    public void objectStoreChanged(ChangeSet changeSet) {
        AlbumsState state = stateStore.getState().albums;
        SparseArray<FileObject> newCoverFiles = loadAlbumCoverFiles(state.albums, state.albumCoverFiles);
        // Dispatches only when the computed map differs, so store changes that leave every cover
        // alone do not emit a state update.
        if (!newCoverFiles.equals(state.albumCoverFiles)) {
            stateStore.dispatch(new AlbumAction.SetCoverFiles(newCoverFiles));
        }
    }

    /**
     * Picks one cover per album in three tiers: the preferred cover file, then the previously
     * chosen cover, then the lowest non-deleted file ID under the album. Example: preferred ID 0,
     * previous cover 42 now pending deletion, smallest live file 17, so the cover becomes 17. An
     * album for which every tier fails gets no entry in the result.
     */
    private SparseArray<FileObject> loadAlbumCoverFiles(SparseArray<AlbumObject> albums, SparseArray<FileObject> existingCoverFiles) {
        SparseArray.Builder<FileObject> newCoverFilesBuilder = SparseArray.builder();
        for (AlbumObject album : albums.values()) {
            long coverFileId = album.getCoverFileId();
            // A cover ID of zero or less means the album names no preferred cover, so the store is
            // not queried.
            FileObject cover = coverFileId > 0 ? objectStore.getObject(coverFileId) : null;
            if (cover != null && cover.isPendingDeletion()) cover = null;
            if (cover == null) {
                // If the preferred cover file is pending deletion, or does not exist, use the existing cover file.
                FileObject existingCover = existingCoverFiles.get(album.id);
                if (existingCover != null) {
                    // The old cover is re-read by ID so the state receives the file's current
                    // version, and so a file deleted or marked since the last pass is dropped.
                    FileObject updatedCover = objectStore.getObject(existingCover.id);
                    if (updatedCover != null && !updatedCover.isPendingDeletion()) {
                        cover = updatedCover;
                    }
                }
            }
            if (cover == null) {
                // If even that isn't available, just use any file in the album as the cover.
                long fileId = objectStore.getDatabase().selectMinNonDeletedFileIdUnderParent(album.id);
                if (fileId > 0) cover = objectStore.getObject(fileId);
            }
            if (cover != null) {
                newCoverFilesBuilder.put(album.id, cover);
            }
        }
        return newCoverFilesBuilder.build();
    }

    /**
     * Builds an album ID to (file ID to checksum) map from the files under each album. Every album
     * gets an entry, even when its inner map is empty.
     */
    private SparseArray<SparseArray<Checksum>> loadAlbumChecksums(SparseArray<AlbumObject> albums) {
        SparseArray.Builder<SparseArray<Checksum>> checksumsBuilder = SparseArray.builder(albums.size());
        for (int albumId : albums.keys()) {
            // Type 4 is the type used elsewhere in this class for an album's files.
            long[] fileIds = objectStore.getDatabase().selectObjectsOfTypeUnderParent(4, albumId);
            SparseArray<FileObject> objectMap = StateUtil.loadObjectMap(objectStore, fileIds, false);
            SparseArray.Builder<Checksum> checksumBuilder = SparseArray.builder(objectMap.size());
            for (FileObject fileObject : objectMap.values()) {
                // Keeps ungrouped files (group type 0) and the master of each group, so a group of
                // three contributes a single checksum. Files without a checksum are skipped.
                if ((fileObject.getGroupType() == 0 || fileObject.isMaster()) && fileObject.hasChecksum()) {
                    checksumBuilder.put(fileObject.id, fileObject.getChecksum());
                }
            }
            checksumsBuilder.put(albumId, checksumBuilder.build());
        }
        return checksumsBuilder.build();
    }

    /**
     * The current album ID is read on the object store executor and then resolved through
     * getAlbumObject(long), so an album pending deletion comes back as null.
     */
    public AsyncResult<AlbumObject> getCurrentAlbumObject() {
        return objectStore.runOnExecutor(
                () -> stateStore.getState().albums.currentAlbumId,
                "Getting current album object"
        ).thenAsync(
                albumId -> getAlbumObject(albumId)
        );
    }

    /**
     * A plain read, so no transaction; compare the UUID overload, which may write.
     */
    public AsyncResult<AlbumObject> getAlbumObject(long albumId) {
        return objectStore.runOnExecutor(
                () -> {
                    AlbumObject albumObject = objectStore.getObject(albumId);
                    // consider objects pending deletion but not yet deleted as not existing at all
                    if (albumObject != null && albumObject.isPendingDeletion()) albumObject = null;
                    return albumObject;
                },
                "Getting album object " + albumId
        );
    }

    /**
     * Runs in a transaction because looking an album up by UUID can write: a pending deletion is
     * cleared, reviving the album, which the ID overload would instead hide.
     */
    public AsyncResult<AlbumObject> getAlbumObject(UUID albumUuid) {
        return objectStore.runTransactionOnExecutor(
                () -> {
                    AlbumObject albumObject = objectStore.getObjectByRemoteId(albumUuid);
                    // objects pending deletion are reset when looked up by their UUID
                    if (albumObject != null && albumObject.isPendingDeletion()) {
                        Logger.info("Cleared pending deletion of the album with ID " + albumObject.id);
                        objectStore.clearPendingDelete(albumObject.id);
                    }
                    return albumObject;
                },
                "Getting album object by album UUID " + albumUuid
        );
    }

    /**
     * Only marks files pending deletion, all in one transaction; the removal itself happens
     * outside this method.
     */
    public AsyncResult<Void> deleteFiles(List<Long> fileIds) {
        return objectStore.runTransactionOnExecutor(
                () -> {
                    for (long fileId : fileIds) objectStore.setPendingDelete(fileId);
                    return null;
                },
                "Deleting album files"
        );
    }

    /**
     * Marks files pending download and returns how many were newly marked. Grouped files pull in
     * their group siblings from the current album. Example: requesting file 10 from group G, with
     * files 11 and 12 also in G and none stored locally, returns 3. Duplicate IDs in the input are
     * counted once because a set collects them.
     */
    public AsyncResult<Integer> downloadFiles(List<Long> fileIds) {
        // Clears failed-download marks before the download transaction is submitted, so previously
        // failed files in the current album are no longer flagged as failed.
        clearFailedDownloadSet();
        return objectStore.runTransactionOnExecutor(
                () -> {
                    HashSet<UUID> fileGroups = new HashSet<>();
                    HashSet<Long> filesToDownload = new HashSet<>();
                    for (long fileId : fileIds) {
                        FileObject fileObject = objectStore.getObject(fileId);
                        // The group is recorded even when this file itself is skipped below, so
                        // its siblings can still be queued.
                        if (fileObject.getGroupType() != 0) fileGroups.add(fileObject.getGroupId());
                        if (!fileObject.isPendingDownload() && fileObject.hasRemoteId() && fileObject.hasChecksum()) {
                            // ensureFileAssetExists may link an existing local asset; only a file
                            // still without an asset afterwards needs downloading.
                            fileObject = FileObjectsServiceHelper.ensureFileAssetExists(assetStore, objectStore, fileObject);
                            if (fileObject.assetId == null) filesToDownload.add(fileObject.id);
                        }
                    }
                    // Second pass: scans the current album from state, not the albums the
                    // requested files belong to, and adds unqueued siblings of the recorded groups
                    // under the same eligibility checks.
                    for (FileObject fileObject : getCurrentAlbumFileObjects().values()) {
                        if (fileObject.getGroupType() != 0 &&
                                !filesToDownload.contains(fileObject.id) &&
                                fileGroups.contains(fileObject.getGroupId()) &&
                                !fileObject.isPendingDownload() &&
                                fileObject.hasRemoteId() &&
                                fileObject.hasChecksum()) {
                            fileObject = FileObjectsServiceHelper.ensureFileAssetExists(assetStore, objectStore, fileObject);
                            if (fileObject.assetId == null) filesToDownload.add(fileObject.id);
                        }
                    }
                    int downloadCount = 0;
                    for (long fileId : filesToDownload) {
                        objectStore.setPendingDownload(fileId);
                        downloadCount++;
                    }
                    return downloadCount;
                },
                "Downloading of album files"
        );
    }

    /**
     * Resets the failed-files set in state, then in a transaction on the store executor rewrites
     * every current-album file carrying the 0x20000 flag with that bit cleared. The returned
     * AsyncResult is not waited on, so the rewrite finishes after this method returns.
     */
    private void clearFailedDownloadSet() {
        stateStore.dispatch(new TimelineActions.ClearFailedFilesSet());
        objectStore.runTransactionOnExecutor(
                () -> {
                    for (FileObject file : getCurrentAlbumFileObjects().values()) {
                        // 0x20000 marks a file whose download failed
                        if ((file.flags & 0x20000) != 0) {
                            // FileObject is rewritten by copying into a Builder and inserting a
                            // new object rather than changing the existing one.
                            FileObject.Builder builder = new FileObject.Builder();
                            builder.reset(file);
                            // Clears only that bit; for example flags 0x20005 become 0x00005.
                            builder.flags &= ~0x20000;
                            objectStore.insertObject(new FileObject(builder));
                        }
                    }
                    return true;
                },
                "Clear failed album download files id set"
        );
    }

    /**
     * Uses currentAlbumId as it is in state at call time, so the result follows whichever album
     * setCurrentAlbum last selected.
     */
    private SparseArray<FileObject> getCurrentAlbumFileObjects() {
        long[] fileIds = objectStore.getDatabase().selectObjectsOfTypeUnderParent(4, stateStore.getState().albums.currentAlbumId);
        return StateUtil.loadObjectMap(objectStore, fileIds, false);
    }

    public AsyncResult<Integer> ensureSubscribedToAlbum(UUID albumUuid) {
        // Leaves subscribeIfDeleted false, so an album already present locally and not remotely
        // deleted returns 0 without a network call.
        return ensureSubscribedToAlbum(albumUuid, false);
    }

    /**
     * Returns a status code: 0 when already subscribed or when the pulled stories include the
     * album, 4 when the pull succeeded without it, 5 when the pull returned null, 2 for HTTP 404,
     * 3 for HTTP 403, and 1 for any other failure. The UUID lookup may revive an album pending
     * deletion before the network step runs on the thread pool. With subscribeIfDeleted true the
     * subscribe call is always made, even for an album that exists and is not deleted.
     */
    public AsyncResult<Integer> ensureSubscribedToAlbum(UUID albumUuid, boolean subscribeIfDeleted) {
        return getAlbumObject(albumUuid).then(
                (AlbumObject album) -> {
                    // return success if the user is already subscribed to the album
                    if (album != null && !album.isRemotelyDeleted() && !subscribeIfDeleted)
                        return 0;

                    try {
                        // A new account-level client is created for each call.
                        ApiClient client = apiClientFactory.createAccountApiClient();
                        client.subscribeToAlbum(albumUuid);
                        // fetch updates synchronously in the current thread
                        Set<UUID> pulledStories = backendChangeDownloader.updateTimelineAndStories(true, 0);
                        if (pulledStories != null) {
                            // Membership of the album's UUID in the pulled set is what separates
                            // success (0) from a pull that did not bring the album (4).
                            return pulledStories.contains(albumUuid) ? 0 : 4;
                        } else {
                            return 5;
                        }
                    } catch (HttpStatusException e) {
                        if (e.statusCode == 404) {
                            Logger.error("Album does not exist");
                            return 2;
                        } else if (e.statusCode == 403) {
                            Logger.info("Trying to subscribe to protected album: " + albumUuid);
                            return 3;
                        } else {
                            Logger.error("Error subscribing to album: " + e.getMessage());
                            return 1;
                        }
                    } catch (Exception e) {
                        Logger.error("Error subscribing to album: " + e.getMessage());
                        return 1;
                    }
                },
                threadPoolExecutor
        );
    }

    /**
     * ID 0 clears the selection synchronously on the calling thread and returns an
     * already-completed null result. Any other ID loads on the store executor and sets
     * currentAlbumId before the album is looked up. A missing album therefore leaves that ID
     * selected while its contents in state stay unchanged, and yields null.
     */
    public AsyncResult<AlbumObject> setCurrentAlbum(final long albumId) {
        if (albumId == 0) {
            stateStore.dispatch(new AlbumAction.SetCurrentAlbum(0));
            stateStore.dispatch(new AlbumAction.SetCurrentAlbumContents(
                    0,
                    SparseArray.of(),
                    SparseArray.of(),
                    SparseArray.of(),
                    SparseArray.of()
            ));
            return AsyncResult.of(null);
        } else {
            return objectStore.runOnExecutor(
                    () -> {
                        // Dispatched first so the selection is visible to state before the
                        // contents have loaded.
                        stateStore.dispatch(new AlbumAction.SetCurrentAlbum(albumId));
                        // get album objects
                        AlbumObject album = objectStore.getObject(albumId);
                        if (album == null) {
                            Logger.error("album object not found while setting current album");
                            return null;
                        }

                        // Load files from the album object into the state
                        // Get file objects for the album
                        long[] fileIds = objectStore.getDatabase()
                                .selectObjectsOfTypeUnderParent(4, album.id);
                        // Load files from the object store
                        SparseArray<FileObject> files = StateUtil.loadObjectMap(objectStore, fileIds, false);
                        // Load texts and reactions from the object store
                        SparseArray.Builder<CommentObject> textsBuilder = SparseArray.builder();
                        SparseArray.Builder<ReactionObject> reactionsBuilder = SparseArray.builder();
                        // Two queries per file (texts and reactions), merged into flat maps
                        // spanning the whole album, so the cost grows with the album's file count.
                        for (long fileId : fileIds) {
                            long[] textIds = objectStore.getDatabase()
                                    .selectObjectsOfTypeUnderParent(5, fileId);
                            long[] reactionIds = objectStore.getDatabase()
                                    .selectObjectsOfTypeUnderParent(11, fileId);
                            SparseArray<CommentObject> texts = StateUtil.loadObjectMap(objectStore, textIds, false);
                            SparseArray<ReactionObject> reactions = StateUtil.loadObjectMap(objectStore, reactionIds, false);
                            textsBuilder.putAll(texts);
                            reactionsBuilder.putAll(reactions);
                        }
                        // Load subscriptions from the object store
                        long[] subscriptionIds = objectStore.getDatabase().selectObjectsOfTypeUnderParent(12, albumId);
                        SparseArray.Builder<SubscriptionObject> subscriptionsBuilder = SparseArray.builder();
                        for (long subscriptionId : subscriptionIds) {
                            SubscriptionObject subscription = objectStore.getObject(subscriptionId);
                            // A listed subscription ID that cannot be loaded aborts the whole load
                            // before any contents are dispatched.
                            if (subscription == null) throw new ObjectNotFoundException(subscriptionId);
                            // Keyed by owner rather than by object ID.
                            subscriptionsBuilder.put(subscription.owner, subscription);
                        }
                        // All contents go out in one action, so state never holds this album's
                        // files without its texts, reactions and subscriptions.
                        stateStore.dispatch(new AlbumAction.SetCurrentAlbumContents(
                                albumId,
                                files,
                                textsBuilder.build(),
                                reactionsBuilder.build(),
                                subscriptionsBuilder.build()
                        ));
                        return album;
                    },
                    "Setting current album with ID " + albumId
            );
        }
    }

    public void setCurrentItem(final long itemId) {
        // Non-positive IDs collapse to 0; for example -5 is dispatched as 0.
        long newItemId = itemId > 0 ? itemId : 0;
        stateStore.dispatch(new AlbumAction.SetCurrentItem(newItemId));
    }

    public AsyncResult<AlbumObject> createAlbum(boolean sharedStory) {
        // Creates an album with no files.
        return createAlbum(ImmutableList.of(), sharedStory);
    }

    /**
     * Local creation runs inside a store transaction; the returned album is whatever
     * createNewAlbumLocally builds.
     */
    public AsyncResult<AlbumObject> createAlbum(final List<Long> fileIds, boolean sharedStory) {
        return objectStore.runTransactionOnExecutor(
                () -> AlbumObject.createNewAlbumLocally(objectStore, fileIds, sharedStory),
                "Creating a new album locally"
        );
    }

    /**
     * Same as the overload above, but also passes prefix to createNewAlbumLocally.
     */
    public AsyncResult<AlbumObject> createAlbum(final List<Long> fileIds, boolean sharedStory, String prefix) {
        return objectStore.runTransactionOnExecutor(
                () -> AlbumObject.createNewAlbumLocally(objectStore, fileIds, sharedStory, prefix),
                "Creating a new album locally"
        );
    }

    /**
     * Creates the share locally inside a single transaction.
     */
    public AsyncResult<AlbumObject> createShare(String name, List<Long> fileIds) {
        return objectStore.runTransactionOnExecutor(
                () -> AlbumObject.createNewShareLocally(objectStore, name, fileIds),
                "Creating a new share locally"
        );
    }

    /**
     * The title is trimmed on the calling thread before the transaction is queued, so a
     * whitespace-only title is stored as an empty string.
     */
    public AsyncResult<Void> setTitle(final long albumId, String title) {
        // trim final title
        String finalTitle = title.trim();
        return objectStore.runTransactionOnExecutor(
                () -> {
                    AlbumObject.setAlbumNameLocally(objectStore, albumId, finalTitle);
                    return null;
                },
                "Setting album title for album ID " + albumId
        );
    }

    /**
     * Only stores the preferred cover. The cover held in state comes from loadAlbumCoverFiles,
     * which falls back to another file if this one is missing or pending deletion.
     */
    public AsyncResult<Void> setCoverFileId(final long albumId, final long fileId) {
        return objectStore.runTransactionOnExecutor(
                () -> {
                    AlbumObject.setCoverFileIdLocally(objectStore, albumId, fileId);
                    return null;
                },
                "Setting album cover file ID " + fileId + " for album ID " + albumId
        );
    }

    /**
     * Read-modify-write of the permission flags inside one transaction, so bits other than the
     * three set here are preserved.
     */
    public AsyncResult<Void> setPermissions(final long albumId, boolean allowComments, boolean allowContributions, boolean allowDeletions) {
        return objectStore.runTransactionOnExecutor(
                () -> {
                    // retrieve album object from the store
                    AlbumObject albumObject = objectStore.getObject(albumId);
                    if (albumObject == null) throw new ObjectNotFoundException(albumId);
                    // keep all flags other than the three set here
                    int permissionFlags = albumObject.getPermissionFlags() & ~0xb;
                    if (allowComments) permissionFlags |= 8;
                    if (allowContributions) permissionFlags |= 2;
                    if (allowDeletions) permissionFlags |= 1;
                    // store the new permission flags
                    AlbumObject.setPermissionFlagsLocally(objectStore, albumId, permissionFlags);
                    return null;
                },
                "Setting album permissions for album ID " + albumId
        );
    }

    /**
     * Only marks the album pending deletion; afterwards getAlbumObject(long) returns null for it,
     * while a lookup by UUID clears the mark again.
     */
    public AsyncResult<Void> leaveOrDeleteAlbum(final long albumId) {
        Logger.info("Leave or delete the album with ID " + albumId);
        return objectStore.runTransactionOnExecutor(
                () -> {
                    objectStore.setPendingDelete(albumId);
                    return null;
                },
                "Leaving or deleting an album with ID " + albumId
        );
    }

    /**
     * Albums whose remote ID equals PotmHelper.POTM_WINNERS are not changed locally. Their file
     * objects are instead handed on to maybeHandlePotmFiles on the thread pool. Every other album
     * gets the files added in the transaction and returns null, which makes the second stage do
     * nothing.
     */
    public AsyncResult<Void> addFiles(long albumId, final List<Long> fileIds) {
        return objectStore.runTransactionOnExecutor(
                () -> {
                    AlbumObject album = objectStore.getObject(albumId);
                    if (PotmHelper.POTM_WINNERS.equals(album.getRemoteId())) {
                        Logger.debug("AlbumsService#addFiles PotM");
                        ArrayList<FileObject> fileObjects = new ArrayList<>();
                        for (long fileId : fileIds) {
                            fileObjects.add((FileObject) objectStore.getObject(fileId));
                        }
                        return Pair.makePair(album, fileObjects);
                    }
                    AlbumObject.addFilesToAlbumLocally(objectStore, albumId, fileIds);
                    return null;
                },
                "Adding files to album with ID " + albumId
        ).then(
                result -> maybeHandlePotmFiles(result),
                threadPoolExecutor
        );
    }

    /**
     * For each file the upload tries a dedup request when a checksum exists and falls back to a
     * full upload without one, or when dedup answers status 3. Status 1 or 2 records stage 3,
     * anything else stage 4, and any exception also records stage 4. Every file writes the same
     * setting, so with several files the last one decides the stored stage.
     */
    private Void maybeHandlePotmFiles(Pair<AlbumObject, ArrayList<FileObject>> result) {
        if (result != null) {
            Logger.debug("AlbumsService#addFiles PotM on threadPoolExecutor");
            AlbumObject album = result.first;
            ArrayList<FileObject> fileObjects = result.second;
            ApiClient apiClient = apiClientFactory.createApiClient(album);
            for (FileObject fileObject : fileObjects) {
                // State is re-read per file, so each upload uses the latest settings and timeline
                // ID.
                State state = stateStore.getState();
                UploadUrlParams uploadUrlParams = UploadUrlParams.forPotm(fileObject, state, platformDelegate);
                try {
                    long startTime = System.currentTimeMillis();

                    ApiClient.UploadResponse uploadResponse = null;
                    UUID inboxId = PotmHelper.getPotmInbox(state.settings);

                    if (fileObject.hasChecksum()) {
                        Logger.debug("PotM upload dedup");
                        uploadResponse = apiClient.dedupUploadFile(inboxId, uploadUrlParams);
                    }

                    if (!fileObject.hasChecksum() || (uploadResponse != null && uploadResponse.status == 3)) {
                        File srcFile;
                        // Without a local asset the file is first downloaded into a temporary file
                        // from its timeline URL, with no cancellation and progress ignored.
                        if (fileObject.assetId == null) {
                            Logger.debug("PotM download file before upload");
                            srcFile = fileTransferer.getTempDownloadFile(fileObject);
                            String directUrl = apiClient.getFileUrl(state.timeline.timelineRemoteId, fileObject.getRemoteId());
                            apiClient.downloadFile(new URL(directUrl), srcFile, fileObject.getSize(), CancellationToken.none, progress -> {});
                        } else {
                            srcFile = fileTransferer.getAssetAsFile(fileObject);
                        }

                        Logger.debug("PotM upload file transfer (size=" + srcFile.length() + ")");
                        // Checked after any download, so a download shorter than 100 bytes ends in
                        // the catch and records stage 4.
                        if (srcFile.length() < 100) throw new IOException("upload file too small");

                        URL url = apiClient.getUploadFileUrl(inboxId, uploadUrlParams);
                        FileInputStream fis = new FileInputStream(srcFile);
                        uploadResponse = apiClient.uploadFile(
                                fis,
                                url,
                                0,
                                srcFile.length(),
                                CancellationToken.none,
                                false,
                                null
                        );
                    }

                    Logger.debug("PotM upload did finish with response: " + uploadResponse.status);

                    boolean isSubmitted = uploadResponse.status == 1
                            || uploadResponse.status == 2;
                    int stage = isSubmitted ? 3 : 4;

                    // Despite its name, elapsed holds the time left to reach 1250 ms. Example: a
                    // step of 400 ms gives 850 ms of sleep; a step of 1220 ms gives 30, at or
                    // under the 50 ms threshold, so no sleep.
                    long elapsed = (1250 - (System.currentTimeMillis() - startTime));
                    if (elapsed > 50) Thread.sleep(elapsed); // let the whole step take at least 1.25 secs

                    // Update appSettings
                    appSettingsService.edit().setInt("potmSubmitPhotoStage", stage).apply();
                } catch (Exception exception) {
                    // Failures are logged per file and do not stop the remaining files from being
                    // tried.
                    Logger.exception(exception, "PotM upload exception");
                    appSettingsService.edit().setInt("potmSubmitPhotoStage", 4).apply();
                }
            }
        }
        return null;
    }

    /**
     * The three list settings below only dispatch actions on the calling thread and touch neither
     * the object store nor the network.
     */
    public void applyFilter(int filter) {
        stateStore.dispatch(new AlbumAction.ApplyFilterToAlbumList(filter));
    }

    public void applyAlbumListSorting(int sorting) {
        stateStore.dispatch(new AlbumAction.ApplySortingToAlbumList(sorting));
    }

    public void applyAlbumNameFilterString(String filterString) {
        stateStore.dispatch(new AlbumAction.ApplyNameFilterToAlbumList(filterString));
    }

    /**
     * The comment object is created locally inside one transaction.
     */
    public AsyncResult<Void> addComment(String comment, long fileId) {
        return objectStore.runTransactionOnExecutor(
                () -> {
                    CommentObject.addCommentToFileLocally(objectStore, fileId, comment);
                    return null;
                },
                "Adding a comment for file ID " + fileId
        );
    }

    /**
     * Fails with ObjectNotFoundException when the comment ID is unknown, before any text is
     * changed.
     */
    public AsyncResult<Void> editComment(String comment, long commentId) {
        return objectStore.runTransactionOnExecutor(
                () -> {
                    CommentObject commentObject = objectStore.getObject(commentId);
                    if (commentObject == null) throw new ObjectNotFoundException(commentId);
                    CommentObject.changeCommentText(objectStore, commentObject, comment, true);
                    return null;
                },
                "Editing a comment"
        );
    }

    /**
     * Adds a reaction with the literal type "love".
     */
    public AsyncResult<Void> addLoveReaction(long fileId) {
        return objectStore.runTransactionOnExecutor(
                () -> {
                    ReactionObject.addReactionToFileLocally(objectStore, fileId, "love");
                    return null;
                },
                "Adding a love reaction for file ID " + fileId
        );
    }

    /**
     * Removal happens inside a transaction; the ID and flag passed alongside the file ID are fixed
     * values.
     */
    public AsyncResult<Void> removeReaction(long fileId) {
        return objectStore.runTransactionOnExecutor(
                () -> {
                    ReactionObject.removeReactionFromFile(objectStore, fileId, 3L, true);
                    return null;
                },
                "Removing a love reaction for file ID " + fileId
        );
    }

    /**
     * Runs on the thread pool and blocks that thread on getObjectAsync(...).getValue(). The album
     * must exist and have a remote ID, or the result fails before the server is asked to keep
     * every file.
     */
    public AsyncResult<Void> saveToTimeline(long albumId) {
        return AsyncResult.onExecutor(threadPoolExecutor, () -> {
            AlbumObject album = objectStore.<AlbumObject>getObjectAsync(albumId).getValue();
            if (album == null || !album.hasRemoteId()) {
                throw new RuntimeException("album object not found while saving to timeline");
            }

            ApiClient apiClient = apiClientFactory.createApiClient(album);
            apiClient.keepAllFiles(album.getRemoteId());
            return null;
        });
    }

    /**
     * Each value in remoteIds is looked up as a local object ID and mapped to that file's remote
     * UUID. One missing file, or one without a remote ID, fails the whole call before any server
     * request is made.
     */
    public AsyncResult<Void> saveToTimeline(long albumId, List<Long> remoteIds) {
        return AsyncResult.onExecutor(threadPoolExecutor, () -> {
            AlbumObject album = objectStore.<AlbumObject>getObjectAsync(albumId).getValue();
            if (album == null || !album.hasRemoteId()) {
                throw new RuntimeException("album object not found while saving to timeline");
            }

            List<UUID> fileRemoteIds = new ArrayList<>();
            for (long remoteId : remoteIds) {
                FileObject file = objectStore.<FileObject>getObjectAsync(remoteId).getValue();
                if (file == null || !file.hasRemoteId()) {
                    throw new RuntimeException("file object not found while saving to timeline");
                }

                fileRemoteIds.add(file.getRemoteId());
            }

            ApiClient apiClient = apiClientFactory.createApiClient(album);
            apiClient.keepFiles(album.getRemoteId(), fileRemoteIds);
            return null;
        });
    }

    /**
     * Stores the album's sorting mode locally inside a transaction.
     */
    public AsyncResult<Void> setSorting(long albumId, int sorting) {
        return objectStore.runTransactionOnExecutor(
                () -> {
                    AlbumObject.setSorting(objectStore, albumId, sorting);
                    return null;
                },
                "Setting sorting mode " + sorting + " for album ID " + albumId
        );
    }

    /**
     * Stores the album's layout mode locally inside a transaction.
     */
    public AsyncResult<Void> setLayout(long albumId, int layout) {
        return objectStore.runTransactionOnExecutor(
                () -> {
                    AlbumObject.setLayout(objectStore, albumId, layout);
                    return null;
                },
                "Setting layout mode " + layout + " for album ID " + albumId
        );
    }

    @Override
    public void objectStoreWillChange(ChangeSet changeSet) {

    }
}
