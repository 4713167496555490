/*
 * Turns the sync, settings, device, timeline and clock state into a sync plan through a chain of
 * selectors. syncConditionsSelector folds the inputs into one SyncConditions snapshot,
 * syncPlanCalculatorSelector pairs it with the SyncState and the current second, and
 * syncPlanSelector runs calcSyncPlan. The calculator gives each dirty object in each of the 16
 * categories a SchedulingStatus, first from category-wide conditions and then from the object
 * itself, and most steps only raise the status. Objects that come out READY are grouped into
 * batches bounded by per-category batch size and operation limits. Scheduled operations whose
 * status has climbed past LOWEST_UNCANCELLABLE are listed for cancellation, and SyncPlan answers
 * the upload and download queries from the resulting per-category, per-status counts.
 */
package capture.lib.state.derived;

import static capture.lib.state.derived.SyncSelectors.SchedulingStatus.*;

import capture.lib.logger.Logger;
import capture.lib.objectstore.StoredObject;
import capture.lib.objectstore.objects.AlbumObject;
import capture.lib.objectstore.objects.DeviceFolderObject;
import capture.lib.objectstore.objects.EventObject;
import capture.lib.objectstore.objects.FileObject;
import capture.lib.objectstore.objects.SyncObject;
import capture.lib.platform.NetworkConnectionType;
import capture.lib.redux.MappingSelector;
import capture.lib.redux.Selector;
import capture.lib.redux.SelectorContext;
import capture.lib.state.DeviceState;
import capture.lib.state.SettingsState;
import capture.lib.state.SyncState;
import capture.lib.state.TimeState;
import capture.lib.state.TimelineState;
import capture.lib.util.SparseArray;
import capture.lib.util.TimeUtil;
import capture.lib.util.async.Consumer;

import com.google.common.collect.ImmutableList;
import com.google.common.primitives.Longs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Holds only nested types and static selectors; all scheduling state comes in through the selected
 * SyncState, settings, device, timeline and time slices.
 */
public final class SyncSelectors {

    /**
     * Statuses are ordered so that a larger value is further from being started: READY and
     * SCHEDULED first, then the WAITING_ reasons, then from FIRST_IGNORED the IGNORED_ reasons.
     * The scheduling code relies on this order when it keeps the larger of two statuses and when
     * it compares against FIRST_IGNORED and LOWEST_UNCANCELLABLE.
     */
    public @interface SchedulingStatus {
        int READY = 0;
        int SCHEDULED = 1;
        int WAITING_FOR_DEPENDENCY = 2;
        int WAITING_FOR_RETRY = 3;
        int WAITING_FOR_BACKEND_PROCESSING = 4;
        int WAITING_FOR_WIFI = 5;
        int WAITING_FOR_NETWORK = 6;
        int WAITING_FOR_POWER = 7;
        int WAITING_FOR_QUOTA = 8;
        int WAITING_FOR_PERMISSION = 9;
        int IGNORED_BECAUSE_AUTO_UPLOAD_DISABLED = 10;
        int IGNORED_BECAUSE_UPLOAD_OLD_DISABLED = 11;
        int IGNORED_BECAUSE_DEVICE_FOLDER_SHOULD_NOT_BE_SYNCED = 12;
        int IGNORED_BECAUSE_BLACKLISTED = 13;
        int IGNORED_BECAUSE_TOO_LARGE = 14;
        int IGNORED_BECAUSE_NOTHING_TO_DO = 15;
        /**
         * Every status at or above this value counts as ignored rather than pending, so the
         * SyncPlan count methods loop over statuses 0 through 9 only.
         */
        int FIRST_IGNORED = IGNORED_BECAUSE_AUTO_UPLOAD_DISABLED;
        /**
         * A scheduled operation is kept while its status is at most this value (READY, SCHEDULED,
         * WAITING_FOR_DEPENDENCY or WAITING_FOR_RETRY); calcSyncPlan cancels it once the status is
         * higher, for example WAITING_FOR_WIFI.
         */
        int LOWEST_UNCANCELLABLE = WAITING_FOR_RETRY;
        /**
         * Sizes the second dimension of the per-status count arrays, so it must stay one more than
         * the largest status value.
         */
        int COUNT = 16;
    }

    /**
     * Immutable result of one calcSyncPlan run; the query methods only read these arrays, indexed
     * first by sync category (0 to 15) and then by SchedulingStatus.
     */
    public static final class SyncPlan {
        public final SyncPlanCalculator calculator;
        public final SyncState syncState;
        public final SyncConditions syncConditions;
        /**
         * One entry per category, filled for every slot by calcSyncPlan; each entry is a list of
         * batches and each batch a list of objects meant for one operation.
         */
        public final List<List<StoredObject>>[] batchesToStartByCategory;
        public final List<SyncState.ScheduledOpEntry> operationsToCancel;
        /**
         * For each category and status, how many dirty objects got that status in this plan,
         * whether ready, waiting or ignored.
         */
        public final int[][] objectCountsByCategoryByStatus;
        /**
         * The same counts restricted to file objects that are masters or have group type 0, so
         * members of a group other than its master are left out.
         */
        public final int[][] masterObjectCountsByCategoryByStatus;
        public final double timeInSeconds;
        /**
         * The smallest objectInsertionTime over every dirty object visited, or the wall-clock time
         * taken at the start of calcSyncPlan if that is smaller or no object exists.
         */
        public final double oldestPlanned;
        public final boolean hasOperationsToStart;
        public final boolean hasAnythingToDo;


        public SyncPlan(
                SyncPlanCalculator calculator,
                List<List<StoredObject>>[] batchesToStartByCategory,
                List<SyncState.ScheduledOpEntry> operationsToCancel,
                int[][] objectCountsByCategoryByStatus,
                int[][] masterObjectCountsByCategoryByStatus,
                double oldestPlanned) {
            // Any category with at least one batch means there is work to start; the loop needs
            // every slot of the array filled, which calcSyncPlan ensures with an empty list for
            // idle categories.
            boolean hasOperationsToStart = false;
            for (List<List<StoredObject>> batches : batchesToStartByCategory) {
                if (!batches.isEmpty()) {
                    hasOperationsToStart = true;
                    break;
                }
            }
            this.calculator = calculator;
            this.syncState = calculator.syncState;
            this.syncConditions = calculator.syncConditions;
            this.timeInSeconds = calculator.timeInSeconds;
            this.hasOperationsToStart = hasOperationsToStart;
            // Cancellations alone also count as work, so a plan with no new batches but one
            // operation to cancel still reports hasAnythingToDo.
            this.hasAnythingToDo = hasOperationsToStart || !operationsToCancel.isEmpty();
            this.batchesToStartByCategory = batchesToStartByCategory;
            this.operationsToCancel = operationsToCancel;
            this.objectCountsByCategoryByStatus = objectCountsByCategoryByStatus;
            this.masterObjectCountsByCategoryByStatus = masterObjectCountsByCategoryByStatus;
            this.oldestPlanned = oldestPlanned;
        }

        /**
         * Looks only at category 11: true if an object there already has SCHEDULED status or this
         * plan starts at least one batch for it.
         */
        public boolean hasAnyActiveTimelineUploads() {
            return objectCountsByCategoryByStatus[11][SCHEDULED]> 0
                || !batchesToStartByCategory[11].isEmpty();
        }

        public boolean hasTimelineUploadsWaitingForProcessing() {
            return calcUploadStatusCount(WAITING_FOR_BACKEND_PROCESSING)> 0;
        }

        public boolean hasAnyTimelineUploadsWaitingForQuota() {
            return calcUploadStatusCount(WAITING_FOR_QUOTA)> 0;
        }

