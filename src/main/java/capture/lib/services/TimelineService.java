/*
 * Keeps the timeline's state in step with the local object store and the search backend. initState
 * seeds the state store from stored files, favorite reactions and trips. The download, cancel and
 * delete methods change file objects inside object-store transactions run on its executor. The
 * trip methods fetch trips, split those that cross a month boundary, diff them against stored trip
 * objects and dispatch the result. The filter methods chain backend calls on threadPoolExecutor
 * and push each result into the state store.
 */
package capture.lib.services;

import capture.lib.Asset;
import capture.lib.AssetStore;
import capture.lib.actions.TimelineActions;
import capture.lib.analytics.BackendAnalytics;
import capture.lib.logger.Logger;
import capture.lib.media.Image;
import capture.lib.media.ImageLoader;
import capture.lib.objectstore.ImportedFavoriteObject;
import capture.lib.objectstore.ObjectStore;
import capture.lib.objectstore.StoredObject;
import capture.lib.objectstore.objects.FileObject;
import capture.lib.objectstore.objects.ReactionObject;
import capture.lib.objectstore.objects.TripObject;
import capture.lib.platform.AppSettingsService;
import capture.lib.redux.UpdateCoordinator;
import capture.lib.serverapi.ApiClientFactory;
import capture.lib.serverapi.BackendChangeDownloader;
import capture.lib.serverapi.SearchApiClient;
import capture.lib.state.SelectionState;
import capture.lib.state.StateStore;
import capture.lib.state.StateUtil;
import capture.lib.state.SyncState;
import capture.lib.state.TimelineState;
import capture.lib.state.UndoState;
import capture.lib.state.derived.FileGrouping;
import capture.lib.sync.SyncService;
import capture.lib.util.DateUtil;
import capture.lib.util.Either;
import capture.lib.util.SparseArray;
import capture.lib.util.async.AsyncResult;
import capture.lib.util.async.CancellationToken;

import com.google.common.base.Objects;
import com.google.common.base.Stopwatch;
import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.stream.Collectors;

/**
 * Each public method either dispatches actions directly or returns an AsyncResult from work run on
 * threadPoolExecutor or in an object-store transaction.
 */
public class TimelineService {
    private final StateStore stateStore;
    private final ObjectStore objectStore;
    private final AssetStore assetStore;
    private final SyncService syncService;
    private final UndoService undoService;
    private final Executor threadPoolExecutor;
    private final BackendChangeDownloader backendChangeDownloader;
    private final UpdateCoordinator updateCoordinator;
    private final AppSettingsService appSettings;
    private final ApiClientFactory apiClientFactory;
    private final ImageLoader imageLoader;
    private final CardService cardService;
    private final BackendAnalytics backendAnalytics;

    public TimelineService(StateStore stateStore,
                           ObjectStore objectStore,
                           AssetStore assetStore,
                           SyncService syncService,
                           UndoService undoService,
                           Executor threadPoolExecutor,
                           BackendChangeDownloader backendChangeDownloader,
                           UpdateCoordinator updateCoordinator,
                           AppSettingsService appSettings,
                           ApiClientFactory apiClientFactory,
                           ImageLoader imageLoader,
                           CardService cardService,
                           BackendAnalytics backendAnalytics) {
        this.stateStore = stateStore;
        this.objectStore = objectStore;
        this.assetStore = assetStore;
        this.syncService = syncService;
        this.undoService = undoService;
        this.threadPoolExecutor = threadPoolExecutor;
        this.backendChangeDownloader = backendChangeDownloader;
        this.updateCoordinator = updateCoordinator;
        this.appSettings = appSettings;
        this.apiClientFactory = apiClientFactory;
        this.imageLoader = imageLoader;
        this.cardService = cardService;
        this.backendAnalytics = backendAnalytics;
    }

