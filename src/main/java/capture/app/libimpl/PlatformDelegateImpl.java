/*
 * Implements the platform interface for Android by answering the shared library's questions about
 * the device, app, storage, permissions, power and network from system services, Build fields and
 * stored settings. Most methods are stateless reads. A few values are cached in fields: the screen
 * diagonal measured once at construction, the advertising ID filled by fetchAdvertisingId under a
 * lock, the memory class fetched on first use, and string resource ids cached by name. Stored
 * settings hold the session ID and a sticky CI-test flag. Battery queries pass the sticky battery
 * intent to PowerStatusReceiver's static decoders.
 */
package capture.app.libimpl;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.media.MediaScannerConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.PowerManager;
import android.os.StatFs;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.PackageManagerCompat;

import capture.app.App;
import capture.app.util.PermissionUtil;
import capture.lib.logger.Logger;
import capture.lib.platform.AppSettingsService;
import capture.lib.platform.CountryCallingCodes;
import capture.lib.platform.NetworkConnectionType;
import capture.lib.platform.PlatformDelegate;
import capture.lib.util.async.AsyncResult;
import capture.lib.util.async.Consumer;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutionException;

public class PlatformDelegateImpl implements PlatformDelegate {

    private final Context context;
    private final AppSettingsService appSettingsService;
    /**
     * Serialises fetchAdvertisingId so only one thread at a time performs the lookup and writes
     * advertisingId.
     */
    private final Object lock = new Object();
    private final Resources resources;
    /**
     * Caches resource ids by string name, including 0 for names getIdentifier cannot find, so each
     * name is looked up once.
     */
    private final HashMap<String, Integer> idLookupMap = new HashMap<>();

    /**
     * Null until fetchAdvertisingId has run, so getAdvertisingId returns null before then.
     */
    private String advertisingId;
    private final double diagonalInches;
    /**
     * Zero means not yet fetched; getMemoryClassMb fills it on first call and treats any non-zero
     * value as cached.
     */
    private int memoryClassMb;

    public static final String SDCARD_DIR = "/sdcard";

    PlatformDelegateImpl(Context context, AppSettingsService appSettingsService) {
        this.context = context;
        this.appSettingsService = appSettingsService;
        this.resources = context.getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
        // Pixel counts divided by dots per inch give each side in inches. For example, 2400 px at
        // 400 ydpi is 6.0 in and 1080 px at 400 xdpi is 2.7 in, so the diagonal is sqrt(36 +
        // 7.29), about 6.58 in.
        double x = Math.pow(dm.heightPixels / dm.ydpi, 2);
        double y = Math.pow(dm.widthPixels / dm.xdpi, 2);
        this.diagonalInches = Math.sqrt(x + y);
    }

    @Override
    @SuppressLint("ApplySharedPref")
    public boolean isRunningTests() {
        try {
            // Once the flag has been stored it stays true for later calls, even after the test
            // data file is gone.
            if (appSettingsService.getBoolean("running-ci-tests", false)) {
                return true;
            }
            String testDataPath = SDCARD_DIR + File.separator + "testdata.json";
            if (new File(testDataPath).exists()) {
                // commit writes synchronously, so the flag is persisted before true is returned;
                // any exception during the check yields false.
                appSettingsService.edit().setBoolean("running-ci-tests", true).commit();
                return true;
            }
            return false;
        } catch (Exception e) {
            Logger.exception(e, "error checking for CI environment");
            return false;
        }
    }

    @Override
    public String getDirectInputAuthToken() {
        return appSettingsService.getString("authToken", null);
    }

    @Override
    public String getApiKey() {
        return "YOUR_API_KEY";
    }

    @Override
    public String getAdvertisingId() {
        return advertisingId;
    }

    @Override
    public void fetchAdvertisingId() {
        synchronized (lock) {
            // Checking for null inside the lock means the lookup runs only until a value or empty
            // string is stored; concurrent callers wait and then see that value.
            if (advertisingId == null) {
                try {
                    advertisingId = AdvertisingIdClient.getAdvertisingIdInfo(context).getId();
                } catch (IOException
                        | GooglePlayServicesNotAvailableException
                        | GooglePlayServicesRepairableException e) {
                    // A failure is stored as an empty string rather than null, so later calls on
                    // this instance never retry the lookup.
                    advertisingId = "";
                }
            }
        }
    }

