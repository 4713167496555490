/*
 * Holds a read-only snapshot of device facts: platform, network, power, locale, permissions,
 * notification flags and launch reason. It also defines static selectors that read these facts
 * from the app state. Every selector derives from the root selector, mostly through one private
 * static helper per value. isSamsungSelector also takes isAndroidSelector's result, and the two
 * connection selectors read networkConnectionTypeSelector instead of the whole sub-state. Each
 * reducer takes an action and either returns this instance or copies all fields into a Builder,
 * overwrites the changed ones and constructs a new DeviceState. Because every field is final, an
 * instance is never changed after construction.
 */
package capture.lib.state;

import capture.lib.actions.DeviceActions;
import capture.lib.platform.NetworkConnectionType;
import capture.lib.redux.MappingSelector;
import capture.lib.redux.Reducer;
import capture.lib.redux.Selector;
import capture.lib.redux.SubStateSelector;
import capture.lib.util.MiscUtil;

import java.util.Locale;
import java.util.Objects;

public class DeviceState {
    /**
     * Root selector for this sub-state; every other selector in the class maps from it, either
     * directly or through another selector declared here.
     */
    public final static Selector<DeviceState> selector = new SubStateSelector<>(State.selector, 6);
    public final static Selector<Boolean> isInitializedSelector = MappingSelector.map(selector, DeviceState::isInitializedOf);
    public final static Selector<Locale> localeSelector = new MappingSelector<DeviceState, Locale>(selector) {
        @Override
        public Locale map(DeviceState subState) {
            return subState.locale;
        }
    };

    public final static Selector<String> platformSelector = MappingSelector.map(selector, DeviceState::platformOf);
    public final static Selector<Boolean> isIosSelector = MappingSelector.map(selector, DeviceState::isIosOf);
    public final static Selector<Boolean> isAndroidSelector = MappingSelector.map(selector, DeviceState::isAndroidOf);
    public final static Selector<Boolean> isTabletSelector = MappingSelector.map(selector, DeviceState::isTabletOf);
    /**
     * Takes two inputs: the helper gets the sub-state and the already computed Android flag, so a
     * non-Android or uninitialized device yields false before the manufacturer is looked at.
     */
    public final static Selector<Boolean> isSamsungSelector = MappingSelector.map(selector, isAndroidSelector, DeviceState::isSamsungOf);
    public final static Selector<NetworkConnectionType> networkConnectionTypeSelector = MappingSelector.map(selector, DeviceState::networkConnectionTypeOf);
    /**
     * Any connection type other than NO_CONNECTION counts as connected; hasNetwork gives the same
     * answer when called on an instance.
     */
    public final static Selector<Boolean> hasAnyConnectionSelector = MappingSelector.map(networkConnectionTypeSelector, DeviceState::hasAnyConnection);
    public final static Selector<Boolean> hasWiFiConnectionSelector = MappingSelector.map(networkConnectionTypeSelector, DeviceState::isWiFi);
    /**
     * Unlike the final selectors around them, lowPowerSelector through
     * hasAskedForNotificationsPermissionSelector are plain static fields, so they can be
     * reassigned at run time.
     */
    public static Selector<Boolean> lowPowerSelector = MappingSelector.map(selector, DeviceState::isLowPower);
    public static Selector<Boolean> isOnAcSelector = MappingSelector.map(selector, DeviceState::isOnAc);
    public static Selector<Integer> locationPermissionSelector = MappingSelector.map(selector, DeviceState::locationPermissionOf);
    public static Selector<Boolean> hasFullReadPermissionSelector = MappingSelector.map(selector, DeviceState::hasFullReadPermission);
    public static Selector<Boolean> areNotificationsEnabledSelector = MappingSelector.map(selector, DeviceState::areNotificationsEnabledOf);
    public static Selector<Boolean> areNotificationsEnabledInitializedSelector = MappingSelector.map(selector, DeviceState::areNotificationsEnabledInitializedOf);
    public static Selector<Boolean> hasAskedForNotificationsPermissionSelector = MappingSelector.map(selector, DeviceState::hasAskedForNotificationsPermissionOf);
    public final static Selector<String> clientVersionSelector = MappingSelector.map(selector, DeviceState::clientVersionOf);
    public final static Selector<Boolean> doesIgnoreBatteryOptimizationSelector = MappingSelector.map(selector, DeviceState::doesIgnoreBatteryOptimizationOf);
    public final static Selector<Boolean> unusedAppRestrictionSelector = MappingSelector.map(selector, DeviceState::unusedAppRestrictionOf);
    public final static Selector<Boolean> isAppInForegroundSelector = MappingSelector.map(selector, DeviceState::isAppInForegroundOf);
    public final static Selector<Boolean> requiresMediaLocationPermissionSelector = MappingSelector.map(selector, DeviceState::requiresMediaLocationPermissionOf);
    public final static Selector<Boolean> isiOSBelow26_1Selector = MappingSelector.map(selector, DeviceState::isiOSBelow26_1Of);

