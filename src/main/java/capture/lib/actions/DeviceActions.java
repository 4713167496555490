/*
 * Redux actions that report device conditions to the state. They cover start-up details, locale,
 * read and write permission, notification settings, battery optimization and unused-app
 * restriction, foreground state, calling code, launch reason, power, network type and location
 * permission. Each one stores its constructor arguments in public final fields without checks, so
 * nulls and any int values pass through unchanged.
 */
package capture.lib.actions;

import capture.lib.platform.NetworkConnectionType;
import capture.lib.redux.Action;
import capture.lib.state.DeviceState;

import com.google.j2objc.annotations.ObjectiveCName;

import java.util.Locale;

public class DeviceActions {
    public static class InitComplete implements Action {
        public final String platform;
        public final String deviceCategory;
        public final String osVersion;
        public final String manufacturer;
        public final String clientVersion;
        public final boolean isSubjectToAndroidBatteryOptimizationWhitelist;
        public final boolean requiresMediaLocationPermission;

        /**
         * Carries the device details collected at start-up, in one action instead of one per
         * field.
         */
        public InitComplete(String platform,
                            String deviceCategory,
                            String osVersion,
                            String manufacturer,
                            String clientVersion,
                            boolean isSubjectToAndroidBatteryOptimizationWhitelist,
                            boolean requiresMediaLocationPermission) {
            this.platform = platform;
            this.deviceCategory = deviceCategory;
            this.osVersion = osVersion;
            this.manufacturer = manufacturer;
            this.clientVersion = clientVersion;
            this.isSubjectToAndroidBatteryOptimizationWhitelist = isSubjectToAndroidBatteryOptimizationWhitelist;
            this.requiresMediaLocationPermission = requiresMediaLocationPermission;
        }
    }

    public static class LocaleChange implements Action {
        public final Locale locale;

        public LocaleChange(Locale locale) {
            this.locale = locale;
        }
    }

    /**
     * Read permission is an int, while write permission in HasWritePermission is a boolean.
     */
    public static class HasReadPermission implements Action {
        public final int permission;

        public HasReadPermission(int permission) {
            this.permission = permission;
        }
    }

    public static class HasWritePermission implements Action {
        public final boolean hasWritePermission;

        public HasWritePermission(boolean hasWritePermission) {
            this.hasWritePermission = hasWritePermission;
        }
    }

    public static class AreNotificationsEnabled implements Action {
        public final boolean areNotificationsEnabled;

        public AreNotificationsEnabled(boolean areNotificationsEnabled) {
            this.areNotificationsEnabled = areNotificationsEnabled;
        }
    }

    public static class HasAskedForNotificationsPermission implements Action {
        public final boolean hasAskedForNotificationsPermission;

        public HasAskedForNotificationsPermission(boolean hasAskedForNotificationsPermission) {
            this.hasAskedForNotificationsPermission = hasAskedForNotificationsPermission;
        }
    }

    public static class IgnoreBatteryOptimizationSettingChanged implements Action {
        public final boolean doesIgnoreBatteryOptimization;

        public IgnoreBatteryOptimizationSettingChanged(boolean doesIgnoreBatteryOptimization) {
            this.doesIgnoreBatteryOptimization = doesIgnoreBatteryOptimization;
        }
    }

    public static class UnusedAppRestrictionChange implements Action {
      public final boolean unusedAppRestriction;
      public UnusedAppRestrictionChange(boolean unusedAppRestriction) {
        this.unusedAppRestriction = unusedAppRestriction;
      }
    }

    public static class AppInForegroundChanged implements Action {
        public final boolean isAppInForeground;

        public AppInForegroundChanged(boolean isAppInForeground) {
            this.isAppInForeground = isAppInForeground;
        }
    }

    public static class CountryCallingCodeChange implements Action {
        public final int countryCallingCode;

        public CountryCallingCodeChange(int countryCallingCode) {
            this.countryCallingCode = countryCallingCode;
        }
    }

    public static class AppLaunchedReasonChange implements Action {
        /**
         * The j2objc annotation names this constructor initWithReason: in the translated
         * Objective-C code.
         */
        @ObjectiveCName("initWithReason:")
        public AppLaunchedReasonChange(@DeviceState.AppLaunchedReason String appLaunchedReason) {
            this.appLaunchedReason = appLaunchedReason;
        }
        /**
         * A final field may be declared after the constructor; the constructor still assigns it
         * exactly once.
         */
        public final @DeviceState.AppLaunchedReason String appLaunchedReason;
    }

    public static class PowerStatusChange implements Action {
        public final int powerStatus;
        public final float powerLevel;

        /**
         * The parameter names differ from the fields: status is stored in powerStatus and level in
         * powerLevel.
         */
        public PowerStatusChange(int status, float level) {
            powerStatus = status;
            powerLevel = level;
        }
    }

    public static class NetworkConnectionChange implements Action {
        public final NetworkConnectionType networkConnectionType;

        public NetworkConnectionChange(NetworkConnectionType networkConnectionType) {
            this.networkConnectionType = networkConnectionType;
        }
    }
    /**
     * Like AppLaunchedReasonChange, the final field is declared below the constructor that assigns
     * it.
     */
    public static class SetLocationPermission implements Action {
        public SetLocationPermission(int locationPermission) {
            this.locationPermission = locationPermission;
        }
        public final int locationPermission;
    }
}
