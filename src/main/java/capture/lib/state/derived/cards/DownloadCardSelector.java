/*
 * Derives download progress and file counts from sync and timeline state. Both counts add pending
 * files to files already done. Progress divides the done files plus the active download's fraction
 * by the done files plus the pending files.
 */
package capture.lib.state.derived.cards;

import capture.lib.redux.MappingSelector;
import capture.lib.redux.Selector;
import capture.lib.state.SyncState;
import capture.lib.state.TimelineState;

public class DownloadCardSelector {

  public final static Selector<Double> progressSelector = MappingSelector.map(SyncState.activeDownloadProgressSelector, SyncState.pendingDownloadFilesCountSelector, TimelineState.doneMasterAndNonGroupedDownloadFilesCountSelector, TimelineState.doneNonMasterDownloadFilesCountSelector,
      DownloadCardSelector::visibleProgress);

  public final static Selector<Integer> filesToDownloadCountSelector =
      MappingSelector.map(SyncState.pendingDownloadFilesCountSelector,
                          TimelineState.doneDownloadFilesCountSelector,
                          Integer::sum);

  public final static Selector<Integer> masterAndNonGroupedFilesToDownloadCountSelector =
      MappingSelector.map(SyncState.pendingMasterAndNonGroupedDownloadFilesCountSelector,
          TimelineState.doneMasterAndNonGroupedDownloadFilesCountSelector, Integer::sum);

  /**
   * Example: 3 master or non-grouped files done, 1 non-master file done, active progress 0.5 and 4
   * pending files give (3+1+0.5)/(3+1+4)=4.5/8=0.5625.
   */
  private static double visibleProgress(Double activeDownloadProgress, Integer pendingDownloadFilesCountSelector, Integer doneMasterAndNonGroupedDownloadFilesCountSelector, Integer doneNonMasterDownloadFilesCountSelector) {
    return (doneMasterAndNonGroupedDownloadFilesCountSelector + doneNonMasterDownloadFilesCountSelector + activeDownloadProgress) / (doneMasterAndNonGroupedDownloadFilesCountSelector + doneNonMasterDownloadFilesCountSelector + pendingDownloadFilesCountSelector);
  }
}