    /**
     * The only public helper; it reads the flag that onInitComplete sets.
     */
    public static Boolean isInitializedOf(DeviceState state) {
        return state.isInitialized;
    }

    private static String platformOf(DeviceState state) {
        return state.platform;
    }

    /**
     * The isInitialized guard makes an uninitialized state report false; with the default empty
     * platform string the equals test alone would also give false.
     */
    private static Boolean isIosOf(DeviceState state) {
        return state.isInitialized && state.platform.equals("iOS");
    }

    private static Boolean isAndroidOf(DeviceState state) {
        return state.isInitialized && state.platform.equals("Android");
    }

    /**
     * String.equals is exact and case-sensitive, so only a deviceCategory of "Tablet" after
     * initialization counts.
     */
    private static Boolean isTabletOf(DeviceState state) {
        return state.isInitialized && state.deviceCategory.equals("Tablet");
    }

    /**
     * isAndroid comes from isAndroidSelector, and the && skips the manufacturer test when it is
     * false; only the exact lowercase "samsung" matches.
     */
    private static Boolean isSamsungOf(DeviceState state, Boolean isAndroid) {
        return isAndroid && state.manufacturer.equals("samsung");
    }

    private static NetworkConnectionType networkConnectionTypeOf(DeviceState state) {
        return state.networkConnectionType;
    }

    private static Boolean hasAnyConnection(NetworkConnectionType connectionType) {
        return connectionType != NetworkConnectionType.NO_CONNECTION;
    }

    private static Boolean isWiFi(NetworkConnectionType connectionType) {
        return connectionType == NetworkConnectionType.WIFI;
    }

    /**
     * True only for powerStatus 2; the default of 1 makes both this and isOnAc false.
     */
    private static Boolean isLowPower(DeviceState state) {
        return state.powerStatus == 2;
    }

    /**
     * True only for powerStatus 0; every other value, including the default 1, gives false.
     */
    private static Boolean isOnAc(DeviceState state) {
        return state.powerStatus == 0;
    }

    private static Integer locationPermissionOf(DeviceState state) {
        return state.locationPermission;
    }

    /**
     * Only readPhotosPermission 3 counts here, while onHasWritePermissionChange also treats 2 as
     * read access; the default 1 gives false.
     */
    private static Boolean hasFullReadPermission(DeviceState state) {
        return state.readPhotosPermission == 3;
    }

    private static Boolean areNotificationsEnabledOf(DeviceState state) {
        return state.areNotificationsEnabled;
    }

    private static Boolean areNotificationsEnabledInitializedOf(DeviceState state) {
        return state.areNotificationsEnabledInitialized;
    }

    private static Boolean hasAskedForNotificationsPermissionOf(DeviceState state) {
        return state.hasAskedForNotificationsPermission;
    }

    private static String clientVersionOf(DeviceState state) {
        return state.clientVersion;
    }

    private static Boolean doesIgnoreBatteryOptimizationOf(DeviceState state) {
        return state.doesIgnoreBatteryOptimizations;
    }


