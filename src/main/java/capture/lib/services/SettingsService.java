/*
 * Reads and writes numeric-id settings stored as SettingObject rows in the object store, and seeds
 * the state store with them at startup. initState loads the rows once and dispatches them as an
 * initialization action. The setters write through executor transactions and return AsyncResults,
 * and storeSetting skips writes whose value the state store already holds. storeSettings writes
 * several pairs in one transaction and serves the mobile-data and consent setters. Readers run on
 * the executor and fall back to defaults for missing rows, and validateSettings repairs one
 * inconsistency between the two mobile-data settings.
 */
package capture.lib.services;

import capture.lib.actions.SettingsActions;
import capture.lib.json.JsonReaderFactory;
import capture.lib.logger.Logger;
import capture.lib.objectstore.ObjectStore;
import capture.lib.objectstore.objects.SettingObject;
import capture.lib.platform.AppSettings;
import capture.lib.serverapi.ApiClient;
import capture.lib.state.StateStore;
import capture.lib.util.SafeTypeConverter;
import capture.lib.util.SparseArray;
import capture.lib.util.async.AsyncResult;

import com.google.common.base.Objects;

public class SettingsService {
    private final StateStore stateStore;
    private final ObjectStore objectStore;
    private final JsonReaderFactory jsonReaderFactory;
    private final String apiKey;

    public SettingsService(StateStore stateStore, ObjectStore objectStore, JsonReaderFactory jsonReaderFactory, String apiKey) {
        this.stateStore = stateStore;
        this.objectStore = objectStore;
        this.jsonReaderFactory = jsonReaderFactory;
        this.apiKey = apiKey;
    }

    public void initState(AppSettings appSettings) {
        // Only settings of type 9 under parents 1 and 20000 are loaded. Their values become an
        // id-to-string map, which is dispatched together with the app settings, API key and JSON
        // reader factory.
        SparseArray.Builder<SettingObject> builder = SparseArray.builder();
        builder.putAll(objectStore.selectObjectsOfTypeUnderParent(9, 1L));
        builder.putAll(objectStore.selectObjectsOfTypeUnderParent(9, 20000L));

        SparseArray.Builder<String> settingsMap = SparseArray.builder();
        for (SettingObject setting: builder.build().values()) {
            settingsMap.put(setting.id, setting.value);
        }

        stateStore.dispatch(new SettingsActions.Initialize(
                settingsMap.build(), appSettings, apiKey, jsonReaderFactory));
    }

    public AsyncResult setAutoUploadEnabled(boolean value) {
        return storeSetting(1040L, Boolean.toString(value));
    }

    /**
     * Writes 1050 and 1052 to the same value in one transaction.
     */
    public AsyncResult setMobileDataEnabled(boolean value) {
        return storeSettings(
                1050L, Boolean.toString(value),
                1052L, Boolean.toString(value));
    }

    /**
     * Enabling touches only 1050 and leaves 1052 as it was.
     */
    public AsyncResult setMobileDataForPhotosEnabled(boolean value) {
        // if disabling, we disable for videos as well
        return value ? storeSetting(1050L, Boolean.toString(value)) : setMobileDataEnabled(false);
    }

    public AsyncResult setMobileDataForVideosEnabled(boolean value) {
        // if enabling, we do not set for photos as well
        return storeSetting(1052L, Boolean.toString(value));
    }

    public AsyncResult setFeatureFlagsJson(String json) {
        return storeSetting(1120L, json);
    }

    public AsyncResult setDataProtectionConsentValues(ApiClient.DataProtectionConsentValues adapter) {
        // The four shared consent values are stored first. Only after that transaction completes
        // is either the pair 1535/1536 or the single 1530 stored, chosen by
        // isFacialRecognitionDeprecated; the ids of the other branch keep their old values.
        return storeSettings(
                1531L, Boolean.toString(adapter.helpUsImprove),
                1532L, Boolean.toString(adapter.stayUpToDateEmail),
                1533L, Boolean.toString(adapter.stayUpToDatePushNotification),
                1534L, Boolean.toString(adapter.stayUpToDateSms))
                .thenAsync(v -> {
                    if (adapter.isFacialRecognitionDeprecated) {
                        return storeSettings(
                                1535L, Boolean.toString(adapter.faceGrouping),
                                1536L, Boolean.toString(adapter.advancedFilteringAndCategorization));
                    } else {
                        return storeSetting(
                                1530L, Boolean.toString(adapter.facialRecognition));
                    }
                });
    }

