/*
 * Action messages for the sync engine. Initialize seeds per-parent syncs, dirty objects, limits
 * and device folders. ScheduleOperation, UpdateOperationProgress, OperationFinished and the
 * clear/reset actions follow operations on sets of object ids. The remaining actions toggle flags,
 * report stats or act as payload-free signals whose meaning is their type alone.
 */
package capture.lib.actions;

import capture.lib.redux.Action;
import capture.lib.state.SyncState;
import capture.lib.util.SparseArray;
import capture.lib.util.async.CancellationToken;

import com.google.common.collect.ImmutableList;

public class SyncActions {
    public static final class Initialize implements Action {
        /**
         * Stored frozen; see the constructor.
         */
        public final SparseArray syncsByParent;
        /**
         * Holds one SparseArray per category, so its length lines up with the two int arrays
         * below.
         */
        public final SparseArray[] dirtyObjectsByIdByCategory;
        public final int[] maxOperationCountByCategory;
        public final int[] maxBatchSizeByCategory;
        public final SparseArray deviceFolders;
        public final boolean isEventUpsyncEnabled;

        public Initialize(final SparseArray syncsByParent,
                          final SparseArray[] dirtyObjectsByIdByCategory,
                          final int[] maxOperationCountByCategory,
                          final int[] maxBatchSizeByCategory,
                          final SparseArray deviceFolders,
                          final boolean isEventUpsync) {
            // freeze() is called on the argument, so a null syncsByParent throws
            // NullPointerException right here.
            this.syncsByParent = syncsByParent.freeze();
            // Each per-category map is frozen through SyncState before it is stored, while the int
            // arrays and deviceFolders below are kept as given.
            this.dirtyObjectsByIdByCategory = SyncState.freezeDirtyArrays(dirtyObjectsByIdByCategory);
            this.maxOperationCountByCategory = maxOperationCountByCategory;
            this.maxBatchSizeByCategory = maxBatchSizeByCategory;
            this.deviceFolders = deviceFolders;
            // The constructor parameter isEventUpsync feeds the field isEventUpsyncEnabled.
            this.isEventUpsyncEnabled = isEventUpsync;
        }
    }

    /**
     * Asks for one operation of a category over a batch of object ids; the CancellationToken
     * travels with the action so that whoever runs it can stop it.
     */
    public static final class ScheduleOperation implements Action {
        public final int category;
        public final long[] objectIds;
        public final CancellationToken ct;

        public ScheduleOperation(final int category, final long[] objectIds, CancellationToken ct) {
            this.category = category;
            this.objectIds = objectIds;
            this.ct = ct;
        }
    }

    public static final class OperationFinished implements Action {
        public final long[] objectIds;
        /**
         * An int error code for the whole batch of objectIds, not one code per id.
         */
        public final int error;

        public OperationFinished(final long[] objectIds, final int error) {
            this.objectIds = objectIds;
            this.error = error;
        }
    }

    public static final class ClearOperationProgress implements Action {
        public final long[] objectIds;

        public ClearOperationProgress(final long[] objectIds) {
            this.objectIds = objectIds;
        }
    }

    public static final class ResetOperationProgress implements Action {
        public final long[] objectIds;

        public ResetOperationProgress(final long[] objectIds) {
            this.objectIds = objectIds;
        }
    }

    /**
     * Progress for a single object, unlike the array-based actions around it.
     */
    public static final class UpdateOperationProgress implements Action {
        public final long objectId;
        public final double progress;

        public UpdateOperationProgress(final long objectId, final double progress) {
            this.objectId = objectId;
            this.progress = progress;
        }
    }

    /**
     * completedUuids is a raw ImmutableList. jobWasChanged travels alongside it as a separate
     * flag.
     */
    public static final class JobDownsyncsCompleted implements Action {
        public final ImmutableList completedUuids;
        public final boolean jobWasChanged;

        public JobDownsyncsCompleted(final ImmutableList completedUuids, final boolean jobWasChanged) {
            this.completedUuids = completedUuids;
            this.jobWasChanged = jobWasChanged;
        }
    }

    public static final class SetAlbumUpsyncEnabled implements Action {
        public final boolean isAlbumUpsyncEnabled;

        public SetAlbumUpsyncEnabled(final boolean enabled) {
            this.isAlbumUpsyncEnabled = enabled;
        }
    }

    public static final class SetEventUpsyncEnabled implements Action {
        public final boolean isEventUpsyncEnabled;

        public SetEventUpsyncEnabled(final boolean enabled) {
            this.isEventUpsyncEnabled = enabled;
        }
    }

    /**
     * Two parallel arrays of counts, success and error, stored as the caller passed them.
     */
    public static final class UpdateUploadDayStats implements Action {
        public final long[] successCounts;
        public final long[] errorCounts;

        public UpdateUploadDayStats(final long[] successCounts, final long[] errorCounts) {
            this.successCounts = successCounts;
            this.errorCounts = errorCounts;
        }
    }

    public static final class SetAssetScanInProgress implements Action {
        public final boolean isAssetScanInProgress;

        public SetAssetScanInProgress(final boolean isAssetScanInProgress) {
            this.isAssetScanInProgress = isAssetScanInProgress;
        }
    }

    /**
     * These marker actions have no fields; consumers tell them apart by class alone.
     */
    public static final class ServiceWasStarted implements Action { }
    public static final class StopSyncPermanently implements Action { }
    public static final class BackgroundSyncStarted implements Action { }
    public static final class PushMessageReceived implements Action { }
    public static final class PhotoLibraryChanged implements Action { }
    public static final class DisplayMobileNetworkUploadingInfoPopup implements Action { }
    public static final class DontDisplayMobileNetworkUploadingInfoPopup implements Action { }
}
