/*
 * Holds the sync subsystem's immutable state and the reducers that derive each next state from
 * sync and object-store actions. Every reducer either returns the same instance when nothing
 * changes, or copies the fields into a Builder, replaces only what changed, and builds a new
 * SyncState whose collections are frozen and whose generation is one higher. Dirty stored objects
 * are indexed into one SparseArray per sync category by syncCategoryForObject and
 * maintainDirtyObjects, copying a category only when a change touches it. Static selectors read
 * this state, or the shared sync plan, to derive counts, progress sums and the next timeline
 * upload.
 */
package capture.lib.state;

import capture.lib.actions.ObjectActions;
import capture.lib.actions.SyncActions;
import capture.lib.logger.Logger;
import capture.lib.objectstore.ChangeSet;
import capture.lib.objectstore.StoredObject;
import capture.lib.objectstore.objects.DeviceFolderObject;
import capture.lib.objectstore.objects.FileObject;
import capture.lib.objectstore.objects.SettingObject;
import capture.lib.objectstore.objects.SyncLogObject;
import capture.lib.objectstore.objects.SyncObject;
import capture.lib.redux.CollectionSelectors;
import capture.lib.redux.ConstSelector;
import capture.lib.redux.MappingSelector;
import capture.lib.redux.MappingSelector2;
import capture.lib.redux.Reducer;
import capture.lib.redux.Selector;
import capture.lib.redux.SelectorContext;
import capture.lib.redux.SubStateSelector;
import capture.lib.state.derived.SyncSelectors;
import capture.lib.util.MathUtil;
import capture.lib.util.SafeTypeConverter;
import capture.lib.util.SparseArray;
import capture.lib.util.TimeUtil;
import capture.lib.util.async.CancellationToken;