    public AsyncResult getDataProtectionConsentValues() {
        // Reads happen in runOnExecutor rather than in a transaction, and each missing row reads
        // as false.
        return objectStore.runOnExecutor(
                () -> {
                    SettingObject facialRecognitionSettings = (SettingObject) objectStore.getObject(1530L);
                    SettingObject helpUsImproveSettings = (SettingObject) objectStore.getObject(1531L);
                    SettingObject stayUpToDateEmailSettings = (SettingObject) objectStore.getObject(1532L);
                    SettingObject stayUpToDatePushSettings = (SettingObject) objectStore.getObject(1533L);
                    SettingObject stayUpToDateSmsSettings = (SettingObject) objectStore.getObject(1534L);
                    SettingObject faceGroupingSettings = (SettingObject) objectStore.getObject(1535L);
                    SettingObject advancedFilteringAndCategorizationSettings = (SettingObject) objectStore.getObject(1536L);
                    // After a store with the deprecated flag, 1535 exists, so the flag reads back
                    // true as long as 1530 is absent.
                    boolean hasSeparateFacialRecognitionSettings = facialRecognitionSettings == null &&
                            faceGroupingSettings != null;
                    return new ApiClient.DataProtectionConsentValues(
                            // isFacialRecognitionDeprecated: true if the facialRecognition setting
                            // is not present but the face grouping setting is.
                            hasSeparateFacialRecognitionSettings,
                            facialRecognitionSettings != null && SafeTypeConverter.toBoolean(facialRecognitionSettings.value),
                            helpUsImproveSettings != null && SafeTypeConverter.toBoolean(helpUsImproveSettings.value),
                            stayUpToDateEmailSettings != null && SafeTypeConverter.toBoolean(stayUpToDateEmailSettings.value),
                            stayUpToDatePushSettings != null && SafeTypeConverter.toBoolean(stayUpToDatePushSettings.value),
                            stayUpToDateSmsSettings != null && SafeTypeConverter.toBoolean(stayUpToDateSmsSettings.value),
                            faceGroupingSettings != null && SafeTypeConverter.toBoolean(faceGroupingSettings.value),
                            advancedFilteringAndCategorizationSettings != null
                                    && SafeTypeConverter.toBoolean(advancedFilteringAndCategorizationSettings.value));
                },
                "Getting settings for data protection consent values");
    }

    /**
     * The typed overloads only convert the value to its string form (for example 3.0 becomes
     * "3.0") and share the string version's skip-if-unchanged check.
     */
    public AsyncResult<Void> storeSetting(long settingId, boolean settingVal) {
        return storeSetting(settingId, Boolean.toString(settingVal));
    }

    public AsyncResult<Void> storeSetting(long settingId, int settingVal) {
        return storeSetting(settingId, Integer.toString(settingVal));
    }

    public AsyncResult<Void> storeSetting(long settingId, long settingVal) {
        return storeSetting(settingId, Long.toString(settingVal));
    }

    public AsyncResult<Void> storeSetting(long settingId, double settingVal) {
        return storeSetting(settingId, Double.toString(settingVal));
    }

    public AsyncResult<Void> storeSetting(long settingId, String settingVal) {
        // Compares against the state store, not the object store. If the state already holds the
        // same string, or both values are null, the result completes at once with no transaction;
        // for example, storing null for an absent id does nothing.
        if (Objects.equal(stateStore.getState().settings.getSetting(settingId, null), settingVal)) {
            return AsyncResult.of(null);
        }
        return objectStore.runTransactionOnExecutor(
                () -> {
                    SettingObject.updateSetting(objectStore, settingId, settingVal);
                    return null;
                },
                "Storing a setting " + settingVal + " for ID " + settingId);
    }