    private static Boolean unusedAppRestrictionOf(DeviceState state) {
        return state.unusedAppRestriction;
    }

    private static Boolean isAppInForegroundOf(DeviceState state) {
        return state.isAppInForeground;
    }

    private static Boolean requiresMediaLocationPermissionOf(DeviceState state) {
        return state.requiresMediaLocationPermission;
    }

    /**
     * Needs no isInitialized guard: before onInitComplete the platform is "", the &&
     * short-circuits and MiscUtil.isVersionBelow is never called. Once the platform is "iOS", the
     * result depends on how that helper compares osVersion with "26.1".
     */
    private static Boolean isiOSBelow26_1Of(DeviceState state) {
        return state.platform.equals("iOS") &&
                MiscUtil.isVersionBelow(state.osVersion, "26.1");
    }

    /**
     * Set to true by onInitComplete, and no reducer here sets it back to false.
     */
    public final boolean isInitialized;
    public final NetworkConnectionType networkConnectionType;
    /**
     * isLowPower checks for 2 and isOnAc for 0; onPowerStatusChange always writes it together with
     * powerLevel.
     */
    public final int powerStatus;
    public final float powerLevel;
    public final int countryCallingCode;
    public final Locale locale;
    public final int locationPermission;
    /**
     * onHasReadPermissionChange writes it; 2 and 3 count as read access for
     * onHasWritePermissionChange, and only 3 counts for hasFullReadPermission.
     */
    public final int readPhotosPermission;
    public final boolean hasWritePermission;
    public final String platform;
    public final String deviceCategory;
    public final String clientVersion;
    public final String manufacturer;
    public final String osVersion;
    public final boolean doesIgnoreBatteryOptimizations;
    public final boolean unusedAppRestriction;
    /**
     * The value is only meaningful once areNotificationsEnabledInitialized is true; the first
     * AreNotificationsEnabled action sets both.
     */
    public final boolean areNotificationsEnabled;
    public final boolean areNotificationsEnabledInitialized;
    public final boolean hasAskedForNotificationsPermission;
    /**
     * Holds one of the AppLaunchedReason strings; once it leaves UNKNOWN,
     * onAppLaunchedReasonChange keeps it.
     */
    public final @AppLaunchedReason String appLaunchedReason;
    public final boolean isAppInForeground;
    /**
     * Private, so outside code reads it only through requiresMediaLocationPermissionSelector;
     * onInitComplete copies it from the init action.
     */
    private final boolean requiresMediaLocationPermission;
    private final boolean isBackgroundUploadingEnabled;

    /**
     * Default state before any action: disconnected, powerStatus 1, powerLevel 1,
     * readPhotosPermission 1, empty strings for platform, category, versions and manufacturer, and
     * launch reason UNKNOWN. The locale is whatever Locale.getDefault() returns when this
     * constructor runs.
     */
    public DeviceState() {
        isInitialized = false;
        networkConnectionType = NetworkConnectionType.NO_CONNECTION;
        powerStatus = 1;
        powerLevel = 1.f;
        countryCallingCode = 0;
        locale = Locale.getDefault();
        locationPermission = 0;
        readPhotosPermission = 1;
        hasWritePermission = false;
        platform = "";
        deviceCategory = "";
        clientVersion = "";
        manufacturer = "";
        osVersion = "";
        doesIgnoreBatteryOptimizations = false;
        unusedAppRestriction = false;
        areNotificationsEnabled = false;
        areNotificationsEnabledInitialized = false;
        hasAskedForNotificationsPermission = false;
        appLaunchedReason = AppLaunchedReason.UNKNOWN;
        isAppInForeground = false;
        requiresMediaLocationPermission = false;
        isBackgroundUploadingEnabled = false;
    }