    /**
     * Reads the object with id 2 for the remote id, so that object must already exist in the
     * store. The Initialize action is dispatched before trips are loaded, so trips reach the state
     * only in a second, separate action.
     */
    public void initState() {
        UUID accountRemoteId = objectStore.getObject(2L).getRemoteId();

        Set<Long> filesPendingPermanentCancelRetry = new HashSet<>();
        int countFlag0x2000Primary = 0, countFlag0x2000Secondary = 0, countFlag0x4000Primary = 0, countFlag0x4000Secondary = 0;
        for (FileObject file : objectStore.getAccountFiles(false).values()) {
            // A file counts as primary when it is the master of its group or is not grouped at
            // all; every other grouped file counts as secondary.
            boolean primary = file.isMaster() || file.getGroupType() == 0;
            final int flags = file.flags;
            // One file can raise both the 0x2000 and the 0x4000 counts, because the two bits are
            // tested independently.
            if ((flags & 0x2000) != 0) {
                if (primary) {
                    countFlag0x2000Primary++;
                } else {
                    countFlag0x2000Secondary++;
                }
            }
            if ((flags & 0x4000) != 0) {
                if (primary) {
                    countFlag0x4000Primary++;
                } else {
                    countFlag0x4000Secondary++;
                }
            }
            if (file.isPermanentCancelRetry()) {
                filesPendingPermanentCancelRetry.add(file.getId());
            }
        }
        FileGrouping.Grouping accountGrouping = objectStore.getAccountGrouping();
        // Favorites are keyed by the file they hang off, so the timeline can look up a file's
        // favorite by file id.
        SparseArray<StoredObject> favoriteReactions = loadFavoriteReactions();
        stateStore.dispatch(new TimelineActions.Initialize(
                accountRemoteId,
                accountGrouping,
                countFlag0x2000Primary, countFlag0x2000Secondary,
                countFlag0x4000Primary, countFlag0x4000Secondary,
                filesPendingPermanentCancelRetry, favoriteReactions));

        // Load trips
        long[] tripIds = objectStore.getDatabase().selectObjectsOfTypeUnderParent(16, 2L);
        // These are the same type-16 objects under parent 2 that handleFastscrollerTripsResult and
        // clearFastscrollerTrips work on.
        SparseArray<StoredObject> trips = StateUtil.loadObjectMap(objectStore, tripIds, false);
        stateStore.dispatch(new TimelineActions.SetFastScrollerTrips(trips));
    }

    /**
     * Clearing the failed-download set first lets files that failed before be requested again. The
     * result is the number of files marked, which can be larger than the input when group members
     * are pulled in. For example, asking for one photo whose group has three members marks up to
     * three files.
     */
    public AsyncResult<Integer> downloadFiles(List<Long> files) {
        clearFailedDownloadSet();
        return objectStore.runTransactionOnExecutor(() -> {
            int countFilesMarked = 0;
            HashSet<UUID> groupIds = new HashSet<>();
            HashSet<Long> fileIds = new HashSet<>();
            // Ids with no stored object are skipped silently. A duplicate id adds its file only
            // once, because fileIds is a set.
            for (long fileId : files) {
                FileObject file = (FileObject) objectStore.getObject(fileId);
                if (file == null) {
                    continue;
                }
                // The group id is recorded even when this file itself is not eligible, so its
                // siblings can still be pulled in by the second pass.
                if (file.getGroupType() != 0) {
                    groupIds.add(file.getGroupId());
                }
                // A file qualifies only if it is not already pending download, has a remote id and
                // a checksum, and still has no local asset after ensureFileAssetExists tries to
                // link one.
                if (!file.isPendingDownload() && file.hasRemoteId() && file.hasChecksum()) {
                    FileObject fileWithAsset = FileObjectsServiceHelper.ensureFileAssetExists(
                            assetStore, objectStore, file);
                    if (fileWithAsset.assetId == null) {
                        fileIds.add(fileWithAsset.id);
                    }
                }
            }
            // Find all files in the same groups that are not part of fileIds and also include them
            // in the download
            for (FileObject file : objectStore.getAccountFiles(false).values()) {
                if (file.getGroupType() != 0 &&
                        !fileIds.contains(file.id) && groupIds.contains(file.getGroupId())) {
                    if (!file.isPendingDownload() && file.hasRemoteId() && file.hasChecksum()) {
                        FileObject fileWithAsset = FileObjectsServiceHelper.ensureFileAssetExists(
                                assetStore, objectStore, file);
                        if (fileWithAsset.assetId == null) {
                            fileIds.add(fileWithAsset.id);
                        }
                    }
                }
            }
            // Files are marked only after both passes finish, so countFilesMarked always equals
            // the size of fileIds.
            for (long fileId : fileIds) {
                objectStore.setPendingDownload(fileId);
                countFilesMarked++;
            }
            return countFilesMarked;
        }, "Downloading of files");
    }