    public AsyncResult<Void> clearSetting(long settingId) {
        // Skips when the state store has no value; inside the transaction, the existence check
        // keeps deleteObject from failing on a row that is already gone.
        if (stateStore.getState().settings.getSetting(settingId, null) == null) {
            return AsyncResult.of(null);
        }
        return objectStore.runTransactionOnExecutor(
                () -> {
                    if (objectStore.getObject(settingId) != null) {
                        objectStore.deleteObject(settingId);
                    }
                    return null;
                },
                "Clearing setting for ID " + settingId);
    }

    public AsyncResult<Void> storeSettings(Object... keyValuePairs) {
        // An odd count throws at once, before any transaction is queued.
        if (keyValuePairs.length % 2 != 0) {
            throw new IllegalArgumentException("must have an even number of arguments (key value pairs)");
        }
        return objectStore.runTransactionOnExecutor(
                () -> {
                    // Keys must be boxed Longs and values Strings, or the casts throw inside the
                    // transaction. A pair with a null value is skipped, so (1050L, "true", 1052L,
                    // null) writes only 1050. There is no state-store comparison here.
                    for (int i = 0; i < keyValuePairs.length; i += 2) {
                        if (keyValuePairs[i + 1] != null) {
                            SettingObject.updateSetting(objectStore, (long) keyValuePairs[i], (String) keyValuePairs[i + 1]);
                        }
                    }
                    return null;
                },
                "Storing settings");
    }

    public AsyncResult<String> getSetting(long settingId, String defaultVal) {
        return objectStore.runOnExecutor(
                () -> {
                    SettingObject setting = (SettingObject) objectStore.getObject(settingId);
                    // A missing row yields defaultVal, which may itself be null.
                    return setting == null ? defaultVal : setting.value;
                },
                "Getting setting for setting ID " + settingId);
    }

    public AsyncResult<Integer> getSettingAsInt(long settingId, int defaultVal) {
        // Requests null as the string default, so the converter receives null for a missing row
        // together with the typed defaultVal; the Long and Double variants work the same way.
        return getSetting(settingId, null).then(settingVal -> SafeTypeConverter.toInt(settingVal, defaultVal));
    }

    public AsyncResult<Long> getSettingAsLong(long settingId, long defaultVal) {
        return getSetting(settingId, null).then(settingVal -> SafeTypeConverter.toLong(settingVal, defaultVal));
    }

    public AsyncResult<Double> getSettingAsDouble(long settingId, double defaultVal) {
        return getSetting(settingId, null).then(settingVal -> SafeTypeConverter.toDouble(settingVal, defaultVal));
    }

    /**
     * Package-private; runs the checks inside one executor transaction.
     */
    AsyncResult validateSettings() {
        return objectStore.runTransactionOnExecutor(
                () -> {
                    validateUseMobileForVideosSetting();
                    return null;
                },
                "Validating consistent settings");
    }

    private void validateUseMobileForVideosSetting() {
        SettingObject selfManagedSetting = (SettingObject) objectStore.getObject(1052L);
        SettingObject photosUseMobSetting = (SettingObject) objectStore.getObject(1050L);
        // Nothing is checked unless both rows exist.
        if (selfManagedSetting == null || photosUseMobSetting == null) {
            return;
        }
        boolean selfManagedSettingVal = SafeTypeConverter.toBoolean(selfManagedSetting.value);
        boolean photosUseMobVal = SafeTypeConverter.toBoolean(photosUseMobSetting.value);
        // The rule kept here is that mobile data for videos implies mobile data for photos. For
        // example, 1052 "true" with 1050 "false" is logged and 1052 is rewritten to "false", while
        // 1050 is not changed here.
        if (selfManagedSettingVal && !photosUseMobVal) {
            Logger.exception(new RuntimeException("USE_MOBILE_FOR_VIDEOS enabled, but USE_MOBILE disabled"),
                    "Inconsistent mobile data settings detected, attempting to fix");
            SettingObject.updateSetting(objectStore, 1052L, selfManagedSetting, String.valueOf(false));
        }
    }
}
