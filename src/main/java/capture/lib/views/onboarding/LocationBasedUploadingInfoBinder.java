/*
 * Keeps the location-based uploading info view in step with the device's location permission. Each
 * update pass selects the permission from DeviceState and notifies the view only when the value
 * differs from the previous pass.
 */
package capture.lib.views.onboarding;

import capture.lib.redux.MappingSelector;
import capture.lib.redux.Selector;
import capture.lib.redux.SelectorContext;
import capture.lib.redux.UpdateCoordinator;
import capture.lib.services.SettingsService;
import capture.lib.state.DeviceState;
import capture.lib.views.BaseUpdatingViewBinder;

import com.google.common.base.Objects;

public class LocationBasedUploadingInfoBinder extends BaseUpdatingViewBinder {

  private final LocationBasedUploadingInfoView view;
  private final SettingsService settingsService;
  /**
   * Projects DeviceState down to its locationPermission, so the current and previous values can be
   * compared directly.
   */
  Selector locationPermissionSelector = MappingSelector.map(
      DeviceState.selector, deviceState -> deviceState.locationPermission);

  public LocationBasedUploadingInfoBinder(LocationBasedUploadingInfoView view, UpdateCoordinator updateCoordinator, SettingsService settingsService) {
    super(updateCoordinator);
    this.view = view;
    this.settingsService = settingsService;
  }

  @Override
  public Runnable selectDerivedState(SelectorContext selectorContext) {
    Integer locationPermission = (Integer) selectorContext.select(locationPermissionSelector);
    // Objects.equal handles nulls, so a change from null to a value counts as a change. Equal
    // values return the shared noop and leave the view untouched.
    if (!Objects.equal(locationPermission, selectorContext.selectPrev(locationPermissionSelector))) {
      return () -> view.reflectLocationPermission(locationPermission);
    }
    return UpdateCoordinator.noop;
  }
}