    @SuppressLint("HardwareIds")
    @Override
    public String getDeviceId() {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    @Override
    public String getDeviceName() {
        return this.getDeviceModel();
    }

    @Override
    public String getSessionId() {
        // The session ID is generated once and persisted, so the same value is returned on later
        // calls until the stored key is removed.
        String val = this.appSettingsService.getString("analyticsSessionId", null);

        if (val == null) {
            val = UUID.randomUUID().toString();

            this.appSettingsService
                    .edit()
                    .setString("analyticsSessionId", val)
                    .apply();
        }

        return val;
    }

    @Override
    public boolean requiresMediaLocationPermission() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    @Override
    public boolean hasMediaLocationPermission() {
        // Below Android 10 this is false without any check, matching the version cut-off used by
        // requiresMediaLocationPermission.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                ContextCompat.checkSelfPermission(context,
                        Manifest.permission.ACCESS_MEDIA_LOCATION)
                        == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public String getManufacturer() {
        return Build.MANUFACTURER;
    }

    @Override
    public String getDeviceModel() {
        String manufacturer = getManufacturer();
        String model = Build.MODEL;
        // startsWith is case-sensitive. Manufacturer "Maker" with model "Phone 7" gives "MAKER
        // Phone 7", while model "Maker X1" is upper-cased whole to "MAKER X1".
        if (model.startsWith(manufacturer)) {
            return model.toUpperCase(Locale.getDefault());
        } else {
            return manufacturer.toUpperCase(Locale.getDefault())
                    + " " + model;
        }
    }

    private Locale getLocale() {
        // Takes the first locale of the app's current resource configuration, not
        // Locale.getDefault().
        return context.getResources().getConfiguration().getLocales().get(0);
    }

    @Override
    public String getLocaleLanguage() {
        return getLocale().getLanguage();
    }

    @Override
    public String getLocaleRegion() {
        return getLocale().getCountry();
    }

    @Override
    public String getLocaleLanguageTag() {
        // Joins language and country with a hyphen, so "en" and "US" give "en-US"; a locale with
        // no country gives "en-".
        return getLocaleLanguage() + "-" + getLocaleRegion();
    }

    @Override
    public String getAppLanguage() {
        return getLocaleLanguage();
    }

    @Override
    public String getCurrentExecutorName() {
        Thread thread = Thread.currentThread();
        return thread.getName();
    }

    @Override
    public boolean isRunningOnUiThread() {
        // Compares the calling thread's looper with the main looper; a thread without a looper
        // gets null here and so counts as not the UI thread.
        return Looper.myLooper() == Looper.getMainLooper();
    }

    @Override
    public String getVersion() {
        try {
            return context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.warning("Could not find our own package info: " +
                    context.getPackageName());
            // If the package lookup fails, a fixed marker string is returned instead of a version.
            return "no_user_agent";
        }
    }

    @Override
    public String getPlatform() {
        return "Android";
    }

    @Override
    public String getOsName() {
        // Joins product, model, hardware and build host with colons into one identifying string.
        return Build.PRODUCT + ":" +
                Build.MODEL + ":" +
                Build.HARDWARE + ":" +
                Build.HOST;
    }

    @Override
    public String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    @Override
    public NetworkConnectionType getNetworkConnection() {
        // A runtime error, a missing active network and a network that is not connected all map to
        // NO_CONNECTION.
        NetworkInfo info;
        try {
            ConnectivityManager cm = (ConnectivityManager)context.getSystemService(
                Context.CONNECTIVITY_SERVICE);
            info = cm.getActiveNetworkInfo();
        } catch (RuntimeException e) {
            Logger.exception(e, "error getting network connection info");
            return NetworkConnectionType.NO_CONNECTION;
        }

        if (info == null) {
            Logger.warning("missing network connection info");
            return NetworkConnectionType.NO_CONNECTION;
        }

        if (!info.isConnected()) {
            Logger.info("not connected! The state is " + info.getState());
            return NetworkConnectionType.NO_CONNECTION;
        }

        // Only the two mobile types count as MOBILE. Ethernet, Bluetooth, WiMAX and VPN are
        // grouped as WIFI, and any other type is logged and reported as NO_CONNECTION.
        switch (info.getType()) {
            case ConnectivityManager.TYPE_MOBILE:
            case ConnectivityManager.TYPE_MOBILE_DUN:
                return NetworkConnectionType.MOBILE;

            case ConnectivityManager.TYPE_ETHERNET:
            case ConnectivityManager.TYPE_WIFI:
            case ConnectivityManager.TYPE_BLUETOOTH:
            case ConnectivityManager.TYPE_WIMAX:
            case ConnectivityManager.TYPE_VPN:
                return NetworkConnectionType.WIFI;
            default:
                Logger.warning("unknown connection type: " + info.getType());
                return NetworkConnectionType.NO_CONNECTION;
        }
    }

    @Override
    public int getPowerStatus() {
        IntentFilter batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // Passing a null receiver registers nothing. The call returns the sticky
        // ACTION_BATTERY_CHANGED intent carrying the latest battery extras, or null if there is
        // none.
        Intent batteryIntent = context.registerReceiver(null, batteryFilter);

        if (batteryIntent == null) {
            return 1; // Battery Okay
        }

        // The sticky intent's action is ACTION_BATTERY_CHANGED, not ACTION_BATTERY_LOW, so this
        // path yields 0 when charging or full and 1 otherwise.
        return PowerStatusReceiver.getPowerStatusFromIntent(batteryIntent);
    }

    @Override
    public float getPowerLevel() {
        IntentFilter batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent batteryIntent = context.registerReceiver(null, batteryFilter);

        if (batteryIntent == null) {
            return 1f; // 100%
        }

        return PowerStatusReceiver.getPowerLevelFromIntent(batteryIntent);
    }

    @Override
    public boolean isAppInBatteryOptimizationMode() {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (powerManager != null) {
            boolean isPowerSaving = powerManager.isPowerSaveMode();
            boolean isIgnoringBatteryOptimizations = isAppIgnoringBatteryOptimizations();
            Logger.info(
                    "The device is " + (isPowerSaving ? "" : "not") + " in Power Saving mode."
            );
            Logger.info(
                    "Capture is " + (isIgnoringBatteryOptimizations ? "" : "not") + " ignoring Battery Optimizations."
            );
            // True only when the device is in power saving mode and the app is not exempt from
            // battery optimisations; a missing PowerManager yields false.
            return isPowerSaving && !isIgnoringBatteryOptimizations;
        }
        Logger.error("Can't get the power manager in order to check the battery optimization status!");
        return false;
    }

    @Override
    public boolean isAppIgnoringBatteryOptimizations() {
        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // A missing PowerManager counts as not ignoring optimisations.
        return powerManager != null
                && powerManager.isIgnoringBatteryOptimizations(context.getPackageName());
    }

    @Override
    public AsyncResult isUnusedAppRestrictionsStatusActive() {
        // The future completes asynchronously. The listener runs on the main thread once the
        // future is done, so result.get() returns without waiting, and its value or error is
        // passed to the returned AsyncResult.
        ListenableFuture<Integer> result = PackageManagerCompat.getUnusedAppRestrictionsStatus(context);
        AsyncResult<Boolean> response = new AsyncResult<>();

        result.addListener(() -> {
            try {
                response.setValue(onAppRestrictionResult(result.get()));
            } catch (ExecutionException | InterruptedException e) {
                response.setError(e);
            }
        }, ContextCompat.getMainExecutor(context));

        return response;
    }

    // Statuses 3 to 5 mean the restrictions are enabled for this app.
    private boolean onAppRestrictionResult(int unusedAppRestrictionResult) {
        return unusedAppRestrictionResult == 3
                || unusedAppRestrictionResult == 4
                || unusedAppRestrictionResult == 5;
    }

    @Override
    public int getSimCountryCallingCode() {
        String simCountryIso = null;
        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            simCountryIso = telephonyManager.getSimCountryIso();
        } catch (Exception e) {
            // Do nothing, we'll fall back to the locale.
        }
        // An empty ISO code is treated like null, so a device with no SIM country falls back to
        // the default locale's country, for example "DE".
        if (simCountryIso == null || simCountryIso.equals("")) {
            simCountryIso = Locale.getDefault().getCountry();
        }
        return CountryCallingCodes.getCCode(simCountryIso);
    }