        public boolean hasAnyTimelineUploadsWaitingForPower() {
            return calcUploadStatusCount(WAITING_FOR_POWER)> 0;
        }

        public boolean hasTimelineUploadsWaitingForAutoUploadEnabled() {
            return calcUploadStatusCount(IGNORED_BECAUSE_AUTO_UPLOAD_DISABLED)> 0;
        }

        public boolean hasTimelineUploadsWaitingForWiFi() {
            return calcUploadStatusCount(WAITING_FOR_WIFI)> 0;
        }

        public boolean hasTimelineUploadsWaitingForNetwork() {
            return calcUploadStatusCount(WAITING_FOR_NETWORK)> 0;
        }

        /**
         * Stays false until the sync state is initialized and the initial asset load setting is
         * true; only then does it depend on categories 8, 9 and 11 having no pending or preparing
         * object.
         */
        public boolean isTimelineInSync() {
            if (syncState.isInitialized == false) {
                return false;
            }
            if (syncConditions.hasCompletedInitialAssetLoad == false) {
                return false;
            }
            return calcTimelinePendingOrPreparingUploadCount() == 0;
        }

        /**
         * Sums one status across categories 8, 9 and 11; each of the has-waiting queries above
         * calls it with one status and tests the sum for being positive.
         */
        private int calcUploadStatusCount(@SchedulingStatus int status) {
            return objectCountsByCategoryByStatus[11][status]
                + objectCountsByCategoryByStatus[9][status]
                + objectCountsByCategoryByStatus[8][status];
        }

        /**
         * The same sum over categories 3, 4 and 6, used for the ready-or-scheduled album check.
         */
        private int calcAlbumUploadStatusCount(@SchedulingStatus int status) {
            return objectCountsByCategoryByStatus[6][status]
                + objectCountsByCategoryByStatus[4][status]
                + objectCountsByCategoryByStatus[3][status];
        }

        /**
         * Adds up statuses 0 to 9 for categories 8, 9 and 11; for example 2 READY in category 8, 1
         * WAITING_FOR_WIFI in 9 and 3 SCHEDULED in 11 give 6, while objects with any IGNORED_
         * status never count.
         */
        public int calcTimelinePendingOrPreparingUploadCount() {
            int count = 0;
            for (int status = 0; status < FIRST_IGNORED; status++) {
                count += objectCountsByCategoryByStatus[8][status]
                    + objectCountsByCategoryByStatus[9][status]
                    + objectCountsByCategoryByStatus[11][status];
            }
            return count;
        }

        /**
         * The same sum over the master-only counts, so a group of several files adds only its
         * master, while ungrouped files add themselves.
         */
        public int calcMasterTimelinePendingOrPreparingUploadCount() {
            int count = 0;
            for (int status = 0; status < FIRST_IGNORED; status++) {
                count += masterObjectCountsByCategoryByStatus[8][status]
                    + masterObjectCountsByCategoryByStatus[9][status]
                    + masterObjectCountsByCategoryByStatus[11][status];
            }
            return count;
        }

        /**
         * Only category 11 of the master counts; IGNORED_BECAUSE_AUTO_UPLOAD_DISABLED equals
         * FIRST_IGNORED, so the range is the same statuses 0 to 9 used elsewhere.
         */
        public int calcMasterTimelinePendingUploadCount() {
            int count = 0;
            for (int status = 0; status < IGNORED_BECAUSE_AUTO_UPLOAD_DISABLED; status++) {
                count += masterObjectCountsByCategoryByStatus[11][status];
            }
            return count;
        }

        /**
         * Counts categories 8 and 9 over the non-ignored statuses; with includeWaitingForRetry
         * false, category 8 objects waiting for a retry are left out, while category 9 counts them
         * in both cases.
         */
        public int calcTimelinePreparingUploadCount(boolean includeWaitingForRetry) {
            int count = 0;
            for (int status = 0; status < FIRST_IGNORED; status++) {
                if (status != WAITING_FOR_RETRY || includeWaitingForRetry) {
                    count += objectCountsByCategoryByStatus[8][status];
                }
                count += objectCountsByCategoryByStatus[9][status];
            }
            return count;
        }

        public int calcTimelinePendingUploadCount() {
            int count = 0;
            for (int status = 0; status < FIRST_IGNORED; status++) {
                count += objectCountsByCategoryByStatus[11][status];
            }
            return count;
        }

        /**
         * Only category 11 objects held because their root sync is still in backend processing
         * within the timeout.
         */
        public int calcTimelinePendingProcessingCount() {
            return objectCountsByCategoryByStatus[11][WAITING_FOR_BACKEND_PROCESSING];
        }

        /**
         * True while auto-upload is on but the initial asset load setting is still false, when any
         * object in categories 8, 9 or 11 is pending or preparing, or when categories 12 or 7 hold
         * any dirty object; these last two read the dirty tables directly, so even objects that
         * end up ignored make it true.
         */
        public boolean hasPendingDownloadOrUploadOperations() {
            return (syncConditions.autoUploadEnabled && syncConditions.hasCompletedInitialAssetLoad == false) //
                || calcTimelinePendingOrPreparingUploadCount() > 0 //
                || !syncState.dirtyObjectsByIdByCategory[12].isEmpty() //
                || !syncState.dirtyObjectsByIdByCategory[7].isEmpty();
        }

        private int calcTimelineReadyOrScheduledUploadCount() {
            return calcUploadStatusCount(READY) + calcUploadStatusCount(SCHEDULED);
        }

        private int calcAlbumReadyOrScheduledUploadCount() {
            return calcAlbumUploadStatusCount(READY) + calcAlbumUploadStatusCount(SCHEDULED);
        }

        /**
         * Counts READY and SCHEDULED over categories 8, 9 and 11 but checks new batches only in
         * category 11.
         */
        public boolean hasAnyActiveOrScheduledTimelineUploads() {
            return calcTimelineReadyOrScheduledUploadCount()> 0
                || !batchesToStartByCategory[11].isEmpty();
        }

        /**
         * Album counterpart over categories 3, 4 and 6, checking new batches in category 6 only.
         */
        private boolean hasAnyActiveOrScheduledAlbumUploads() {
            return calcAlbumReadyOrScheduledUploadCount()> 0
                || !batchesToStartByCategory[6].isEmpty();
        }

        /**
         * Narrower than hasPendingDownloadOrUploadOperations: waiting objects in the upload
         * categories don't count here, but any dirty object in categories 12 or 7 still does.
         */
        public boolean hasActiveOrScheduledDownloadOrUploadOperations() {
            return hasAnyActiveOrScheduledTimelineUploads() //
                || hasAnyActiveOrScheduledAlbumUploads() //
                || !syncState.dirtyObjectsByIdByCategory[12].isEmpty() //
                || !syncState.dirtyObjectsByIdByCategory[7].isEmpty();
        }

        /**
         * Mirrors SyncConditions.hasTimelineFiles, which is false when the timeline groups its
         * files into zero months.
         */
        public boolean hasNoTimelineFiles() {
            return syncConditions.hasTimelineFiles == false;
        }