    /**
     * The state action is dispatched at once on the caller's thread, while the stored flags are
     * cleared later in the transaction. The returned result is not exposed, so callers cannot wait
     * for the store to change.
     */
    public void clearFailedDownloadSet() {
        stateStore.dispatch(new TimelineActions.ClearFailedFilesSet());
        objectStore.runTransactionOnExecutor(() -> {
            for (FileObject fileObject : objectStore.getAccountFiles(false).values()) {
                if ((fileObject.flags & 0x20000) != 0) {
                    // Copying through a Builder and inserting a new FileObject changes only the
                    // 0x20000 bit and keeps every other field.
                    FileObject.Builder builder = new FileObject.Builder();
                    builder.reset(fileObject);
                    builder.flags &= ~0x20000;
                    objectStore.insertObject(new FileObject(builder));
                }
            }
            return true;
        }, "Clear failed download files id set");
    }

    /**
     * The dirty-object categories are read from the state inside the transaction, so the snapshot
     * is taken at the moment the transaction runs.
     */
    public void cancelAllDownloads() {
        objectStore.runTransactionOnExecutor(() -> {
            SyncState sync = stateStore.getState().sync;
            doCancelDownloads(sync.dirtyObjectsByIdByCategory[12]);
            doCancelDownloads(sync.dirtyObjectsByIdByCategory[7]);
            return null;
        }, "Cancelling all downloads");
    }

    /**
     * Each dirty entry is read again from the object store, so the pending flag is cleared on the
     * current stored version. Entries that are not pending download, or whose object is gone, are
     * skipped.
     */
    private void doCancelDownloads(SparseArray<StoredObject> dirtyObjects) {
        for (StoredObject object : dirtyObjects.values()) {
            if (!object.isPendingDownload()) {
                continue;
            }
            FileObject file = (FileObject) objectStore.getObject(object.id);
            if (file == null) {
                continue;
            }
            // The pending flag is cleared before the sync token is cancelled, so the stored state
            // no longer asks for the download by the time the transfer is stopped.
            objectStore.insertObject(FileObject.withPendingDownload(file, false));
            syncService.getCancellationTokenForObject(file.id).cancel();
        }
    }

    /**
     * Files that fail ensureCanBeDeleted are logged and dropped. Only the rest are passed to
     * undoService, which may therefore get an empty list.
     */
    public AsyncResult<UndoService.DeleteSet> undoableDeleteAsset(List<Long> files) {
        return objectStore.runTransactionOnExecutor(() -> {
            List<Long> filteredList = new ArrayList<>();
            UndoState undo = stateStore.getState().undo;
            for (long id : files) {
                FileObject file = (FileObject) objectStore.getObject(id);
                if (ensureCanBeDeleted(undo, id, file)) {
                    continue;
                }
                filteredList.add(id);
            }
            return undoService.addUndoDeleteAssets(filteredList);
        }, "Deleting undoable assets");
    }

