/*
 * Holds the settings slice of a redux-style store as a snapshot whose fields are all final. It
 * keeps four things: a sparse array of string values keyed by numeric ids, a separate string-keyed
 * AppSettings map, the parsed feature flags and the service connection info. Reducer methods never
 * change the current instance; each returns either this or a new SettingsState built through the
 * five-argument constructor. onInitialize must run before onObjectsChanged does anything, because
 * changes are ignored while isInitialized is false. Feature flags and service info are rebuilt
 * only when their source values differ from the previous state. Static selectors and selector
 * factories read values out of the state through the sub-state selector.
 */
package capture.lib.state;

import capture.lib.actions.ObjectActions;
import capture.lib.actions.SettingsActions;
import capture.lib.json.JsonParseException;
import capture.lib.json.JsonReaderFactory;
import capture.lib.json.JsonUtil;
import capture.lib.logger.Logger;
import capture.lib.objectstore.ChangeSet;
import capture.lib.objectstore.objects.SettingObject;
import capture.lib.platform.AppSettings;
import capture.lib.redux.MappingSelector;
import capture.lib.redux.Reducer;
import capture.lib.redux.Selector;
import capture.lib.redux.SubStateSelector;
import capture.lib.serverapi.FeatureFlags;
import capture.lib.serverapi.ServiceInfo;
import capture.lib.state.derived.ClientExperiment;
import capture.lib.state.derived.RemoteVariable;
import capture.lib.util.SafeTypeConverter;
import capture.lib.util.SparseArray;