        /**
         * Debug summary that calls each query again, so building it repeats all the count loops.
         */
        @Override
        public String toString() {
            return "{"
                + "hasAnythingToDo:" + hasAnythingToDo
                + " hasOperationsToStart:" + hasOperationsToStart
                + " hasAnyActiveTimelineUploads:" + hasAnyActiveTimelineUploads()
                + " hasAnyTimelineUploadsWaitingForQuota:" + hasAnyTimelineUploadsWaitingForQuota()
                + " hasAnyTimelineUploadsWaitingForPower:" + hasAnyTimelineUploadsWaitingForPower()
                + " hasTimelineUploadsWaitingForAutoUploadEnabled:" + hasTimelineUploadsWaitingForAutoUploadEnabled()
                + " hasTimelineUploadsWaitingForWiFi:" + hasTimelineUploadsWaitingForWiFi()
                + " hasAnyTimelineUploadsWaitingForQuota:" + hasAnyTimelineUploadsWaitingForQuota()
                + " hasTimelineUploadsWaitingForNetwork:" + hasTimelineUploadsWaitingForNetwork()
                + " isTimelineInSync:" + isTimelineInSync()
                + " calcTimelinePendingOrPreparingUploadCount:" + calcTimelinePendingOrPreparingUploadCount()
                + " calcTimelinePreparingUploadCount excluding checksum retry:" + calcTimelinePreparingUploadCount(true)
                + " calcTimelinePreparingUploadCount including checksum retry:" + calcTimelinePreparingUploadCount(false)
                + " calcTimelinePendingUploadCount:" + calcTimelinePendingUploadCount()
                + " hasPendingDownloadOrUploadOperations:" + hasPendingDownloadOrUploadOperations()
                + " calcTimelineReadyOrScheduledUploadCount:" + calcTimelineReadyOrScheduledUploadCount()
                + " hasAnyActiveOrScheduledTimelineUploads:" + hasAnyActiveOrScheduledTimelineUploads()
                + " hasActiveOrScheduledDownloadOrUploadOperations:" + hasActiveOrScheduledDownloadOrUploadOperations()
                + " hasNoTimelineFiles:" + hasNoTimelineFiles()
                + " scheduledTimelineUploadCount:" + objectCountsByCategoryByStatus[11][SCHEDULED]
                + " scheduledAlbumUploadCount:" + objectCountsByCategoryByStatus[6][SCHEDULED]
                + "}";
        }

    }

    /**
     * Snapshot of every flag the scheduler reads, rebuilt by syncConditionsSelector only when an
     * input changes, so the per-category and per-file checks read plain fields instead of settings
     * lookups.
     */
    public static final class SyncConditions {
        public final boolean isLoggedIn;
        public final boolean isSyncServiceReady;
        public final boolean hasDownsyncedTimeline;
        public final boolean hasCompletedInitialAssetLoad;
        public final boolean hasCompletedInitialTimelineUpsync;
        public final boolean hasLowPower;
        public final boolean hasAvailableSpace;
        public final boolean hasNetwork;
        public final boolean hasWiFi;
        public final int readPermission;
        public final boolean hasWritePermission;
        public final boolean autoUploadEnabled;
        public final boolean mobileEnabled;
        public final boolean mobileEnabledForVideo;
        public final boolean useMobileForMissingGroupItems;
        public final boolean uploadOldFiles;
        public final boolean hasDoneOnboarding;
        public final boolean shouldSyncOldFiles;
        public final boolean isAlbumUpsyncEnabled;
        public final boolean isEventUpsyncEnabled;
        public final boolean hasDirtyAlbums;
        public final boolean isIOS;
        public final boolean isAboveTimelineChecksumInhibitionLimit;
        public final boolean isAboveAlbumChecksumInhibitionLimit;
        public final boolean hasTimelineFiles;
        public final boolean isReadOnlyUser;

        /**
         * Field-by-field comparison the selector uses to hand back the previous instance when a
         * rebuild yields the same values; a null argument gives false, so the first build returns
         * the new object.
         */
        private boolean isEqual(SyncConditions other) {
            return other != null
                && other.isLoggedIn == isLoggedIn
                && other.isSyncServiceReady == isSyncServiceReady
                && other.hasDownsyncedTimeline == hasDownsyncedTimeline
                && other.hasCompletedInitialAssetLoad == hasCompletedInitialAssetLoad
                && other.hasCompletedInitialTimelineUpsync == hasCompletedInitialTimelineUpsync
                && other.hasLowPower == hasLowPower
                && other.hasAvailableSpace == hasAvailableSpace
                && other.hasNetwork == hasNetwork
                && other.hasWiFi == hasWiFi
                && other.readPermission == readPermission
                && other.hasWritePermission == hasWritePermission
                && other.autoUploadEnabled == autoUploadEnabled
                && other.mobileEnabled == mobileEnabled
                && other.mobileEnabledForVideo == mobileEnabledForVideo
                && other.useMobileForMissingGroupItems == useMobileForMissingGroupItems
                && other.hasDoneOnboarding == hasDoneOnboarding
                && other.shouldSyncOldFiles == shouldSyncOldFiles
                && other.isAlbumUpsyncEnabled == isAlbumUpsyncEnabled
                && other.isEventUpsyncEnabled == isEventUpsyncEnabled
                && other.hasDirtyAlbums == hasDirtyAlbums
                && other.isIOS == isIOS
                && other.isAboveTimelineChecksumInhibitionLimit == isAboveTimelineChecksumInhibitionLimit
                && other.isAboveAlbumChecksumInhibitionLimit == isAboveAlbumChecksumInhibitionLimit
                && other.hasTimelineFiles == hasTimelineFiles
                && other.isReadOnlyUser == isReadOnlyUser;
        }

        private SyncConditions(
                SyncState syncState,
                SettingsState settings,
                DeviceState device,
                TimelineState timeline,
                boolean hasDownsyncedTimeline) {
            this.isLoggedIn = settings.isLoggedIn();
            // The sync service counts as ready only when the state is initialized, started and not
            // permanently stopped; most categories return WAITING_FOR_DEPENDENCY while this is
            // false.
            this.isSyncServiceReady = syncState.isInitialized //
                && syncState.isPermanentlyStopped == false //
                && syncState.isServiceStarted;
            this.hasDownsyncedTimeline = hasDownsyncedTimeline;
            // These two settings are read with an explicit false default, unlike the
            // single-argument getSettingAsBoolean calls below.
            this.hasCompletedInitialAssetLoad = settings.getSettingAsBoolean( //
                1181L, //
                false);
            this.hasCompletedInitialTimelineUpsync = settings.getSettingAsBoolean( //
                1232L, //
                false);
            // Low power holds for powerStatus 2 only; categories 4 and 9 ignore it in the category
            // checks.
            this.hasLowPower = device.powerStatus == 2;
            this.hasAvailableSpace = settings.hasAvailableSpace();
            NetworkConnectionType networkType = device.networkConnectionType;
            // Any connection other than NO_CONNECTION counts as network, while hasWiFi needs
            // exactly WIFI, so another connection type sets hasNetwork but not hasWiFi.
            this.hasNetwork = networkType != NetworkConnectionType.NO_CONNECTION;
            this.hasWiFi = networkType == NetworkConnectionType.WIFI;
            this.readPermission = device.readPhotosPermission;
            this.hasWritePermission = device.hasWritePermission;
            this.autoUploadEnabled = settings.getSettingAsBoolean(1040L);
            this.mobileEnabled = settings.getSettingAsBoolean(1050L);
            this.mobileEnabledForVideo = settings.getSettingAsBoolean(1052L);
            this.useMobileForMissingGroupItems = settings.getSettingAsBoolean(1053L);
            this.uploadOldFiles = settings.getSettingAsBoolean(1190L);
            this.hasDoneOnboarding = settings.getSettingAsBoolean(1110L);
            // Old files are synced only when both the upload-old-files and onboarding settings are
            // true; otherwise getFileStatus ignores files older than the first launch.
            this.shouldSyncOldFiles = uploadOldFiles && hasDoneOnboarding;
            this.isAlbumUpsyncEnabled = syncState.isAlbumUpsyncEnabled;
            this.isEventUpsyncEnabled = syncState.isEventUpsyncEnabled;
            // Any dirty object in category 1 marks albums as dirty, which holds all of category 2
            // at WAITING_FOR_DEPENDENCY.
            this.hasDirtyAlbums = !syncState.dirtyObjectsByIdByCategory[1].isEmpty();
            // An exact, case-sensitive match on the platform string; a null platform gives false.
            this.isIOS = "iOS".equals(device.platform);
            // Off iOS both limits are false; on iOS the timeline limit is reached when categories
            // 9 and 11 together hold at least 50 dirty objects, for example 30 and 20, and the
            // album limit likewise for categories 4 and 6.
            this.isAboveTimelineChecksumInhibitionLimit = isIOS == false ? false : //
                (syncState.dirtyObjectsByIdByCategory[9].size() // 
                    + syncState.dirtyObjectsByIdByCategory[11].size() >= 50);
            this.isAboveAlbumChecksumInhibitionLimit = isIOS == false ? false : //
                (syncState.dirtyObjectsByIdByCategory[4].size() //
                    + syncState.dirtyObjectsByIdByCategory[6].size() >= 50);
            // True as soon as the timeline's grouping of files by month has one group.
            this.hasTimelineFiles = timeline.allFilesByMonth.groupCount() > 0;
            this.isReadOnlyUser = settings.getSettingAsBoolean(1165L, false);
        }

