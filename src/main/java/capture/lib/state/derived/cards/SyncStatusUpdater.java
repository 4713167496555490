/*
 * Watches sync counts, the old-files status and the location permission through selectors. When
 * any of them changes, it returns a task that runs side effects: clearing per-session bits on
 * stored file objects, saving the dirty file count and the old-files status as settings, clearing
 * the location-based upload notification, and recording the in-sync time and an analytics event.
 * Each status is compared with its value from the previous evaluation, so most actions fire only
 * on a transition. The first evaluation has no previous status; it counts as a transition for the
 * session bits, the count and the notification, but it skips the later settings.
 */
package capture.lib.state.derived.cards;

import capture.lib.analytics.BackendAnalytics;
import capture.lib.logger.Logger;
import capture.lib.objectstore.ObjectStore;
import capture.lib.objectstore.StoredObject;
import capture.lib.objectstore.objects.FileObject;
import capture.lib.platform.PlatformDelegate;
import capture.lib.redux.BooleanSelectors;
import capture.lib.redux.MappingSelector;
import capture.lib.redux.MappingSelector6;
import capture.lib.redux.Selector;
import capture.lib.redux.SelectorContext;
import capture.lib.redux.UpdateCoordinator;
import capture.lib.services.SettingsService;
import capture.lib.state.DeviceState;
import capture.lib.state.SyncState;
import capture.lib.state.TimelineState;
import capture.lib.state.derived.SettingSelector;
import capture.lib.util.SparseArray;
import capture.lib.util.TimeUtil;

/**
 * Implements UpdateCoordinator.Updater: selectDerivedState returns either UpdateCoordinator.noop
 * or a Runnable holding the side effects for this evaluation.
 */
public class SyncStatusUpdater implements UpdateCoordinator.Updater {
    // true if any dirty file object in categories 8, 9 or 11 is older than the first launch
    private static final Selector anyDirtyOldFilesSelector = MappingSelector.map(
            SyncState.selectorForDirtyObjectsByIdForCategories(8),
            SyncState.selectorForDirtyObjectsByIdForCategories(9),
            SyncState.selectorForDirtyObjectsByIdForCategories(11),
            (uploadTimelineDirtyObjs, uploadPrivateDirtyObjs, downloadDirtyObjs) -> {
                // Scans each category in turn and stops at the first object of type 4 that is
                // older than the first launch; objects of other types are skipped before the
                // FileObject cast.
                for (StoredObject obj : (Iterable<StoredObject>) ((SparseArray) uploadTimelineDirtyObjs).values()) {
                    if (obj.getObjectType() != 4) continue;
                    FileObject fileObj = (FileObject) obj;
                    if (fileObj.isOlderThanFirstLaunch()) {
                        return true;
                    }
                }
                for (StoredObject obj : (Iterable<StoredObject>) ((SparseArray) uploadPrivateDirtyObjs).values()) {
                    if (obj.getObjectType() != 4) continue;
                    FileObject fileObj = (FileObject) obj;
                    if (fileObj.isOlderThanFirstLaunch()) {
                        return true;
                    }
                }
                for (StoredObject obj : (Iterable<StoredObject>) ((SparseArray) downloadDirtyObjs).values()) {
                    if (obj.getObjectType() != 4) continue;
                    FileObject fileObj = (FileObject) obj;
                    if (fileObj.isOlderThanFirstLaunch()) {
                        return true;
                    }
                }
                // Reached only when none of the three maps holds such a file, which includes the
                // case where all three are empty.
                return false;
            }
    );
    // setting 1181: upload old files; setting 1191: stored "all old files uploaded" status
    private static final Selector allOldFilesUploadedSelector = BooleanSelectors.conditional(
            BooleanSelectors.not(SettingSelector.setting(1181L, false)),
            Boolean.FALSE,
            BooleanSelectors.conditional(
                    SettingSelector.setting(1191L, false),
                    Boolean.TRUE,
                    BooleanSelectors.not(anyDirtyOldFilesSelector)
            )
    );
    // setting 1230: stored dirty file count
    private static final Selector statusChangesSelector = new MappingSelector6(
            SyncState.pendingOrPreparingUploadFilesCountSelector,
            TimelineState.doneMasterAndNonGroupedUploadFilesCountSelector,
            SyncState.pendingDownloadFilesCountSelector,
            TimelineState.doneMasterAndNonGroupedDownloadFilesCountSelector,
            allOldFilesUploadedSelector,
            SettingSelector.setting(1230L, 0)) {
        // Adapts the untyped six-argument callback by casting each input and passing it to the
        // typed overload below.
        @Override
        public Object map(Object pendingOrPreparingUploads, Object doneMasterUploads, Object pendingDownloads,
                Object doneMasterDownloads, Object oldFilesUploaded, Object newDirtyCount) {
            return map((Integer) pendingOrPreparingUploads, (Integer) doneMasterUploads, (Integer) pendingDownloads,
                    (Integer) doneMasterDownloads, (Boolean) oldFilesUploaded, (Integer) newDirtyCount);
        }

        public StatusChanges map(Integer pendingOrPreparingUploads, Integer doneMasterUploads, Integer pendingDownloads,
                Integer doneMasterDownloads, Boolean oldFilesUploaded, Integer newDirtyCount) {
            // Example: with a stored count of 0 and 3 pending uploads, wasDirty is true and
            // isDirty false, so newStoredDirtyCount is 3; with 5 stored and 2 pending, both flags
            // are false and it is -1, which leaves the stored count alone; with 5 stored and 0
            // pending, it becomes 0.
            boolean wasDirty = newDirtyCount == 0;
            boolean isDirty = pendingOrPreparingUploads == 0;
            return new StatusChanges(
                    pendingOrPreparingUploads == 0 && doneMasterUploads > 0,  // clear upload session status when no more uploads pending and there were previously uploaded assets
                    pendingDownloads == 0 && doneMasterDownloads > 0,  // clear download session status when download is done
                    wasDirty == isDirty ? -1 : pendingOrPreparingUploads,
                    oldFilesUploaded
            );
        }
    };
    private final SettingsService settingsService;
    private final ObjectStore objectStore;
    private final PlatformDelegate platformDelegate;
    private final BackendAnalytics backendAnalytics;

