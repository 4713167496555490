package capture.app;

import capture.lib.ServiceProvider;
import capture.lib.actions.DeviceActions;
import capture.lib.logger.Logger;
import capture.lib.state.DeviceState;

/**
 * Records why the app process was launched: the device state keeps the first reason (it goes with
 * the uploads), and the backend analytics count the launch.
 */
public final class AppLaunchedHelper {
    private AppLaunchedHelper() {
    }

    /**
     * Each launch reason reaches the state store; keeping only the first reason is up to the
     * store, not this method.
     */
    public static void notifyAppLaunched(ServiceProvider serviceProvider, @DeviceState.AppLaunchedReason String reason) {
        Logger.info("App launched: " + reason);
        serviceProvider.getStateStore().dispatch(new DeviceActions.AppLaunchedReasonChange(reason));
        serviceProvider.getBackendAnalytics().appLaunched(reason);
    }
}