        /**
         * Only iOS snapshots print the two inhibition flags, since the constructor sets them to
         * false on every other platform.
         */
        @Override
        public String toString() {
            StringBuilder s = new StringBuilder();
            s.append("{isLoggedIn:").append(isLoggedIn);
            s.append(" isSyncServiceReady:").append(isSyncServiceReady);
            s.append(" hasDownsyncedTimeline:").append(hasDownsyncedTimeline);
            s.append(" hasCompletedInitialAssetLoad:").append(hasCompletedInitialAssetLoad);
            s.append(" hasCompletedInitialTimelineUpsync:").append(hasCompletedInitialTimelineUpsync);
            s.append(" hasLowPower:").append(hasLowPower);
            s.append(" hasAvailableSpace:").append(hasAvailableSpace);
            s.append(" hasNetwork:").append(hasNetwork);
            s.append(" hasWiFi:").append(hasWiFi);
            s.append(" readPermission:").append(readPermission);
            s.append(" hasWritePermission:").append(hasWritePermission);
            s.append(" autoUploadEnabled:").append(autoUploadEnabled);
            s.append(" mobileEnabled:").append(mobileEnabled);
            s.append(" mobileEnabledForVideo:").append(mobileEnabledForVideo);
            s.append(" useMobileForMissingGroupItems:").append(useMobileForMissingGroupItems);
            s.append(" hasDoneOnboarding:").append(hasDoneOnboarding);
            s.append(" shouldSyncOldFiles:").append(shouldSyncOldFiles);
            s.append(" isAlbumUpsyncEnabled:").append(isAlbumUpsyncEnabled);
            s.append(" isEventUpsyncEnabled:").append(isEventUpsyncEnabled);
            s.append(" hasDirtyAlbums:").append(hasDirtyAlbums);
            s.append(" isReadOnlyUser:").append(isReadOnlyUser);
            if (isIOS) {
                s.append(" isAboveTimelineChecksumInhibitionLimit:").append(isAboveTimelineChecksumInhibitionLimit);
                s.append(" isAboveAlbumChecksumInhibitionLimit:").append(isAboveAlbumChecksumInhibitionLimit);
            }
            s.append("}");
            return s.toString();
        }
    }

    /**
     * Returns the previous SyncConditions unchanged when no input slice changed, and also when a
     * rebuild gives equal values, so consumers keep the same instance until a value it records
     * differs.
     */
    public static final Selector<SyncConditions> syncConditionsSelector = new Selector<SyncConditions>() {
        @Override
        public SyncConditions selectDerivedState(SelectorContext context) {
            SyncConditions prev = context.selectPrev(this);
            SyncState syncState = context.select(SyncState.selector);
            SettingsState settings = context.select(SettingsState.selector);
            DeviceState device = context.select(DeviceState.selector);
            TimelineState timeline = context.select(TimelineState.selector);
            // The id comes from the same TimelineState as timeline and is compared by reference
            // below, so an equal but distinct UUID object forces a rebuild that isEqual then folds
            // back to prev.
            UUID timelineUuid = context.select(TimelineState.selector).timelineRemoteId;
            // Skips the rebuild when a previous result exists, the sync, settings and device
            // slices are the same objects as before and the timeline's remote id is the same
            // reference.
            boolean idle = prev != null //
                && context.selectPrev(SyncState.selector) == syncState //
                && context.selectPrev(SettingsState.selector) == settings //
                && context.selectPrev(DeviceState.selector) == device //
                && context.selectPrev(TimelineState.selector).timelineRemoteId == timelineUuid; //
            if (idle) {
                return prev;
            }
            // Without a remote timeline id the timeline counts as not downsynced, which keeps
            // categories 8, 9 and 11 at WAITING_FOR_DEPENDENCY.
            boolean hasDownsyncedTimeline = //
                timelineUuid != null //
                    ? syncState.downsyncedJobUuids.contains(timelineUuid) //
                    : false;
            SyncConditions next = new SyncConditions(syncState, settings, device, timeline, hasDownsyncedTimeline);
            if (next.isEqual(prev)) {
                return prev;
            }
            return next;
        }
    };

    /**
     * Binds one SyncConditions, SyncState and clock second; calcSyncPlan and the public
     * getSchedulingStatus both apply the same category-then-object status rules against these
     * fields.
     */
    public static final class SyncPlanCalculator {
        public final SyncConditions syncConditions;
        public final SyncState syncState;
        public final double timeInSeconds;
        /**
         * 300 seconds: the longest a file whose root sync has async status 2 or 3 stays at
         * WAITING_FOR_BACKEND_PROCESSING after its last status change.
         */
        final double BACKEND_PROCESSING_TIMEOUT_SECONDS = 5 * 60;

        SyncPlanCalculator(SyncConditions conditions, SyncState syncState, double timeInSeconds) {
            this.syncConditions = conditions;
            this.syncState = syncState;
            this.timeInSeconds = timeInSeconds;
        }