    public SyncStatusUpdater(SettingsService settingsService, ObjectStore objectStore, PlatformDelegate platformDelegate, BackendAnalytics backendAnalytics) {
        this.settingsService = settingsService;
        this.objectStore = objectStore;
        this.platformDelegate = platformDelegate;
        this.backendAnalytics = backendAnalytics;
    }

    @Override
    public Runnable selectDerivedState(SelectorContext ctx) {
        // Reads both the current and the previous result of the status and permission selectors;
        // the previous values are null on the first evaluation, which is why each check below
        // tests prevStatus for null.
        StatusChanges status = (StatusChanges) ctx.select(statusChangesSelector);
        StatusChanges prevStatus = (StatusChanges) ctx.selectPrev(statusChangesSelector);
        Integer locationPermissionStatus = ctx.select(DeviceState.locationPermissionSelector);
        Integer prevlocationPermissionStatus = ctx.selectPrev(DeviceState.locationPermissionSelector);
        // Returns noop when nothing changed, so no side effects run; on the first evaluation
        // status.equals(null) is false, so a task is returned then.
        if (status.equals(prevStatus) && locationPermissionStatus.equals(prevlocationPermissionStatus)) {
            return UpdateCoordinator.noop;
        }
        // The task closes over the four values selected above, so it acts on this evaluation's
        // snapshot even if it runs later.
        return () -> {
            // Clears bit 8192 on account files only on the evaluation where the upload-done
            // condition turns true, not on every evaluation while it stays true.
            if (status.needsClearingDoneUploads && (prevStatus == null || !prevStatus.needsClearingDoneUploads)) {
                clearFlagInAccountFiles(8192);
                Logger.info("Upload session complete, clearing upload in current session flag.");
            }
            // Uses the same edge trigger for downloads; bit 16384 is cleared both in account files
            // and in files under album objects.
            if (status.needsClearingDoneDownloads && (prevStatus == null || !prevStatus.needsClearingDoneDownloads)) {
                clearFlagInAccountFiles(16384);
                clearFlagInAlbumsFiles(16384);
                Logger.info("Download session complete, clearing download in current session flag.");
            }
            // Records whether the count step already cleared the notification, so the permission
            // step below does not clear it a second time in the same run.
            boolean notificationCleared = false;
            // Skips the -1 sentinel and values already stored; the count is written as a decimal
            // string, and a new value of 0 (pending uploads dropped to zero) also clears the
            // notification.
            if (status.newStoredDirtyCount >= 0 && (prevStatus == null || prevStatus.newStoredDirtyCount != status.newStoredDirtyCount)) {
                settingsService.storeSetting(1230L, Integer.toString(status.newStoredDirtyCount)).logException("Failed to store dirty file count");
                if (status.newStoredDirtyCount == 0) {
                    Logger.debug("Clearing location based upload notification");
                    platformDelegate.clearLocationBasedUploadNotification();
                    notificationCleared = true;
                }
            }
            // Clears the notification when the location permission value becomes 1, treating a
            // missing previous value as a change.
            if (!notificationCleared && locationPermissionStatus == 1 && (prevlocationPermissionStatus == null || prevlocationPermissionStatus != 1)) {
                Logger.debug("Clearing location based upload notification");
                platformDelegate.clearLocationBasedUploadNotification();
            }
            // On the first evaluation there is no earlier status to compare with, so only the
            // count is logged and the old-files and in-sync settings are left untouched.
            if (prevStatus == null) {
                Logger.debug("Dirty file count: " + status.newStoredDirtyCount);
                return;
            }
            // Writes the old-files status back to setting 1191; once it is true,
            // allOldFilesUploadedSelector returns true on later evaluations without the dirty-file
            // scan deciding it, for as long as setting 1181 is on.
            settingsService.storeSetting(1191L, status.oldFilesUploaded).logException("Failed to set initial set status");
            // Stores the in-sync time in seconds and the in-sync flag only when the count field is
            // 0, meaning the evaluation where pending uploads reach zero from a non-zero stored
            // count, and old files are done.
            if (status.newStoredDirtyCount == 0 && status.oldFilesUploaded) {
                Logger.debug("Upsync complete.");
                // setting 1231: in-sync timestamp; setting 1232: in-sync flag
                settingsService.storeSettings(1231L, Double.toString(TimeUtil.currentTimeSeconds()),
                        1232L, Boolean.toString(true)).logException("Failed to store in-sync settings");
                backendAnalytics.inSync();
            }
        };
    }

