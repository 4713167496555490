/*
 * Declares numeric ids for remotely configured variables and two static tables that map those ids
 * to definitions. Each definition holds a name, a typed default value and a type tag. Both tables
 * are filled through the of overloads, and variableDefinition looks an id up in them. The
 * selectors and update both go through that lookup. update stores a string value for an id in the
 * object store as a SettingObject whose id is the variable id. The remaining helpers render a
 * default value as text or map a share-dialog version number back to its constant name.
 */
package capture.lib.state.derived;

import capture.lib.logger.Logger;
import capture.lib.objectstore.ObjectStore;
import capture.lib.objectstore.objects.SettingObject;
import capture.lib.util.SparseArray;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;

public class RemoteVariable<T> {

    /**
     * Every variable id is this base plus an offset, so ids start at 20000. update also uses the
     * base as the parent of each setting it creates.
     */
    public static final long VARIABLE_BASE_ID = 20000;
    /**
     * Deprecated ids are private and appear in neither table, so variableDefinition returns null
     * for them.
     */
    @Deprecated
    private static final long TIP_ON_EMPTY_FAVORITE_FILTER = VARIABLE_BASE_ID + 315;
    /**
     * Declared above the headings, but this id is registered in backendVars.
     */
    public static final long PHOTO_OF_THE_MONTH_TERMS_URL = VARIABLE_BASE_ID + 318;

    // Brazed remote variables
    public static final long UPLOAD_BACKGROUND_UPLOADING_NOTIFICATION_PERIOD_HOURS = VARIABLE_BASE_ID + 100;
    @Deprecated
    private static final long TUTORIAL_LATER = VARIABLE_BASE_ID + 312;
    public static final long UPLOAD_USER_COMMUNICATION_TYPE = VARIABLE_BASE_ID + 265;
    public static final long PHOTOS_SELECT_ALL_AVAILABLE = VARIABLE_BASE_ID + 30;
    public static final long PHOTOS_TRASH_AVAILABLE = VARIABLE_BASE_ID + 31;
    public static final long PHOTOS_FAVORITE_IMPORT_ENABLED = VARIABLE_BASE_ID + 45;
    /**
     * Listed under the first heading, but this id is registered in backendVars, not brazeVars.
     */
    public static final long PHOTOS_EXTERNAL_EDIT_ENABLED = VARIABLE_BASE_ID + 44;
    public static final long BETA_FILTERS_AVAILABLE = VARIABLE_BASE_ID + 32;
    public static final long BETA_FASTSCROLLER_TRIPS = VARIABLE_BASE_ID + 40;
    public static final long IOS_NOTIFICATIONS_BACKGROUNDED_ENABLED = VARIABLE_BASE_ID + 50;
    public static final long IOS_NOTIFICATIONS_BACKGROUNDED_FREQUENCY = VARIABLE_BASE_ID + 51;
    public static final long IOS_NOTIFICATIONS_BACKGROUNDED_MAX = VARIABLE_BASE_ID + 52;
    public static final long IOS_NOTIFICATIONS_FORCE_QUIT_ENABLED = VARIABLE_BASE_ID + 60;
    public static final long IOS_NOTIFICATIONS_FORCE_QUIT_FREQUENCY = VARIABLE_BASE_ID + 61;
    public static final long IOS_NOTIFICATIONS_FORCE_QUIT_MAX = VARIABLE_BASE_ID + 62;
    public static final long IOS_MAXIMUM_BATCH_SIZE_FOR_FILE_UPLOAD = VARIABLE_BASE_ID + 70;
    /**
     * The default is public so that other code can read the same number the table uses, 10 here.
     */
    public static final int  IOS_MAXIMUM_BATCH_SIZE_FOR_FILE_UPLOAD_DEFAULT_VALUE = 10;
    public static final long IOS_HTTP_MAXIMUM_CONNECTIONS_PER_HOST = VARIABLE_BASE_ID + 71;
    public static final int  IOS_HTTP_MAXIMUM_CONNECTIONS_PER_HOST_DEFAULT_VALUE = 2;
    public static final long IOS_NOTIFICATIONS_LOCATION_BASED_UPLOADING_ENABLED = VARIABLE_BASE_ID + 55;
    public static final long IOS_NOTIFICATIONS_LOCATION_BASED_UPLOADING_FREQUENCY = VARIABLE_BASE_ID + 56;
    public static final long IOS_NOTIFICATIONS_LOCATION_BASED_UPLOADING_MAX = VARIABLE_BASE_ID + 57;
    public static final long IOS_NOTIFICATIONS_LOCATION_BASED_UPLOADING_DELAY_SECONDS = VARIABLE_BASE_ID + 58;
    public static final long IOS_NOTIFICATIONS_LOCATION_BASED_UPLOADING_USE_SIGNIFICANT_LOCATION_CHANGES = VARIABLE_BASE_ID + 59;
    @Deprecated
    private static final long GAMIFIED_ONBOARDING = 20311L;
    @Deprecated
    private static final long GRAY_UNSYNCED_PHOTOS_FOR_NEW_USERS = VARIABLE_BASE_ID + 314;
    public static final long THUMB_PRE_CACHE_ITEM_LIMIT = VARIABLE_BASE_ID + 110;
    public static final long THUMB_PRE_CACHE_MIN_FREE_MB = VARIABLE_BASE_ID + 111;
    public static final long UPLOADS_VIEW = VARIABLE_BASE_ID + 150;
    @Deprecated
    private static final long SHOW_FASTSCROLLER_HIDE_BUTTON = VARIABLE_BASE_ID + 313;
    public static final long SEARCH_LIP_NOTICE_AVAILABLE = VARIABLE_BASE_ID + 230;
    public static final long SEARCH_LIP_NOTICE_VARIATION = VARIABLE_BASE_ID + 232;
    public static final long BACKGROUND_PROCESS_REQUIRES_EXTERNAL_POWER = VARIABLE_BASE_ID + 220;
    public static final long CHROMECAST_SUPPORT_AVAILABLE = VARIABLE_BASE_ID + 260;
    public static final long UPDATE_AB = VARIABLE_BASE_ID + 280;
    public static final long SHARE_DIALOG_VERSION = VARIABLE_BASE_ID + 290;
    public static final long PHOTO_OF_THE_MONTH_ENABLE = VARIABLE_BASE_ID +316;
    public static final long PHOTO_OF_THE_MONTH_INBOX = VARIABLE_BASE_ID +317;
    public static final long USER_BUCKET_60 = VARIABLE_BASE_ID + 295;
    @Deprecated
    private static final long FREEUP_SPACE_FROM_STATUS_CARD = VARIABLE_BASE_ID + 310;
    public static final long FEATURE_TUTORIAL_TRIGGER_PERIOD_IN_MINUTES = VARIABLE_BASE_ID + 320;

