/*
 * Keeps a photos-permission info screen open until access is settled, and reports the user's taps
 * to analytics. On each state update, selectDerivedState reads the device photos permission and
 * the app setting "proceedWithoutPhotosAccess". While neither condition releases the screen, it
 * returns a task that polls device permissions once per clock-second change. Once either condition
 * releases it, it returns a task that dismisses the view. The give-access tap only asks the view
 * to request permission, and the new permission state is picked up by that same polling loop.
 */
package capture.lib.views.onboarding;

import capture.lib.analytics.Analytics;
import capture.lib.logger.Logger;
import capture.lib.platform.AppSettingsService;
import capture.lib.redux.MappingSelector;
import capture.lib.redux.Selector;
import capture.lib.redux.SelectorContext;
import capture.lib.redux.UpdateCoordinator;
import capture.lib.services.DeviceService;
import capture.lib.services.SettingsService;
import capture.lib.state.DeviceState;
import capture.lib.state.SettingsState;
import capture.lib.state.TimeState;
import capture.lib.views.BaseUpdatingViewBinder;

import com.google.common.base.Objects;

public class PhotosPermissionsInfoBinder extends BaseUpdatingViewBinder {

  /**
   * Last permission value read by selectDerivedState; it is overwritten on every update.
   */
  int photosPermission;
  /**
   * Derives the readPhotosPermission field from the device state.
   */
  Selector photosPermissionSelector =
      MappingSelector.map(DeviceState.selector, state -> state.readPhotosPermission);

  private final PhotosPermissionsInfoView view;
  Analytics analytics;
  DeviceService deviceService;
  SettingsService settingsService;
  AppSettingsService appSettingsService;

  public PhotosPermissionsInfoBinder(
      PhotosPermissionsInfoView view,
      UpdateCoordinator updateCoordinator,
      Analytics analytics,
      DeviceService deviceService,
      SettingsService settingsService,
      AppSettingsService appSettingsService) {
    super(updateCoordinator);
    this.view = view;
    this.analytics = analytics;
    this.deviceService = deviceService;
    this.settingsService = settingsService;
    this.appSettingsService = appSettingsService;
  }

  /**
   * Reports the screen opening to both the backend and the general analytics channel.
   */
  public void onDialogSeen() {
    analytics.backend().onboardPhotoPermissionInfoOpen();
    analytics.photosPermissionsScreen();
  }

  @Override
  public void startListeningForUpdates() {
    super.startListeningForUpdates();
    // Runs an update synchronously right after registering, so the current permission is evaluated
    // without waiting for a later state change.
    updateCoordinator.updateSynchronously();
  }

  @Override
  public Runnable selectDerivedState(SelectorContext selector) {
    // Unboxes the selected Integer, so a null selection would throw a NullPointerException here.
    photosPermission = ((Integer) selector.select(photosPermissionSelector)).intValue();

    // Stay open until the permission state becomes 3 or the user chose to proceed without access.
    if (photosPermission != 3
        && !selector.select(SettingsState.appSetting("proceedWithoutPhotosAccess", false))) {
      // Keep polling for photosPermission every time the second ticks over.
      Selector secondSelector = TimeState.secondSelector;
      // Objects.equal is null-safe, and polling happens only when the second value differs from
      // the previous update, so several updates within one second trigger a single poll.
      if (!Objects.equal(selector.select(secondSelector), selector.selectPrev(secondSelector))) {
        return () -> deviceService.pollPermissions();
      }
      // Same second as last time: nothing to do, and the screen stays open.
      return UpdateCoordinator.noop;
    }
    // Reached when the permission is 3 or the user opted to proceed without access.
    return () -> view.dismiss();
  }

  public void onGiveAccessTapped() {
    Logger.debug("On give access tapped");
    analytics.photosPermissionsGiveAccessTapped();
    analytics.backend().onboardPhotoPermissionInfoGiveAccessTap();

    // Nothing waits for the result here; dismissal happens when selectDerivedState later sees the
    // new permission state.
    view.requestPermission();
  }
}