    @Override
    public String getString(String id) {
        try {
            int resId = getIdForString(id);
            // A name with no matching resource resolves to id 0, for which getText throws; the
            // catch turns that into a logged null result.
            return resources.getText(resId).toString();
        } catch (Exception ex) {
            Logger.exception(ex, "Failed to find localized string: " + id);
            return null;
        }
    }

    @Override
    public int getMemoryClassMb() {
        if (memoryClassMb != 0) {
            return memoryClassMb;
        }

        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // getLargeMemoryClass gives the heap limit in megabytes for apps that request a large
        // heap; the value is kept in the field for later calls.
        memoryClassMb = am.getLargeMemoryClass();
        return memoryClassMb;
    }

    public long getCurrentMemoryUsage() {
        throw new RuntimeException("getCurrentMemoryUsage not implemented!");
    }

    @Override
    public long getFreeSpace(String path) {
        StatFs stat = new StatFs(path);
        // Free bytes are available blocks times block size, so 1,000 blocks of 4,096 bytes give
        // 4,096,000. Both factors are long, so large volumes do not overflow an int.
        return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
    }

    @Override
    public long getTotalSpace(String path) {
        StatFs stat = new StatFs(path);
        // Same product using the total block count, giving the volume's full capacity in bytes.
        return stat.getBlockCountLong() * stat.getBlockSizeLong();
    }