    // Backend remote variables
    public static final long SEARCH_FILTERS = VARIABLE_BASE_ID + 200;
    public static final long SEARCH_FASTSCROLLER_TRIPS = VARIABLE_BASE_ID + 201;
    public static final long SEARCH_PROCESSING = VARIABLE_BASE_ID + 203;
    public static final long SEARCH_OBJECTION = VARIABLE_BASE_ID + 204;
    public static final long SEARCH_LIP_NOTICE = VARIABLE_BASE_ID + 231;
    public static final long ASYNC_UPLOAD = VARIABLE_BASE_ID + 240;
    public static final long UPLOAD_REVISIONS = VARIABLE_BASE_ID + 245;
    public static final long BACKEND_CARDS = VARIABLE_BASE_ID + 250;
    public static final long CHROMECAST_SUPPORT = VARIABLE_BASE_ID + 261;
    public static final long INSTANTS_PLAYBACK_DURATION = VARIABLE_BASE_ID + 270;
    public static final long INSTANTS_CLOSE_WHEN_FINISHED = VARIABLE_BASE_ID + 271;
    public static final long INSTANTS_SHOW_FAVORITE = VARIABLE_BASE_ID + 272;
    public static final long INSTANTS_SHOW_MEMORY_PHOTO_SCORE = VARIABLE_BASE_ID + 273;
    public static final long DRAG_MULTI_SELECTION = VARIABLE_BASE_ID + 305;
    public static final long SEARCH_RECENT_FILTER = VARIABLE_BASE_ID + 205;
    public static final long FAKE_ORDEN_USER_EXISTS = VARIABLE_BASE_ID + 330;
    public static final long ORDEN_INTEGRATION_ENABLED = VARIABLE_BASE_ID + 331;
    public static final long ORDEN_CLASSIFICATION_THRESHOLD = VARIABLE_BASE_ID + 332;
    public static final long COLLECTION_SUPPORT = VARIABLE_BASE_ID + 350;
    public static final long ALBUM_PINCH_ZOOM = VARIABLE_BASE_ID + 360;