        /**
         * Runs in two passes over the state: first every scheduled operation is checked for
         * cancellation, then each of the 16 categories is walked in priority order to count
         * statuses and build batches.
         */
        @SuppressWarnings("unchecked")
        SyncPlan calcSyncPlan() {
            List<SyncState.ScheduledOpEntry> operationsToCancel = new ArrayList<>();
            // One slot per sync category 0 to 15, matching the loop bound below.
            List<List<StoredObject>>[] batchesToStartByCategory = new List[16];
            int[][] objectCountsByCategoryByStatus = new int[16][SchedulingStatus.COUNT];
            int[][] masterObjectCountsByCategoryByStatus = new int[16][SchedulingStatus.COUNT];
            // Starts at the wall clock rather than timeInSeconds and only moves down as older
            // objects are found.
            double oldestPlanned = TimeUtil.currentTimeSeconds();

            // Flag all ongoing operations whose status has changed for cancellation
            for (SparseArray.Entry<SyncState.ScheduledOpEntry> entry : syncState.scheduledOperationsById.entries()) {
                long objectId = entry.key;
                SyncState.ScheduledOpEntry opEntry = entry.value;
                // The category status alone can decide: if a category waits for network, for
                // example, every operation in it is cancelled without looking at the object.
                int ownStatus = getSchedulingStatusForCategory(opEntry.syncCategory);
                if (ownStatus > LOWEST_UNCANCELLABLE) {
                    operationsToCancel.add(opEntry);
                } else {
                    // An operation whose object is no longer in its category's dirty table is left
                    // running.
                    StoredObject obj = syncState.dirtyObjectsByIdByCategory[opEntry.syncCategory].get(objectId);
                    if (obj != null) {
                        // Only a per-object status above WAITING_FOR_RETRY cancels, for example a
                        // file whose device folder is no longer synced or that now waits for WiFi.
                        int status = getSchedulingStatusForObject(opEntry.syncCategory, ownStatus, obj);
                        if (status > LOWEST_UNCANCELLABLE) {
                            operationsToCancel.add(opEntry);
                        }
                    }
                }
            }

            // Go through the dirtyObjectsById tables to prepare new operations for scheduling
            for (int syncCategory = 0; syncCategory < 16; ++syncCategory) {
                // A batch holds at most maxBatchSize objects, and a new batch may only be opened
                // while already scheduled plus newly planned operations stay below
                // maxOperationCount.
                final int maxBatchSize = syncState.maxBatchSizeByCategory[syncCategory];
                final int maxOperationCount = syncState.maxOperationCountByCategory[syncCategory];
                final int currOperationCount = syncState.scheduledOperationCountsByCategory[syncCategory];
                final SparseArray<? extends StoredObject> dirtyObjectsById = syncState.dirtyObjectsByIdByCategory[syncCategory];
                // The keys come back sorted so that the loop below, which runs from the last key
                // to the first, visits the highest priority first; for category 15 the array is
                // descending, so events are visited in ascending id order.
                final long[] dirtyObjectIds = calcPrioritizedKeys(syncCategory, dirtyObjectsById, syncConditions.hasCompletedInitialTimelineUpsync);
                final int syncCategoryStatus = getSchedulingStatusForCategory(syncCategory);

                // Built per category so it captures that category's limits and counts.
                Consumer<Integer> logIfHasIssue = (category) -> {
                    // Logs the scheduling limits of a file category for debugging
                    if (isFileCategory(category) && !dirtyObjectsById.isEmpty()) {
                        Logger.info("For category " + category + ":");
                        Logger.info("\tmaxBatchSize: " + maxBatchSize);
                        Logger.info("\tmaxOperationCount: " + maxOperationCount);
                        Logger.info("\tcurrOperationCount: " + currOperationCount);
                        Logger.info("\tcategoryStatus: " + syncCategoryStatus);
                        Logger.info("\tdirtyObjectsById count: " + dirtyObjectsById.size());
                    }
                };

                // batchesToSchedule stays null until a first batch is frozen; currBatch is the
                // batch being filled, and at most one batch is open at any time.
                List<List<StoredObject>> batchesToSchedule = null;
                List<StoredObject> currBatch = null;
                for (int i = dirtyObjectIds.length - 1; i >= 0; --i) {
                    // The low 32 bits of each key hold the object id, so the int cast drops the
                    // priority bits; for example priority 5 and id 42 encode as 5·2^32 + 42 and
                    // cast back to 42.
                    StoredObject dirtyObj = dirtyObjectsById.get((int) dirtyObjectIds[i]);
                    if (dirtyObj.objectInsertionTime < oldestPlanned) {
                        oldestPlanned = dirtyObj.objectInsertionTime;
                    }
                    int status = getSchedulingStatusForObject(syncCategory, syncCategoryStatus, dirtyObj);
                    // Every visited object is counted before the ready check, so waiting and
                    // ignored objects appear in the counts that the SyncPlan queries read.
                    objectCountsByCategoryByStatus[syncCategory][status]++;
                    if (dirtyObj instanceof FileObject) {
                        FileObject file = (FileObject) dirtyObj;
                        if (file.isMaster() || (file.getGroupType() == 0)) {
                            masterObjectCountsByCategoryByStatus[syncCategory][status]++;
                        }
                    }
                    // If object not ready, skip to the next
                    if (status == SchedulingStatus.IGNORED_BECAUSE_BLACKLISTED) {
                        // Throwing aborts the whole plan, so blacklisted and too-large files must
                        // be kept out of the dirty tables beforehand.
                        throw new RuntimeException("blacklisted files should not be candidates for scheduling (should be filtered out before)");
                    }
                    if (status == SchedulingStatus.IGNORED_BECAUSE_TOO_LARGE) {
                        throw new RuntimeException("Too large files should not be candidates for scheduling (should be filtered out before)");
                    }

                    // Events are also batched when they wait for a retry
                    if (status == SchedulingStatus.READY || (syncCategory == 15 && status == SchedulingStatus.WAITING_FOR_RETRY)) {
                        // Any other status leaves the object out of every batch. An open batch
                        // keeps filling without rechecking the operation limit, because the check
                        // at opening already allowed for this batch.
                        if (currBatch != null) {
                            // Continue batching
                            currBatch.add(dirtyObj);
                            // A batch is frozen as soon as it reaches maxBatchSize, leaving no
                            // batch open, so the next ready object must pass the operation limit
                            // again.
                            if (currBatch.size() == maxBatchSize) {
                                // Batch full, freeze it in the batching queue
                                if (batchesToSchedule == null) {
                                    batchesToSchedule = new ArrayList<>();
                                }
                                batchesToSchedule.add(currBatch);
                                currBatch = null;
                            }
                        } else {
                            // Check if we can start a new batch.
                            int countToSchedule = batchesToSchedule != null ? batchesToSchedule.size() : 0;
                            // With currOperationCount 1, maxOperationCount 3 and maxBatchSize 2,
                            // batches open at the 1st and 3rd ready objects, and the 5th finds 1 +
                            // 2 < 3 false and is skipped, so at most two new batches of two
                            // objects are planned.
                            if ((currOperationCount + countToSchedule) < maxOperationCount) {
                                currBatch = new ArrayList<>();
                                currBatch.add(dirtyObj);
                                // With maxBatchSize 1 the batch is frozen right after its first
                                // object.
                                if (currBatch.size() == maxBatchSize) {
                                    // Batch full, freeze it in the batching queue
                                    if (batchesToSchedule == null) {
                                        batchesToSchedule = new ArrayList<>();
                                    }
                                    batchesToSchedule.add(currBatch);
                                    currBatch = null;
                                }
                            } else if (isFileCategory(syncCategory)) {
                                // Only file categories are logged, keyed by category and limit.
                                Logger.spamProtected(
                                        new Object[]{"max operations", syncCategory, maxOperationCount},
                                        "Reached max operations for category "
                                            + syncCategory
                                            + " at object ID "
                                            + dirtyObj.id
                                            + ": currOperationCount("
                                            + currOperationCount
                                            + ") + countToSchedule("
                                            + countToSchedule
                                            + ") >= maxOperationCount("
                                            + maxOperationCount
                                            + ")");
                            }
                        }
                    }
                } // for-loop end

                // Save final batch
                if (currBatch != null) {
                    // A partly filled batch still open at the end is scheduled too, so the last
                    // batch may be smaller than maxBatchSize.
                    if (batchesToSchedule == null) {
                        batchesToSchedule = new ArrayList<>();
                    }
                    batchesToSchedule.add(currBatch);
                }

                // Categories with nothing to start get an immutable empty list so every slot is
                // filled and callers can test isEmpty.
                if (batchesToSchedule == null) {
                    batchesToStartByCategory[syncCategory] = ImmutableList.of();
                } else {
                    if (batchesToSchedule.isEmpty()) {
                        Logger.info("The batches to schedule for category " + syncCategory + " are empty");
                        logIfHasIssue.call(syncCategory);
                    }
                    batchesToStartByCategory[syncCategory] = batchesToSchedule;
                }

            } // for-loop end

            // The plan receives the calculator so its queries read the same conditions, state and
            // time.
            return new SyncPlan(
                this,
                batchesToStartByCategory,
                operationsToCancel,
                objectCountsByCategoryByStatus,
                masterObjectCountsByCategoryByStatus,
                oldestPlanned);
        }