import com.google.common.collect.ImmutableList;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class SyncState {
    /**
     * False in the default state and set true only by onInitialize; onObjectsChanged ignores all
     * changes until then.
     */
    public final boolean isInitialized;

    /**
     * Zero in the default state; each state built from a Builder is one higher than the state the
     * Builder copied, so any reducer that does not return this bumps it.
     */
    public final int generation;
    public final boolean isServiceStarted;
    public final boolean isPermanentlyStopped;

    public final boolean isAlbumUpsyncEnabled;

    /**
     * Default off.
     */
    public final boolean isEventUpsyncEnabled;

    /**
     * Time (seconds) of the last time we were in sync.
     *
     * If negative, we have not been in sync.
     */
    public final double lastInSync;

    /**
     * SyncObjects keyed by their parent field, not their own ID; onObjectsChanged puts and removes
     * entries by parent.
     */
    public final SparseArray<SyncObject> syncsByParent;

    /**
     * Map containing progress for active operations.
     */
    public final SparseArray operationProgressById;

    /**
     * The currently scheduled operations.
     */
    public final SparseArray<ScheduledOpEntry> scheduledOperationsById;

    /**
     * The number of operations currently scheduled in each category.
     */
    public final int[] scheduledOperationCountsByCategory;

    /**
     * The maximum number of operations scheduled at a time in each category.
     */
    public final int[] maxOperationCountByCategory;

    /**
     * The maximum batch size in each category.
     */
    public final int[] maxBatchSizeByCategory;

    /**
     * Always SyncCategory.COUNT slots, each frozen and never null once a state is built; unchanged
     * slots keep the same instance across states so selectors can compare them by reference.
     */
    public final SparseArray<StoredObject>[] dirtyObjectsByIdByCategory;

    /**
     * Holds job UUIDs already reported as downsynced; onJobDownsyncsCompleted copies the set
     * before adding, so an earlier state's set is left as it was.
     */
    public final Set<UUID> downsyncedJobUuids;

    /**
     * Reset to zero by a log event of type 1 and raised by one for every other event passed to
     * Builder.log.
     */
    public final int logEntriesSinceBackgroundSyncStarted;

    /**
     * Raised by one per OperationFinished action that removed at least one scheduled entry,
     * however many objects it named.
     */
    public final int finishedOperationCount;

    /**
     * Used to generate operation IDs.
     */
    public final int operationCounter;

    /**
     * Device folder objects keyed by their own id, kept in step by onObjectsChanged.
     */
    public final SparseArray<DeviceFolderObject> deviceFolders;

    public final boolean displayMobileNetworkUploadingInfoPopup;

    public final boolean isAssetScanInProgress;

    /**
     * Seven slots each in the default state; onUpdateUploadDayStats replaces both arrays wholesale
     * with the action's arrays.
     */
    public final long[] uploadSuccessCounts;
    public final long[] uploadErrorCounts;

    /**
     * Root selector for this state; every selector below is derived from it or from the sync plan.
     */
    public static final Selector<SyncState> selector = new SubStateSelector<>(State.selector, 4);

    public static final Selector operationProgressByIdSelector = new MappingSelector(selector) {
        @Override
        public Object map(Object input) {
            return map((SyncState) input);
        }

        public SparseArray map(SyncState state) {
            return state.operationProgressById;
        }
    };

    public static final Selector<SparseArray<SyncObject>> syncsByParentSelector = new MappingSelector(selector) {
        @Override
        public Object map(Object input) {
            return map((SyncState) input);
        }

        public SparseArray map(SyncState state) {
            return state.syncsByParent;
        }
    };

    public final static Selector dirtyObjectsByIdByCategorySelector = new MappingSelector(selector) {
        @Override
        public Object map(Object input) {
            return map((SyncState) input);
        }

        public SparseArray[] map(SyncState state) {
            return state.dirtyObjectsByIdByCategory;
        }
    };

    /**
     * Number of dirty objects indexed under the ALBUM category, read straight from that category's
     * slot.
     */
    public final static Selector dirtyAlbumCountSelector = MappingSelector.map(dirtyObjectsByIdByCategorySelector, input -> {
        SparseArray[] dirtyArrays = (SparseArray[])input;
        SparseArray dirtyAlbums = dirtyArrays[SyncCategory.ALBUM];
        return dirtyAlbums.size();
    });

    /**
     * True when the sync plan's timeline preparing-upload count, computed with the argument false,
     * is above zero.
     */
    public static final Selector anyPreparingNotRetrySelector = MappingSelector.map(SyncSelectors.syncPlanSelector, input -> {
        SyncSelectors.SyncPlan syncPlan = input;

        return syncPlan.calcTimelinePreparingUploadCount(false) > 0;
    });

    /**
     * Union of the timeline and album upload categories, merged by DirtyObjectsByIdSelector and
     * cached while both slots are unchanged.
     */
    public static final Selector pendingUploadFilesSelector = selectorForDirtyObjectsByIdForCategories(SyncCategory.TIMELINE_FILE_UPLOAD, SyncCategory.ALBUM_FILE_UPLOAD);

    public static final Selector pendingUploadFilesCountSelector = MappingSelector.map(SyncSelectors.syncPlanSelector, input -> {
        SyncSelectors.SyncPlan syncPlan = input;
        return syncPlan.calcTimelinePendingUploadCount();
    });

    /**
     * Counts pending uploads that are master files or have group type 0; the casts hold because
     * syncCategoryForObject only puts object type 4 into upload categories.
     */
    public static final Selector pendingUploadMasterAndNonGroupedFilesCountSelector = CollectionSelectors.sparseArraySize(
            CollectionSelectors.filter(pendingUploadFilesSelector, (key, value) ->
                    ((FileObject)value).isMaster() || ((FileObject)value).getGroupType() == 0
            )
    );

    public static final Selector<Integer> pendingOrPreparingUploadFilesCountSelector = MappingSelector.map(SyncSelectors.syncPlanSelector, input -> {
        SyncSelectors.SyncPlan syncPlan = input;
        return syncPlan.calcTimelinePendingOrPreparingUploadCount();
    });

    public static final Selector pendingOrPreparingUploadMasterAndNonGroupedFilesCountSelector = MappingSelector.map(SyncSelectors.syncPlanSelector, input -> {
        SyncSelectors.SyncPlan syncPlan = input;
        return syncPlan.calcMasterTimelinePendingOrPreparingUploadCount();
    });

    public static final Selector pendingProcessingFilesCountSelector = MappingSelector.map(SyncSelectors.syncPlanSelector, input -> {
        SyncSelectors.SyncPlan syncPlan = input;
        return syncPlan.calcTimelinePendingProcessingCount();
    });

    public static final Selector pendingDownloadFilesSelector = selectorForDirtyObjectsByIdForCategories(SyncCategory.TIMELINE_FILE_DOWNLOAD, SyncCategory.ALBUM_FILE_DOWNLOAD);

    public static final Selector<Integer> pendingDownloadFilesCountSelector = CollectionSelectors.sparseArraySize(pendingDownloadFilesSelector);

    /**
     * Same filter as the upload count, applied to the merged timeline and album download
     * categories.
     */
    public static final Selector<Integer> pendingMasterAndNonGroupedDownloadFilesCountSelector = CollectionSelectors.sparseArraySize(
            CollectionSelectors.filter(pendingDownloadFilesSelector, (key, value) ->
                    ((FileObject)value).isMaster() || ((FileObject)value).getGroupType() == 0
            )
    );

    public static final Selector hasPendingOperationsSelector = MappingSelector.map(SyncSelectors.syncPlanSelector, input -> {
        SyncSelectors.SyncPlan syncPlan = input;

        return syncPlan.hasPendingDownloadOrUploadOperations();
    });


    public static final Selector hasActiveOrScheduledDownloadOrUploadOperationsSelector = MappingSelector.map(SyncSelectors.syncPlanSelector, input -> {
        SyncSelectors.SyncPlan syncPlan = input;

        return syncPlan.hasActiveOrScheduledDownloadOrUploadOperations();
    });

    public final static Selector countLogEntriesSinceBackgroundSyncStartedSelector = MappingSelector.map(selector, input -> {
        SyncState syncState = input;
        return syncState.logEntriesSinceBackgroundSyncStarted;
    });

    /**
     * Converts lastInSync into days ago; lastInSync is the time of the last sync or of
     * initialization with nothing synced.
     */
    public final static Selector daysSinceQueueWasEmptySelector = MappingSelector.map(selector, input -> {
        SyncState syncState = input;
        return TimeUtil.daysAgo(syncState.lastInSync);
    });

    /**
     * Sum of download progress for pending download objects.
     */
    public final static Selector<Double> activeDownloadProgressSelector = new MappingSelector2(operationProgressByIdSelector, pendingDownloadFilesSelector) {
        @Override
        public Object map(Object operationProgressById, Object pendingDownloads) {
            return map((SparseArray) operationProgressById, (SparseArray) pendingDownloads);
        }

        public Double map(SparseArray operationProgressById, SparseArray pendingDownloads) {
            double active = 0;
            for (SparseArray.Entry entry : (Iterable<SparseArray.Entry>) operationProgressById.entries()) {
                if (pendingDownloads.containsKey(entry.key)) {
                    active += (double) entry.value;
                }
            }
            return active;
        }
    };


    /**
     * Keeps only the progress entries whose object ID is in the timeline upload category, so the
     * sum below covers timeline uploads alone.
     */
    private static final Selector timelineUploadProgressByIdSelector = CollectionSelectors.filter(operationProgressByIdSelector, selectorForDirtyObjectsByIdForCategory(SyncCategory.TIMELINE_FILE_UPLOAD), (key, value, select2) -> {
        return ((SparseArray)select2).containsKey(key);
    });

    /**
     * Sums the filtered progress values starting from 0.0, giving 0.0 when no timeline upload has
     * reported progress.
     */
    public final static Selector activeTimelineUploadProgressSelector = CollectionSelectors.reduce(timelineUploadProgressByIdSelector, 0.0, (key, value, previousValue) -> {
        return (double) previousValue + (double) value;
    });

    /**
     * Picks the scheduled timeline upload to report: the one with the highest progress if any has
     * progress above zero, otherwise the highest object ID. With entries 10 (no progress), 12
     * (0.4) and 15 (no progress) it returns 12; with no progress anywhere it returns 15; with no
     * timeline upload scheduled it returns -1.
     */
    public final static Selector nextScheduledTimelineUploadSelector = MappingSelector.map(selector, input -> {
        SyncState syncState = input;

        long maxOperationId = -1;

        long maxProgressObjectId = -1;
        double maxProgress = 0.0;

        for (SparseArray.Entry entry : syncState.scheduledOperationsById.entries()) {
            ScheduledOpEntry opEntry = (ScheduledOpEntry) entry.value;

            if (opEntry.syncCategory != SyncCategory.TIMELINE_FILE_UPLOAD) {
                continue;
            }

            // Objects with no progress entry read as 0.0, so they never beat the running maximum
            // and only count toward the highest-ID fallback.
            double progress = SafeTypeConverter.toDouble(syncState.operationProgressById.get(entry.key), 0.0);
            if (progress > maxProgress) {
                maxProgressObjectId = entry.key;
                maxProgress = progress;
            }

            if (entry.key > maxOperationId) {
                maxOperationId = entry.key;
            }
        }

        return maxProgress > 0 ? maxProgressObjectId : maxOperationId;
    });


    public final static Selector allDeviceFoldersSelector = new MappingSelector(selector) {
        @Override
        public Object map(Object input) {
            return map((SyncState) input);
        }

        public SparseArray map(SyncState state) {
            return state.deviceFolders;
        }
    };

    public final static Selector displayMobileNetworkUploadingInfoPopupSelector = new MappingSelector(selector) {
        @Override
        public Object map(Object input) {
            return map((SyncState) input);
        }

        public Boolean map(SyncState state) {
            return state.displayMobileNetworkUploadingInfoPopup;
        }
    };

    /**
     * Default state before any action: album upsync on, event upsync off, never in sync (-1),
     * empty immutable collections and every dirty category holding an empty frozen array.
     */
    public SyncState() {
        isInitialized = false;

        generation = 0;
        isServiceStarted = false;
        isPermanentlyStopped = false;
        isAlbumUpsyncEnabled = true;
        isEventUpsyncEnabled = false;
        lastInSync = -1;
        syncsByParent = SparseArray.of();
        operationProgressById = SparseArray.of();
        scheduledOperationsById = SparseArray.of();
        scheduledOperationCountsByCategory = new int[SyncCategory.COUNT];
        maxOperationCountByCategory = new int[SyncCategory.COUNT];
        maxBatchSizeByCategory = new int[SyncCategory.COUNT];
        // Passing null makes freezeDirtyArrays allocate all COUNT slots, each set to the shared
        // empty immutable array.
        dirtyObjectsByIdByCategory = freezeDirtyArrays(null);
        downsyncedJobUuids = new HashSet<>();
        logEntriesSinceBackgroundSyncStarted = 0;

        finishedOperationCount = 0;
        operationCounter = 0;

        deviceFolders = new SparseArray();
        uploadSuccessCounts = new long[7];
        uploadErrorCounts = new long[7];

        displayMobileNetworkUploadingInfoPopup = false;

        isAssetScanInProgress = false;
    }

    /**
     * Builds the next state from a Builder; SparseArray fields are frozen here, so a reducer may
     * mutate its own copies only until this constructor runs.
     */
    public SyncState(Builder builder) {
        generation = builder.generation + 1;
        isInitialized = builder.isInitialized;
        isServiceStarted = builder.isServiceStarted;
        isPermanentlyStopped = builder.isPermanentlyStopped;
        isAlbumUpsyncEnabled = builder.isAlbumUpsyncEnabled;
        isEventUpsyncEnabled = builder.isEventUpsyncEnabled;
        lastInSync = builder.lastInSync;
        syncsByParent = builder.syncsByParent.freeze();
        operationProgressById = builder.operationProgressById.freeze();
        scheduledOperationsById = builder.scheduledOperationsById.freeze();
        // The int and long arrays are taken by reference, not copied or frozen, so reducers must
        // assign new arrays rather than write into these.
        scheduledOperationCountsByCategory = builder.scheduledOperationCountsByCategory;
        maxOperationCountByCategory = builder.maxOperationCountByCategory;
        maxBatchSizeByCategory = builder.maxBatchSizeByCategory;
        // freezeDirtyArrays freezes the builder's array in place and fills any empty slot, so the
        // builder's array object becomes this state's.
        dirtyObjectsByIdByCategory = freezeDirtyArrays(builder.dirtyObjectsByIdByCategory);
        downsyncedJobUuids = builder.downsyncedJobUuids;
        logEntriesSinceBackgroundSyncStarted = builder.logEntriesSinceBackgroundSyncStarted;

        finishedOperationCount = builder.finishedOperationCount;
        operationCounter = builder.operationCounter;

        deviceFolders = builder.deviceFolders.freeze();
        uploadSuccessCounts = builder.uploadSuccessCounts;
        uploadErrorCounts = builder.uploadErrorCounts;

        displayMobileNetworkUploadingInfoPopup = builder.displayMobileNetworkUploadingInfoPopup;

        isAssetScanInProgress = builder.isAssetScanInProgress;
    }

    @Reducer
    public SyncState onInitialize(SyncActions.Initialize actions) {
        Builder builder = new Builder(this);
        builder.isInitialized = true;
        builder.syncsByParent = actions.syncsByParent;
        builder.dirtyObjectsByIdByCategory = actions.dirtyObjectsByIdByCategory;
        builder.maxOperationCountByCategory = actions.maxOperationCountByCategory;
        builder.maxBatchSizeByCategory = actions.maxBatchSizeByCategory;

        builder.deviceFolders = actions.deviceFolders;
        builder.isEventUpsyncEnabled = actions.isEventUpsyncEnabled;

        // Reads the new syncsByParent from the action, so an account with no SyncObjects and no
        // earlier sync time is counted as in sync from now.
        if (lastInSync < 0 && builder.syncsByParent.isEmpty()) {
            // Never in sync and nothing synced yet, so count as in sync from now.
            builder.lastInSync = TimeUtil.currentTimeSeconds();
        }

        return new SyncState(builder);
    }

    @Reducer
    public SyncState onObjectsChanged(ObjectActions.ObjectsChanged action) {
        if (!isInitialized) {
            // Currently useless on before initialized.
            return this;
        }

        boolean anyChange = false;
        SparseArray[] dirtyArrays = null;
        SparseArray syncsByParentTemp = null;
        SparseArray deviceFoldersTemp = null;
        final Builder builder = new Builder(this);
        for (ChangeSet.Change change : action.changes) {
            // Copies any touched category array into dirtyArrays on first use; untouched slots
            // stay null until the loop ends.
            dirtyArrays = maintainDirtyObjects(change, dirtyObjectsByIdByCategory, dirtyArrays);

            // Changes to object type 8 keep syncsByParent in step; a deletion has only the before
            // object, so its parent is used as the key.
            if (change.getObjectType() == 8) {
                if (syncsByParentTemp == null) {
                    syncsByParentTemp = new SparseArray(syncsByParent);
                }

                if (change.after != null) {
                    syncsByParentTemp.put(change.after.parent, (SyncObject)change.after);
                } else {
                    syncsByParentTemp.remove(change.before.parent);
                }
                anyChange = true;
            }

            // Logs only the transition from clean to dirty, so an object that stays dirty across
            // several changes is logged once; type 4 objects log event 3 and all others event 4.
            if (change.isDirtyAfter() && !change.isDirtyBefore()) {
                anyChange = true;

                if (change.getObjectType() == 4) {
                    builder.log(SyncLogObject.logEvent(3, change.getObjectId()));
                } else {
                    builder.log(SyncLogObject.logEvent(4, change.getObjectId()));
                }
            }

            // Changes to object type 17 keep deviceFolders in step, keyed by id, with deletions
            // read from the before object.
            if (change.getObjectType() == 17) {
                if (deviceFoldersTemp == null) {
                    deviceFoldersTemp = new SparseArray(deviceFolders);
                }

                if (change.after != null) {
                    deviceFoldersTemp.put(change.after.id, (DeviceFolderObject)change.after);
                } else {
                    deviceFoldersTemp.remove(change.before.id);
                }
            }

            // Only setting 1460 drives isEventUpsyncEnabled. Deleting it turns the flag off.
            if (change.getObjectType() == 9 && change.getObjectId() == 1460L) {
                StoredObject settingObj = change.after;
                if (settingObj == null) {
                    builder.isEventUpsyncEnabled = false;
                } else {
                    builder.isEventUpsyncEnabled = SettingObject.getBoolean((SettingObject) settingObj, false);
                }
                anyChange = true;
            }
        }
        if (syncsByParentTemp != null) {
            builder.syncsByParent = syncsByParentTemp;
            anyChange = true;
        }

        if (dirtyArrays != null) {
            // Slots left null were not touched by any change, so they reuse the previous frozen
            // array and keep their identity for the selector cache checks.
            for (int i = 0; i < SyncCategory.COUNT; i++) {
                if (dirtyArrays[i] == null) {
                    // Use the old immutable collection.
                    dirtyArrays[i] = dirtyObjectsByIdByCategory[i];
                }
            }
            builder.dirtyObjectsByIdByCategory = dirtyArrays;
            anyChange = true;
        }

        if (deviceFoldersTemp != null) {
            builder.deviceFolders = deviceFoldersTemp;
            anyChange = true;
        }

        // Returning the same instance keeps the generation unchanged when the batch touched
        // nothing this state tracks.
        if (!anyChange) {
            return this;
        }

        return new SyncState(builder);
    }

    @Reducer
    public SyncState onScheduleOperation(SyncActions.ScheduleOperation action) {
        // Copies the schedule first because the previous state's map is frozen and must stay
        // unchanged.
        SparseArray scheduledOperationsById = new SparseArray(this.scheduledOperationsById);

        for (long objectId : action.objectIds) {
            ScheduledOpEntry existingOp = (ScheduledOpEntry)scheduledOperationsById.get(objectId);
            if (existingOp != null) {
                // Should not happen; cancel the existing operation before replacing it.
                Logger.warning("Operation already scheduled for object ID: " + String.valueOf(objectId) + ", category: " + String.valueOf(existingOp.syncCategory));
                existingOp.ct.cancel();
            }
            scheduledOperationsById.put(objectId, new ScheduledOpEntry(action.category, this.operationCounter, objectId, action.ct));
        }

        Builder builder = new Builder(this);
        builder.scheduledOperationsById = scheduledOperationsById;

        // Counts are recomputed from the whole new schedule instead of incremented, so a replaced
        // entry is not counted twice.
        builder.scheduledOperationCountsByCategory = calcOperationCategoryCounts(scheduledOperationsById);

        for (long objectId : action.objectIds) {
            builder.log(SyncLogObject.logEvent(5, objectId));
        }

        // Raised once per action, not per object, so every object in the batch shares the same
        // operation ID.
        builder.operationCounter = this.operationCounter + 1;

        return new SyncState(builder);
    }

    @Reducer
    public SyncState onClearOperationProgress(SyncActions.ClearOperationProgress action) {
        SparseArray operationProgressById = null;

        for (long objectId : action.objectIds) {
            if (this.operationProgressById.containsKey(objectId)) {
                if (operationProgressById == null) {
                    operationProgressById = new SparseArray(this.operationProgressById);
                }
                operationProgressById.remove(objectId);
            }
        }


        if (operationProgressById == null) {
            return this;
        }

        Builder builder = new Builder(this);
        builder.operationProgressById = operationProgressById;

        return new SyncState(builder);
    }

    @Reducer
    public SyncState onResetOperationProgress(SyncActions.ResetOperationProgress action) {
        SparseArray operationProgressById = null;

        for (long objectId : action.objectIds) {
            if (this.operationProgressById.containsKey(objectId)) {
                if (operationProgressById == null) {
                    operationProgressById = new SparseArray(this.operationProgressById);
                }
                operationProgressById.put(objectId, 0.0);
            }
        }


        if (operationProgressById == null) {
            return this;
        }

        Builder builder = new Builder(this);
        builder.operationProgressById = operationProgressById;

        return new SyncState(builder);
    }

    @Reducer
    public SyncState onOperationFinished(SyncActions.OperationFinished action) {
        SparseArray scheduledOperationsById = null;
        for (long objectId : action.objectIds) {
            if (this.scheduledOperationsById.containsKey(objectId)) {
                if (scheduledOperationsById == null) {
                    scheduledOperationsById = new SparseArray(this.scheduledOperationsById);
                }
                scheduledOperationsById.remove(objectId);
            }
        }

        if (scheduledOperationsById == null) {
            return this;
        }

        int[] scheduledOperationCountsByCategory = calcOperationCategoryCounts(scheduledOperationsById);

        Builder builder = new Builder(this);
        builder.scheduledOperationsById = scheduledOperationsById;
        builder.scheduledOperationCountsByCategory = scheduledOperationCountsByCategory;

        // Error 0 logs event 6 for each object ID in the action and any other error logs event 8;
        // IDs that were not scheduled are logged too.
        if (action.error == 0) {
            for (long objectId : action.objectIds) {
                builder.log(SyncLogObject.logEvent(6, objectId));
            }
        } else {
            for (long objectId : action.objectIds) {
                builder.log(SyncLogObject.logEvent(8, objectId));
            }
        }

        builder.finishedOperationCount += 1;

        return new SyncState(builder);
    }

    /**
     * Counts distinct operation IDs per category. Entries are first folded into a map from
     * operationId to category, so a batch of three objects sharing operationId 5 in category 11,
     * plus one object with operationId 6 in category 11, gives a count of 2 for category 11. It
     * throws when one operationId appears under two categories.
     */
    private static int[] calcOperationCategoryCounts(SparseArray scheduledOperations) {
        // WARNING: Assumes that a single operation is not dispatched across multiple categories.
        SparseArray scheduledOperationIdsByOperationId = new SparseArray();
        for (ScheduledOpEntry opEntry : (Iterable<ScheduledOpEntry>)scheduledOperations.values()) {
            Integer syncCategory = (Integer)scheduledOperationIdsByOperationId.get(opEntry.operationId);
            if (syncCategory == null) {
                scheduledOperationIdsByOperationId.put(opEntry.operationId, opEntry.syncCategory);
            } else if (syncCategory != opEntry.syncCategory) {
                throw new RuntimeException("same operation across multiple categories");
            }
        }

        int[] scheduledOperationCountsByCategory = new int[SyncCategory.COUNT];
        for (SparseArray.Entry entry : (Iterable<SparseArray.Entry>) scheduledOperationIdsByOperationId.entries()) {
            scheduledOperationCountsByCategory[(Integer)entry.value] += 1;
        }

        return scheduledOperationCountsByCategory;
    }

    @Reducer
    public SyncState onUpdateOperationProgress(SyncActions.UpdateOperationProgress action) {
        // A missing entry reads as -1, so the first report for an object, for example 0.0, differs
        // from it and is stored.
        double progress = SafeTypeConverter.toDouble(operationProgressById.get(action.objectId), -1);
        if (MathUtil.equals(progress, action.progress)) {
            return this;
        }

        Builder builder = new Builder(this);
        builder.operationProgressById = new SparseArray(this.operationProgressById);
        builder.operationProgressById.put(action.objectId, action.progress);

        return new SyncState(builder);
    }

    @Reducer
    public SyncState onJobDownsyncsCompleted(SyncActions.JobDownsyncsCompleted action) {
        Set<UUID> downsyncedJobUUIDs = new HashSet<>(downsyncedJobUuids);
        boolean anyChange = false;
        for (UUID jobUuid : (ImmutableList<UUID>) action.completedUuids) {
            if (!downsyncedJobUUIDs.contains(jobUuid)) {
                anyChange = true;
                downsyncedJobUUIDs.add(jobUuid);
            }
        }

        if (!anyChange && !action.jobWasChanged) {
            return this;
        }

        Builder builder = new Builder(this);
        if (anyChange) {
            // The copied set is assigned only when it gained a UUID; otherwise the builder keeps
            // the previous state's set.
            builder.downsyncedJobUuids = downsyncedJobUUIDs;
        }
        if (action.jobWasChanged) {
            builder.lastInSync = TimeUtil.currentTimeSeconds();

            builder.log(SyncLogObject.logEvent(7));
        }

        return new SyncState(builder);
    }

    @Reducer
    public SyncState onSetAlbumUpsyncEnabled(SyncActions.SetAlbumUpsyncEnabled action) {
        if (action.isAlbumUpsyncEnabled == isAlbumUpsyncEnabled) {
            return this;
        }

        Builder builder = new Builder(this);
        builder.isAlbumUpsyncEnabled = action.isAlbumUpsyncEnabled;

        return new SyncState(builder);
    }

    @Reducer
    public SyncState onSetEventUpsyncEnabled(SyncActions.SetEventUpsyncEnabled action) {
        if (action.isEventUpsyncEnabled == isEventUpsyncEnabled) {
            return this;
        }

        Builder builder = new Builder(this);
        builder.isEventUpsyncEnabled = action.isEventUpsyncEnabled;

        return new SyncState(builder);
    }

    @Reducer
    public SyncState onUpdateUploadDayStats(SyncActions.UpdateUploadDayStats action) {
        Builder builder = new Builder(this);
        builder.uploadSuccessCounts = action.successCounts;
        builder.uploadErrorCounts = action.errorCounts;
        return new SyncState(builder);
    }

    @Reducer
    public SyncState onServiceWasStarted(SyncActions.ServiceWasStarted action) {
        if (isServiceStarted) {
            return this;
        }

        Builder builder = new Builder(this);
        builder.isServiceStarted = true;

        return new SyncState(builder);
    }

    @Reducer
    public SyncState onStopSyncPermanently(SyncActions.StopSyncPermanently action) {
        if (isPermanentlyStopped) {
            return this;
        }

        Builder builder = new Builder(this);
        builder.isPermanentlyStopped = true;

        builder.log(SyncLogObject.logEvent(9));

        return new SyncState(builder);
    }

    @Reducer
    public SyncState onBackgroundUploadStarted(SyncActions.BackgroundSyncStarted action) {
        Builder builder = new Builder(this);
        builder.log(SyncLogObject.logEvent(1));
        return new SyncState(builder);
    }

    @Reducer
    public SyncState onDisplayMobileNetworkUploadingInfoPopup(SyncActions.DisplayMobileNetworkUploadingInfoPopup action) {
        if (displayMobileNetworkUploadingInfoPopup) {
            return this;
        }

        Builder builder = new Builder(this);
        builder.displayMobileNetworkUploadingInfoPopup = true;
        return new SyncState(builder);
    }

    @Reducer
    public SyncState onDontDisplayMobileNetworkUploadingInfoPopup(SyncActions.DontDisplayMobileNetworkUploadingInfoPopup action) {
        if (!displayMobileNetworkUploadingInfoPopup) {
            return this;
        }

        Builder builder = new Builder(this);
        builder.displayMobileNetworkUploadingInfoPopup = false;
        return new SyncState(builder);
    }

    @Reducer
    public SyncState onSetAssetScanInProgress(SyncActions.SetAssetScanInProgress action) {
        if (action.isAssetScanInProgress == isAssetScanInProgress) {
            return this;
        }

        Builder builder = new Builder(this);
        builder.isAssetScanInProgress = action.isAssetScanInProgress;
        return new SyncState(builder);
    }

    /**
     * Maps a stored object to the one sync category it needs work in, or -1 for none. Null and
     * clean objects always get -1. A type 4 file is checked in order: pending creation, then
     * pending download, then pending deletion, then a grouping change. A dirty file with parent 2,
     * pending creation, a checksum and dedup not done gives TIMELINE_FILE_DEDUP (9).
     */
    public static int syncCategoryForObject(StoredObject obj) {
        if (obj == null || !obj.isDirty()) {
            return -1;
        }

        switch (obj.getObjectType()) {
            case 3:
                return SyncCategory.ALBUM;

            case 5:  // Fall through.
            case 11: {
                return SyncCategory.COMMENT_OR_REACTION;
            }

            case 15: {
                return SyncCategory.SERVICE_MESSAGES;
            }

            case 18: {
                return SyncCategory.EVENTS;
            }

            case 4: {
                FileObject file = (FileObject) obj;

                // Files with parent 2 go to the TIMELINE categories and every other file to the
                // matching ALBUM category.
                boolean isTimelineFile = file.parent == 2L;

                // A file pending creation moves through checksum, then dedup, then upload, so each
                // step is indexed only once the step before it is complete.
                if (file.isPendingCreation()) {
                    if (file.isBlacklisted()) {
                        return -1;
                    }

                    // Files above 8 GiB are not uploaded.
                    if (file.getSize() > 8589934592L) {
                        return -1;
                    }

                    if (!file.hasChecksum()) {
                        if (isTimelineFile) {
                            return SyncCategory.TIMELINE_FILE_CHECKSUM;
                        } else {
                            return SyncCategory.ALBUM_FILE_CHECKSUM;
                        }
                    }

                    if (!file.isDedupDone()) {
                        if (isTimelineFile) {
                            return SyncCategory.TIMELINE_FILE_DEDUP;
                        } else {
                            return SyncCategory.ALBUM_FILE_DEDUP;
                        }
                    }

                    if (isTimelineFile) {
                        return SyncCategory.TIMELINE_FILE_UPLOAD;
                    } else {
                        return SyncCategory.ALBUM_FILE_UPLOAD;
                    }
                }

                if (file.isPendingDownload()) {
                    if (isTimelineFile) {
                        return SyncCategory.TIMELINE_FILE_DOWNLOAD;
                    } else {
                        return SyncCategory.ALBUM_FILE_DOWNLOAD;
                    }
                }

                if (file.isPendingDeletion()) {
                    if (isTimelineFile) {
                        return SyncCategory.TIMELINE_FILE_DELETE;
                    } else {
                        return SyncCategory.ALBUM_FILE_DELETE;
                    }
                }

                // Grouping changes are indexed only for a non-zero group type; a file that changes
                // back to group type 0 gets no category.
                if (file.hasGroupingChanged() && file.getGroupType() != 0) {
                    return SyncCategory.FILE_PROPERTY;
                }

                return -1;
            }

            case 7: {
                // Object type 7 is indexed only for id 3; every other object of that type returns
                // -1.
                if (obj.id == 3L) {
                    return SyncCategory.ACCOUNT_OWNER_NAME;
                }

                return -1;
            }
        }

        return -1;
    }

    /**
     * Makes sure newDirtyArrays has a writable array for one category and returns the array, which
     * may be newly allocated. Negative categories leave it untouched.
     */
    private static SparseArray[] ensureNewArrayExistsForCategory(int syncCategory, SparseArray[] prevDirtyArrays, SparseArray[] newDirtyArrays) {
        if (syncCategory < 0) {
            return newDirtyArrays;
        }

        // The outer array is allocated on the first touched category, so a batch that touches
        // nothing keeps it null and its caller can tell nothing changed.
        if (newDirtyArrays == null) {
            newDirtyArrays = new SparseArray[SyncCategory.COUNT];
        }

        if (newDirtyArrays[syncCategory] == null) {
            SparseArray newDirtyArray = null;
            // Start from a copy of the previous array, if any.
            if (prevDirtyArrays != null) {
                SparseArray prevDirtyArray = prevDirtyArrays[syncCategory];
                // An empty previous array gives a fresh array rather than a copy, which costs the
                // same; either way the previous frozen array is never written to.
                if (prevDirtyArray != null && !prevDirtyArray.isEmpty()) {
                    newDirtyArray = new SparseArray(prevDirtyArrays[syncCategory]);
                }
            }

            if (newDirtyArray == null) {
                newDirtyArray = new SparseArray();
            }

            newDirtyArrays[syncCategory] = newDirtyArray;
        }

        return newDirtyArrays;
    }

    /**
     * Update indexing of change in dirtyObjectsByIdByCategory.
     */
    public static SparseArray[] maintainDirtyObjects(ChangeSet.Change change, SparseArray[] prevDirtyArrays, SparseArray[] newDirtyArrays) {
        // Works out the object's category before and after the change, then moves its index entry.
        // A file going from checksum (8) to dedup (9) is removed from 8 and put into 9; an object
        // that becomes clean has new category -1 and is only removed.
        int oldSyncCategory = syncCategoryForObject(change.before);
        int newSyncCategory = syncCategoryForObject(change.after);

        StoredObject obj = change.getObject();

        // Removal is skipped when the category stays the same, because the put below replaces the
        // entry under the same id.
        if (oldSyncCategory >= 0 && oldSyncCategory != newSyncCategory) {
            newDirtyArrays = ensureNewArrayExistsForCategory(oldSyncCategory, prevDirtyArrays, newDirtyArrays);
            newDirtyArrays[oldSyncCategory].remove(obj.id);
        }

        if (newSyncCategory >= 0) {
            newDirtyArrays = ensureNewArrayExistsForCategory(newSyncCategory, prevDirtyArrays, newDirtyArrays);
            newDirtyArrays[newSyncCategory].put(obj.id, obj);
        }

        return newDirtyArrays;
    }

    /**
     * Add the object to its category in the dirty arrays, if it has one.
     */
    public static SparseArray[] addDirtyObject(StoredObject obj, SparseArray[] newDirtyArrays) {
        // Passes null as the previous arrays, so each touched category starts empty and the caller
        // accumulates into arrays it owns.
        int newSyncCategory = syncCategoryForObject(obj);

        if (newSyncCategory >= 0) {
            newDirtyArrays = ensureNewArrayExistsForCategory(newSyncCategory, null, newDirtyArrays);
            newDirtyArrays[newSyncCategory].put(obj.id, obj);
        }

        return newDirtyArrays;
    }

    /**
     * Freezes each category array in place and returns the same outer array, filling null slots
     * with the shared empty immutable array. A null input gets a new outer array of COUNT slots.
     */
    public static SparseArray[] freezeDirtyArrays(SparseArray[] dirtyArrays) {
        if (dirtyArrays == null) {
            // Was empty, so prepare default dirty arrays.
            dirtyArrays = new SparseArray[SyncCategory.COUNT];
        }

        for (int i = 0; i < SyncCategory.COUNT; i++) {
            if (dirtyArrays[i] == null) {
                // Use immutable empty instance.
                dirtyArrays[i] = SparseArray.of();
            } else {
                dirtyArrays[i].freeze();
            }
        }

        return dirtyArrays;
    }

    /**
     * Category indexes used for every per-category array in this file; each value must stay below
     * COUNT, and COUNT sizes those arrays.
     */
    public interface SyncCategory {

        int ACCOUNT_OWNER_NAME = 0;

        int ALBUM = 1;

        int COMMENT_OR_REACTION = 2;

        int ALBUM_FILE_CHECKSUM = 3;
        int ALBUM_FILE_DEDUP = 4;
        int ALBUM_FILE_DELETE = 5;

        int ALBUM_FILE_UPLOAD = 6;

        int ALBUM_FILE_DOWNLOAD = 7;

        int TIMELINE_FILE_CHECKSUM = 8;
        int TIMELINE_FILE_DEDUP = 9;
        int TIMELINE_FILE_DELETE = 10;
        int TIMELINE_FILE_UPLOAD = 11;
        int TIMELINE_FILE_DOWNLOAD = 12;

        int FILE_PROPERTY = 13;

        int SERVICE_MESSAGES = 14;

        int EVENTS = 15;

        int COUNT = 16;

    }

    /**
     * Copies each of the COUNT category slots into a new array and freezes the copy, leaving the
     * old arrays untouched.
     */
    public static SparseArray[] cloneDirtyArrays(SparseArray[] old) {
        SparseArray[] out = new SparseArray[SyncCategory.COUNT];
        for (int i = 0; i < out.length; i++) {
            out[i] = new SparseArray(old[i]).freeze();
        }
        return out;
    }

    /**
     * Builds a selector that merges the dirty objects of several categories, for example the
     * timeline and album upload categories.
     */
    public static <T extends StoredObject> Selector selectorForDirtyObjectsByIdForCategories(int... syncCategories) {
        return new DirtyObjectsByIdSelector(
                syncCategories
        );
    }

    /**
     * Selects the dirty objects for a single category.
     */
    public static <T extends StoredObject> Selector selectorForDirtyObjectsByIdForCategory(int syncCategory) {
        // Pairs the dirty arrays with a constant category selector and returns that category's
        // slot itself, so the result changes identity only when that slot is replaced.
        return MappingSelector.map(dirtyObjectsByIdByCategorySelector, ConstSelector.constant(syncCategory), (input1, input2) -> {
            return ((SparseArray[])input1)[(int)input2];
        });
    }

    /**
     * Selector over the union of several categories' dirty arrays. Its equality and hash depend
     * only on the sorted category list, so selectors built for the same categories in any order
     * are equal.
     */
    private static final class DirtyObjectsByIdSelector<T extends StoredObject> implements Selector {
        private final int[] categories;
        private final int hash;

        DirtyObjectsByIdSelector(int[] categories) {
            // Sorting first makes the hash and Arrays.equals ignore the order the categories were
            // given in.
            Arrays.sort(categories);
            this.categories = categories;
            // Starts at 203 plus the class hash, then folds in each sorted category; for {6, 11}
            // the result is ((203 + classHash) * 29 + 6) * 29 + 11.
            int hash = 203;
            hash += DirtyObjectsByIdSelector.class.hashCode();
            for (int category : categories) {
                hash = hash * 29 + Integer.valueOf(category).hashCode();
            }

            this.hash = hash;
        }

        @Override
        public SparseArray selectDerivedState(SelectorContext ctx) {
            SparseArray cachedResult = (SparseArray) ctx.selectPrev(this);

            SparseArray[] newDirtyArrays = (SparseArray[]) ctx.select(dirtyObjectsByIdByCategorySelector);
            SparseArray[] oldDirtyArrays = (SparseArray[]) ctx.selectPrev(dirtyObjectsByIdByCategorySelector);

            if (cachedResult != null) {
                if (oldDirtyArrays == newDirtyArrays) {
                    return cachedResult;
                }
                boolean isEqual = true;
                for (int category : categories) {
                    if (oldDirtyArrays[category] != newDirtyArrays[category]) {
                        isEqual = false;
                        break;
                    }
                }
                if (isEqual) {
                    return cachedResult;
                }
            }

            // With one category the slot is returned as is, without copying.
            if (categories.length == 1) {
                return newDirtyArrays[categories[0]];
            }

            // Merge the objects of all categories.
            SparseArray out = new SparseArray();
            for (int category : categories) {
                out.putAll(newDirtyArrays[category]);
            }

            // The merged array is frozen before it is handed out, matching the frozen
            // single-category slots.
            return out.freeze();
        }

        @Override
        public int hashCode() {
            return hash;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof DirtyObjectsByIdSelector)) {
                return false;
            }

            DirtyObjectsByIdSelector o = (DirtyObjectsByIdSelector) other;
            // The cached hash is compared first as a cheap check before the full category
            // comparison.
            return hash == o.hash && Arrays.equals(categories, o.categories);
        }
    }

    /**
     * Adds up the double values of an array, giving 0.0 for null or empty input.
     */
    private static double sum(SparseArray array) {
        double sum = 0.0;
        if (array == null || array.size() < 1) {
            return sum;
        }
        for (Object entry : array.values()) {
            double value = (double) entry;
            sum += value;
        }

        return sum;
    }

    /**
     * One object's entry in the schedule: its category, the operation ID shared by its batch, and
     * the token onScheduleOperation cancels if the object is scheduled again.
     */
    public static class ScheduledOpEntry {
        public final int syncCategory;
        public final int operationId;
        public final long objectId;
        public final CancellationToken ct;

        public ScheduledOpEntry(int syncCategory, int operationId, long objectId, CancellationToken ct) {
            this.syncCategory = syncCategory;
            this.operationId = operationId;
            this.objectId = objectId;
            this.ct = ct;
        }
    }

    /**
     * Mutable copy of a SyncState used by reducers. Its collection fields start out pointing at
     * the state's frozen collections, so a reducer must assign a new copy before changing one.
     */
    public static final class Builder {
        /**
         * Final and copied from the source state; the SyncState constructor adds one to it.
         */
        public final int generation;

        public boolean isInitialized;

        public boolean isServiceStarted;
        public boolean isPermanentlyStopped;

        public boolean isAlbumUpsyncEnabled;

        public boolean isEventUpsyncEnabled;

        public double lastInSync;

        public SparseArray syncsByParent;

        public SparseArray operationProgressById;

        public SparseArray scheduledOperationsById;

        public int[] scheduledOperationCountsByCategory;

        public int[] maxOperationCountByCategory;

        public int[] maxBatchSizeByCategory;

        public SparseArray[] dirtyObjectsByIdByCategory;

        public Set<UUID> downsyncedJobUuids;

        public int logEntriesSinceBackgroundSyncStarted;

        public int finishedOperationCount;

        public int operationCounter;

        public SparseArray deviceFolders;

        public long[] uploadSuccessCounts;
        public long[] uploadErrorCounts;

        public boolean displayMobileNetworkUploadingInfoPopup;

        public boolean isAssetScanInProgress;

        public Builder(SyncState state) {
            generation = state.generation;

            isInitialized = state.isInitialized;

            isServiceStarted = state.isServiceStarted;
            isPermanentlyStopped = state.isPermanentlyStopped;
            isAlbumUpsyncEnabled = state.isAlbumUpsyncEnabled;
            isEventUpsyncEnabled = state.isEventUpsyncEnabled;
            lastInSync = state.lastInSync;
            syncsByParent = state.syncsByParent;
            operationProgressById = state.operationProgressById;
            scheduledOperationsById = state.scheduledOperationsById;
            scheduledOperationCountsByCategory = state.scheduledOperationCountsByCategory;
            maxOperationCountByCategory = state.maxOperationCountByCategory;
            maxBatchSizeByCategory = state.maxBatchSizeByCategory;
            dirtyObjectsByIdByCategory = state.dirtyObjectsByIdByCategory;

            downsyncedJobUuids = state.downsyncedJobUuids;
            logEntriesSinceBackgroundSyncStarted = state.logEntriesSinceBackgroundSyncStarted;

            finishedOperationCount = state.finishedOperationCount;
            operationCounter = state.operationCounter;

            deviceFolders = state.deviceFolders;

            uploadSuccessCounts = state.uploadSuccessCounts;
            uploadErrorCounts = state.uploadErrorCounts;

            displayMobileNetworkUploadingInfoPopup = state.displayMobileNetworkUploadingInfoPopup;

            isAssetScanInProgress = state.isAssetScanInProgress;
        }

        /**
         * Keeps the log counter in step with logged events: event type 1 resets it to zero and
         * every other event adds one.
         */
        void log(SyncLogObject logObject) {

            // Event type 1 marks the start of a background sync.
            if (logObject.eventType == 1) {
                logEntriesSinceBackgroundSyncStarted = 0;
                return;
            }

            logEntriesSinceBackgroundSyncStarted++;

        }
    }

}