    /**
     * variableDefinition searches backendVars before this table, so an id placed in both would
     * resolve to the backend entry.
     */
    static final SparseArray brazeVars = SparseArray.from(b -> {
        // 10 * 24 gives a default of 240 hours.
        b.put(UPLOAD_BACKGROUND_UPLOADING_NOTIFICATION_PERIOD_HOURS, of("Upload.BackgroundUploading.NotificationPeriodHours", 10 * 24));
        b.put(UPLOAD_USER_COMMUNICATION_TYPE, of("Upload.UserCommunicationType", UserCommunicationType.NONE));
        b.put(PHOTOS_SELECT_ALL_AVAILABLE, of("Photos.SelectAll.Available", true));
        b.put(PHOTOS_TRASH_AVAILABLE, of("Photos.Trash.Available", true));
        b.put(PHOTOS_FAVORITE_IMPORT_ENABLED, of("Photos.FavoriteImport.Enabled", true));
        b.put(BETA_FILTERS_AVAILABLE, of("Photos.Filters.Available", false));
        b.put(BETA_FASTSCROLLER_TRIPS, of("Photos.Fastscroller.Trips", false));
        b.put(IOS_NOTIFICATIONS_BACKGROUNDED_ENABLED, of("IosNotifications.Backgrounded.Enabled", true));
        b.put(IOS_NOTIFICATIONS_BACKGROUNDED_FREQUENCY, of("IosNotifications.Backgrounded.Frequency", 12));
        b.put(IOS_NOTIFICATIONS_BACKGROUNDED_MAX, of("IosNotifications.Backgrounded.Max", -1));
        b.put(IOS_NOTIFICATIONS_FORCE_QUIT_ENABLED, of("IosNotifications.ForceQuit.Enabled", true));
        b.put(IOS_NOTIFICATIONS_FORCE_QUIT_FREQUENCY, of("IosNotifications.ForceQuit.Frequency", 12));
        b.put(IOS_NOTIFICATIONS_FORCE_QUIT_MAX, of("IosNotifications.ForceQuit.Max", -1));
        b.put(IOS_MAXIMUM_BATCH_SIZE_FOR_FILE_UPLOAD, of("IosFileUpload.MaximumBatchSize", IOS_MAXIMUM_BATCH_SIZE_FOR_FILE_UPLOAD_DEFAULT_VALUE));
        b.put(IOS_HTTP_MAXIMUM_CONNECTIONS_PER_HOST, of("IosFileUpload.HTTPMaximumConnectionsPerHost", IOS_HTTP_MAXIMUM_CONNECTIONS_PER_HOST_DEFAULT_VALUE));
        b.put(IOS_NOTIFICATIONS_LOCATION_BASED_UPLOADING_ENABLED, of("IosNotifications.LocationBasedUploading.Enabled", true));
        b.put(IOS_NOTIFICATIONS_LOCATION_BASED_UPLOADING_FREQUENCY, of("IosNotifications.LocationBasedUploading.Frequency", 1));
        b.put(IOS_NOTIFICATIONS_LOCATION_BASED_UPLOADING_MAX, of("IosNotifications.LocationBasedUploading.Max", -1));
        // 60*60 gives a default of 3600 seconds.
        b.put(IOS_NOTIFICATIONS_LOCATION_BASED_UPLOADING_DELAY_SECONDS, of("IosNotifications.LocationBasedUploading.DelaySeconds", 60*60));
        b.put(IOS_NOTIFICATIONS_LOCATION_BASED_UPLOADING_USE_SIGNIFICANT_LOCATION_CHANGES, of("IosNotifications.LocationBasedUploading.UseSignificantLocationChanges", false));
        b.put(THUMB_PRE_CACHE_ITEM_LIMIT, of("ThumbPreCache.ItemLimit", 0));
        b.put(THUMB_PRE_CACHE_MIN_FREE_MB, of("ThumbPreCache.MinFreeMB", 500));
        b.put(UPLOADS_VIEW, of("UploadsView.Enabled", false));
        // The option constants are ints, so the int overload of of is chosen and the variable is
        // typed INT.
        b.put(SEARCH_LIP_NOTICE_AVAILABLE, of("Search.Lip.Notice.Available", SearchLipNoticeOption.DISABLE));
        b.put(SEARCH_LIP_NOTICE_VARIATION, of("Search.Lip.Notice.Variation", SearchLipNoticeOption.DISABLE));
        b.put(BACKGROUND_PROCESS_REQUIRES_EXTERNAL_POWER, of("IosBackgroundProcess.RequiresExternalPower", true));
        b.put(CHROMECAST_SUPPORT_AVAILABLE, of("Chromecast.Support.Available", false));
        b.put(UPDATE_AB, of("Updates.Alternative", 0));
        b.put(SHARE_DIALOG_VERSION, of("ShareDialog.Version", 0));
        b.put(USER_BUCKET_60, of("UserBucket60", -1));
        b.put(PHOTO_OF_THE_MONTH_ENABLE, of("CheapExperiment.PhotoOfTheMonth.Enable", -1));
        // An empty string literal selects the String overload, so this variable is typed STRING.
        b.put(PHOTO_OF_THE_MONTH_INBOX, of("CheapExperiment.PhotoOfTheMonth.Inbox", ""));
        // 7*24*60 gives a default of 10080 minutes.
        b.put(FEATURE_TUTORIAL_TRIGGER_PERIOD_IN_MINUTES, of("FeatureTutorial.TriggerPeriodInMinutes", 7*24*60));
    });