    /**
     * Returns true when the file must be skipped, that is, when it is null or canAssetBeDeleted
     * gives a reason string, and logs that reason.
     */
    private boolean ensureCanBeDeleted(UndoState undo, long fileId, FileObject file) {
        if (file == null) {
            Logger.error("Cannot delete file: " + fileId + ", FileObject not found");
            return true;
        }
        Either<FileObject, String> canDeleteOrMessage = canAssetBeDeleted(file, undo);
        if (canDeleteOrMessage.isRight()) {
            Logger.error("Cannot delete file: " + fileId + " message: " + canDeleteOrMessage.getRight());
            return true;
        }
        return false;
    }

    /**
     * The checks run in order and the first failure's message is returned, so a pending-deletion
     * file reports that reason even if it also has no asset. The left side holds the file only
     * when every check passes; the disk check runs last.
     */
    private Either<FileObject, String> canAssetBeDeleted(FileObject file, UndoState undo) {
        if (file == null) {
            return Either.right("file is null");
        }
        if (file.isPendingDeletion()) {
            return Either.right("File is pending deletion");
        }
        if (file.assetId == null) {
            return Either.right("No local asset for file");
        }
        if (!file.hasChecksum()) {
            return Either.right("File is missing checksum");
        }
        if (!file.hasRemoteId()) {
            return Either.right("File is missing remote id");
        }
        if (undo.undoableAssetDeletes.contains(file.id)) {
            return Either.right("File already scheduled for delete");
        }
        if (!assetStore.localFileExists(file)) {
            return Either.right("No local file exists");
        }
        return Either.left(file);
    }

    /**
     * When the file has neither an assetId nor a local path, this returns false at once without
     * touching the executor or the disk.
     */
    public AsyncResult<Boolean> localFileExists(FileObject file) {
        // Handle edge cases: null input, or file with neither assetId nor local file path details
        if (file == null || (file.assetId == null && !file.hasLocalFilePath())) {
            return AsyncResult.of(false);
        }

        return AsyncResult.onExecutor(threadPoolExecutor, () -> assetStore.localFileExists(file));
    }

    /**
     * Replaces the stored file with a copy carrying the new duration. The file passed in must not
     * be null, since its id is read to build the description.
     */
    public AsyncResult<Object> updateVideoDurationInMilliseconds(FileObject file, long durationInMilliseconds) {
        return objectStore.runTransactionOnExecutor(() -> {
            objectStore.insertObject(FileObject.withDuration(file, durationInMilliseconds));
            return null;
        }, "Updating video duration in milliseconds, ID " + file.getId());
    }

    /**
     * Selects every file the newest timeline selector returns. Activate must be dispatched before
     * Add, and both use selection id 0.
     */
    public void addEverythingToSelection() {
        FileGrouping.Grouping timelineRemoved = updateCoordinator
                .createNewestSelectorContext().select(TimelineState.allTimelineFilesSelector);
        long[] ids = new long[timelineRemoved.size()];
        int index = 0;
        for (FileObject file : timelineRemoved) {
            ids[index] = file.getId();
            index++;
        }
        stateStore.dispatch(new SelectionState.SelectionAction.Activate(0));
        stateStore.dispatch(new SelectionState.SelectionAction.Add(0, ids));
    }

    public void applyMediaTypeFilter(int filterId) {
        stateStore.dispatch(new TimelineActions.ApplyMediaTypeFilterToTimeline(filterId));
    }

    public void applyRecentsFilter(int filterId) {
        stateStore.dispatch(new TimelineActions.ApplyRecentsFilterToTimeline(filterId));
    }

    /**
     * The backend fetch runs on the pool. The diff and the store writes then run as one
     * object-store transaction, and the chain ends with the result's isComplete value, or false
     * when the fetch returned null.
     */
    public AsyncResult<Boolean> updateFastscrollerTrips() {
        return AsyncResult.onExecutor(threadPoolExecutor,
                backendChangeDownloader::getFastscrollerTrips)
                .thenAsync(tripResult ->
                        objectStore.runTransactionOnExecutor(
                                () -> handleFastscrollerTripsResult(tripResult),
                                "Updating fast-scroller trips"));
    }