        /**
         * Checks run in a fixed order and the first failing one decides, so a file category with
         * no read permission and no network reports WAITING_FOR_PERMISSION. An empty dirty table
         * gives IGNORED_BECAUSE_NOTHING_TO_DO before any condition is read.
         */
        @SchedulingStatus
        private int getSchedulingStatusForCategory(int syncCategory) {
            if (syncState.dirtyObjectsByIdByCategory[syncCategory].isEmpty()) {
                return IGNORED_BECAUSE_NOTHING_TO_DO;
            }
            switch (syncCategory) {
                // These categories need only network here, then the shared ready-and-logged-in
                // check after the switch.
                case 0:
                case 5:
                case 10:
                case 13:
                case 14: {
                    if (syncConditions.hasNetwork == false) {
                        return WAITING_FOR_NETWORK;
                    }
                    break;
                }
                // Category 1 also waits while album upsync is disabled.
                case 1: {
                    if (syncConditions.hasNetwork == false) {
                        return WAITING_FOR_NETWORK;
                    }
                    if (syncConditions.isAlbumUpsyncEnabled == false) {
                        return WAITING_FOR_DEPENDENCY;
                    }
                    break;
                }
                // Category 2 also waits while category 1 has any dirty object.
                case 2: {
                    if (syncConditions.hasNetwork == false) {
                        return WAITING_FOR_NETWORK;
                    }
                    if (syncConditions.hasDirtyAlbums) {
                        return WAITING_FOR_DEPENDENCY;
                    }
                    break;
                }
                case 3:
                case 4:
                case 6:
                case 8:
                case 9:
                case 11: {
                    // readPermission below 2 blocks all six of these categories before any other
                    // check.
                    if (syncConditions.readPermission < 2) {
                        return SchedulingStatus.WAITING_FOR_PERMISSION;
                    }

                    boolean isTimelineUpload = syncCategory == 8 || syncCategory == 9 || syncCategory == 11;

                    // Category 8 only waits for space on iOS
                    if (syncConditions.hasAvailableSpace == false //
                        && isTimelineUpload //
                        && (syncCategory != 8 || syncConditions.isIOS)) {
                        // Without space, categories 9 and 11 wait for quota everywhere and
                        // category 8 only on iOS; categories 3, 4 and 6 never stop here.
                        return WAITING_FOR_QUOTA;
                    }

                    // Categories 9 and 4 keep running on low power; the other four wait.
                    boolean ignoresLowPower = syncCategory == 9 || syncCategory == 4;
                    if (syncConditions.hasLowPower //
                        && ignoresLowPower == false) {
                        return WAITING_FOR_POWER;
                    }

                    // Categories 3 and 8 may run without network, except on iOS
                    boolean canRunWithoutNetwork = syncCategory == 8 || syncCategory == 3;
                    // Off iOS, categories 3 and 8 pass this check without network; every other
                    // category here, and all of them on iOS, waits.
                    if (syncConditions.hasNetwork == false //
                        && (canRunWithoutNetwork == false || syncConditions.isIOS)) {
                        return WAITING_FOR_NETWORK;
                    }

                    // Categories 8, 9 and 11 also wait until the current remote timeline has been
                    // downsynced.
                    if (syncConditions.hasDownsyncedTimeline == false && isTimelineUpload) {
                        return WAITING_FOR_DEPENDENCY;
                    }
                    break;
                }
                // Categories 7 and 12 need write permission first and then network.
                case 7:
                case 12: {
                    if (syncConditions.hasWritePermission == false) {
                        return SchedulingStatus.WAITING_FOR_PERMISSION;
                    }
                    if (syncConditions.hasNetwork == false) {
                        return WAITING_FOR_NETWORK;
                    }
                    break;
                }
                // Category 15 returns from inside the switch, so unlike the others it never
                // reaches the login check below and needs only network, event upsync and a ready
                // service.
                case 15: {
                    if (syncConditions.hasNetwork == false) {
                        return WAITING_FOR_NETWORK;
                    }
                    // Return a "waiting for dependency" status
                    // if upsync is not enabled yet.
                    if (syncConditions.isEventUpsyncEnabled == false //
                        || syncConditions.isSyncServiceReady == false) {
                        return WAITING_FOR_DEPENDENCY;
                    }
                    return READY;
                }
                default: {
                    break;
                }
            }
            // Every category that breaks out of the switch, including unknown ones through
            // default, waits until the service is ready and the user is logged in.
            if (syncConditions.isSyncServiceReady == false //
                || syncConditions.isLoggedIn == false) {
                return WAITING_FOR_DEPENDENCY;
            }
            return READY;
        }