    /**
     * Runs the scan inside an object store transaction on its executor and rewrites only files
     * whose bit is set; the string labels the transaction.
     */
    private void clearFlagInAccountFiles(int flag) {
        objectStore.runTransactionOnExecutor(() -> {
            for (FileObject fileObj : (Iterable<FileObject>) objectStore.getAccountFiles(false).values()) {
                clearFlagIfSet(fileObj, flag);
            }
            return null;
        }, "Clearing a flag in account files");
    }

    /**
     * Walks each object of type 3 and every type 4 child under it, casting each fetched object to
     * FileObject before clearing the bit.
     */
    private void clearFlagInAlbumsFiles(int flag) {
        objectStore.runTransactionOnExecutor(() -> {
            for (long albumId : objectStore.getDatabase().selectIdsForObjectsOfType(3)) {
                for (long fileId : objectStore.getDatabase().selectObjectsOfTypeUnderParent(4, albumId)) {
                    clearFlagIfSet((FileObject) objectStore.getObject(fileId), flag);
                }
            }
            return null;
        }, "Clearing a flag in albums files");
    }

    /**
     * Copies the file through a builder, clears just the given bit and stores the copy with
     * insertObject; for example, flags 8196 with bit 8192 become 4, while files without the bit
     * are not written at all.
     */
    private void clearFlagIfSet(FileObject fileObj, int flag) {
        if ((fileObj.flags & flag) != 0) {
            FileObject.Builder builder = new FileObject.Builder();
            builder.reset(fileObj);
            builder.flags &= ~flag;
            objectStore.insertObject(new FileObject(builder));
        }
    }

    /**
     * Value snapshot of what the updater acts on; equality over all four fields is how
     * selectDerivedState detects an unchanged status.
     */
    private static final class StatusChanges {
        final boolean needsClearingDoneUploads;
        final boolean needsClearingDoneDownloads;
        /**
         * -1 means leave the stored count as it is; any other value is the pending-or-preparing
         * upload count to store.
         */
        final int newStoredDirtyCount;
        final boolean oldFilesUploaded;

        StatusChanges(boolean needsClearingDoneUploads, boolean needsClearingDoneDownloads, int newStoredDirtyCount, boolean oldFilesUploaded) {
            this.needsClearingDoneUploads = needsClearingDoneUploads;
            this.needsClearingDoneDownloads = needsClearingDoneDownloads;
            this.newStoredDirtyCount = newStoredDirtyCount;
            this.oldFilesUploaded = oldFilesUploaded;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == this) return true;
            if (!(obj instanceof StatusChanges)) return false;
            StatusChanges status = (StatusChanges) obj;
            return needsClearingDoneUploads == status.needsClearingDoneUploads
                    && needsClearingDoneDownloads == status.needsClearingDoneDownloads
                    && newStoredDirtyCount == status.newStoredDirtyCount
                    && oldFilesUploaded == status.oldFilesUploaded;
        }
    }
}