    /**
     * Finds a stored trip only when every compared field is exactly equal, including the raw
     * latitude, longitude and time values; Objects.equal also matches two null names. It does a
     * linear scan and returns null when nothing matches.
     */
    private static TripObject getStoredTrip(SparseArray<StoredObject> trips, SearchApiClient.Trip tripToCompare) {
        for (StoredObject tripObject : trips.values()) {
            TripObject trip = ((TripObject) tripObject);
            if (Objects.equal(trip.name, tripToCompare.name) &&
                    trip.startTime == tripToCompare.startTime &&
                    trip.endTime == tripToCompare.endTime &&
                    trip.photoCount == tripToCompare.photoCount &&
                    trip.latitude == tripToCompare.latitude &&
                    trip.longitude == tripToCompare.longitude &&
                    trip.isHome == tripToCompare.isHome) {
                return trip;
            }
        }
        return null;
    }

    /**
     * Turns a trip result into a list of trips in which any trip crossing a month boundary is cut
     * into one part per month. Parts are counted from the account's own files, which are expected
     * newest first. A null result gives an empty list.
     */
    private List<SearchApiClient.Trip> splitTripsAcrossMonths(SearchApiClient.TripResult tripResult) {
        List<SearchApiClient.Trip> tripSplitArray = new ArrayList<>();
        if (tripResult != null) {
            FileGrouping.Grouping accountGrouping = objectStore.getAccountGrouping();
            int num_photos = accountGrouping.size();
            int fileIndex = 0;
            // Trips are sorted by start time with the newest first, to match the newest-first
            // order of the file walk.
            List<SearchApiClient.Trip> sortedTrips = tripResult.trips.stream().sorted(Comparator.comparingDouble((SearchApiClient.Trip x) -> x.startTime).reversed()).collect(Collectors.toList());

            // fileIndex is shared across all trips, so the grouping is walked only once in total
            // and each trip resumes where the previous one stopped.
            for (SearchApiClient.Trip tempTrip : sortedTrips) {
                double tripStartTime = tempTrip.startTime;
                double tripEndTime = tempTrip.endTime;
                String tripName = tempTrip.name;
                int tripCount = tempTrip.photoCount;
                boolean isHome = tempTrip.isHome;
                float latitude = tempTrip.latitude;
                float longitude = tempTrip.longitude;
                if (DateUtil.isTripAcrossMonth(tripStartTime, tripEndTime)) {
                    // Check on the dates in our collection of files
                    int curCount = 0;
                    // curStart holds the end time of the part being built, because the walk goes
                    // backwards in time. previousCreateTime holds the oldest file time seen so
                    // far.
                    double curStart = tripEndTime;
                    double previousCreateTime = tripEndTime;
                    // Trace a trip from Jan 28 to Feb 3 with files at Feb 2, Feb 1, Jan 30 and Jan
                    // 27, where DateUtil reports Jan 30 to Feb 2 as crossing a month. Feb 2 starts
                    // the part; Feb 1 raises the count to 2; Jan 30 closes part Feb 1 to Feb 2
                    // with 2 photos and opens a new one; Jan 27 closes Jan 28 to Jan 30 with 1
                    // photo.
                    while (fileIndex < num_photos) {
                        FileObject file = accountGrouping.get(fileIndex);
                        fileIndex++;
                        // Files without a remote id are not counted, matching the backend's trip
                        // counts, which can only know about uploaded files.
                        if (!file.hasRemoteId()) {
                            continue;
                        }
                        double createTime = file.creationTime;
                        // Files are walked from newest to oldest; skip any files newer than the trip.
                        if (createTime > tripEndTime) continue;
                        if (curCount < 1) {
                            // This is the very first file that is part of the trip
                            curCount++;
                            curStart = createTime;
                        } else if (createTime < tripStartTime) {
                            // We've finished this trip, move on to the next
                            SearchApiClient.Trip t = new SearchApiClient.Trip(tripName, tripStartTime, curStart, curCount, latitude, longitude, isHome);
                            tripSplitArray.add(t);
                            break;
                        } else if (DateUtil.isTripAcrossMonth(createTime, curStart)) {
                            // The file starts a new month, close the current part and start a new one
                            SearchApiClient.Trip t = new SearchApiClient.Trip(tripName, previousCreateTime, curStart, curCount, latitude, longitude, isHome);
                            tripSplitArray.add(t);
                            curStart = createTime;
                            curCount = 1;
                        } else {
                            // Count the trip photo
                            curCount++;
                        }
                        previousCreateTime = createTime;

                    }
                } else {
                    // Single month, add the full trip
                    SearchApiClient.Trip t = new SearchApiClient.Trip(tripName, tripStartTime, tripEndTime, tripCount, latitude, longitude, isHome);
                    tripSplitArray.add(t);
                }
            }
        }
        return tripSplitArray;
    }