import com.google.common.base.Objects;
import com.google.common.collect.ImmutableMap;
import com.google.j2objc.annotations.ObjectiveCName;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class SettingsState {
    // constants for key of settings store in database settings table
    public static final long SETTINGS_ID_BASE = 1000;

    /**
     * Each key is an offset from SETTINGS_ID_BASE, so AUTH_TOKEN is 1000 and THUMB_HOST is 1010.
     * The constants are not listed in numeric order, so a new key must use an offset that no other
     * constant here already takes.
     */
    public static final long AUTH_TOKEN                        = SETTINGS_ID_BASE + 0;
    public static final long THUMB_HOST                        = SETTINGS_ID_BASE + 10;
    public static final long APP_HOST                          = SETTINGS_ID_BASE + 20;
    public static final long VIDEO_HOST                        = SETTINGS_ID_BASE + 30;
    public static final long SEARCH_HOST                       = SETTINGS_ID_BASE + 32;
    public static final long DOWNLOAD_HOST                     = SETTINGS_ID_BASE + 33;
    public static final long AUTO_UPLOAD                       = SETTINGS_ID_BASE + 40;
    public static final long NOTIFICATIONS                     = SETTINGS_ID_BASE + 60;
    public static final long USE_MOBILE                        = SETTINGS_ID_BASE + 50;
    public static final long USE_MOBILE_FOR_VIDEOS             = SETTINGS_ID_BASE + 52;
    public static final long USE_MOBILE_FOR_MISSING_GROUP_ITEMS= SETTINGS_ID_BASE + 53;
    public static final long MAX_SPACE                         = SETTINGS_ID_BASE + 80;
    public static final long USED_SPACE                        = SETTINGS_ID_BASE + 90;
    public static final long NEEDED_SPACE                      = SETTINGS_ID_BASE + 91;
    public static final long LOGIN_SERVER                      = SETTINGS_ID_BASE + 100;
    public static final long FEATURE_FLAGS_JSON                = SETTINGS_ID_BASE + 120;
    public static final long LOGIN_WAS_SIGNUP                  = SETTINGS_ID_BASE + 130; // Indicates if last login finished a signup process
    public static final long HAS_ASKED_FOR_PHOTOS_ACCESS       = SETTINGS_ID_BASE + 140; // Has asked for photos access
    public static final long HAS_ASKED_ABOUT_NETWORK_CONNECTION= SETTINGS_ID_BASE + 141; // Has asked user about which networks to connect on
    public static final long HAS_ASKED_NEW_USER_ABOUT_FACIAL_GROUPING= SETTINGS_ID_BASE + 143;

    public static final long HAS_ASKED_TO_SUBSCRIBE_TO_CAPTURE = SETTINGS_ID_BASE + 145;
    public static final long HAS_CHOSEN_SUBSCRIPTION = SETTINGS_ID_BASE + 146;
    // Set when the user denied a request to subscribe during post-login
    public static final long DENIED_TO_SUBSCRIBE_DURING_POST_LOGIN = SETTINGS_ID_BASE + 147;

    public static final long ANALYTICS_ID = SETTINGS_ID_BASE + 160;
    public static final long EMAIL_ADDRESS = SETTINGS_ID_BASE + 162;

    public static final long COUNTRY_CODE = SETTINGS_ID_BASE + 150;
    public static final long TELENOR_ID = SETTINGS_ID_BASE + 161;
    @Deprecated
    public static final long USER_HAS_ORDEN_ACCOUNT = SETTINGS_ID_BASE + 163;
    @Deprecated
    public static final long ORDEN_ACCOUNT_LINK_STATUS = SETTINGS_ID_BASE + 164;
    public static final long USER_IS_READ_ONLY = SETTINGS_ID_BASE + 165;


    // For Server meta keys
    public static final long SERVER_VERSION = SETTINGS_ID_BASE + 210;
    public static final long SERVER_NAME = SETTINGS_ID_BASE + 211;

    // For unlimited storage
    public static final long UNLIMITED_STORAGE = SETTINGS_ID_BASE + 200;



    public static final long LAST_ASSET_MTIME = SETTINGS_ID_BASE + 170;
    public static final long LAST_ASSET_MTIME_QUEUED = SETTINGS_ID_BASE + 171;
    public static final long LAST_ASSET_ID_QUEUED = SETTINGS_ID_BASE + 173;
    public static final long LAST_ASSET_ID = SETTINGS_ID_BASE + 180;
    public static final long INITIAL_ASSETS_LOADED = SETTINGS_ID_BASE + 181;
    public static final long LAST_ASSET_COUNT_CHECK = SETTINGS_ID_BASE + 183;
    public static final long LAST_ASSET_COUNT = SETTINGS_ID_BASE + 184;
    public static final long ASSET_COUNT = SETTINGS_ID_BASE + 185;
    public static final long FINISHED_LOCATION_REPAIR_SCAN = SETTINGS_ID_BASE + 186;
    public static final long LAST_FULL_ASSET_SCAN = SETTINGS_ID_BASE + 182;
    public static final long UPLOAD_OLD_FILES = SETTINGS_ID_BASE + 190;
    public static final long ALL_OLD_FILES_UPLOADED = SETTINGS_ID_BASE + 191;
    public static final long IN_SYNC_MTIME = SETTINGS_ID_BASE + 231;
    public static final long DIRTY_FILES = SETTINGS_ID_BASE + 230;
    public static final long INITIAL_TIMELINE_UPSYNC_COMPLETE = SETTINGS_ID_BASE + 232;
    public static final long INITIAL_TIMELINE_DOWNSYNC_COMPLETE = SETTINGS_ID_BASE + 280;
    public static final long INITIAL_ALBUM_DOWNSYNC_COMPLETE = SETTINGS_ID_BASE + 281;
    public static final long IN_APP_MESSAGES = SETTINGS_ID_BASE + 220;
    public static final long HAS_SHOWN_JUST_TABS = SETTINGS_ID_BASE + 113;
    public static final long HAS_CLOSED_APP_AFTER_SHOWING_JUST_TABS = SETTINGS_ID_BASE + 114;
    public static final long HAS_SEEN_LOCATION_INFO_PAGE = SETTINGS_ID_BASE + 116;
    public static final long SKIPPED_LOCATION_INFO_TIME = SETTINGS_ID_BASE + 117;
    public static final long NEEDS_TO_FINISH_TUTORIAL = SETTINGS_ID_BASE + 111;
    public static final long HAS_DONE_POSTLOGIN_ONBOARDING = SETTINGS_ID_BASE + 110;
    public static final long HAS_COMPLETE_IOS_LIVE_BURST_GROUP_INFO = SETTINGS_ID_BASE + 340;
    public static final long HAS_SAMSUNG_MOTION_GROUP_INFO = SETTINGS_ID_BASE + 341;

    public static final long EXTERNAL_URLS_HASH = SETTINGS_ID_BASE + 300;
    public static final long TELENOR_ID_URL = SETTINGS_ID_BASE + 291;
    public static final long SUPPORT_URL = SETTINGS_ID_BASE + 302;
    public static final long SUPPORT_CONTACT_URL = SETTINGS_ID_BASE + 303;
    public static final long PRIVACY_SETTINGS_URL = SETTINGS_ID_BASE + 304;
    public static final long FULLSCREEN_MESSAGES_HASH = SETTINGS_ID_BASE + 305;
    public static final long WELCOME_FAQ_URL = SETTINGS_ID_BASE + 309;
    public static final long NOT_ANSWERED_CONSENTS = SETTINGS_ID_BASE + 292;

    public static final long UNSEEN_MEMORY_BADGE_TRIGGERED = SETTINGS_ID_BASE + 504;

    public static final long LAST_RECENT_FILTER_TYPE = SETTINGS_ID_BASE + 510;

    public static final long LAUNCHED_IN_APP_RATING = SETTINGS_ID_BASE + 560;

    public static final long IN_APP_PURCHASE_IN_PROGRESS = SETTINGS_ID_BASE + 310;

    public static final long ORIG_MISSING_GROUP_ITEMS = SETTINGS_ID_BASE + 320;

    public static final long PHOTOS_PREFERRED_LAYOUT = SETTINGS_ID_BASE + 251;

    public static final long HAS_UPDATED_REMOTE_VARIABLES = SETTINGS_ID_BASE + 503;


    public static final long LAUNCH_COUNT = SETTINGS_ID_BASE + 400;
    public static final long UPLOAD_DAY_STATS = SETTINGS_ID_BASE + 410;

    public static final long OLDEST_MONTH_KEY_LOADED = SETTINGS_ID_BASE + 390;
    public static final long SERIAL_BEFORE_MONTH_LOADING_STARTED = SETTINGS_ID_BASE + 391;

    public static final long LAST_THUMB_PRE_CACHE_SCRUB_TIME = SETTINGS_ID_BASE + 380;
    public static final long LAST_THUMB_PRE_CACHE_SCRUB_ID = SETTINGS_ID_BASE + 381;

    public static final long COPY_OLD_CARD_TRIGGERED = SETTINGS_ID_BASE + 361;

    public static final long ANDROID_BATTERY_OPTIMIZATIONS_WHITELIST_CARD_TRIGGERED = SETTINGS_ID_BASE + 360;

    public static final long ANDROID_UNUSED_APP_RESTRICTION_CARD_TRIGGERED = SETTINGS_ID_BASE + 362;

    public static final long IOS_BACKGROUND_UPLOADING_CARD_TRIGGERED = SETTINGS_ID_BASE + 352;
    public static final long IOS_CELEBRATE_LOCATION_BASED_UPLOADING_CARD_TRIGGERED = SETTINGS_ID_BASE + 353;

    public static final long TIME_OF_LOST_UNLIMITED_STORAGE = SETTINGS_ID_BASE + 470;
    public static final long DISPLAY_MOBILE_NETWORK_UPLOADING_INFO_POPUP = SETTINGS_ID_BASE + 430;
    public static final long BUY_STORAGE_CARD_SHOWN_WITH_REQUIRED_SIZE = SETTINGS_ID_BASE + 420;

    public static final long CARD_DONE_DOWNLOAD_FILE_COUNT = SETTINGS_ID_BASE + 440;
    public static final long CARD_TO_DOWNLOAD_FILE_COUNT = SETTINGS_ID_BASE + 450;



    public static final long SHOULD_TRIGGER_CARD_ON_RECEIVING_PHOTOS_PERMISSIONS = SETTINGS_ID_BASE + 480;
    public static final long HAS_ASKED_FOR_ACCESS_MEDIA_LOCATION = SETTINGS_ID_BASE + 485;

    public static final long LAST_UNSEEN_INSTANT = SETTINGS_ID_BASE + 490;
    public static final long REVISIONS_ENABLED_CARD_TRIGGERED = SETTINGS_ID_BASE + 492;
    public static final long INSTANTS_VIEWED = SETTINGS_ID_BASE + 491;

    public static final long IS_BETA_USER = SETTINGS_ID_BASE + 370;

    public static final long COLLECTION_CARD_TRIGGERED_FOR = SETTINGS_ID_BASE + 551;
    public static final long LAST_UNSEEN_COLLECTIONS = SETTINGS_ID_BASE + 550;

    public static final long BRAZE_REMOTE_VARS_BLOCKED = SETTINGS_ID_BASE + 335;

    public static final long ANALYTICS_ENABLED = SETTINGS_ID_BASE + 330;

    // Consent settings
    // Value set to true/false after we ask users about the consent, if nothing set we assume the consent is not asked before
    public static final long CONSENT_FACIAL_RECOGNITION = SETTINGS_ID_BASE + 530;

    public static final long CONSENT_HELP_US_IMPROVE = SETTINGS_ID_BASE + 531;
    public static final long CONSENT_STAY_UP_TO_DATE_EMAIL = SETTINGS_ID_BASE + 532;
    public static final long CONSENT_STAY_UP_TO_DATE_PUSH_NOTIFICATION = SETTINGS_ID_BASE + 533;
    public static final long CONSENT_STAY_UP_TO_DATE_SMS = SETTINGS_ID_BASE + 534;
    public static final long CONSENT_FACE_GROUPING = SETTINGS_ID_BASE + 535;
    public static final long DO_NOT_REMIND_ME_ABOUT_FACE_GROUPING = SETTINGS_ID_BASE + 540;
    public static final long CONSENT_ADVANCED_FILTERING_AND_CATEGORIZATION = SETTINGS_ID_BASE + 536;

    public static final long BACKEND_ANALYTICS_ENABLED = SETTINGS_ID_BASE + 460;

    public static final long LAST_ALBUM_SORTING_CHOICE = SETTINGS_ID_BASE + 520;

    public static final long ONBOARDING_STEPS_COUNT = SETTINGS_ID_BASE + 500;
    public static final long ONBOARDING_CURRENT_STEP = SETTINGS_ID_BASE + 501;

    // if the user has skipped the interactive tutorial
    public static final long ONBOARDING_TUTORIAL_SKIP = SETTINGS_ID_BASE + 502;

    // the settings are sub-state number 5 of State
    public static final Selector<SettingsState> selector = new SubStateSelector<>(
            State.selector,
            5
    );

    public static final Selector<Boolean> isInitializedSelector = MappingSelector.map(
            selector,
            (SettingsState settings) -> settings.isInitialized
    );


    /**
     * Unlimited storage returns true at once. Otherwise a missing used size counts as 0 and a
     * missing maximum as 1, so a state with neither stored reports space available, while used 5
     * with max 4 reports none.
     */
    public static final Selector<Boolean> hasAvailableSpaceSelector = new MappingSelector<SettingsState, Boolean>(selector) {
            @Override
            public Boolean map(SettingsState settingsState) {
                if (settingsState.getSettingAsBoolean(UNLIMITED_STORAGE)) {
                    return true;
                }
                long usedSpace = settingsState.getSettingAsLong(USED_SPACE, 0);
                long maxSpace = settingsState.getSettingAsLong(MAX_SPACE, 1);
                return usedSpace <= maxSpace;
            }
    };

    public static final Selector<Boolean> isAnalyticsEnabledSelector = new MappingSelector<SettingsState, Boolean>(selector) {
        @Override
        public Boolean map(SettingsState settingsState) {
            return settingsState.isAnalyticsEnabled();
        }
    };

    public static final Selector<Boolean> isLoggedInSelector = new MappingSelector<SettingsState, Boolean>(selector) {
        @Override
        public Boolean map(SettingsState settingsState) {
            return settingsState.isLoggedIn();
        }
    };

    /**
     * Exposes getLoginTimeInSeconds, including its fallback to the first launch time when no login
     * time is stored.
     */
    public static final Selector<Double> loginTimeInSecondsSelector = MappingSelector.map(
        selector,
        (SettingsState settings) -> settings.getLoginTimeInSeconds()
    );

    public static final Selector<Boolean> isBetaUserSelector = MappingSelector.map(
            selector,
            (SettingsState settingsState) -> settingsState.isBetaUser()
    );

    /**
     * Any stored value of CONSENT_FACE_GROUPING, true or false, counts as migrated; only an absent
     * key gives false.
     */
    public static final Selector<Boolean> isMigratedToNewConsentSelector = new MappingSelector<SettingsState, Boolean>(selector) {
        @Override
        public Boolean map(SettingsState settingsState) {
            return settingsState.settings.get(CONSENT_FACE_GROUPING) != null;
        }
    };

    /**
     * A missing USER_IS_READ_ONLY entry reads as false, so users are writable unless the setting
     * parses as true.
     */
    public static final Selector<Boolean> isReadOnlyUserSelector = new MappingSelector<SettingsState, Boolean>(selector) {
        @Override
        public Boolean map(SettingsState state) {
            return state.getSettingAsBoolean(USER_IS_READ_ONLY, false);
        }
    };

    /**
     * Exposes isEngagedOnFiveDistinctDays, which compares an engaged-days counter from app
     * settings against 5.
     */
    public static final Selector<Boolean> isEngagedOnFiveDistinctDaysSelector = MappingSelector.map(
            selector,
            (SettingsState state) -> state.isEngagedOnFiveDistinctDays()
    );

    /**
     * Base selector for the app settings map; the appSetting factories below all map from it.
     */
    public static final Selector<AppSettings> appSettingsSelector = MappingSelector.map(
            selector,
            (SettingsState settings) -> settings.appSettings
    );

    public static final Selector appSettingsMapSelector = MappingSelector.map(
            appSettingsSelector,
            (AppSettings settings) -> settings.asMap()
    );



    /**
     * False only for the no-argument constructor. Every other construction sets it true, and that
     * includes the state returned by onSetAppSettings.
     */
    public final boolean isInitialized;

    public final FeatureFlags featureFlags;
    /**
     * String values keyed by setting id or remote variable id. Every getter casts an entry to
     * String, so each value put here must be a String.
     */
    private final SparseArray settings;
    private final AppSettings appSettings;
    public final ServiceInfo serviceInfo;
    /**
     * Null in the empty state. onInitialize supplies it from its action, and later reducers pass
     * it along for feature flag parsing.
     */
    private final JsonReaderFactory jsonReaderFactory;

    /**
     * Starting state before initialization: no settings, empty app settings, an empty flag map
     * with empty JSON, and a default ServiceInfo.
     */
    public SettingsState() {
        isInitialized = false;
        settings = SparseArray.of();
        appSettings = AppSettings.EMPTY;
        featureFlags = new FeatureFlags(ImmutableMap.of(), "");
        serviceInfo = new ServiceInfo();
        jsonReaderFactory = null;
    }

    /**
     * Builds an initialized state; every reducer that produces a new state goes through here.
     */
    public SettingsState(SparseArray settings, AppSettings appSettings, FeatureFlags featureFlags, ServiceInfo serviceInfo, JsonReaderFactory jsonReaderFactory) {
        this.isInitialized = true;
        // Keeps the result of freeze() rather than the array the caller passed in.
        this.settings = settings.freeze();
        this.appSettings = appSettings;
        this.featureFlags = featureFlags;
        this.serviceInfo = serviceInfo;
        this.jsonReaderFactory = jsonReaderFactory;
    }

    @ObjectiveCName("getSetting:defaultValue:")
    public String getSetting(long settingsId, String defaultValue) {
        String value = (String)this.settings.get(settingsId);
        if (value == null) {
            return defaultValue;
        }
        return value;
    }

    /**
     * An absent key gives the default. A stored value that is not a decimal long makes
     * Long.valueOf throw NumberFormatException instead of falling back.
     */
    @ObjectiveCName("getSettingAsLong:defaultValue:")
    public long getSettingAsLong(long settingsId, long defaultValue) {
        String value = (String)this.settings.get(settingsId);
        if (value == null) {
            return defaultValue;
        }
        return Long.valueOf(value);
    }

    /**
     * Same rule as getSettingAsLong, except that the value must also fit in an int, or
     * Integer.valueOf throws.
     */
    @ObjectiveCName("getSettingAsInt:defaultValue:")
    public int getSettingAsInt(long settingsId, int defaultValue) {
        String value = (String)this.settings.get(settingsId);
        if (value == null) {
            return defaultValue;
        }
        return Integer.valueOf(value);
    }

    /**
     * Boolean.parseBoolean ignores case, so "TRUE" reads as true and any other non-null text, such
     * as "1" or "yes", reads as false. Only a missing key yields defaultValue.
     */
    @ObjectiveCName("getSettingAsBoolean:defaultValue:")
    public boolean getSettingAsBoolean(long settingsId, boolean defaultValue) {
        String value = (String)this.settings.get(settingsId);
        if (value == null) {
            return defaultValue;
        }
        return Boolean.parseBoolean(value);
    }

    /**
     * No default is taken: Boolean.parseBoolean(null) returns false, so a missing key reads as
     * false.
     */
    @ObjectiveCName("getSettingAsBoolean:")
    public boolean getSettingAsBoolean(long settingsId) {
        return Boolean.parseBoolean((String)this.settings.get(settingsId));
    }

    /**
     * A stored value that is not a valid number makes Double.parseDouble throw
     * NumberFormatException.
     */
    @ObjectiveCName("getSettingAsDouble:defaultValue:")
    public double getSettingAsDouble(long settingsId, double defaultValue) {
        String value = (String)this.settings.get(settingsId);
        if (value == null) {
            return defaultValue;
        }
        return Double.parseDouble(value);
    }

    /**
     * These delegates read the string-keyed AppSettings map, which is separate from the numeric-id
     * settings array.
     */
    @ObjectiveCName("getAppSettingAsLong:defaultValue:")
    public long getAppSettingAsLong(String setting, long defaultValue) {
        return appSettings.getLong(setting, defaultValue);
    }

    @ObjectiveCName("getAppSettingAsDouble:defaultValue:")
    public double getAppSettingAsDouble(String setting, double defaultValue) {
        return appSettings.getDouble(setting, defaultValue);
    }

    @ObjectiveCName("getAppSettingAsInt:defaultValue:")
    public int getAppSettingAsInt(String setting, int defaultValue) {
        return appSettings.getInt(setting, defaultValue);
    }

    @ObjectiveCName("getAppSettingAsBoolean:defaultValue:")
    public boolean getAppSettingAsBoolean(String setting, boolean defaultValue) {
        return appSettings.getBoolean(setting, defaultValue);
    }

    @ObjectiveCName("getAppSettingAsString:defaultValue:")
    public String getAppSettingAsString(String setting, String defaultValue) {
        return appSettings.getString(setting, defaultValue);
    }

    /**
     * Only checks that AUTH_TOKEN has an entry; the token itself is not examined.
     */
    @ObjectiveCName("isLoggedIn")
    public boolean isLoggedIn() {
        return this.settings.get(AUTH_TOKEN) != null;
    }

    /**
     * Missing sizes both default to 0, so with neither stored the check is 0 <= 0 and space is
     * reported. Used 200 with max 100 reports none unless UNLIMITED_STORAGE parses as true.
     */
    public boolean hasAvailableSpace() {
        long maxSpace = getSettingAsLong(MAX_SPACE, 0);
        long usedSpace = getSettingAsLong(USED_SPACE, 0);
        return getSettingAsBoolean(UNLIMITED_STORAGE, false) || usedSpace <= maxSpace;
    }

    /**
     * Both inputs default to true, so analytics stays on unless ANALYTICS_ENABLED is stored as a
     * value that does not parse as true, or the app setting is false.
     */
    public boolean isAnalyticsEnabled() {
        return (
            getSettingAsBoolean(ANALYTICS_ENABLED, true) &&
            appSettings.getBoolean("forceBraze", true)
        );
    }

    public boolean isBetaUser() {
        return getSettingAsBoolean(IS_BETA_USER, false);
    }

    /**
     * Visible to beta users, and to anyone else when the app setting turns visibility on.
     */
    public boolean isBetaVisible() {
        return (
            isBetaUser() ||
            appSettings.getBoolean("isBetaSettingVisible", false)
        );
    }

    /**
     * These timestamps come from app settings and are 0 when nothing is stored.
     */
    public long getLastEngagedEpoch() {
        return appSettings.getLong("lastEngagedTime", 0);
    }

    /**
     * Needs a count of at least five; a count of 4, or a missing entry, gives false.
     */
    public boolean isEngagedOnFiveDistinctDays() {
        return appSettings.getLong("distinctEngagedDays", 0) >= 5L;
    }

    public long getLastForegroundEpoch() {
        return appSettings.getLong("lastForegroundTime", 0);
    }

    public long getLastIntoBackgroundTime() {
        return appSettings.getLong("lastIntoBackgroundTime", 0);
    }

    // returns fractional seconds
    public double getLoginTimeInSeconds() {
        // Falls back to the first launch time when no login time is stored; both default to 0.
        long time = appSettings.getLong("loginTimestamp", 0);
        if (time == 0) {
            time = appSettings.getLong("firstLaunchTimestamp", 0);
        }
        // Treats the stored value as milliseconds and divides by 1000.0, so 1500 becomes 1.5. With
        // neither time stored, the result is 0.0.
        return time / 1000.0;
    }

    /**
     * Replaces the whole state from the action. The flag and service checks compare against this
     * prior state, so initializing again with the same flag JSON keeps the existing FeatureFlags
     * object. Parsing uses the action's JSON reader factory, because this state's factory may
     * still be null.
     */
    @Reducer
    public SettingsState onInitialize(SettingsActions.Initialize action) {
        return new SettingsState(
                action.settings,
                action.appSettings,
                maybeUpdateFeatureFlags(action.jsonReaderFactory, (String)action.settings.get(FEATURE_FLAGS_JSON)),
                maybeUpdateServiceInfo(action.settings, action.apiKey),
                action.jsonReaderFactory);
    }

    /**
     * Swaps only the app settings and carries flags and service info over unchanged. Variable
     * overrides and experiment groups read app settings directly, so they return new values at
     * once.
     */
    @Reducer
    public SettingsState onSetAppSettings(SettingsActions.SetAppSettings action) {
        return new SettingsState(
                settings,
                action.appSettings,
                featureFlags,
                serviceInfo,
                jsonReaderFactory
        );
    }

    @Reducer
    public SettingsState onObjectsChanged(ObjectActions.ObjectsChanged action) {
        // Changes that arrive before onInitialize are ignored, and this reducer does not apply
        // them later.
        if (!isInitialized) {
            return this;
        }
        SparseArray newSettings = null;
        String featureFlagJson = null;
        for (ChangeSet.Change change : action.changes) {
            // setting objects (type 9) stored under parent 1 or 20000
            if (change.getObjectType() == 9 &&
                    (change.getObject().parent == 1L || change.getObject().parent == 20000L)) {

                // The working array is created on the first matching change, so a batch with no
                // setting changes returns this.
                if (newSettings == null) {
                    newSettings = new SparseArray(this.settings);
                }
                SettingObject object = (SettingObject)change.getObject();
                // A change whose after is null is a deletion; otherwise the value is stored. When
                // one batch holds several changes for the same id, the later change wins.
                if (change.after == null) {
                    newSettings.remove(object.id);
                } else {
                    newSettings.put(object.id, object.value);

                    // Only an added or updated flag JSON is captured. Deleting the flag setting
                    // leaves featureFlagJson null, and the current flags are kept.
                    if (object.id == FEATURE_FLAGS_JSON) {
                        featureFlagJson = object.value;
                    }
                }
            }
        }
        // Service info is recomputed from the new array with the existing api key, so host or
        // token changes reach ServiceInfo.
        if (newSettings != null) {
            return new SettingsState(
                    newSettings,
                    appSettings,
                    maybeUpdateFeatureFlags(jsonReaderFactory, featureFlagJson),
                    maybeUpdateServiceInfo(newSettings, serviceInfo.apiKey),
                    jsonReaderFactory);
        }
        return this;
    }

    /**
     * Returns the existing ServiceInfo when the api key, the auth token and the five host settings
     * all match it, with hosts compared without their protocol. Otherwise it builds a new
     * ServiceInfo that keeps the auth type and password from the current one.
     */
    private ServiceInfo maybeUpdateServiceInfo(SparseArray settings, String apiKey) {
        if (Objects.equal(this.serviceInfo.apiKey, apiKey)
                && ServiceInfo.areEqualWithoutProtocol(this.serviceInfo.appHost, (String) settings.get(APP_HOST))
                && ServiceInfo.areEqualWithoutProtocol(this.serviceInfo.thumbHost, (String) settings.get(THUMB_HOST))
                && ServiceInfo.areEqualWithoutProtocol(this.serviceInfo.videoHost, (String) settings.get(VIDEO_HOST))
                && ServiceInfo.areEqualWithoutProtocol(this.serviceInfo.searchHost, (String) settings.get(SEARCH_HOST))
                && ServiceInfo.areEqualWithoutProtocol(this.serviceInfo.downloadHost, (String) settings.get(DOWNLOAD_HOST))
                && Objects.equal(this.serviceInfo.authToken,  settings.get(AUTH_TOKEN))) {
            return this.serviceInfo;
        }
        return new ServiceInfo(
                apiKey,
                (String) settings.get(APP_HOST),
                (String) settings.get(THUMB_HOST),
                (String) settings.get(VIDEO_HOST),
                (String) settings.get(SETTINGS_ID_BASE + 32, "search.service.example"),
                (String) settings.get(SETTINGS_ID_BASE + 33, "d0.service.example"),
                this.serviceInfo.authType,
                (String) settings.get(AUTH_TOKEN),
                this.serviceInfo.password);
    }

    /**
     * Keeps the current flags when no JSON is supplied or when the JSON matches the value in this
     * state's own settings; otherwise it parses the new JSON. For example, a batch that changes
     * only other settings passes null, and the flags object is reused.
     */
    private FeatureFlags maybeUpdateFeatureFlags(JsonReaderFactory jsonReaderFactory, String featureFlagJson) {
        if (featureFlagJson == null) {
            return featureFlags;
        }
        if (Objects.equal(featureFlagJson, settings.get(FEATURE_FLAGS_JSON))) {
            return featureFlags;
        }
        ImmutableMap<String, Integer> flags = parseFlags(jsonReaderFactory, featureFlagJson);
        return new FeatureFlags(flags, featureFlagJson);
    }

    /**
     * Expects a top-level "flags" object whose entries are objects with a "version" field, and
     * maps each flag name to that version as an int.
     */
    private static ImmutableMap parseFlags(JsonReaderFactory jsonReaderFactory, String featureFlagJson) {
        HashMap<String, Object> flagMap = new HashMap<>();
        // A read or parse failure is logged and leaves flagMap empty, so the result is an empty
        // flag map rather than an exception.
        try {
            flagMap = JsonUtil.readJsonObject(jsonReaderFactory, featureFlagJson);
        } catch (IOException e) {
            Logger.exception(e, "Unable to read feature flag json: " + featureFlagJson);
        } catch (JsonParseException e) {
            Logger.exception(e, "Unable to parse feature flag json: " + featureFlagJson);
        }
        ImmutableMap.Builder builder = ImmutableMap.builder();
        // If the "flags" key is missing, the loop is skipped and an empty map is built.
        HashMap<String, HashMap<String, Object>> flags = (HashMap<String, HashMap<String, Object>>) flagMap.get("flags");
        if (flags != null) {
            for (String key : flags.keySet()) {
                try {
                    HashMap<String, Object> item = flags.get(key);
                    // A null entry maps to version 0. For example,
                    // {"flags":{"a":{"version":3},"b":null}} yields a=3 and b=0.
                    int version = item != null ? SafeTypeConverter.toInt(item.get("version")) : 0;
                    builder.put(key, version);
                } catch (RuntimeException e) {
                    Logger.error("Feature flag map: " + flags.toString());
                    Logger.exception(e, "Error parsing feature flag: " + key);
                    throw e;
                }
            }
        }
        return builder.build();
    }

    /**
     * True if either of the two remote variables resolves to true through getVariableAsBoolean,
     * which checks override, then server value, then default.
     */
    public boolean tripsEnabled() {
        return getVariableAsBoolean(20040L) || getVariableAsBoolean(20201L);
    }

    /**
     * Same either-or rule as tripsEnabled, applied to a different pair of remote variables.
     */
    public boolean isUpdateFiltersEnabled() {
        return getVariableAsBoolean(20032L) || getVariableAsBoolean(20200L);
    }

    /**
     * Asks only when a consent answer is already stored, that answer is not true, and the user has
     * not opted out of reminders. With no stored answer it returns false.
     */
    public boolean shouldAskForFacialGroupingConsent() {
        return settings.get(CONSENT_FACE_GROUPING) != null &&
                !getSettingAsBoolean(CONSENT_FACE_GROUPING, false) &&
                !getSettingAsBoolean(DO_NOT_REMIND_ME_ABOUT_FACE_GROUPING, false);
    }

    /**
     * Selector for one flag's version. equals and hashCode include the feature name, so selectors
     * for different features are distinct, and two built for the same feature compare equal.
     */
    public final static class FeatureFlagSelector extends MappingSelector<SettingsState, Integer> {
        private final String feature;
        private final int hash;

        public FeatureFlagSelector(String feature) {
            super(SettingsState.selector);
            this.feature = feature;
            // The hash is computed once here, since neither the parent selector nor the feature
            // changes afterwards.
            this.hash = Objects.hashCode(super.hashCode(), feature);
        }

        @Override
        public Integer map(SettingsState state) {
            // Maps to the flag's version, whereas featureFlag below maps to hasFeature.
            return state.featureFlags.hasFeatureVersion(feature);
        }

        @Override
        public int hashCode() {
            return hash;
        }

        @Override
        public boolean equals(Object obj) {
            return super.equals(obj) && ((FeatureFlagSelector)obj).feature.equals(feature);
        }
    }

    /**
     * Each call builds a new mapping selector that reads one app setting with the given default;
     * the overloads differ only in value type.
     */
    public static Selector<String> appSetting(String setting, final String defaultValue) {
        return MappingSelector.map(
            appSettingsSelector,
            (AppSettings settings) -> settings.getString(setting, defaultValue)
        );
    }

    public static Selector<Long> appSetting(String setting, final long defaultValue) {
        return MappingSelector.map(
            appSettingsSelector,
            (AppSettings settings) -> settings.getLong(setting, defaultValue)
        );
    }

    public static Selector<Boolean> appSetting(String setting, final boolean defaultValue) {
        return MappingSelector.map(
                appSettingsSelector,
                (AppSettings settings) -> settings.getBoolean(setting, defaultValue)
        );
    }

    public static Selector<Integer> appSetting(String setting, final int defaultValue) {
        return MappingSelector.map(
                appSettingsSelector,
                (AppSettings settings) -> settings.getInt(setting, defaultValue)
        );
    }

    public static Selector<Double> appSetting(String setting, final double defaultValue) {
        return MappingSelector.map(
                appSettingsSelector,
                (AppSettings settings) -> settings.getDouble(setting, defaultValue)
        );
    }

    /**
     * When the key is absent, a new empty HashSet is passed as the default on each evaluation.
     */
    public static Selector<Set<String>> appSettingStringSet(String setting) {
        return MappingSelector.map(
                appSettingsSelector,
                (AppSettings settings) -> settings.getStringSet(setting, new HashSet<>())
        );
    }

    public static Selector<Map<String, Object>> appSetting(String setting, final Map<String, Object> defaultValue) {
        return MappingSelector.map(
                appSettingsSelector,
                (AppSettings settings) -> settings.getMap(setting, defaultValue)
        );
    }

    /**
     * Uses a raw Selector type and maps to hasFeature rather than the flag version.
     */
    public static Selector featureFlag(String feature) {
        return MappingSelector.map(
                selector,
                (SettingsState settings) -> settings.featureFlags.hasFeature(feature)
        );
    }

    @ObjectiveCName("getVariableAsString:")
    public String getVariableAsString(long id) {
        // check for the override first, then return the current value from server, else the default value
        String override = getStringOverride(id);
        if (override != null) {
            return override;
        }
        // Remote variable values live in the same settings array as ordinary settings, keyed by
        // the variable id.
        String value = (String)this.settings.get(id);
        if (value != null) {
            return value;
        }
        // The default's toString is returned, so a non-string default such as a number comes back
        // as its text form.
        return RemoteVariable.variableDefinition(id).defaultValue.toString();
    }

    @ObjectiveCName("getVariableAsBoolean:")
    public boolean getVariableAsBoolean(long id) {
        // check for the override first, then return the current value from server, else the default value
        Boolean override = getBooleanOverride(id);
        if (override != null) {
            return override;
        }
        String value = (String)this.settings.get(id);
        if (value != null) {
            // A server value is read with Boolean.parseBoolean, so any text other than a
            // case-insensitive "true" gives false.
            return Boolean.parseBoolean(value);
        }
        // This cast needs the definition's default to be a Boolean; a default of any other type
        // throws ClassCastException.
        return (boolean) RemoteVariable.variableDefinition(id).defaultValue;
    }

    @ObjectiveCName("getVariableAsInt:")
    public int getVariableAsInt(long id) {
        // check for the override first, then return the current value from server, else the default value
        Integer override = getIntegerOverride(id);
        if (override != null) {
            return override;
        }
        String value =(String) this.settings.get(id);
        if (value != null) {
            // A server value that is not an int makes Integer.parseInt throw
            // NumberFormatException, and there is no fallback to the default.
            return Integer.parseInt(value);
        }
        return (int) RemoteVariable.variableDefinition(id).defaultValue;
    }

    /**
     * Picks a group in priority order: a secret app-setting key first, then a non-negative backend
     * variable value, then the stored assignment. It returns -1 when none of these exists.
     */
    @ObjectiveCName("getClientExperimentGroup:")
    public int getClientExperimentGroup(ClientExperiment clientExperiment) {
        String secretSettingsKey = clientExperiment.secretSettingsKey();
        if (appSettings.containsKey(secretSettingsKey)) {
            return appSettings.getInt(secretSettingsKey, 0);
        }
        if (appSettings.containsKey(clientExperiment.backendVariable)) {
            int backendOverride = appSettings.getInt(clientExperiment.backendVariable, -4);
            // A negative backend value falls through: a stored 2 returns 2, while -1 moves on to
            // the assignment key.
            if (backendOverride >= 0) {
                return backendOverride;
            }
        }
        String assignmentKey = clientExperiment.assignmentKey();
        if (appSettings.containsKey(assignmentKey)) {
            return appSettings.getInt(assignmentKey, 0);
        }
        return -1;
    }

    @ObjectiveCName("getVariableAsDouble:")
    public double getVariableAsDouble(long id) {
        // check for the override first, then return the current value from server, else the default value
        Double override = getDoubleOverride(id);
        if (override != null) {
            return override;
        }
        String value =(String) this.settings.get(id);
        if (value != null) {
            return Double.parseDouble(value);
        }
        // This cast needs the definition's default to be a Double; an Integer default throws
        // ClassCastException.
        return (double) RemoteVariable.variableDefinition(id).defaultValue;
    }

    @ObjectiveCName("getStringOverride:")
    public String getStringOverride(long id) {
        // Overrides are keyed by the variable definition's app-setting name, not by the numeric
        // id.
        String appSetting = RemoteVariable.variableDefinition(id).appSettingName();
        // A null default marks a missing override, so no containsKey check is needed here.
        return appSettings.getString(appSetting, null);
    }

    @ObjectiveCName("getBooleanOverride:")
    public Boolean getBooleanOverride(long id) {
        String appSetting = RemoteVariable.variableDefinition(id).appSettingName();
        Boolean override = null;
        // containsKey separates a missing override from a stored false, because getBoolean with a
        // primitive default cannot return null.
        if (appSettings.containsKey(appSetting)) {
            override = appSettings.getBoolean(appSetting, false);
        }
        return override;
    }

    @ObjectiveCName("getIntegerOverride:")
    public Integer getIntegerOverride(long id) {
        String appSetting = RemoteVariable.variableDefinition(id).appSettingName();
        Integer override = null;
        // As with the boolean override, containsKey is what lets this return null when no override
        // is stored; the 0 default is never reached for a present key.
        if (appSettings.containsKey(appSetting)) {
            override = appSettings.getInt(appSetting, 0);
        }
        return override;
    }

    @ObjectiveCName("getDoubleOverride:")
    public Double getDoubleOverride(long id) {
        String appSetting = RemoteVariable.variableDefinition(id).appSettingName();
        Double override = null;
        // The containsKey check returns null for a missing override, so getVariableAsDouble moves
        // on to the server value.
        if (appSettings.containsKey(appSetting)) {
            override = appSettings.getDouble(appSetting, 0.0);
        }
        return override;
    }
}
