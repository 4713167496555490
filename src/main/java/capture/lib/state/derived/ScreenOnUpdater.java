/*
 * Keeps the screen on only while sync reports an active or scheduled download or upload and the
 * device is on AC power. Both conditions are read each pass. When the context has no previous
 * value for this updater, setScreenOn is called without comparison. Otherwise it is called only
 * when either input differs from its previous value, so an unchanged state produces no call.
 */
package capture.lib.state.derived;

import capture.lib.platform.PlatformDelegate;
import capture.lib.redux.SelectorContext;
import capture.lib.redux.UpdateCoordinator;
import capture.lib.state.DeviceState;
import capture.lib.state.SyncState;

public class ScreenOnUpdater implements UpdateCoordinator.Updater {

    private final PlatformDelegate platformDelegate;

    public ScreenOnUpdater(PlatformDelegate platformDelegate) {
        this.platformDelegate = platformDelegate;
    }

    @Override
    public Runnable selectDerivedState(SelectorContext context) {
        boolean currActiveOperation = (Boolean) context.select(SyncState.hasActiveOrScheduledDownloadOrUploadOperationsSelector);
        boolean currAcState = context.select(DeviceState.isOnAcSelector);

        if (context.selectPrev(this) == null) {
            return () -> platformDelegate.setScreenOn(currActiveOperation && currAcState);
        } else {
            boolean prevActiveOperation = (Boolean) context.selectPrev(SyncState.hasActiveOrScheduledDownloadOrUploadOperationsSelector);
            boolean prevAcState = context.selectPrev(DeviceState.isOnAcSelector);

            // For example, with both inputs true the screen is kept on; unplugging the device then
            // changes the AC state, and setScreenOn(false) is issued.
            if (currActiveOperation != prevActiveOperation || currAcState != prevAcState) {
                return () -> platformDelegate.setScreenOn(currActiveOperation && currAcState);
            }
        }

        return UpdateCoordinator.noop;
    }
}