    /**
     * Diffs the returned trips against stored trip objects: unmatched stored trips are deleted,
     * unmatched returned trips are added, and matching trips are kept as they are. It returns
     * isComplete, or false when there is no result.
     */
    private boolean handleFastscrollerTripsResult(SearchApiClient.TripResult tripResult) {
        if (tripResult == null) {
            return false;
        }
        // load the stored trips
        long[] tripIds = objectStore.getDatabase().selectObjectsOfTypeUnderParent(16, 2L);
        SparseArray<StoredObject> storedTrips = StateUtil.loadObjectMap(objectStore, tripIds, false);

        List<SearchApiClient.Trip> returnedTrips = splitTripsAcrossMonths(tripResult);
        List<SearchApiClient.Trip> tripsToAdd = new ArrayList<>();
        Set<Integer> tripsToDelete = new HashSet<>();

        // first, add all stored trip ids to a set of trips to remove
        for (int tripId : storedTrips.keys()) {
            tripsToDelete.add(tripId);
        }

        for (SearchApiClient.Trip newTrip : returnedTrips) {
            TripObject storedTrip = getStoredTrip(storedTrips, newTrip);
            if (storedTrip == null) {
                tripsToAdd.add(newTrip);
            } else {
                // The id is cast to int so that remove gets an Integer; a boxed Long would never
                // equal any key in this Set<Integer>.
                tripsToDelete.remove((int) storedTrip.id);
            }
        }

        // With nothing to change, no action is dispatched, so subscribers are not woken for an
        // identical trip list.
        if (tripsToDelete.size() == 0 && tripsToAdd.size() == 0) {
            Logger.debug("No fast-scroller trip changes");
            return tripResult.isComplete;
        }

        // copy the stored trips objects and add to or remove from them to
        // create the new trips state
        SparseArray<StoredObject> newTrips = new SparseArray<>();
        // The working copy starts from the stored map, so kept trips keep their existing object
        // instances.
        newTrips.putAll(storedTrips);

        for (int tripId : tripsToDelete) {
            objectStore.deleteObject(tripId);
            newTrips.remove(tripId);
        }

        for (SearchApiClient.Trip trip : tripsToAdd) {
            StoredObject storedTrip = TripObject.addTripToTimeline(objectStore, trip);
            newTrips.put(storedTrip.id, storedTrip);
        }

        // The map is frozen before it is dispatched into the state, the same way
        // clearFastscrollerTrips freezes its empty map.
        newTrips.freeze();
        stateStore.dispatch(new TimelineActions.SetFastScrollerTrips(newTrips));
        return tripResult.isComplete;
    }

