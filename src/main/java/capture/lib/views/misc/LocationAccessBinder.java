/*
 * Watches the device state for a LocationAccessView. selectDerivedState compares the current
 * DeviceState with the previous one and hands the update coordinator the shared no-op when they
 * are equal. Otherwise it returns a runnable that reads the location permission from the new
 * state.
 */
package capture.lib.views.misc;

import capture.lib.analytics.Analytics;
import capture.lib.redux.SelectorContext;
import capture.lib.redux.UpdateCoordinator;
import capture.lib.state.DeviceState;
import capture.lib.views.BaseUpdatingViewBinder;

public class LocationAccessBinder extends BaseUpdatingViewBinder {
    private final LocationAccessView view;
    private final Analytics analytics;

    public LocationAccessBinder(LocationAccessView view, UpdateCoordinator updateCoordinator, Analytics analytics) {
        super(updateCoordinator);
        this.view = view;
        this.analytics = analytics;
    }

    @Override public Runnable selectDerivedState(SelectorContext selectorContext) {
        DeviceState deviceState = selectorContext.select(DeviceState.selector);
        DeviceState prevDeviceState = selectorContext.selectPrev(DeviceState.selector);
        if (deviceState.equals(prevDeviceState)) {
            return UpdateCoordinator.noop;
        }

        return () -> {
            int locationPermission = deviceState.locationPermission;
        };
    }
}