    /**
     * Copies every builder field one for one; reducers call it after changing only the fields they
     * handle, so every other field carries over from the previous state.
     */
    public DeviceState(Builder builder) {
        this.isInitialized = builder.isInitialized;
        this.networkConnectionType = builder.networkConnectionType;
        this.powerStatus = builder.powerStatus;
        this.powerLevel = builder.powerLevel;
        this.countryCallingCode = builder.countryCallingCode;
        this.locale = builder.locale;
        this.locationPermission = builder.locationPermission;
        this.readPhotosPermission = builder.readPhotosPermission;
        this.hasWritePermission = builder.hasWritePermission;
        this.platform = builder.platform;
        this.deviceCategory = builder.deviceCategory;
        this.clientVersion = builder.clientVersion;
        this.manufacturer = builder.manufacturer;
        this.osVersion = builder.osVersion;
        this.doesIgnoreBatteryOptimizations = builder.doesIgnoreBatteryOptimizations;
        this.unusedAppRestriction = builder.unusedAppRestriction;
        this.areNotificationsEnabled = builder.areNotificationsEnabled;
        this.areNotificationsEnabledInitialized = builder.areNotificationsEnabledInitialized;
        this.hasAskedForNotificationsPermission = builder.hasAskedForNotificationsPermission;
        this.appLaunchedReason = builder.appLaunchedReason;
        this.isAppInForeground = builder.isAppInForeground;
        this.requiresMediaLocationPermission = builder.requiresMediaLocationPermission;
        this.isBackgroundUploadingEnabled = builder.isBackgroundUploadingEnabled;
    }

    /**
     * Returns a Builder preloaded with this instance's values; each reducer edits it and passes it
     * to DeviceState(Builder).
     */
    public DeviceState.Builder builder() {
        return new Builder(this);
    }

    /**
     * Same test as hasAnyConnection, answered on an instance instead of through a selector.
     */
    public boolean hasNetwork() {
        return networkConnectionType != NetworkConnectionType.NO_CONNECTION;
    }

    @Reducer
    public DeviceState onInitComplete(DeviceActions.InitComplete action) {
        // Initialization happens once: a later InitComplete returns this unchanged, even if its
        // platform or versions differ.
        if (isInitialized) return this;
        final Builder builder = builder();
        builder.isInitialized = true;
        builder.platform = action.platform;
        builder.deviceCategory = action.deviceCategory;
        builder.osVersion = action.osVersion;
        builder.manufacturer = action.manufacturer;
        builder.clientVersion = action.clientVersion;
        builder.isSubjectToAndroidBatteryOptimizationWhitelist = action.isSubjectToAndroidBatteryOptimizationWhitelist;
        builder.requiresMediaLocationPermission = action.requiresMediaLocationPermission;
        return new DeviceState(builder);
    }

    @Reducer
    public DeviceState onAppLaunchedReasonChange(DeviceActions.AppLaunchedReasonChange action) {
        // Only the first real launch reason sticks: the state changes only while the current
        // reason is UNKNOWN and the action carries a different value. For example, UNKNOWN then
        // DIRECT gives DIRECT, and a later PUSH_NOTIFICATION is ignored; an UNKNOWN action on an
        // UNKNOWN state returns this.
        if (!AppLaunchedReason.UNKNOWN.equals(this.appLaunchedReason) || Objects.equals(action.appLaunchedReason, this.appLaunchedReason)) return this;
        final Builder builder = builder();
        builder.appLaunchedReason = action.appLaunchedReason;
        return new DeviceState(builder);
    }

    @Reducer
    public DeviceState onNetworkConnectionChange(DeviceActions.NetworkConnectionChange action) {
        // Enum constants are compared by identity, which is exact for enums; the same type keeps
        // this instance.
        if(action.networkConnectionType == this.networkConnectionType) return this;
        final Builder builder = builder();
        builder.networkConnectionType = action.networkConnectionType;
        return new DeviceState(builder);
    }

