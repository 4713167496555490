/*
 * Copies device conditions from the platform into the state store as DeviceActions: network,
 * power, SIM calling code, locale, permissions, notification settings, battery optimization and
 * unused-app restrictions. initState reads each value once and then dispatches InitComplete,
 * wrapping each read separately so one failing platform call does not stop the others. The public
 * on* methods also take later change notifications. As an UpdateCoordinator.Updater, it re-reads
 * power status each time the ten-second tick in TimeState changes. App settings store the last
 * wifi time and a one-time flag.
 */
package capture.lib.services;

import capture.lib.actions.DeviceActions;
import capture.lib.logger.Logger;
import capture.lib.platform.AppSettingsService;
import capture.lib.platform.NetworkConnectionType;
import capture.lib.platform.PlatformDelegate;
import capture.lib.redux.SelectorContext;
import capture.lib.redux.UpdateCoordinator;
import capture.lib.state.StateStore;
import capture.lib.state.TimeState;

import java.util.Locale;

public class DeviceService implements UpdateCoordinator.Updater {
  private final StateStore stateStore;
  private final PlatformDelegate platformDelegate;
  private final AppSettingsService appSettingsService;

  public DeviceService(StateStore stateStore, PlatformDelegate platformDelegate, AppSettingsService appSettingsService) {
    this.stateStore = stateStore;
    this.platformDelegate = platformDelegate;
    this.appSettingsService = appSettingsService;
  }

  public void initState() {
    try {
      this.onNetworkConnectionChange(this.platformDelegate.getNetworkConnection());
    } catch (Exception e) {
      Logger.exception(e, "error initializing network connection state");
    }
    try {
      this.onPowerStatusChange(this.platformDelegate.getPowerStatus(), this.platformDelegate.getPowerLevel());
    } catch (Exception e) {
      Logger.exception(e, "error initializing power state");
    }
    try {
      this.onSimCountryCallingCodeChange(this.platformDelegate.getSimCountryCallingCode());
    } catch (Exception e) {
      Logger.exception(e, "error initializing sim cc-code state");
    }
    try {
      this.onLocaleChange(new Locale(this.platformDelegate.getLocaleLanguage(), this.platformDelegate.getLocaleRegion()));
    } catch (Exception e) {
      Logger.exception(e, "error initializing locale state");
    }
    // pollPermissions handles its own errors; its three callback-based values may arrive after
    // InitComplete has been dispatched.
    this.pollPermissions();
    try {
      this.onIgnoreBatteryOptimizationSettingChanged(this.platformDelegate.isAppIgnoringBatteryOptimizations());
    } catch (Exception e) {
      Logger.exception(e, "error initializing ignoring battery optimization state");
    }
    // This dispatch sits outside any try, so an exception from these getters propagates out of
    // initState. The last flag is true only when media location permission is required and not
    // granted.
    this.stateStore.dispatch(new DeviceActions.InitComplete(this.platformDelegate.getPlatform(),
        this.platformDelegate.getDeviceCategory(), this.platformDelegate.getOsVersion(),
        this.platformDelegate.getManufacturer(), this.platformDelegate.getVersion(),
        this.platformDelegate.isAppIgnoringBatteryOptimizations(),
        this.platformDelegate.requiresMediaLocationPermission() && !this.platformDelegate
            .hasMediaLocationPermission()));
  }

  public void onNetworkConnectionChange(final NetworkConnectionType type) {
    // The check runs before the dispatch, so the state still holds the previous connection type.
    // The time is saved on entering wifi and also on leaving it, for example WIFI to CELLULAR, so
    // it marks when wifi was last in use, in epoch seconds.
    if (type == NetworkConnectionType.WIFI ||
        this.stateStore.getState().device.networkConnectionType == NetworkConnectionType.WIFI) {
      this.appSettingsService.edit()
          .setLong("lastWifiTime", System.currentTimeMillis() / 1000)
          .apply();
    }
    this.stateStore.dispatch(new DeviceActions.NetworkConnectionChange(type));
  }

  public void onPowerStatusChange(final int status, final float level) {
    this.stateStore.dispatch(new DeviceActions.PowerStatusChange(status, level));
  }

  private void onSimCountryCallingCodeChange(final int ccCode) {
    this.stateStore.dispatch(new DeviceActions.CountryCallingCodeChange(ccCode));
  }

  private void onLocaleChange(final Locale locale) {
    this.stateStore.dispatch(new DeviceActions.LocaleChange(locale));
  }