    /**
     * SEARCH_LIP_NOTICE from this table is combined with SEARCH_LIP_NOTICE_AVAILABLE from
     * brazeVars in RemoteVariableSelectors.searchLipNoticeOption.
     */
    public static final SparseArray backendVars = SparseArray.from(b -> {
        b.put(SEARCH_FILTERS, of("search.filter", false));
        b.put(SEARCH_FASTSCROLLER_TRIPS, of("search.fastscroller.trips", false));
        b.put(SEARCH_PROCESSING, of("search.processing", false));
        b.put(SEARCH_OBJECTION, of("search.objection", false));
        b.put(SEARCH_LIP_NOTICE, of("search.lip.notice", SearchLipNoticeOption.DISABLE));
        b.put(ASYNC_UPLOAD, of("upload.async", false));
        b.put(UPLOAD_REVISIONS, of("upload.revisions", false));
        b.put(BACKEND_CARDS, of("me.backend_cards", false));
        b.put(CHROMECAST_SUPPORT, of("chromecast.support", false));
        b.put(INSTANTS_PLAYBACK_DURATION, of("instants.playback.duration", 5000));
        b.put(INSTANTS_CLOSE_WHEN_FINISHED, of("instants.playback.close_when_finished", true));
        b.put(INSTANTS_SHOW_FAVORITE, of("instants.show_favorite", true));
        b.put(PHOTOS_EXTERNAL_EDIT_ENABLED, of("photos.external_edit", true));
        b.put(PHOTO_OF_THE_MONTH_TERMS_URL, of("photo_of_the_month.terms_url", "https://cloud-service.example/ToS/photocomptos-no.html"));
        b.put(DRAG_MULTI_SELECTION, of("photos.drag_multi_select", false));
        b.put(SEARCH_RECENT_FILTER, of("search.recent.filter", false));
        b.put(INSTANTS_SHOW_MEMORY_PHOTO_SCORE, of("instants.show_memory_score", false));
        b.put(FAKE_ORDEN_USER_EXISTS, of("orden.fake_user_exists", false));
        b.put(ORDEN_INTEGRATION_ENABLED, of("orden.integration_enabled", false));
        // The literal 0.0 selects the double overload, making this variable DOUBLE. Writing 0
        // would make it INT, and doubleVariable would then throw for it.
        b.put(ORDEN_CLASSIFICATION_THRESHOLD, of("orden.classification_threshold", 0.0));
        b.put(COLLECTION_SUPPORT, of("collection.support", false));
        b.put(ALBUM_PINCH_ZOOM, of("album.pinch_zoom", false));
    });

    public static Iterable<SparseArray.Entry> getBrazeVariableDefinitions() {
        return brazeVars.entries();
    }

    public static Iterable<SparseArray.Entry> getBackendVariableDefinitions() {
        return backendVars.entries();
    }

    /**
     * The annotation type is used only as a holder of int constants. Such fields are implicitly
     * public static final, which is what nameOfIntDefConstant reads through getFields.
     */
    public @interface SearchLipNoticeOption {
        int DISABLE = 0;
        int POPUP = 1;
        int TOOLTIP = 2;
    }

    public @interface UserCommunicationType {
        int NONE = 0;
        int APP_BADGE = 1;
        int APP_BADGE_AND_NOTIFICATION = 2;
    }

    public @interface ShareDialogLayoutVersion {
        int A = 1;
        int B = 2;
        int C = 3;
        int CONTROL = 4;
        int A1 = 5;
        int A2 = 6;
        int B1 = 7;
        int B2 = 8;
        int C1 = 9;
        int C2 = 10;
    }

    /**
     * For example, 4 gives "CONTROL" and 11 gives "unknown".
     */
    public static String nameOfShareDialogLayoutVersion(@RemoteVariable.ShareDialogLayoutVersion int x) {
        return nameOfIntDefConstant(RemoteVariable.ShareDialogLayoutVersion.class, x);
    }