        /**
         * Starts from the category status and applies the object rules in order; most steps only
         * set a value when the status is still below it, so a category-level reason such as
         * WAITING_FOR_NETWORK survives them.
         */
        @SchedulingStatus
        private int getSchedulingStatusForObject(int syncCategory, int categoryStatus, StoredObject dirtyObj) {
            int status = categoryStatus;

            // Nothing to sync for objects deleted both locally and remotely, or no longer dirty
            if ((status < IGNORED_BECAUSE_NOTHING_TO_DO) //
                && (dirtyObj.isPendingDeletion() //
                && dirtyObj.isRemotelyDeleted()) // 
                || (dirtyObj.isDirty() == false)) {
                // Because && binds tighter than ||, the test reads as (below NOTHING_TO_DO and
                // deleted on both sides) or not dirty, so an object that is no longer dirty gets
                // IGNORED_BECAUSE_NOTHING_TO_DO whatever its status was.
                status = IGNORED_BECAUSE_NOTHING_TO_DO;
            }

            // If the object is currently being synced
            // => set the status to "ongoing".
            // The actual ongoing status information can be looked up
            // in syncState.scheduledOperationsById
            if ((status < SCHEDULED) //
                && syncState.scheduledOperationsById.containsKey(dirtyObj.id)) {
                // Only a READY status is changed; a waiting category keeps its reason even for an
                // object with an operation running.
                status = SCHEDULED;
            }

            switch (syncCategory) {
                case 2: {
                    // Is the parent still dirty in one of these categories?
                    // => set the status to "waiting for dependency"
                    if ((status < WAITING_FOR_DEPENDENCY) //
                        && (syncState.dirtyObjectsByIdByCategory[3].containsKey(dirtyObj.parent) //
                        || syncState.dirtyObjectsByIdByCategory[4].containsKey(dirtyObj.parent) //
                        || syncState.dirtyObjectsByIdByCategory[6].containsKey(dirtyObj.parent) //
                        || syncState.dirtyObjectsByIdByCategory[5].containsKey(dirtyObj.parent))) {
                        status = WAITING_FOR_DEPENDENCY;
                    }
                    break;
                }
                case 3:
                case 4:
                case 6:
                case 8:
                case 9:
                case 11: {
                    // The cast requires every object in these six categories to be a FileObject.
                    FileObject dirtyFileObj = (FileObject) dirtyObj;
                    int fileStatus = getFileStatus(dirtyFileObj);
                    // Keep whichever status is further from ready
                    if (status < fileStatus) {
                        status = fileStatus;
                    }
                    break;
                }
                case 5: {
                    // A category 5 object waits while its parent is a dirty category-1 object with
                    // any bit of 0x60000000 set, the same mask getFileStatus tests for files.
                    if (status < WAITING_FOR_DEPENDENCY) {
                        StoredObject parent = syncState.dirtyObjectsByIdByCategory[1].get(dirtyObj.parent);
                        if (parent != null && (parent.flags & 0x60000000) != 0) {
                            status = WAITING_FOR_DEPENDENCY;
                        }
                    }
                    break;
                }
                case 7:
                case 12: {
                    // Categories 7 and 12 drop to nothing-to-do once the file reports
                    // isDownloadDone.
                    if (status < IGNORED_BECAUSE_NOTHING_TO_DO && ((FileObject) dirtyObj).isDownloadDone()) {
                        status = IGNORED_BECAUSE_NOTHING_TO_DO;
                    }
                    break;
                }
                case 15: {
                    // If the event had an aggregation delay, we might still be waiting for it to elapse
                    EventObject event = (EventObject) dirtyObj;
                    // A zero or negative aggregatePeriod makes the event eligible at once;
                    // otherwise it waits until objectInsertionTime + aggregatePeriod, so an event
                    // inserted at 100 with period 30 waits until 130.
                    boolean isAfterAggregation = event.aggregatePeriod <= 0 //
                        || TimeUtil.currentTimeSeconds() >= event.objectInsertionTime + event.aggregatePeriod;
                    if (isAfterAggregation == false) {
                        status = WAITING_FOR_DEPENDENCY;
                    }
                    break;
                }
                default: {
                    break;
                }
            }

            // If the object has failed previously
            // => retry after a delay
            if (status < WAITING_FOR_RETRY) {
                // Only a sync record with a nonzero lastError triggers a retry delay; statuses
                // already at WAITING_FOR_RETRY or above skip the lookup.
                SyncObject sync = syncState.syncsByParent.get(dirtyObj.id);
                if (sync != null //
                    && sync.lastError != 0) {
                    // The delay in seconds grows as failureCount to the power 1.5, lastError 2
                    // adds 60 and lastError 8 adds 3600. For example lastFinishTime 1000,
                    // failureCount 4 and lastError 2 give 1000 + 8 + 60 = 1068, so the object
                    // waits while timeInSeconds is below 1068 and is retryable from 1068 on.
                    double failureCount = sync.failureCount;
                    double afterFailureDelay = Math.pow(failureCount, 1.5);
                    double extraDelay = sync.lastError == 2 ? 60 : 0;
                    double quotaExceededDelay = sync.lastError == 8 //
                        ? 60 * 60 //
                        : 0;
                    double timeBeforeRetryable = sync.lastFinishTime + afterFailureDelay + extraDelay + quotaExceededDelay;
                    if (timeBeforeRetryable - timeInSeconds > 0) {
                        status = WAITING_FOR_RETRY;
                    }
                }
            }

            return status;
        }

        /**
         * Derives one status from the file's own properties, checked in a fixed order where the
         * first match wins; the caller keeps it only if it is larger than the status reached so
         * far.
         */
        @SchedulingStatus
        private int getFileStatus(FileObject dirtyFileObj) {
            // For a read-only user, a file under parent 2, or under a dirty category-1 album whose
            // permission flags lack bit 8, is held at WAITING_FOR_QUOTA; a parent that is not a
            // dirty AlbumObject passes.
            if (syncConditions.isReadOnlyUser) {
                if (dirtyFileObj.parent == 2L) {
                    return WAITING_FOR_QUOTA;
                }
                StoredObject parent = syncState.dirtyObjectsByIdByCategory[1].get(dirtyFileObj.parent);
                if (parent instanceof AlbumObject) {
                    AlbumObject albumObject = (AlbumObject) parent;
                    if ((albumObject.getPermissionFlags() & 8) == 0) {
                        return WAITING_FOR_QUOTA;
                    }
                }
            }
            // Blacklisted files and files larger than 8589934592 get their ignore statuses here,
            // which calcSyncPlan turns into an exception.
            if (dirtyFileObj.isBlacklisted()) {
                return IGNORED_BECAUSE_BLACKLISTED;
            }
            if (dirtyFileObj.getSize() > 8589934592L) {
                return IGNORED_BECAUSE_TOO_LARGE;
            }
            // If the file's parent is still pending upload,
            // then we must wait...
            if (dirtyFileObj.parent != 2L) {
                // Every file whose parent is not 2 returns in this branch, READY or waiting on its
                // parent, so the backend-processing, manual-upload, device-folder, old-file,
                // auto-upload and WiFi checks below apply only to files with parent 2.
                StoredObject parent = syncState.dirtyObjectsByIdByCategory[1].get(dirtyFileObj.parent);
                if (parent != null //
                    && ((parent.flags & 0x60000000) != 0)) {
                    return WAITING_FOR_DEPENDENCY;
                }
                return READY;
            }

            // If an operation on the file was started recently and is still
            // being processed by the backend, keep waiting for it until the timeout.
            SyncObject rootSync = syncState.syncsByParent.get(dirtyFileObj.id);
            // Time since the last status change is measured with the wall clock: a change at 1000
            // seconds keeps the file waiting at 1200 and releases it from 1300, when 300 seconds
            // have passed.
            if (rootSync != null) {
                switch (rootSync.asyncStatus) {
                    case 2: // fall through
                    case 3: {
                        if ((TimeUtil.currentTimeSeconds() - rootSync.lastStatusChangeTime) < BACKEND_PROCESSING_TIMEOUT_SECONDS) {
                            return WAITING_FOR_BACKEND_PROCESSING;
                        }
                        break;
                    }
                    default:
                        // nothing to do
                }
            }
            // Manual uploads skip the missing-group-item, device-folder, old-file, auto-upload and
            // mobile-data rules below.
            if (dirtyFileObj.isManualUpload()) {
                return READY;
            }
            // Missing group items skip the device-folder, old-file and auto-upload rules and use
            // their own mobile-data setting.
            if (dirtyFileObj.isMissingGroupItem()) {
                return readyOrWaitingForWifi(dirtyFileObj, syncConditions.useMobileForMissingGroupItems);
            }
            long deviceFolderId = dirtyFileObj.deviceFolderId;
            // A device folder id of 0, or one not found in syncState.deviceFolders, does not block
            // the file.
            if (deviceFolderId != 0L) {
                DeviceFolderObject deviceFolder = syncState.deviceFolders.get(deviceFolderId);
                if (deviceFolder != null //
                    && deviceFolder.shouldBeSynced == false) {
                    return IGNORED_BECAUSE_DEVICE_FOLDER_SHOULD_NOT_BE_SYNCED;
                }
            }
            if (syncConditions.shouldSyncOldFiles == false //
                && dirtyFileObj.isOlderThanFirstLaunch()) {
                return IGNORED_BECAUSE_UPLOAD_OLD_DISABLED;
            }
            // Auto-upload being off is checked after the folder and old-file rules, so a file
            // ignored for its folder reports that reason instead.
            if (syncConditions.autoUploadEnabled == false) {
                return IGNORED_BECAUSE_AUTO_UPLOAD_DISABLED;
            }
            boolean mobileEnabled = syncConditions.mobileEnabled;
            // Videos of group type 2 follow the general mobile setting, other videos the
            // video-specific one, and non-videos keep the general one.
            if (dirtyFileObj.isVideo()) {
                mobileEnabled = dirtyFileObj.getGroupType() == 2 //
                    ? syncConditions.mobileEnabled //
                    : syncConditions.mobileEnabledForVideo;
            }
            int status = readyOrWaitingForWifi(dirtyFileObj, mobileEnabled);
            return status;
        }

