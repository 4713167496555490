/*
 * Lists what the shared code needs from the host platform: device and OS details, permission
 * checks and requests, storage locations and free space, power, network and notification status,
 * locale, and threading facts. Apart from the static locationPermissionToString, every member is
 * abstract, so each platform supplies its own implementation.
 */
package capture.lib.platform;

import capture.lib.util.async.AsyncResult;
import capture.lib.util.async.Consumer;

import java.io.File;
import java.io.InputStream;

public interface PlatformDelegate {
    String getPlatform();
    String getVersion();
    boolean hasCamera();
    boolean hasWritePhotosPermission();
    boolean supportsBatchAssetDeletion();
    boolean hasReadTemporaryStoragePermission();
    boolean hasMediaLocationPermission();
    boolean requiresMediaLocationPermission();
    int getReadPhotosPermission();
    void requestLocationPermission();
    int getLocationPermission();
    /**
     * Maps status 1 to Granted and 2 to Denied; any other value, such as 0 or a negative number,
     * gives Undetermined, so an unexpected status never throws.
     */
    static String locationPermissionToString(int status) {
        if( status == 1 ) return "Granted";
        if( status == 2 ) return "Denied";
        return "Undetermined";
    }
    void ensureLocationSectionIsVisibleInAppSettings();
    String getDirectInputAuthToken();
    int getSimCountryCallingCode();
    void setScreenOn(boolean screenOn);
    double getSystemUptime();
    File getCacheDir();
    File getFilesDir();
    File getPhotosDir();
    String getTemporaryStorageDirectory();
    String getDownloadFilesystemPath();
    /**
     * Takes the path as a string and reports a size as a long, unlike the getters above that
     * return File objects.
     */
    long getTotalSpace(String path);
    long getFreeSpace(String path);
    String getDeviceId();
    String getDeviceName();
    String getDeviceModel();

    String getDeviceCategory();

    String getOsName();
    String getOsVersion();
    void fetchAdvertisingId();
    String getAdvertisingId();
    String getManufacturer();
    /**
     * The answer arrives through the Consumer rather than as a return value, unlike the checks
     * below, which return an AsyncResult.
     */
    void requestNotificationsPermission(Consumer<Boolean> onResult);
    AsyncResult hasAskedForNotificationsPermission();
    AsyncResult areNotificationsEnabled();
    AsyncResult isUnusedAppRestrictionsStatusActive();
    boolean isAppInBatteryOptimizationMode();
    boolean isAppIgnoringBatteryOptimizations();
    NetworkConnectionType getNetworkConnection();
    int getPowerStatus();
    float getPowerLevel();
    int getMemoryClassMb();
    String getApiKey();
    String getDeviceLog();
    boolean isRunningOnUiThread();
    void clearLocationBasedUploadNotification();
    boolean isDeviceInDarkMode();
    void logTroubleshootingInfo();
    String getString(String key);
    String getLocaleLanguage();
    String getLocaleRegion();
    String getAppLanguage();
    String getLocaleLanguageTag();
    String getCurrentExecutorName();
    InputStream getInputStream(String relativePath);
    boolean assetDeleteRequiresUserConfirmation();
    String getSessionId();
    boolean isRunningTests();
    void setCrashlyticsCustomString(String key, String value);
    int getFontSizeIncreaseLevel();
}