    @Reducer
    public DeviceState onPowerStatusChange(DeviceActions.PowerStatusChange action) {
        // Keeps this instance only when the status matches and the level moved by less than 0.001.
        // For example, status 1 at 0.500 followed by status 1 at 0.5005 keeps it, while a level of
        // 0.502 or a different status builds a new state.
        if (action.powerStatus == this.powerStatus && Math.abs(this.powerLevel - action.powerLevel) < 0.001) {
            return this;
        }

        final Builder builder = builder();
        builder.powerStatus = action.powerStatus;
        builder.powerLevel = action.powerLevel;
        return new DeviceState(builder);
    }

    @Reducer
    public DeviceState onCountryCodeChange(DeviceActions.CountryCallingCodeChange action) {
        // The default calling code is 0, so the first non-zero code always produces a new state.
        if (action.countryCallingCode == this.countryCallingCode) return this;
        final Builder builder = builder();
        builder.countryCallingCode = action.countryCallingCode;
        return new DeviceState(builder);
    }

    @Reducer
    public DeviceState onLocaleChange(DeviceActions.LocaleChange action) {
        // Locales are compared by reference here, so an equal but distinct Locale object still
        // produces a new state.
        if (action.locale == this.locale) return this;
        final Builder builder = builder();
        builder.locale = action.locale;
        return new DeviceState(builder);
    }

    @Reducer
    public DeviceState onHasLocationPermission(DeviceActions.SetLocationPermission action) {
        if (action.locationPermission == this.locationPermission) return this;
        final Builder builder = builder();
        builder.locationPermission = action.locationPermission;
        return new DeviceState(builder);
    }

    @Reducer
    public DeviceState onHasReadPermissionChange(DeviceActions.HasReadPermission action) {
        if (action.permission == this.readPhotosPermission) return this;
        final Builder builder = builder();
        builder.readPhotosPermission = action.permission;
        return new DeviceState(builder);
    }

    @Reducer
    public DeviceState onHasWritePermissionChange(DeviceActions.HasWritePermission action) {
        // Read access here means readPhotosPermission 2 or 3; the default of 1 gives none.
        final boolean hasReadAccess = this.readPhotosPermission == 3
                || this.readPhotosPermission == 2;
        // This instance is kept only when the flag is unchanged and either read access exists or
        // the flag is false. Otherwise a new state is built even for the same value: with
        // readPhotosPermission 1 and hasWritePermission true, a repeated true action returns a new
        // instance with the same field values.
        if (action.hasWritePermission == this.hasWritePermission &&
                (hasReadAccess || !action.hasWritePermission)) {
            return this;
        }
        final Builder builder = builder();
        builder.hasWritePermission = action.hasWritePermission;
        return new DeviceState(builder);
    }

    @Reducer
    public DeviceState onAreNotificationsEnabledChange(DeviceActions.AreNotificationsEnabled action) {
        // Before the first such action, areNotificationsEnabledInitialized is false, so even false
        // on the default false builds a new state that marks the value as known; after that, only
        // a changed value does.
        if (this.areNotificationsEnabledInitialized && action.areNotificationsEnabled == this.areNotificationsEnabled) return this;
        final Builder builder = builder();
        builder.areNotificationsEnabled = action.areNotificationsEnabled;
        builder.areNotificationsEnabledInitialized = true;
        return new DeviceState(builder);
    }

    @Reducer
    public DeviceState onHasAskedForNotificationsPermission(DeviceActions.HasAskedForNotificationsPermission action) {
        // Keeps this instance only when the flag is already true and the action also says true. A
        // false action on a false state still builds a new state, and a false action clears a true
        // flag.
        if (this.hasAskedForNotificationsPermission && action.hasAskedForNotificationsPermission == this.hasAskedForNotificationsPermission) return this;
        final Builder builder = builder();
        builder.hasAskedForNotificationsPermission = action.hasAskedForNotificationsPermission;
        return new DeviceState(builder);
    }

    @Reducer
    public DeviceState onIgnoreBatteryOptimizationSettingChange(DeviceActions.IgnoreBatteryOptimizationSettingChanged action) {
        // Plain boolean compare; only a flipped setting builds a new state.
        if (action.doesIgnoreBatteryOptimization == this.doesIgnoreBatteryOptimizations) return this;
        final Builder builder = builder();
        builder.doesIgnoreBatteryOptimizations = action.doesIgnoreBatteryOptimization;
        return new DeviceState(builder);
    }