    @Override
    public String getDownloadFilesystemPath() {
        return Environment.getExternalStorageDirectory().getPath();
    }

    @Override
    public void ensureLocationSectionIsVisibleInAppSettings() {
        // Do nothing at the moment
    }

    @Override
    public void requestLocationPermission() {
        // Do nothing at the moment
    }

    @Override
    public int getLocationPermission() {
        // Reports 0 whatever permissions the app holds.
        return 0;
    }

    @Override
    public void setCrashlyticsCustomString(String key, String value)  {
        FirebaseCrashlytics.getInstance().setCustomKey(key, value);
    }

    @Override
    public File getFilesDir() {
        return context.getFilesDir();
    }

    @Override
    public File getCacheDir() {
        return context.getCacheDir();
    }

    @Override
    public File getPhotosDir() {
        // App-specific external pictures directory; Context.getExternalFilesDir returns null when
        // shared storage is unavailable.
        return context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
    }

    @Override
    public void requestNotificationsPermission(Consumer consumer) {
        // The permission request needs an activity, so the app's current one is used, and only the
        // granted flag reaches the consumer.
        App app = App.getApp(context);

        PermissionUtil.requestNotificationPermission(app.getCurrentActivity(), (result, error) ->
                consumer.call(result.isPermissionGranted()));
    }

