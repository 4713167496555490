/*
 * Builds the failed-downloads screen from state and retries those downloads on request.
 * selectDerivedState reads the failed file ids and the sync objects keyed by parent, then builds
 * one error description per id. It stores the ids in failedDownloadIdsList and returns a Runnable
 * that sets the title and the two lists on the view. retryDownloads reuses that stored list, so it
 * does nothing until a selection has stored at least one id. createItemBinder gives each row
 * access to the shared image fetcher.
 */
package capture.lib.views.download;

import capture.lib.CaptureStrings;
import capture.lib.DialogDisplayer;
import capture.lib.logger.Logger;
import capture.lib.media.ImageFetcher;
import capture.lib.objectstore.objects.SyncObject;
import capture.lib.platform.NetworkConnectionType;
import capture.lib.platform.PlatformDelegate;
import capture.lib.redux.SelectorContext;
import capture.lib.redux.UpdateCoordinator;
import capture.lib.services.TimelineService;
import capture.lib.state.SyncState;
import capture.lib.state.TimelineState;
import capture.lib.sync.OperationError;
import capture.lib.util.SparseArray;
import capture.lib.views.BaseUpdatingViewBinder;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class DownloadErrorsBinder extends BaseUpdatingViewBinder {
    private final DownloadErrorsView view;
    private final TimelineService timelineService;
    private final DialogDisplayer dialogDisplayer;
    private final PlatformDelegate platformDelegate;
    /**
     * Package-private so DownloadErrorItemBinder can read it from its props argument.
     */
    final ImageFetcher imageFetcher;
    /**
     * Raw list of the failed file ids from the latest selection. It stays null until the first
     * selection. Both the view Runnable and retryDownloads read it.
     */
    private List failedDownloadIdsList;

    public DownloadErrorsBinder(DownloadErrorsView view, UpdateCoordinator updateCoordinator, TimelineService timelineService, DialogDisplayer dialogDisplayer, PlatformDelegate platformDelegate, ImageFetcher imageFetcher) {
        super(updateCoordinator);
        this.view = view;
        this.timelineService = timelineService;
        this.dialogDisplayer = dialogDisplayer;
        this.platformDelegate = platformDelegate;
        this.imageFetcher = imageFetcher;
    }

    public DownloadErrorItemBinder createItemBinder(DownloadErrorItemView ownerView) {
        return new DownloadErrorItemBinder(ownerView, this);
    }

    public void retryDownloads() {
        if (failedDownloadIdsList != null && failedDownloadIdsList.size() >= 1) {
            // The re-download request is sent before the network check. A failure of that request
            // is only logged and is not reported to the user.
            timelineService.downloadFiles(failedDownloadIdsList).setCallback((v, ex) -> {
                if (ex != null) {
                    Logger.exception(ex, "could not mark files pending download");
                }
            });
            // The dialog only informs the user when there is no connection. The retry request
            // above has already been issued either way.
            if (platformDelegate.getNetworkConnection() == NetworkConnectionType.NO_CONNECTION) {
                dialogDisplayer.showDialog(
                        CaptureStrings.getString("Generic_NoNetwork"),
                        CaptureStrings.getString("Photos_DownloadError_NoNetworkMessage"),
                        DialogDisplayer.Button.Ok,
                        null,
                        null,
                        null);
            }
        }
    }

    @Override
    public Runnable selectDerivedState(SelectorContext selectorContext) {
        final Set<Long> failedFileIds = selectorContext.select(TimelineState.failedDownloadFileIdsSelector);
        final SparseArray<SyncObject> syncs = selectorContext.select(SyncState.syncsByParentSelector);

        // The list is rebuilt only on the first pass, when there is no previous selection for this
        // binder, or when the failed id set differs from the previous one. Changes that affect
        // only the sync objects do not refresh the descriptions while the id set stays the same.
        if (selectorContext.selectPrev(this) != null && failedFileIds.equals(selectorContext.selectPrev(TimelineState.failedDownloadFileIdsSelector))) {
            return UpdateCoordinator.noop;
        }

        List<String> errorDescriptions = new ArrayList<>();
        // The descriptions and the list copy below both come from iterating the same set, so
        // position i in each list refers to the same file.
        for (Long id : failedFileIds) {
            SyncObject syncObject = syncs.get(id);
            if (syncObject == null) {
                // An empty placeholder keeps the descriptions list the same length as the id list
                // when a file has no sync object.
                errorDescriptions.add("");
            } else {
                errorDescriptions.add(CaptureStrings.getString(OperationError.getErrorLabel(syncObject.lastError)));
            }
        }

        // Assigned during selection rather than inside the Runnable, so retryDownloads sees the
        // new ids even before the view has been updated.
        failedDownloadIdsList = new ArrayList(failedFileIds);

        return () -> {
            String title;
            // With exactly one id the single-item header is used. Any other count, including 0,
            // goes to the formatted header, so 3 failures pass 3 as its argument.
            if (failedDownloadIdsList.size() == 1) {
                title = CaptureStrings.getString("Activity_Failure_Download_HeaderSingle");
            } else {
                title = CaptureStrings.formatString("Activity_Failure_Download_Header", failedDownloadIdsList.size());
            }
            view.setTitle(title);
            view.populateErrorImages(failedDownloadIdsList, errorDescriptions);
        };
    }
}
