/*
 * After a purchase, polls on an executor until the user is no longer read-only. Each round
 * refreshes timeline data from the backend, up to ten rounds spaced half a second apart. A static
 * serial lets a newer poll stop any older loop still running.
 */
package capture.lib.views.inapppurchase;

import capture.lib.logger.Logger;
import capture.lib.redux.SelectorContext;
import capture.lib.redux.UpdateCoordinator;
import capture.lib.serverapi.BackendChangeDownloader;
import capture.lib.state.SettingsState;
import capture.lib.util.async.AsyncResult;

import java.util.concurrent.Executor;

public abstract class ChooseSubscriptionHelper {

    /**
     * Each call increments this counter. A running loop continues only while the counter still
     * equals the value it captured when it started.
     */
    private static long quotaChangePollerSerial = 0;

    // Polls the account quota to detect whether it has been increased by the purchase.
    public static void pollForQuotaChange(Executor threadPoolExecutor, UpdateCoordinator updateCoordinator, BackendChangeDownloader backendChangeDownloader) {
        final long localSerial = ++quotaChangePollerSerial;
        AsyncResult.onExecutor(threadPoolExecutor, () -> {
            for (int i = 0; i < 10 && localSerial == quotaChangePollerSerial; i++) {
                // The active state is checked before downloading, so no backend refresh happens
                // once the read-only flag has already cleared.
                SelectorContext selectorContext = updateCoordinator.createActiveSelectorContext();
                boolean isReadOnly = selectorContext.select(SettingsState.isReadOnlyUserSelector);
                if (!isReadOnly) {
                    // Quota has been increased.
                    break;
                }
                Logger.info("Polling for quota after purchase");
                backendChangeDownloader.updateTimelineAndStories(false, 0);
                // A newest-state context is used so the check sees any settings the download just
                // applied.
                selectorContext = updateCoordinator.createNewestSelectorContext();
                isReadOnly = selectorContext.select(SettingsState.isReadOnlyUserSelector);
                if (!isReadOnly) {
                    break;
                }
                try {
                    // In the worst case the loop runs ten downloads with a 500 ms pause after
                    // each.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    Logger.exception(e, "Interrupted while polling");
                    break;
                }
            }
            // There is no result value; any exception is only logged by the chained call.
            return null;
        }).logException("Fetching the account info after a successful purchase.");
    }
}