    /**
     * The active filters are read on the caller's thread before the backend call, so the response
     * is paired with the filters that were active when the request was made.
     */
    public AsyncResult<Boolean> updateAvailableTimelineFilters() {
        ImmutableList activeFilters = updateCoordinator
                .createNewestSelectorContext().select(TimelineState.activeTimelineFiltersSelector);
        return AsyncResult.onExecutor(threadPoolExecutor, () ->
                backendChangeDownloader.getAvailableTimelineFilters(activeFilters)).then(result -> {
            SearchApiClient.TimelineFilters filters = result;
            if (filters == null) {
                return false;
            }
            // Both dispatches and the settings write share one state-store transaction. It is
            // marked successful only if nothing throws, and endTransaction always runs.
            stateStore.beginTransaction();
            try {
                stateStore.dispatch(new TimelineActions.FinishedRetrievingFilters());
                stateStore.dispatch(new TimelineActions.SetAvailableTimelineFilters(
                        filters.faces, filters.locations, activeFilters));
                // The flag is set only once, and only when the backend reports a complete result
                // that has at least one face or location.
                if (!appSettings.getBoolean("isInitialSearchProcessingComplete", false) &&
                        (filters.faces.size() > 0 || filters.locations.size() > 0) && filters.isComplete) {
                    appSettings.edit().setBoolean("isInitialSearchProcessingComplete", true).commit();
                }
                stateStore.setTransactionSuccessful();
            } finally {
                stateStore.endTransaction();
            }
            return filters.isComplete;
        });
    }

    /**
     * Three steps run in order: fetch the filtered timeline, store it, then fetch and store the
     * filters available within it. An empty filter list skips the first fetch and stores a null
     * filtered set.
     */
    public AsyncResult<Void> setActiveTimelineFilter(ImmutableList filters, CancellationToken cancellationToken) {
        return AsyncResult
                .onExecutor(threadPoolExecutor, () -> {
                    if (!filters.isEmpty()) {
                        // get the timeline remote ids that meet this filter
                        return backendChangeDownloader.getFilteredTimeline(filters);
                    }
                    return null;
                })
                .then(result -> {
                    // store the filtered timeline
                    cancellationToken.throwIfCancellationRequested();
                    stateStore.dispatch(new TimelineActions.SetFilteredTimeline((Set<UUID>) result));
                    return null;
                })
                .then(ignore -> {
                    // get the filters available for this timeline
                    return backendChangeDownloader.getAvailableTimelineFilters(filters);
                }, threadPoolExecutor)
                .then(result -> {
                    SearchApiClient.TimelineFilters filterResponse = result;
                    // FinishedRetrievingFilters is dispatched even when the response is null, so
                    // the retrieving state ends whether or not filters arrived.
                    stateStore.dispatch(new TimelineActions.FinishedRetrievingFilters());
                    if (filterResponse == null) {
                        return null;
                    }
                    stateStore.dispatch(new TimelineActions.SetAvailableTimelineFilters(
                            filterResponse.faces, filterResponse.locations, filters));
                    return null;
                });
    }

    /**
     * After the filters are cleared in the state, the available-filter list is fetched again. Any
     * failure is only logged, so callers get no result to wait on.
     */
    public void deactivateAllTimelineFilters() {
        stateStore.dispatch(new TimelineActions.DeactivateAllTimelineFilters());
        updateAvailableTimelineFilters().logException("failed to update filters");
    }

    /**
     * Resolves to a null image when there is no face id or the timeline has no remote id yet.
     * Otherwise the face is fetched and cropped to a circle, both on the pool.
     */
    public AsyncResult<Image> getThumbForFace(UUID faceId) {
        UUID timelineRemoteId = stateStore.getState().timeline.timelineRemoteId;
        if (faceId == null || timelineRemoteId == null) {
            return AsyncResult.of(null);
        }
        SearchApiClient searchApiClient = apiClientFactory.createSearchApiClient();
        return AsyncResult.onExecutor(threadPoolExecutor,
                () -> searchApiClient.getFace(timelineRemoteId, faceId))
                .then(imageLoader::loadCircular, threadPoolExecutor);
    }