  public void onLocationPermissionChanged(final int locationPermission) {
    this.stateStore.dispatch(new DeviceActions.SetLocationPermission(locationPermission));
  }

  public void onReadPermissionChanged(final int readPermission) {
    this.stateStore.dispatch(new DeviceActions.HasReadPermission(readPermission));
  }

  public void onWritePermissionChanged(final boolean hasWritePermission) {
    this.stateStore.dispatch(new DeviceActions.HasWritePermission(hasWritePermission));
  }

  public void onNotificationsEnabledChanged(final boolean enabled) {
    this.stateStore.dispatch(new DeviceActions.AreNotificationsEnabled(enabled));
  }

  public void onHasAskedForNotificationsPermission(final boolean hasAskedForNotificationsPermission) {
    this.stateStore.dispatch(new DeviceActions.HasAskedForNotificationsPermission(hasAskedForNotificationsPermission));
  }

  public void onIgnoreBatteryOptimizationSettingChanged(final boolean ignoreBatteryOptimizationSetting) {
    this.stateStore.dispatch(new DeviceActions.IgnoreBatteryOptimizationSettingChanged(ignoreBatteryOptimizationSetting));
  }

  public void onUnusedAppRestrictionEnabled(final boolean enabled) {
    this.stateStore.dispatch(new DeviceActions.UnusedAppRestrictionChange(enabled));
  }

  public void onAppInForegroundChanged(final boolean inForeground) {
    this.stateStore.dispatch(new DeviceActions.AppInForegroundChanged(inForeground));
  }

  /**
   * Location, read and write permissions are read synchronously, and the other three values arrive
   * by callback. Any value whose read fails is logged and skipped, so the state keeps its previous
   * value.
   */
  public void pollPermissions() {
    try {
      this.onLocationPermissionChanged(this.platformDelegate.getLocationPermission());
    } catch (Exception e) {
      Logger.exception(e, "error initializing location permission state");
    }
    try {
      this.onReadPermissionChanged(this.platformDelegate.getReadPhotosPermission());
    } catch (Exception e) {
      Logger.exception(e, "error initializing read permission state");
    }
    try {
      this.onWritePermissionChanged(this.platformDelegate.hasWritePhotosPermission());
    } catch (Exception e) {
      Logger.exception(e, "error initializing write permission state");
    }
    this.platformDelegate.areNotificationsEnabled().setCallback((enabled, err) -> {
      if (err != null) {
        Logger.exception(err, "error initializing notifications enabled state");
        return;
      }
      this.onNotificationsEnabledChanged((Boolean) enabled);
    });
    this.platformDelegate.hasAskedForNotificationsPermission().setCallback((hasAsked, err) -> {
      if (err != null) {
        Logger.exception(err, "error checking if asked for notifications permission");
        return;
      }
      this.onHasAskedForNotificationsPermission((Boolean) hasAsked);
    });
    this.platformDelegate.isUnusedAppRestrictionsStatusActive().setCallback((enabled, err) -> {
      if (err != null) {
        Logger.exception(err, "error initializing unused app restriction state");
        return;
      }
      this.onUnusedAppRestrictionEnabled((Boolean) enabled);
    });
  }

  public void ensureLocationSectionIsVisibleInAppSettings() {
    // The flag is written only after the platform call returns, so if the call throws, the flag
    // stays unset and a later call tries again.
    if (this.appSettingsService.getBoolean("hasCalledEnsureLocationSectionIsVisibleInAppSettings", false)) { return; }
    this.platformDelegate.ensureLocationSectionIsVisibleInAppSettings();
    this.appSettingsService.edit().setBoolean("hasCalledEnsureLocationSectionIsVisibleInAppSettings", true).apply();
  }

  @Override
  public Runnable selectDerivedState(final SelectorContext selectorContext) {
    final double tenSecondInterval = selectorContext.select(TimeState.tenSecondSelector);
    final Double prevTenSecondInterval = selectorContext.selectPrev(TimeState.tenSecondSelector);
    // Only refresh the power status when the ten-second tick has changed
    if (prevTenSecondInterval != null && Math.abs(tenSecondInterval - prevTenSecondInterval) < 0.01) {
      return UpdateCoordinator.noop;
    }
    // The platform reads happen when the coordinator runs the Runnable, not during selection.
    return () -> {
      this.onPowerStatusChange(this.platformDelegate.getPowerStatus(), this.platformDelegate.getPowerLevel());
    };
  }
}