    /**
     * Scans the public fields of the annotation type and skips any field that is not an int.
     * getInt(null) works because the fields are static. It returns the name of the first field
     * whose value equals value. An IllegalAccessException is logged and the scan carries on with
     * the next field.
     */
    private static String nameOfIntDefConstant(Class<? extends Annotation> intDefClass, int value) {
        for (Field numericConstant : intDefClass.getFields()) {
            if (numericConstant.getType() == int.class) {
                try {
                    if (numericConstant.getInt(null) == value) {
                        return numericConstant.getName();
                    }
                } catch (IllegalAccessException e) {
                    Logger.exception(e, "Unable to check value of field");
                }
            }
        }

        // This is reached when no int constant has the requested value.
        return "unknown";
    }

    /**
     * The tag must agree with T, because valueAsString casts on it and the selector factories
     * reject any other type.
     */
    public @interface RemoteVariableType {
        int STRING = 1;
        int BOOLEAN = 2;
        int INT = 3;
        int DOUBLE = 4;
    }

    @RemoteVariableType
    public final int type;
    public final String name;
    public final T defaultValue;

    /**
     * The constructor is private, so the of overloads are the only way to create a definition, and
     * each one sets the tag to match its argument type.
     */
    private RemoteVariable(String name, T defaultValue, @RemoteVariableType int type) {
        this.name = name;
        this.defaultValue = defaultValue;
        this.type = type;
    }

    /**
     * The overload is chosen at compile time by the type of the default: "x" gives STRING, true
     * gives BOOLEAN, 5000 gives INT and 0.0 gives DOUBLE.
     */
    public static RemoteVariable<String> of(String name, String defaultValue) {
        return new RemoteVariable<>(name, defaultValue, RemoteVariableType.STRING);
    }

    public static RemoteVariable<Boolean> of(String name, boolean defaultValue) {
        return new RemoteVariable<>(name, defaultValue, RemoteVariableType.BOOLEAN);
    }

    public static RemoteVariable<Integer> of(String name, int defaultValue) {
        return new RemoteVariable<>(name, defaultValue, RemoteVariableType.INT);
    }

    public static RemoteVariable<Double> of(String name, double defaultValue) {
        return new RemoteVariable<>(name, defaultValue, RemoteVariableType.DOUBLE);
    }

    /**
     * Adds a prefix to the name, for example "RV.ThumbPreCache.ItemLimit".
     */
    public String appSettingName() {
        return "RV." + name;
    }

    /**
     * Renders the default value, not a stored one. The cast in each branch depends on type
     * matching T. STRING falls through to the default branch, so true gives "true" and 0.0 gives
     * "0.0".
     */
    public String valueAsString() {
        switch (type) {
        case RemoteVariableType.BOOLEAN:
            return Boolean.toString((Boolean)defaultValue);
        case RemoteVariableType.INT:
            return Integer.toString((Integer)defaultValue);
        case RemoteVariableType.DOUBLE:
            return Double.toString((Double)defaultValue);
        default:
            return (String)defaultValue;
        }
    }

    /**
     * Checks backendVars, then brazeVars, and returns null when neither table holds the id. The
     * cast to the caller's T is unchecked, so callers must check type themselves, as the selector
     * factories do.
     */
    public static <T> RemoteVariable<T> variableDefinition(long variableId) {
        RemoteVariable<T> result = (RemoteVariable<T>) backendVars.get(variableId);
        if (result == null) {
            result = (RemoteVariable<T>) brazeVars.get(variableId);
        }

        return result;
    }

    /**
     * The work runs as an object-store transaction on its executor. The int id is widened to long
     * for the lookup, because settings are keyed directly by the variable id.
     */
    public static void update(ObjectStore objectStore, int variableId, String value) {
        objectStore.runTransactionOnExecutor(() -> {
            SettingObject.Builder settingsBuilder = new SettingObject.Builder();
            SettingObject settings = (SettingObject) objectStore.getObject((long) variableId);
            if (settings != null) {
                // If the stored string is identical, nothing is written.
                if (settings.value.equals(value)) {
                    return null;
                }
                // Starts from the existing object, so its other fields are kept and only value is
                // replaced.
                settingsBuilder.reset(settings);
            } else {
                // A new setting gets the base id as parent, owner 0, the variable id as its id and
                // no remote id.
                settingsBuilder.parent = VARIABLE_BASE_ID;
                settingsBuilder.owner = 0L;
                settingsBuilder.id = variableId;
                settingsBuilder.setRemoteId(null);
            }
            settingsBuilder.value = value;
            SettingObject resultSettings = new SettingObject(settingsBuilder);
            objectStore.insertObject(resultSettings);
            return null;
        }, "Storing value " + value + " for remote variable " + variableDefinition(variableId).name + " with id " + variableId);
    }
}
