/*
 * Feeds a SecretUploadStatusView the current sync conditions and the local files, with files being
 * synced sorted first. selectDerivedState sorts a new file grouping with the ordering built by the
 * last Runnable. It returns a Runnable that pushes each changed sync flag, caches the new state,
 * rebuilds the ordering from the current syncs map and sets the items. Selection reads the curr*
 * fields but only the Runnable writes them.
 */
package capture.lib.views.upload;

import capture.lib.media.ImageFetcher;
import capture.lib.objectstore.objects.FileObject;
import capture.lib.redux.MappingSelector;
import capture.lib.redux.Selector;
import capture.lib.redux.SelectorContext;
import capture.lib.redux.UpdateCoordinator;
import capture.lib.state.TimelineState;
import capture.lib.state.derived.FileGrouping;
import capture.lib.state.derived.FileListSelector;
import capture.lib.state.derived.SyncSelectors;
import capture.lib.util.SparseArray;
import capture.lib.views.BaseUpdatingViewBinder;

import com.google.common.collect.Ordering;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SecretUploadStatusBinder extends BaseUpdatingViewBinder {
    private final SecretUploadStatusView view;
    /**
     * Lists the logical files through keepLocalFilter, with the undoable-deletes filter and
     * keepAccountFilter applied through except.
     */
    private final Selector localFilesSelector = new FileListSelector(
            MappingSelector.map(FileListSelector.undoableDeletesFilterSelector,
                    (FileListSelector.FileFilter filter) -> FileListSelector.keepLocalFilter
                            .except(filter)
                            .except(FileListSelector.keepAccountFilter)),
                    TimelineState.allLogicalFilesSelector);
    final DateFormat timestampFormatter = DateFormat.getDateTimeInstance();
    /**
     * Starts as a comparator that treats all files as equal, so before any Runnable runs, the
     * stable Collections.sort keeps the grouping's own order.
     */
    private Ordering ordering = new Ordering<FileObject>() {
        @Override
        public int compare(FileObject left, FileObject right) {
            return 0;
        }
    };

    /**
     * currSyncConditions is null until the first Runnable, which forces every flag to be pushed
     * once.
     */
    private SyncSelectors.SyncConditions currSyncConditions = null;

    SparseArray currSyncsByParent = SparseArray.of();
    SyncSelectors.SyncPlanCalculator currSyncPlanCalculator = null;

    private FileGrouping.Grouping currFiles = new FileGrouping.Grouping();
    private List<FileObject> currFilesFlattened = new ArrayList<>();


    final ImageFetcher imageFetcher;

    public SecretUploadStatusBinder(SecretUploadStatusView view, UpdateCoordinator updateCoordinator, ImageFetcher imageFetcher) {
        super(updateCoordinator);

        this.view = view;
        this.imageFetcher = imageFetcher;
    }

    /**
     * Files whose id is a key of syncByParent come first, and within each group higher ids come
     * first. Example: ids 5 (syncing), 9 and 3 sort as 5, 9, 3.
     */
    private void updateOrdering(final SparseArray syncByParent) {
        ordering = new Ordering<FileObject>() {
            @Override
            public int compare(FileObject left, FileObject right) {
                boolean isLeftSyncing = syncByParent.containsKey(left.id);
                boolean isRightSyncing = syncByParent.containsKey(right.id);

                if (isLeftSyncing == isRightSyncing) { 
                    // Higher ids first
                    return Long.signum(right.id - left.id);
                } else if (isLeftSyncing) {
                    return -1;
                    
                } else {
                    return 1;
                } 
            }
        };
    }

    @Override
    public Runnable selectDerivedState(SelectorContext selector) {

        SyncSelectors.SyncPlanCalculator currSyncPlanCalculator = selector.select(SyncSelectors.syncPlanCalculatorSelector);
        FileGrouping.Grouping currFiles = (FileGrouping.Grouping) selector.select(localFilesSelector);

        // Compares by reference with the previous selector results, so either a new calculator or
        // a new file grouping produces a Runnable.
        if (selector.selectPrev(this) != null &&
                selector.selectPrev(SyncSelectors.syncPlanCalculatorSelector) == currSyncPlanCalculator &&
                selector.selectPrev(localFilesSelector) == currFiles) {
            return UpdateCoordinator.noop;
        }

        SyncSelectors.SyncConditions syncConditions = currSyncPlanCalculator.syncConditions;
        SparseArray syncsByParent = currSyncPlanCalculator.syncState.syncsByParent;
        List<FileObject> filesFlattened;
        // Only a new grouping is re-sorted, using the previous Runnable's ordering; if only
        // syncsByParent changed, the cached flattened list is reused, so new sync membership
        // affects order at the next grouping change.
        if (currFiles != this.currFiles) {
            filesFlattened = currFiles.toArrayList();
            Collections.sort(filesFlattened, ordering);
        } else {
            filesFlattened = this.currFilesFlattened;
        }

        return () -> {
            // Each flag is sent on the first run or when it differs from the cached conditions.
            if (currSyncConditions == null ||
                syncConditions.autoUploadEnabled != currSyncConditions.autoUploadEnabled) {
                view.setAutoUploadEnabled(syncConditions.autoUploadEnabled);
            }
            if (currSyncConditions == null ||
                    syncConditions.shouldSyncOldFiles != currSyncConditions.shouldSyncOldFiles) {
                view.setShouldSyncOldFiles(syncConditions.shouldSyncOldFiles);
            }
            if (currSyncConditions == null ||
                    syncConditions.isLoggedIn != currSyncConditions.isLoggedIn) {
                view.setIsLoggedIn(syncConditions.isLoggedIn);
            }
            if (currSyncConditions == null ||
                    syncConditions.hasAvailableSpace != currSyncConditions.hasAvailableSpace) {
                view.setHasAvailableSpace(syncConditions.hasAvailableSpace);
            }
            if (currSyncConditions == null ||
                    syncConditions.hasWiFi != currSyncConditions.hasWiFi) {
                view.setHasWiFi(syncConditions.hasWiFi);
            }
            if (currSyncConditions == null ||
                    syncConditions.hasNetwork != currSyncConditions.hasNetwork) {
                view.setHasNetwork(syncConditions.hasNetwork);
            }
            if (currSyncConditions == null ||
                    syncConditions.hasDownsyncedTimeline != currSyncConditions.hasDownsyncedTimeline) {
                view.setHasDownsyncedTimeline(syncConditions.hasDownsyncedTimeline);
            }
            if (currSyncConditions == null ||
                    syncConditions.mobileEnabled != currSyncConditions.mobileEnabled) {
                view.setMobileEnabled(syncConditions.mobileEnabled);
            }
            if (currSyncConditions == null ||
                    syncConditions.mobileEnabledForVideo != currSyncConditions.mobileEnabledForVideo) {
                view.setMobileEnabledForVideo(syncConditions.mobileEnabledForVideo);
            }
            // Conditions are cached before the early return below, so flag diffs stay current even
            // when the item list is left as is.
            this.currSyncConditions = syncConditions;

            // The item list is left alone when the grouping, calculator and syncs map are all the
            // same instances as last time.
            if (this.currFiles == currFiles &&
                    this.currSyncPlanCalculator == currSyncPlanCalculator &&
                    this.currSyncsByParent == syncsByParent) {
                return;
            }
            
            this.currFiles = currFiles;
            this.currFilesFlattened = filesFlattened;
            this.currSyncPlanCalculator = currSyncPlanCalculator;
            this.currSyncsByParent = syncsByParent;
            
            // Rebuilt after caching, from the syncs map just stored, for use by the next
            // selection's sort.
            updateOrdering(this.currSyncsByParent);

            // The unmodifiable wrapper keeps the view from changing the list, which stays cached
            // as currFilesFlattened for reuse by the next selection.
            view.setItems(Collections.unmodifiableList(filesFlattened));
        };
    }

    public SecretUploadStatusItemBinder createItemBinder(SecretUploadStatusItemView view) {
        return new SecretUploadStatusItemBinder(this, view);
    }
}