    @Override
    public int getReadPhotosPermission() {
        // Returns 3 when reading is allowed and 0 otherwise. From Android 13, both
        // READ_MEDIA_IMAGES and READ_MEDIA_VIDEO must be granted; before that,
        // READ_EXTERNAL_STORAGE alone decides.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(context, Manifest.permission.READ_MEDIA_VIDEO) == PackageManager.PERMISSION_GRANTED) {
                return 3;
            } else {
                return 0;
            }
        } else {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                return 3;
            } else {
                return 0;
            }
        }
    }

    @Override
    public boolean hasWritePhotosPermission() {
        // From Android 10 on no extra permission is checked; before that WRITE_EXTERNAL_STORAGE is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return true;
        } else {
            return ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        }
    }

    @Override
    public boolean hasReadTemporaryStoragePermission() {
        // Relies on getReadPhotosPermission's value 3, so it follows the same per-version
        // permission rules.
        return getReadPhotosPermission() == 3;
    }

    @Override
    public boolean assetDeleteRequiresUserConfirmation() {
        // Plain API-level checks: user confirmation is reported from Android 10, and batch
        // deletion support from Android 11.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
    }

    @Override
    public boolean supportsBatchAssetDeletion() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    }

    @Override
    public String getTemporaryStorageDirectory() {
        return SDCARD_DIR;
    }

    @Override
    public AsyncResult areNotificationsEnabled() {
        // The check is synchronous; its result is returned as an already-available AsyncResult to
        // fit the interface.
        return AsyncResult.of(NotificationManagerCompat.from(context).areNotificationsEnabled());
    }

    @Override
    public AsyncResult hasAskedForNotificationsPermission() {
        // On Android versions below 33 we are allowed to send notifications by default
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On Android 13 and later this reports whether POST_NOTIFICATIONS is currently
            // granted.
            return AsyncResult.of(ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
                    == PackageManager.PERMISSION_GRANTED);
        } else {
            return AsyncResult.of(true);
        }
    }

    private int getIdForString(String key) {
        // Each name is resolved through getIdentifier only once; a miss caches 0 and is not
        // retried.
        Integer hit = idLookupMap.get(key);
        if (hit != null) {
            return hit;
        }

        int id = resources.getIdentifier(key, "string", context.getPackageName());
        idLookupMap.put(key, Integer.valueOf(id));
        return id;
    }

    @Override
    public String getDeviceCategory() {
        // A diagonal of 7 inches or more counts as a tablet, so the 6.58 inch example from the
        // constructor is a phone.
        if (this.diagonalInches >= 7.0) {
            return  "Tablet";
        } else {
            return "Phone";
        }
    }

    @Override
    public boolean hasCamera() {
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
            return false;
        }
        // Also check if we can actually handle the camera intent
        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(cameraIntent, 0);
        return !list.isEmpty();
    }

    @Override
    public boolean isDeviceInDarkMode() {
        // Tests the UI_MODE_NIGHT_YES bit of uiMode; when night mode is off or undefined the bit
        // is clear and the result is false.
        return (context.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_YES) != 0;
    }

    @Override
    public int getFontSizeIncreaseLevel() {
        double fontScale = context.getResources().getConfiguration().fontScale;
        // Maps the system font scale to three levels: 1.3 gives 2, 1.1 gives 1, and 1.0 or below
        // gives 0; exactly 1.15 falls into level 1.
        if (fontScale > 1.15) {
            return 2;
        } else if (fontScale > 1.0) {
            return 1;
        } else {
            return 0;
        }
    }

    public String getApplicationId() {
        return "com.comoyo.capture";
    }

    @Override
    public String getDeviceLog() {

        // The whole log file is read into memory and returned as one string.
        File logFile = App.getApp(context).getCaptureAppLogFile();

        InputStream logStream;
        StringBuilder logText = new StringBuilder();

        try {
            logStream = new FileInputStream(logFile);
            // Reads in 8,192-char chunks; try-with-resources closes the reader and, through it,
            // the file stream.
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(logStream, StandardCharsets.UTF_8))) {
                char[] buf = new char[8192];
                int len;
                while ((len = reader.read(buf)) != -1) {
                    logText.append(buf, 0, len);
                }
            }
        } catch (IOException ex) {
            Logger.exception(ex, "Can't open Capture log file!");
            // On an I/O failure the message itself is returned instead of log text, so callers get
            // a non-null string either way.
            return "Can't open Capture log file!";
        }

        return logText.toString();
    }

    @Override
    public InputStream getInputStream(String path) {
        // Ask the media scanner for a content URI first and open that through the content resolver.
        try {
            AsyncResult<Uri> contentUriResult = new AsyncResult<>();

            // The scanner's callback stores the content URI, or null when the file could not be
            // scanned, in contentUriResult, whose value is read next.
            MediaScannerConnection.scanFile(context,
                    new String[]{path}, null,
                    (filePath, uri) -> contentUriResult.setValue(uri));

            Uri contentUri = contentUriResult.getValue();

            if (contentUri != null) {
                ContentResolver resolver = context.getContentResolver();
                return resolver.openInputStream(contentUri);
            }

            // In case we can't get a URI, open the file directly.
            Logger.info("Content resolver failed to get a valid URI from path " + path +
                    ". Attempting to open it directly.");

            // Any exception from either route is logged and turns into a null result.
            return new FileInputStream(path);
        } catch (Exception ex) {
            Logger.exception(ex, "Failed to open an input stream to " + path);
            return null;
        }
    }

    @Override
    public double getSystemUptime() {
        // elapsedRealtime counts milliseconds since boot, including deep sleep, so 90,500 ms
        // becomes 90.5 seconds.
        return SystemClock.elapsedRealtime() / 1000.0d;
    }

    @Override
    public void logTroubleshootingInfo() {
        // Do nothing
    }

    @Override
    public void clearLocationBasedUploadNotification() {
        // Do nothing
    }

    @Override
    public void setScreenOn(boolean screenOn) {
        // Do nothing
    }

    public boolean isBackgroundUploadingEnabled() {
        // Background uploading is reported as off, and the matching setter does nothing.
        return false;
    }

    public void setBackgroundUploading(boolean enable) {
        // Do nothing
    }

    public void openNotificationSettings() {
        // Do nothing
    }
}