        /**
         * Only on iOS, or for a file with a checksum, can the connection type hold a file back: it
         * is READY with WiFi, with mobile data allowed, or while its dedup is pending, and
         * WAITING_FOR_WIFI otherwise. For example an iOS file without checksum, off WiFi with
         * mobile disabled, waits.
         */
        @SchedulingStatus
        private int readyOrWaitingForWifi(FileObject dirtyFileObj, boolean mobileEnabled) {
            // Files with a checksum whose dedup isn't done yet don't wait for WiFi
            boolean isDedupPending = dirtyFileObj.hasChecksum() //
                && dirtyFileObj.isDedupDone() == false;
            if (syncConditions.isIOS //
                || dirtyFileObj.hasChecksum()) {
                if (syncConditions.hasWiFi //
                    || isDedupPending //
                    || mobileEnabled) {
                    return READY;
                }
                return WAITING_FOR_WIFI;
            } else {
                // Android can get checksums locally, so no WiFi needed
                return READY;
            }
        }

        /**
         * Entry point for one object outside calcSyncPlan: finds its category, runs the same
         * category and object rules, and treats a negative category as nothing to do. Unlike
         * calcSyncPlan it returns blacklisted or too-large statuses without throwing.
         */
        @SchedulingStatus
        public int getSchedulingStatus(StoredObject dirtyObj) {
            int syncCategory = SyncState.syncCategoryForObject(dirtyObj);
            if (syncCategory < 0) {
                return IGNORED_BECAUSE_NOTHING_TO_DO;
            }
            int categoryStatus = getSchedulingStatusForCategory(syncCategory);
            return getSchedulingStatusForObject(syncCategory, categoryStatus, dirtyObj);
        }

        /**
         * Categories 3 through 12 inclusive count as file categories here.
         */
        static boolean isFileCategory(int syncCategory) {
            return (syncCategory >= 3) && (syncCategory <= 12);
        }

        /**
         * Packs each priority into the upper 32 bits above the object id so a single ascending
         * sort orders by priority and then by id; for example priority 3 and id 7 become 3·2^32 +
         * 7, which sorts after every key with priority 2.
         */
        static long[] calcPrioritizedKeys(
                int syncCategory,
                SparseArray<? extends StoredObject> dirtyObjects,
                boolean hasCompletedInitialTimelineUpsync) {
            // We encode priorities in the top bits and lid in the bottom bits so that we can sort multiple properties efficiently
            final long[] priorityAndLids = dirtyObjects.longKeys();
            if (syncCategory == 15) {
                // Events are sorted by LID in descending order
                Arrays.sort(priorityAndLids);
                // Reversing the ascending sort makes the array descending, so the backward loop in
                // calcSyncPlan visits the smallest id first.
                Longs.reverse(priorityAndLids);
                return priorityAndLids;
            } else {
                for (int i = 0; i < priorityAndLids.length; ++i) {
                    // Each key is read as an int object id, which is then used both to fetch the
                    // object and as the low half of the packed key.
                    int lid = (int) priorityAndLids[i];
                    int priority = calcSortPriority(syncCategory, dirtyObjects.get(lid), hasCompletedInitialTimelineUpsync);
                    priorityAndLids[i] = //
                        ((long) priority << 32) //
                            | lid;
                }
                Arrays.sort(priorityAndLids);
                return priorityAndLids;
            }
        }

        /**
         * A larger result is visited earlier by calcSyncPlan; categories other than 3, 4, 6, 7, 8,
         * 9, 11 and 12 return 0 and are ordered by id alone.
         */
        private static int calcSortPriority(
                int syncCategory,
                StoredObject dirtyObj,
                boolean hasCompletedInitialTimelineUpsync) {
            switch (syncCategory) {
                case 3: // fall through
                case 4: // fall through
                // Bits 29 and up hold the photos-first rank (0, 1 or 2) and the lower bits
                // creationTime divided by 64, so rank decides first and then newer files come
                // first, as long as creationTime / 64 stays below 2^29; a manual upload (2 << 29 =
                // 1073741824) outranks any rank-1 file.
                case 6: {
                    FileObject file = (FileObject) dirtyObj;
                    return //
                        (getPhotosFirstUploadPriority(file) << 29) // top bits used to prioritize certain capture types
                            | (int) (file.creationTime / 64);
                }
                case 7: // fall through
                case 12: {
                    FileObject dirtyFileObj = (FileObject) dirtyObj;
                    long size = dirtyFileObj.getSize();
                    // Smaller files get larger priorities and are visited first: size 100 gives
                    // Integer.MAX_VALUE - 100, ahead of size 1000; sizes at or above
                    // Integer.MAX_VALUE get 0 and go last.
                    if (size < Integer.MAX_VALUE) {
                        // sort smaller file objects first
                        int priority = (Integer.MAX_VALUE - (int) size);
                        return priority;
                    }
                    return 0;
                }
                case 8: // fall through
                case 9: // fall through
                case 11: {
                    // After the initial timeline upsync, manual uploads take bit 29 and the rest
                    // is 2^29 - 1 minus creationTime / 64, so older files come first; before it,
                    // the photos-first ordering used for categories 3, 4 and 6 applies, newest
                    // first.
                    if (hasCompletedInitialTimelineUpsync) {
                        // Manual uploads first, then by creation time
                        FileObject file = (FileObject) dirtyObj;
                        boolean isManualUpload = file.isManualUpload();
                        return ((isManualUpload ? 1 : 0) << 29) | (536870911 - (int) (file.creationTime / 64));
                    } else {
                        FileObject file = (FileObject) dirtyObj;
                        return //
                            (getPhotosFirstUploadPriority(file) << 29) // top bits used to prioritize certain capture types
                                | (int) (file.creationTime / 64);
                    }
                }
            }
            // Other categories are not sorted
            return 0;
        }

        /**
         * Ranks manual uploads 2, asset types 1 and 3 or group type 2 as 1, and everything else 0;
         * callers shift the rank above bit 29 of the sort priority.
         */
        private static int getPhotosFirstUploadPriority(FileObject dirtyFileObj) {
            // Manual uploads take priority over auto uploads
            if (dirtyFileObj.isManualUpload()) {
                return 2;
            }
            // Some asset and group types take priority over the rest
            int assetType = dirtyFileObj.getAssetType();
            if (assetType == 1 || //
                assetType == 3 || //
                dirtyFileObj.getGroupType() == 2) {
                return 1;
            }
            return 0;
        }

    }

    /**
     * Builds a calculator from the conditions, the sync state and the current second; retry delays
     * are judged against this second, while the backend-processing and event checks read the wall
     * clock.
     */
    public static final Selector<SyncPlanCalculator> syncPlanCalculatorSelector = //
        MappingSelector.map(syncConditionsSelector, //
            SyncState.selector, //
            TimeState.secondSelector, //
            (SyncConditions syncConditions, SyncState syncState, Double inSeconds) -> //
                {
                    return new SyncPlanCalculator(syncConditions, syncState, inSeconds);
                });

    /**
     * Computes the whole plan from the calculator; every query on the plan reads the arrays built
     * once here.
     */
    public static final Selector<SyncPlan> syncPlanSelector = //
        MappingSelector.map(syncPlanCalculatorSelector, //
            calculator -> {
                return calculator.calcSyncPlan();
            });

    /**
     * Exposes only whether any object in categories 8, 9 or 11 is at WAITING_FOR_QUOTA in the
     * current plan.
     */
    public static final Selector<Boolean> waitingForQuotaSelector = //
        MappingSelector.map(syncPlanSelector, //
            plan -> {
                return plan.hasAnyTimelineUploadsWaitingForQuota();
            });

}