    @Reducer
    public DeviceState onUnusedAppRestrictionChange(DeviceActions.UnusedAppRestrictionChange action) {
        if (action.unusedAppRestriction == this.unusedAppRestriction) return this;
        final Builder builder = builder();
        builder.unusedAppRestriction = action.unusedAppRestriction;
        return new DeviceState(builder);
    }

    @Reducer
    public DeviceState onAppForegroundChange(DeviceActions.AppInForegroundChanged action) {
        if (action.isAppInForeground == this.isAppInForeground) return this;
        final Builder builder = builder();
        builder.isAppInForeground = action.isAppInForeground;
        return new DeviceState(builder);
    }

    /**
     * Annotation that also carries the launch-reason string constants; the appLaunchedReason
     * fields are marked with it. UNKNOWN is the default and the only value that
     * onAppLaunchedReasonChange will replace.
     */
    public @interface AppLaunchedReason {
        String UNKNOWN = "unknown";
        String DIRECT = "direct";
        String SCHEDULED_WORK = "scheduled work";
        String OTHER_APP = "other app";
        String PUSH_NOTIFICATION = "push notification";
        String LOCATION_CHANGE = "location change";
    }

    /**
     * Mutable holder for every DeviceState field; reducers change a few of its fields and hand it
     * to DeviceState(Builder). countryCallingCode has package access, so only code in
     * capture.lib.state can set it directly.
     */
    public static class Builder {
        public boolean isInitialized;
        public NetworkConnectionType networkConnectionType;
        public int powerStatus;
        public float powerLevel;
        int countryCallingCode;
        public Locale locale;
        public int locationPermission;
        public int readPhotosPermission;
        public boolean hasWritePermission;
        public String platform;
        public String deviceCategory;
        public String clientVersion;
        public String manufacturer;
        public String osVersion;
        public boolean doesIgnoreBatteryOptimizations;
        public boolean isSubjectToAndroidBatteryOptimizationWhitelist;
        public boolean unusedAppRestriction;
        public boolean areNotificationsEnabled;
        public boolean areNotificationsEnabledInitialized;
        public boolean hasAskedForNotificationsPermission;
        @AppLaunchedReason
        public String appLaunchedReason;
        public boolean isAppInForeground;
        public boolean requiresMediaLocationPermission;
        public boolean isBackgroundUploadingEnabled;

        /**
         * Copies all state fields, so an unchanged builder constructs a state with the same field
         * values.
         */
        public Builder(DeviceState state) {
            isInitialized = state.isInitialized;
            this.networkConnectionType = state.networkConnectionType;
            this.powerStatus = state.powerStatus;
            this.powerLevel = state.powerLevel;
            this.countryCallingCode = state.countryCallingCode;
            this.locale = state.locale;
            this.locationPermission = state.locationPermission;
            this.readPhotosPermission = state.readPhotosPermission;
            this.hasWritePermission = state.hasWritePermission;
            this.platform = state.platform;
            this.deviceCategory = state.deviceCategory;
            this.clientVersion = state.clientVersion;
            this.manufacturer = state.manufacturer;
            this.osVersion = state.osVersion;
            this.doesIgnoreBatteryOptimizations = state.doesIgnoreBatteryOptimizations;
            this.unusedAppRestriction = state.unusedAppRestriction;
            this.areNotificationsEnabled = state.areNotificationsEnabled;
            this.areNotificationsEnabledInitialized = state.areNotificationsEnabledInitialized;
            this.hasAskedForNotificationsPermission = state.hasAskedForNotificationsPermission;
            this.appLaunchedReason = state.appLaunchedReason;
            this.isAppInForeground = state.isAppInForeground;
            this.requiresMediaLocationPermission = state.requiresMediaLocationPermission;
            this.isBackgroundUploadingEnabled = state.isBackgroundUploadingEnabled;
        }
    }
}