    /**
     * Deletes every stored trip and dispatches a frozen empty map in the same transaction, so the
     * state and the store stay in step.
     */
    public AsyncResult<Object> clearFastscrollerTrips() {
        return objectStore.runTransactionOnExecutor(() -> {
            long[] tripIds = objectStore.getDatabase().selectObjectsOfTypeUnderParent(16, 2L);
            for (long tripId : tripIds) {
                objectStore.deleteObject(tripId);
            }
            SparseArray<StoredObject> trips = new SparseArray<>();
            trips.freeze();
            stateStore.dispatch(new TimelineActions.SetFastScrollerTrips(trips));
            return null;
        }, "Clearing fast-scroller trips");
    }

    /**
     * Collects type-11 objects under grandparent 2 that are favorite reactions not pending
     * deletion, and logs how long the load took.
     */
    private SparseArray<StoredObject> loadFavoriteReactions() {
        Stopwatch stopwatch = Stopwatch.createStarted();
        SparseArray.Builder<StoredObject> builder = SparseArray.builder();
        long[] reactionIds = objectStore.getDatabase().selectObjectsOfTypeUnderGrandparent(11, 2L);
        for (long reactionId : reactionIds) {
            ReactionObject reaction = (ReactionObject) objectStore.getObject(reactionId);
            if (reaction != null && !reaction.isPendingDeletion() &&
                    reaction.getType().equals("favorite")) {
                builder.put(reaction.parent, reaction);
            }
        }
        Logger.debug("Loading favorites took: " + stopwatch);
        return builder.build();
    }

    /**
     * The reaction is written in a transaction that has not necessarily run yet. The settings
     * check below runs right away on the calling thread, so card 121 is triggered only when the
     * user has never favorited before and the state holds no favorites yet.
     */
    public AsyncResult<Object> addFavoriteReaction(long fileId) {
        final AsyncResult<Object> result = objectStore.runTransactionOnExecutor(() -> {
            ReactionObject.addReactionToFileLocally(objectStore, fileId, "favorite");
            return null;
        }, "Adding a favorite reaction for file ID " + fileId);
        if (!appSettings.getBoolean("userHasFavoritedPhoto", false)) {
            SparseArray<StoredObject> reactions = updateCoordinator
                    .createNewestSelectorContext().select(TimelineState.favoriteReactionsSelector);
            if (reactions.isEmpty()) {
                cardService.trigger(121);
            }
            // The flag is set whether or not the card was triggered, so this check runs at most
            // once while the flag stays set.
            appSettings.edit().setBoolean("userHasFavoritedPhoto", true).commit();
        }
        return result;
    }

    public AsyncResult<Object> removeReaction(long fileId) {
        return objectStore.runTransactionOnExecutor(() -> {
            ReactionObject.removeReactionFromFile(objectStore, fileId, 3L, true);
            return null;
        }, "Removing a favorite reaction for file ID " + fileId);
    }

    /**
     * Favorites from the device library are imported only for assets that match an account file
     * that has a remote id. Each imported file gets both a favorite reaction and an
     * imported-favorite record.
     */
    public AsyncResult<Object> addFavoritePhotos() {
        return objectStore.runTransactionOnExecutor(() -> {
            List<Asset> favorites = assetStore.getFavoriteAssets();
            int numImported = 0;
            if (favorites != null) {
                for (Asset favorite : favorites) {
                    StoredObject accountFile = objectStore.getAccountFileForAssetId(favorite.getId());
                    if (accountFile != null && accountFile.hasRemoteId()) {
                        long fileObjectId = accountFile.getId();
                        ReactionObject.addReactionToFileLocally(objectStore, fileObjectId, "favorite");
                        ImportedFavoriteObject.addImportedFavorite(objectStore, fileObjectId);
                        numImported++;
                    }
                }
            }
            // Analytics are reported once per import with the total count, and only when at least
            // one photo was imported.
            if (numImported > 0) {
                Logger.info("user imports " + numImported + " favorite photos");
                backendAnalytics.importFavoritePhotos(numImported);
            }
            return null;
        }, "import favorite photos from user gallery");
    }
}
