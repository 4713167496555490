/*
 * Application subclass that serves as the process-wide hub: onCreate sets up crash and analytics
 * hooks, builds the on-disk cache tree and schedules two repeating service alarms, and the rest of
 * the app reaches it through getApp(). Thumbnails come from downloaded bytes or cache files, pass
 * through getCacheVersionOfBitmap into three in-memory BitmapCaches, and are also written to disk.
 * mUsedCacheEstimate, guarded by mCacheLock, tracks disk use so that purgeToSize and emptyCache
 * can trim the cache on background threads. Login state, server hosts, quota values and flags live
 * in the AuthData preferences file, which cleanupAfterLogout wipes. Usage counters live in the
 * Statistics file, and rating state lives in its own file.
 */
package no.zenvefen.android.safestorage;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ViewConfiguration;

import com.comoyo.capture.R;
import com.crashlytics.android.Crashlytics;
import com.localytics.android.Localytics;
import com.localytics.android.LocalyticsActivityLifecycleCallbacks;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.Random;

import no.zenvefen.android.safestorage.SLCacheUpdater.ThumbType;
import no.zenvefen.android.widget.CommercialDialogFragment;

import org.json.JSONException;
import org.json.JSONObject;

public class SLApplication extends Application {
    public static final int VIDEO_QUALITY_AUTO = 0;
    public static final int VIDEO_QUALITY_LOW = 1;
    public static final int VIDEO_QUALITY_HIGH = 2;
    public static final int CONNECT_OFF = 0;
    public static final int CONNECT_MOBILE = 1;
    public static final int CONNECT_WIFI = 2;
    /**
     * Space status values let checkForLittleSpaceAndNotify post a notification only when the
     * warning level changes, not on every update.
     */
    private static final int SPACE_STATUS_OK = 0;
    private static final int SPACE_STATUS_WARN = 1;
    private static final int SPACE_STATUS_CRIT = 2;
    private static final int MiB = (1024 * 1024);
    private static final String TAG = "SLApplication";
    @SuppressWarnings("unused")
    private static final int MIN_CACHE_SIZE_THUMB_TYPE_SMALL = 20 * MiB;
    private static final int CACHE_SIZE_THUMB_TYPE_BIG = 20 * MiB;
    @SuppressWarnings("unused")
    private static final int HEAP_PERCENT_THUMB_TYPE_SMALL = 30;
    @SuppressWarnings("unused")
    private static final int MIN_CACHE_SIZE_THUMB_TYPE_MEDIUM = 10 * MiB;
    @SuppressWarnings("unused")
    private static final int HEAP_PERCENT_THUMB_TYPE_MEDIUM = 20;
    @SuppressWarnings("unused")
    private static final int CRAPPY_DEVICE_MEDIUM_THUMB_SIZE = 384;
    /**
     * Intervals for the metadata refresh alarm: 20 seconds in debuggable builds and 10 minutes
     * otherwise; onCreate picks one of them.
     */
    private static final long UPDATE_METADATA_INTERVAL_DEBUG = 20 * 1000;
    private static final long UPDATE_METADATA_INTERVAL_RELEASE = 10 * 60 * 1000;
    @SuppressWarnings("unused")
    private static final long FREE_SPACE_WARNING_BYTES = 500 * MiB;
    /**
     * warnLittleSpace triggers when more than 95 percent of the quota is used, or when less than
     * FREE_SPACE_WARNING_BYTES remain.
     */
    private static final double FREE_SPACE_WARNING_PERCENT = 0.95;
    /**
     * Minimum time since install, 24 hours in milliseconds, before rateInfoUploadHappened may post
     * the rating notification.
     */
    private static final long MINIMUM_RATE_DELAY = 24 * 60 * 60 * 1000;
    private static final int CACHE_TRIM_SIZE = 5 * MiB;
    /**
     * After a successful send, statistics go out at most once an hour; a failed try is retried no
     * sooner than five minutes after the last attempt.
     */
    private static final long STAT_SEND_DIFF = 60 * 60 * 1000;
    private static final long STAT_TRY_DIFF = 5 * 60 * 1000;
    /**
     * Excludes the .nomedia marker, so the cleanup and migration steps in removeOldCacheFiles
     * leave it in place.
     */
    private static FilenameFilter mFilenameFilter = new FilenameFilter() {

        @Override
        public boolean accept(File dir, String filename) {
            return !filename.equals(NOMEDIA);
        }
    };
    private static final String MAX_SPACE_KEY = "max_space";
    private static final String PASSWORD_KEY = "password";
    private static final String NAME_KEY = "name";
    private static final String VISIBLE_USER_NAME_KEY = "visible_username";
    private static final String USER_NAME_KEY = "username";
    private static final String AUTH_KEY = "auth";
    private static final String NOMEDIA = ".nomedia";
    private static final String DEFAULT_JOBID_KEY = "default_jobid";
    private static final String LAST_SERIAL_SET_TIMESTAMP_KEY = "last_serial_set_timestamp";
    private static final String LAST_SERIAL_KEY = "last_serial";
    private static final String RATE_NOTIFICATION_SHOWN_KEY = "rate_notification_shown";
    private static final String RATE_ASK_TIME_KEY = "rate_ask_time";
    private static final String RATE_UPLOAD_COUNT_KEY = "rate_upload_count";
    private static final String RATE_FILE = "rate_state";
    private static final String STATS_STARTED_COUNT_KEY = "started_count";
    private static final String STATS_STARTED_TIMESTAMP_KEY = "started_timestamp";
    private static final String STATS_SETTINGS_OPENED_COUNT_KEY = "settings_opened_count";
    private static final String STATS_SETTINGS_OPENED_TIMESTAMP_KEY = "settings_opened_timestamp";
    private static final String LAST_STAT_SENDT_KEY = "last_stats_sendt_timestamp";
    private static final String LAST_STAT_SEND_TRY_KEY = "last_stats_send_try_timestamp";
    private static final String LAST_STAT_RECORDED_KEY = "last_stats_recorded_timestamp";
    private static final String COUNTER_STATE_KEY = "counter_state";
    private static final String COUNTER_STATE_ESTIMATE_KEY = "counter_state_estimate";
    private static final String LAST_CACHED_THUMB_ROW_ID_KEY = "last_cached_thumb_row_id";
    private static final String LAST_CHANGE_TIMESTAMP = "last_local_change_timestamp";
    private static final String TOS_ACCEPTED_KEY = "tos_accepted";
    /**
     * Names of the preference files: AuthData holds login-session data and is cleared on logout,
     * while Statistics holds usage counters that survive logout.
     */
    private static final String AUTH_FILE = "AuthData";
    private static final String STATS_FILE = "Statistics";
    private static final String APP_VISIBLE_TIME_KEY = "app_visible_time";
    private static final String USED_SPACE_KEY = "used_space";
    private static final int RATING_NOTIFICATION_ID = 223489232;
    private static final String UPLOAD_PAUSED_KEY = "upload_paused";
    private static final String FIRST_TIME_DELETE_KEY = "first_time_delete_key";
    private static final String COMOY_ID_KEY = "comoyo_id_key";
    private static final String APP_HOST_KEY = "app-host";
    private static final String THUMB_HOST_KEY = "thumb-host";
    private static final String VIDEO_HOST_KEY = "video-host";
    private static final String POLL_HOST_KEY = "poll-host";
    /**
     * Broadcast action sent by logOut before the server logout starts.
     */
    public static final String LOGGED_OUT = "no.zenvefen.telenor.SLApplication.LOGGED_OUT";
    /**
     * Incremented by every cleanupAfterLogout, so code that holds session data can tell a later
     * login from the one it started under.
     */
    public static int loginVersion = 0;
    private static boolean sDebuggable = false;
    private static long RESTART_CONTENT_LISTENER_INTERVAL = AlarmManager.INTERVAL_HOUR;
    private static long sUpdateMetadataInterval = UPDATE_METADATA_INTERVAL_RELEASE;
    /**
     * Installs older than this timestamp that already reached the upload threshold are treated as
     * having seen the rating prompt; see the check in onCreate.
     */
    private static long RATE_NEW_LOGIC_CUTOFF_TIME = 1421159748438L;
    private static int RATING_AFTER_MIN_UPLOADS = 10;
    private static final long MY_CONTACTS_UPSELL_AFTER_RATE_DELAY = 60 * 1000;
    /**
     * Opened lazily by getLoginSessionPrefs; it is reset to null on logout so the next access
     * opens a fresh handle.
     */
    private SharedPreferences mLoginSessionPrefs;
    private SharedPreferences mStatistics;
    /**
     * Static, and created lazily by getInstrumentation. setCountryCallingCode,
     * rateInfoUploadHappened and showMycontactsUpsellDialog use it directly, so they rely on it
     * having been created first.
     */
    private static ComoyoInstrumentation.Helper mInstrumentation = null;
    private StoriesManager mStoriesManager;
    private File mCacheDir;
    /**
     * Order matters: purges scan these directories in this order and stop once 2000 files have
     * been gathered.
     */
    private File[] mCacheDirs;
    private File mThumbCacheDirSmall;
    private File mThumbCacheDirMedium;
    private File mThumbCacheDirBig;
    private File mMainDirForCache;
    private ActivityManager mActivityManager;
    private boolean mIsCrappyDevice;
    /**
     * Estimated bytes on disk under CACHE_DATA, read and written under mCacheLock. It is filled
     * from saved state or a background scan, raised by addToCounter and lowered by purges.
     */
    private long mUsedCacheEstimate = 0;
    private boolean mCacheEstimateInitialized = false;
    /**
     * -1 means the limit has not yet been read from settings; getCacheLimit fills it in and
     * reloadSettings resets it.
     */
    private long mCacheLimit = -1;
    private int mThumbDim = 150;
    private long mLastSerial = 0;
    /**
     * Set while a purge or emptyCache runs, so only one of them works on the cache at a time;
     * guarded by mCacheLock.
     */
    private boolean mPurgingCache = false;
    /**
     * Files left over from the last scan, oldest first, which later purges use up before making a
     * new scan. Only purge threads touch this list, and mPurgingCache keeps those threads to one
     * at a time.
     */
    private ArrayList<DeleteCandidate> mDeleteCandidates = new ArrayList<DeleteCandidate>();
    /**
     * The big-thumb cache has a fixed size of 20 MiB; the small and medium caches are sized from
     * the heap in onCreate.
     */
    private BitmapCache mThumbsBig = new BitmapCache(CACHE_SIZE_THUMB_TYPE_BIG);
    private BitmapCache mThumbsSmall;
    private BitmapCache mThumbsMedium;
    /**
     * Reused by getAvailableMem on every call instead of allocating a new object each time.
     */
    private ActivityManager.MemoryInfo mMemoryInfo = new ActivityManager.MemoryInfo();
    private FileFilter mDirFilter = new FileFilter() {

        @Override
        public boolean accept(File pathname) {
            return pathname.isDirectory();
        }
    };
    private FileFilter mOnlyFileFilter = new FileFilter() {

        @Override
        public boolean accept(File pathname) {
            return pathname.isFile();
        }
    };
    private boolean mUploadOld = false;
    /**
     * -1 means not loaded yet; getMaxSpace and getUsedSpace read the stored values on first use,
     * and clearCachedValues resets them.
     */
    private long mMaxSpace = -1;
    private long mUsedSpace = -1;
    private int mSpaceStatus = SPACE_STATUS_OK;
    private File mOpenFilesCacheDir;
    private String REFRESH_TOKEN_KEY = "refresh_token";
    private static SLApplication sApp;
    /**
     * Three-state cache of the paused flag: -1 means not yet read, 0 means running and 1 means
     * paused.
     */
    private int mUploadPaused = -1;
    private int mUploadCount = 0;
    private boolean mRateNotificationShown = false;
    /**
     * -1 until getHostNumber loads a stored host number or picks a new one.
     */
    private int mHostNumber = -1;

    /**
     * Created once per process on the first call and seeded with the visible username, user id and
     * calling code from the login prefs. The method is synchronized so that two threads cannot
     * each create a helper.
     */
    public synchronized ComoyoInstrumentation.Helper getInstrumentation() {
        if (mInstrumentation == null) {
            Log.v(TAG, "Making new instrumentation helper object");
            mInstrumentation = new ComoyoInstrumentation.Helper(this);
            mInstrumentation.setEmail(getVisibleUsername());
            mInstrumentation.setUserid(getComoyoId());
            mInstrumentation.setCountryCode(getCountryCallingCode());
        }

        return mInstrumentation;
    }

    /**
     * Uses the SIM's ISO country code, falls back to the default locale's country when the SIM
     * gives none, and maps the result to a numeric calling code through CountryCallingCodes.
     */
    public String getSimCountryCallingCode() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        String ccc = tm.getSimCountryIso();
        if ((ccc == null) || ccc.equals("")) {
            ccc = Locale.getDefault().getCountry();
        }

        return Integer.toString(CountryCallingCodes.getCCode(ccc));
    }

    public static final String LOCALYTICS_TEST_PROJECT_NUMBER = "LOCALYTICS_TEST_APP_KEY_PLACEHOLDER";
    public static final String LOCALYTICS_PROJECT_NUMBER = "LOCALYTICS_APP_KEY_PLACEHOLDER";
    private static String LOG_LOCALYTICS_TO_WEB_ID = "logLocalyticsToWebId";

    /**
     * Returns one of two non-null constants, so onCreate always registers the analytics callbacks;
     * only the first six characters are written to the log.
     */
    public String getLocalyticsProjectNumber() {
        String projectNumber;
        if(shouldUseLocalyticsTestKey()) {
            projectNumber = LOCALYTICS_TEST_PROJECT_NUMBER;
            Log.i(TAG, "Using Localytics test key starting with: " + projectNumber.substring(0,6));
        } else {
            projectNumber = LOCALYTICS_PROJECT_NUMBER;
            Log.i(TAG, "Using Localytics production key starting with: " + projectNumber.substring(0,6));
        }
        return projectNumber;
    }

    @Override
    public void onCreate() {

        // The manifest's debuggable flag is read before anything else because it decides whether
        // crash reporting starts and which metadata alarm interval is used.
        sDebuggable = (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));

        if (!sDebuggable) {
            Crashlytics.start(this);
            sUpdateMetadataInterval = UPDATE_METADATA_INTERVAL_RELEASE;
        } else {
            sUpdateMetadataInterval = UPDATE_METADATA_INTERVAL_DEBUG;
        }

        super.onCreate();

        // Published before the rest of setup runs, so getApp() already works for code started from
        // here.
        sApp = this;

        registerActivityLifecycleCallbacks(ActivityTracker.getInstance());

        String localyticsProjectNumber;
        if((localyticsProjectNumber = getLocalyticsProjectNumber()) != null) {
            registerActivityLifecycleCallbacks(new LocalyticsActivityLifecycleCallbacks(this, localyticsProjectNumber));
            Localytics.setAnalyticsHost("telenor-analytics.localytics.com");
            Localytics.setMessagingHost("telenor-messaging.localytics.com");
            Localytics.setProfilesHost("telenor-profile.localytics.com");
            Localytics.setLoggingEnabled(false);
            Localytics.setPushDisabled(false);
            LocalyticsContext.init(this);
            Localytics.setInAppMessageDismissButtonImage(getResources(), R.drawable.transparent);

            // This replaces the default uncaught-exception handler. The crash is tagged as an
            // event, and then passed on to the earlier handler.
            final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread thread, Throwable ex) {
                    LocalyticsContext.EventName.APP_CRASHED.tagEvent(ex.getMessage());
                    if (previousHandler != null) {
                        previousHandler.uncaughtException(thread, ex);
                    }
                }
            });
        }


        // initCacheDir must come first, because initCacheCounter and loadCounterState read the
        // directory fields it sets.
        initCacheDir(false);
        initCacheCounter();

        mLastSerial = getLoginSessionPrefs().getLong(LAST_SERIAL_KEY, 0);

        SharedPreferences rate = getSharedPreferences(RATE_FILE, 0);
        mUploadCount = rate.getInt(RATE_UPLOAD_COUNT_KEY, 0);
        // The prompt counts as shown if the stored flag says so, or if the app was installed
        // before RATE_NEW_LOGIC_CUTOFF_TIME and already has at least ten uploads. Otherwise
        // rateInfoUploadHappened may still show it later.
        mRateNotificationShown = rate.getBoolean(RATE_NOTIFICATION_SHOWN_KEY, false) || (getInstallTime() < RATE_NEW_LOGIC_CUTOFF_TIME && mUploadCount >= RATING_AFTER_MIN_UPLOADS);

        mStoriesManager = new StoriesManager(this);

        AlarmManager am = (AlarmManager) (this.getSystemService(Context.ALARM_SERVICE));

        // An hourly inexact alarm restarts NewContentListener; FLAG_CANCEL_CURRENT replaces any
        // pending intent left over from an earlier process start.
        am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, RESTART_CONTENT_LISTENER_INTERVAL, RESTART_CONTENT_LISTENER_INTERVAL, PendingIntent.getService(this, 0, new Intent(this, NewContentListener.class), PendingIntent.FLAG_CANCEL_CURRENT));

        Intent updateMetadataIntent = new Intent(this, SLClientService.class);
        updateMetadataIntent.putExtra("Action", SLClientBase.Action.UPDATE_METADATA);
        // A repeating alarm asks SLClientService to update metadata at the interval chosen above.
        am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, sUpdateMetadataInterval, sUpdateMetadataInterval, PendingIntent.getService(this, 0, updateMetadataIntent, PendingIntent.FLAG_CANCEL_CURRENT));

        mIsCrappyDevice = isCrappyDevice();
        mActivityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        Log.i(TAG, "Available system memory: " + SLUtil.readableByteSize(getAvailableMem()));
        Log.i(TAG, "Large memory class: " + SLUtil.readableByteSize(mActivityManager.getLargeMemoryClass() * MiB));
        Log.i(TAG, "Memory class: " + SLUtil.readableByteSize(mActivityManager.getMemoryClass() * MiB));

        // The large memory class, in bytes, is the base for the thumbnail cache shares. With a 256
        // MiB class, the small cache gets 30 percent, about 76.8 MiB, and the medium cache gets 20
        // percent, about 51.2 MiB.
        int maxHeapSize = mActivityManager.getLargeMemoryClass() * MiB;

        mThumbsSmall = new BitmapCache(MIN_CACHE_SIZE_THUMB_TYPE_SMALL, (maxHeapSize / 100) * HEAP_PERCENT_THUMB_TYPE_SMALL);
        mThumbsMedium = new BitmapCache(MIN_CACHE_SIZE_THUMB_TYPE_MEDIUM, (maxHeapSize / 100) * HEAP_PERCENT_THUMB_TYPE_MEDIUM);
        // Reflection sets ViewConfiguration's cached sHasPermanentMenuKey to false, so
        // hasPermanentMenuKey() reports that there is no hardware menu key. Any failure, such as
        // the field not existing, is silently ignored.
        try {
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception ex) {
        }

    }

    public static boolean isDebuggable() {
        return sDebuggable;
    }

    public StoriesManager getStoriesManager() {
        return mStoriesManager;
    }

    /**
     * Screens with a density of 1.0 or lower count as low-end, and getCacheVersionOfBitmap then
     * caps medium thumbs at 384 pixels wide.
     */
    public boolean isCrappyDevice() {
        DisplayMetrics dm = getResources().getDisplayMetrics();
        return dm.density <= 1.0f;
    }

    /**
     * Only the small and medium caches shrink under memory pressure; the big cache is left as it
     * is.
     */
    @Override
    public void onTrimMemory(int level) {
        mThumbsSmall.trim();
        mThumbsMedium.trim();
        super.onTrimMemory(level);

        System.gc();
    }

    /**
     * Opens the AuthData file on first use; after logout sets the field to null, the next call
     * reopens the same file.
     */
    private SharedPreferences getLoginSessionPrefs() {
        if (mLoginSessionPrefs == null) {
            mLoginSessionPrefs = getSharedPreferences(AUTH_FILE, 0);
        }
        return mLoginSessionPrefs;
    }

    private SharedPreferences getStatistics() {
        if (mStatistics == null) {
            mStatistics = getSharedPreferences(STATS_FILE, 0);
        }
        return mStatistics;
    }

    private Object mCacheLock = new Object();

    /**
     * Creates only one folder level, so the parent must already exist; initCacheDir ensures this
     * by creating CACHE_DATA before its subfolders.
     */
    private void check_cachefolder(File cachefolder) {
        if (!cachefolder.exists() && !cachefolder.mkdir()) {
            Log.e(TAG, "error creating cache folder: " + cachefolder.getAbsolutePath());
        }
    }

    /**
     * Uses the external cache dir when it exists, otherwise the internal files dir, and builds
     * CACHE_DATA with four subfolders. Passing force=true rebuilds the paths, which doEmptyCache
     * does after renaming the old tree away; the .nomedia file and folder checks run on every
     * call.
     */
    private synchronized void initCacheDir(boolean force) {
        if (mMainDirForCache == null || force) {
            mMainDirForCache = getExternalCacheDir();
            if (mMainDirForCache == null || !mMainDirForCache.exists()) {
                mMainDirForCache = getFilesDir();
            }
            mCacheDir = new File(mMainDirForCache, "CACHE_DATA");
            mThumbCacheDirSmall = new File(mCacheDir, "list_thumbs");
            mThumbCacheDirBig = new File(mCacheDir, "gallery_thumbs");
            mThumbCacheDirMedium = new File(mCacheDir, "medium_thumbs");
            mOpenFilesCacheDir = new File(mCacheDir, "open_files");
            mCacheDirs = new File[]{mOpenFilesCacheDir, mThumbCacheDirBig, mThumbCacheDirMedium, mThumbCacheDirSmall};
        }

        try {
            // A .nomedia file in the root keeps the Android media scanner from indexing cached
            // thumbnails. createNewFile returns false when the file already exists, so the "Could
            // not make" log is normal on later starts.
            File nomedia = new File(mMainDirForCache, NOMEDIA);
            if (nomedia.createNewFile()) {
                Log.i(TAG, "Made " + nomedia.getAbsolutePath() + " isfile = " + nomedia.isFile() + " exists = " + nomedia.exists());
            } else {
                Log.i(TAG, "Could not make " + nomedia.getAbsolutePath());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        check_cachefolder(mCacheDir);

        for (File cacheDir : mCacheDirs) {
            check_cachefolder(cacheDir);
        }

    }

    /**
     * Runs once per process. A stored estimate is used when loadCounterState accepts it; otherwise
     * a minimum-priority thread measures CACHE_DATA and saves the result.
     */
    private void initCacheCounter() {
        if (!mCacheEstimateInitialized) {
            mCacheEstimateInitialized = true;
            mUsedCacheEstimate = loadCounterState();
            if (mUsedCacheEstimate < 0) {
                Thread initThread = new Thread() {
                    public void run() {
                        Log.i(TAG, "Cachecounter initialization started");
                        long used = recursiveFileSizing(mCacheDir);
                        synchronized (mCacheLock) {
                            // Adds to the estimate instead of replacing it, so sizes recorded by
                            // addToCounter while the scan ran are kept. saveCounterState runs
                            // under the lock, so it stores a consistent value.
                            mUsedCacheEstimate += used;

                            saveCounterState();
                        }
                        Log.i(TAG, "Cachecounter initialized");
                    }
                };
                initThread.setPriority(Thread.MIN_PRIORITY);
                initThread.start();
            } else {
                Log.i(TAG, "Cachecounter initialized from stored value");
            }
        }
    }

    /**
     * Counts regular files at every depth below the given directory; directories themselves are
     * not counted.
     */
    private int getFileCount(File cacheDir) {
        int count = 0;
        for (File dir : cacheDir.listFiles(mDirFilter)) {
            count += getFileCount(dir);
        }
        count += cacheDir.listFiles(mOnlyFileFilter).length;
        return count;
    }

    public int getFileCountThumbCache(ThumbType thTp) {
        File dir = cacheDirForThumbType(thTp);
        return getFileCount(dir);
    }

    /**
     * Saves each cache subfolder's modification time, together with the current estimate, as a
     * JSON string in the login prefs. In the shown code, only the initial scan calls this.
     */
    private void saveCounterState() {
        JSONObject data = new JSONObject();
        try {
            data.put(mThumbCacheDirSmall.getName(), mThumbCacheDirSmall.lastModified());
            data.put(mThumbCacheDirMedium.getName(), mThumbCacheDirMedium.lastModified());
            data.put(mThumbCacheDirBig.getName(), mThumbCacheDirBig.lastModified());
            data.put(mOpenFilesCacheDir.getName(), mOpenFilesCacheDir.lastModified());

            data.put(COUNTER_STATE_ESTIMATE_KEY, mUsedCacheEstimate);

            getLoginSessionPrefs().edit().putString(COUNTER_STATE_KEY, data.toString()).commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the saved estimate only if all four recorded folder times still match the folders on
     * disk. Any mismatch, missing state or missing key (getLong throws JSONException) gives -1,
     * which makes initCacheCounter rescan the cache.
     */
    private long loadCounterState() {
        String jsonData = getLoginSessionPrefs().getString(COUNTER_STATE_KEY, null);
        long savedCounter = -1;
        if (jsonData != null) {
            try {
                JSONObject data = new JSONObject(jsonData);
                if (data.getLong(mThumbCacheDirSmall.getName()) == mThumbCacheDirSmall.lastModified() && data.getLong(mThumbCacheDirMedium.getName()) == mThumbCacheDirMedium.lastModified() && data.getLong(mThumbCacheDirBig.getName()) == mThumbCacheDirBig.lastModified() && data.getLong(mOpenFilesCacheDir.getName()) == mOpenFilesCacheDir.lastModified()) {

                    savedCounter = data.getLong(COUNTER_STATE_ESTIMATE_KEY);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return savedCounter;
    }

    /**
     * Changes only the in-memory estimate; nothing here saves it to disk.
     */
    public void addToCounter(long size) {
        synchronized (mCacheLock) {
            mUsedCacheEstimate += size;
        }
    }

    /**
     * Deletes depth-first, removing children before their directory, because File.delete fails on
     * a directory that is not empty.
     */
    private void deleteFile(File file) {
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files != null) {
                for (File f : files) {
                    deleteFile(f);
                }
            }
        }
        if (!file.delete()) {
            Log.e(TAG, "error deleting file: " + file.getAbsolutePath());
        }
    }

    /**
     * Runs on a minimum-priority thread. It deletes everything next to CACHE_DATA in its parent
     * except .nomedia, such as DELETED_CACHE folders left by doEmptyCache. It deletes plain files
     * directly inside CACHE_DATA and moves loose small thumbs into the three-character subfolders
     * that getSmallThumbFile expects.
     */
    public void removeOldCacheFiles() {
        Thread cleanThread = new Thread() {
            public void run() {
                Log.d(TAG, "Remove old cachefiles START");
                File files[] = mCacheDir.getParentFile().listFiles(mFilenameFilter);
                if (files != null) {
                    for (File dir : files) {
                        if (!dir.equals(mCacheDir)) {
                            deleteFile(dir);
                        }
                    }
                }
                // Only plain files at the top of CACHE_DATA are removed, which includes the
                // job_list file named by getJob; the subfolders are kept.
                files = mCacheDir.listFiles();
                if (files != null) {
                    for (File f : files) {
                        if (f.isFile()) {
                            if (!f.delete()) {
                                Log.e(TAG, "Error deleting file: " + f.getAbsolutePath());
                            }
                        }
                    }
                }

                files = mThumbCacheDirSmall.listFiles(mFilenameFilter);
                if (files != null) {
                    for (File f : files) {
                        if (f.isFile()) {
                            // Move file to reorganized file structure
                            File subDir = new File(mThumbCacheDirSmall, f.getName().substring(0, 3));
                            subDir.mkdir();
                            File newPath = new File(subDir, f.getName());
                            if (!f.renameTo(newPath)) {
                                Log.e(TAG, "Error renaming file: " + f.getAbsolutePath());
                                if (!f.delete()) {
                                    Log.e(TAG, "Error deleting file: " + f.getAbsolutePath());
                                }
                            }
                        }
                    }
                }
                Log.d(TAG, "Remove old cachefiles END");
            }
        };
        cleanThread.setPriority(Thread.MIN_PRIORITY);
        cleanThread.start();
    }

    /**
     * Reads job ids from the metadata database, pairs each with its name, and returns the list
     * sorted by SLJobComparator; the result is null when the database gives no id array.
     */
    public ArrayList<SLJob> getJobList() {

        MetadataDatabaseCache cacheDB = new MetadataDatabaseCache(this);
        ArrayList<SLJob> joblist = null;

        String[] jobids = cacheDB.getJobs();
        Log.i(TAG, jobids.toString());
        if (jobids != null) {
            joblist = new ArrayList<SLJob>(jobids.length);
            for (String jobid : jobids) {
                joblist.add(new SLJob(jobid, cacheDB.getJobName(jobid)));
            }
        }
        if (joblist != null) {
            Collections.sort(joblist, new SLJob.SLJobComparator());
        }
        return joblist;
    }

    /**
     * Wi-Fi wins when both networks are connected. Only TYPE_WIFI and TYPE_MOBILE are checked, so
     * other transports report CONNECT_OFF.
     */
    public int connectionType() {
        ConnectivityManager connMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (wifi != null && wifi.isConnected()) {
            return CONNECT_WIFI;
        }

        NetworkInfo mobile = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (mobile != null && mobile.isConnected()) {
            return CONNECT_MOBILE;
        }

        return CONNECT_OFF;
    }

    public void setThumbDim(int dim) {
        mThumbDim = dim;
    }

    /**
     * Shapes a decoded bitmap for the cache it will go into. The big cache and square images keep
     * the original, and a null input returns null. Small thumbs are center-cropped to a square of
     * the shorter side; on normal devices, medium thumbs keep landscape images whole and crop
     * portrait ones to a square as wide as the image.
     */
    private Bitmap getCacheVersionOfBitmap(BitmapCache cache, Bitmap org) {

        if (cache != mThumbsBig) {
            if (org == null) {
                return null;
            }

            int w = org.getWidth();
            int h = org.getHeight();

            if (w != h) {
                if (cache == mThumbsMedium) {
                    // On a low-density device, 800x600 gives aspect 0.75, w=384 and h=288, and
                    // min(384,288) keeps a 384x288 crop. For 600x800, h comes out as 512 and is
                    // clipped to 384, giving a 384x384 square.
                    if (mIsCrappyDevice) {
                        float aspect = ((float) h) / w;
                        w = Math.min(w, CRAPPY_DEVICE_MEDIUM_THUMB_SIZE);
                        h = (int) ((w * aspect) + 0.5f);
                    } else if (w > h) {
                        return org;
                    }
                    h = Math.min(w, h);
                } else if (cache == mThumbsSmall) {
                    w = h = Math.min(w, h);
                }

                // OPTIONS_RECYCLE_INPUT recycles org, so callers must use only the returned
                // bitmap.
                return ThumbnailUtils.extractThumbnail(org, w, h, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
            }
        }

        return org;

    }

    /**
     * Retries the decode after each OutOfMemoryError, evicting one cache entry and requesting
     * garbage collection each time. When the cache has nothing left to trim, the error is
     * rethrown; a null result means the file could not be decoded.
     */
    private Bitmap getBitmapFromFile(File cacheFile, BitmapCache cache) {
        boolean memoryOK = false;
        Bitmap bitmap = null;
        while (!memoryOK) {
            try {
                bitmap = BitmapFactory.decodeFile(cacheFile.getAbsolutePath());
                memoryOK = true;
            } catch (OutOfMemoryError ex) {
                Log.e(TAG, "Out of memory when loading thumbnail from file. Kicking element out of cache");
                synchronized (cache) {
                    if (!cache.trim()) {
                        Log.e(TAG, "Could not kick out element from cache");
                        throw ex;
                    }
                }
                System.gc();
            }
        }
        return bitmap;
    }

    /**
     * Loads a thumb file into memory. Files that cannot be decoded are renamed with a _readFail
     * suffix, or deleted if the rename fails, so the next lookup at the original path misses. An
     * OutOfMemoryError rethrown by getBitmapFromFile is swallowed and reported as false.
     */
    private boolean cacheBitmapFromFile(SLFile file, File cacheFile, BitmapCache cache) {
        boolean cached = false;
        if (cacheFile.exists()) {
            try {
                Bitmap bitmap = getBitmapFromFile(cacheFile, cache);

                bitmap = getCacheVersionOfBitmap(cache, bitmap);
                if (bitmap != null) {
                    // The current free system memory is passed along with the bitmap on every put.
                    cache.put(file.getInternalId(), bitmap, getAvailableMem());
                    cached = true;
                } else {
                    Log.w(TAG, "Cachefile not a valid drawable " + cacheFile.getName());
                    if (!cacheFile.renameTo(new File(cacheFile.getAbsolutePath() + "_readFail"))) {
                        Log.e(TAG, "Error renaming " + cacheFile.getAbsolutePath() + " after read fail. Will try to delete.");
                        if (!cacheFile.delete()) {
                            Log.e(TAG, "Error deleting invalid drawable file " + cacheFile.getName());
                        }
                    }
                }
            } catch (OutOfMemoryError ex) {
            }
        }
        return cached;
    }

    /**
     * Maps a thumb type to its memory cache; an unhandled type gives null.
     */
    private BitmapCache cacheForThumbType(ThumbType thTp) {
        BitmapCache cache = null;
        switch (thTp) {
            case SMALL:
                cache = mThumbsSmall;
                break;
            case MEDIUM:
                cache = mThumbsMedium;
                break;
            case BIG:
                cache = mThumbsBig;
                break;
            default:
                break;
        }
        return cache;
    }

    /**
     * A hit in memory returns true at once, so the file is not read again.
     */
    public boolean cacheThumbFromFile(SLFile file, ThumbType thTp) {
        File cacheFile = getThumbFile(file.getId(), thTp);

        BitmapCache cache = cacheForThumbType(thTp);

        return cache.containsKey(file.getInternalId()) || cacheBitmapFromFile(file, cacheFile, cache);
    }

    /**
     * Refreshes the shared mMemoryInfo on each call and returns availMem cast to an int.
     */
    public int getAvailableMem() {
        mActivityManager.getMemoryInfo(mMemoryInfo);
        return (int) mMemoryInfo.availMem;
    }

    /**
     * Decodes the downloaded bytes, retrying after OutOfMemoryError with one eviction and a
     * garbage collection per attempt, puts the result in memory and writes the raw bytes to disk.
     * The return value is true only if decoding finished without running out of memory, even when
     * the bitmap came out null.
     */
    private boolean cacheBitmapFromData(SLFile file, File cachefile, byte[] data, BitmapCache cache) {
        boolean memoryOK = false;
        Bitmap bitmap = null;
        while (!memoryOK) {
            try {
                bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(data));
                bitmap = getCacheVersionOfBitmap(cache, bitmap);
                memoryOK = true;
            } catch (OutOfMemoryError ex) {
                Log.e(TAG, "Out of memory when loading thumbnail from data. Kicking element out of cache");
                synchronized (cache) {
                    if (!cache.trim()) {
                        Log.e(TAG, "Could not kick out element from cache");
                        // Gives up decoding when nothing more can be evicted; memoryOK stays
                        // false, but the bytes are still written to disk below.
                        break;
                    }
                }
                System.gc();
            }
        }
        if (bitmap != null) {
            cache.put(file.getInternalId(), bitmap, getAvailableMem());
        } else {
            Log.d(TAG, "Drawable = null in cacheDrawableFromData");
        }
        if (data != null) {
            FileOutputStream out = null;
            File tempFile = null;
            boolean write_failed = false;
            try {
                // The bytes go to a temp file in the target folder and are then renamed into
                // place, so the cache file appears only once it is fully written. A failure to
                // create the temp file ends the method early.
                tempFile = File.createTempFile("Thumb", null, cachefile.getParentFile());
            } catch (IOException e1) {
                e1.printStackTrace();
                return memoryOK;
            }
            try {
                out = new FileOutputStream(tempFile);
                out.write(data);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
                write_failed = true;
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (write_failed) {
                    if (!tempFile.delete()) {
                        Log.e(TAG, "Error deleting file after write fail: " + tempFile.getAbsolutePath());
                    }
                } else {
                    if (tempFile.renameTo(cachefile)) {
                        // The estimate grows only when the rename succeeds, by the length of the
                        // raw data.
                        addToCounter(data.length);
                    } else {
                        if (!tempFile.delete()) {
                            Log.e(TAG, "Error deleting file after rename fail: " + tempFile.getAbsolutePath());
                        }
                    }
                }
            }
        }
        return memoryOK;
    }

    public boolean cacheThumbFromData(SLFile file, byte[] data, ThumbType thTp) {
        File cachefile = getThumbFile(file.getId(), thTp);
        BitmapCache cache = cacheForThumbType(thTp);
        return cacheBitmapFromData(file, cachefile, data, cache);
    }

    public boolean hasThumbInCache(long rowId, ThumbType thTp) {
        BitmapCache cache = cacheForThumbType(thTp);
        return cache.containsKey(rowId);
    }

    /**
     * Wraps the cached bitmap in a new drawable on every call; returns null when the row is not
     * cached.
     */
    public Drawable getThumbFromCache(long rowId, ThumbType thTp) {
        BitmapCache cache = cacheForThumbType(thTp);

        if (cache.containsKey(rowId)) {
            return new BitmapDrawable(getResources(), cache.get(rowId));
        } else {
            return null;
        }
    }

    public boolean hasThumbInCache(SLFile file, ThumbType thTp) {
        return hasThumbInCache(file.getInternalId(), thTp);
    }

    public Drawable getThumbFromCache(SLFile file, ThumbType thTp) {
        return getThumbFromCache(file.getInternalId(), thTp);
    }

    public Drawable getSmallThumbFromCache(SLFile file) {
        return getSmallThumbFromCache(file.getInternalId());
    }

    public Drawable getSmallThumbFromCache(long rowId) {

        if (mThumbsSmall.containsKey(rowId)) {
            return new BitmapDrawable(getResources(), mThumbsSmall.get(rowId));
        } else {
            return null;
        }
    }
    
    public Bitmap getSmallThumbBitmapFromCache(SLFile file) {
    	return getSmallThumbBitmapFromCache(file.getInternalId());
    }
    
    public Bitmap getSmallThumbBitmapFromCache(long rowId) {
    	
        if (mThumbsSmall.containsKey(rowId)) {
            return mThumbsSmall.get(rowId);
        } else {
            return null;
        }
    }

    /**
     * Looks up the photo through StoriesManager and reads its small thumb from disk, not from
     * memory; returns null when either the photo or the file is missing.
     */
    public Drawable getSmallThumbFromFile(long photoId) {
        SLFile photoFile = mStoriesManager.getPhotoFile(photoId);
        Drawable d = null;
        if (photoFile != null) {
            d = getSmallThumbFromPersistentCache(photoFile.getId());
        }

        return d;
    }

    private File cacheDirForThumbType(ThumbType thTp) {
        File dir = null;
        switch (thTp) {
            case SMALL:
                dir = mThumbCacheDirSmall;
                break;
            case MEDIUM:
                dir = mThumbCacheDirMedium;
                break;
            case BIG:
                dir = mThumbCacheDirBig;
                break;
            default:
                break;
        }

        return dir;
    }

    /**
     * Small thumbs live in a subfolder named after the first three characters of the hash, while
     * medium and big thumbs sit directly in their folder under the hash name.
     */
    private File getThumbFile(String fileuid, ThumbType thTp) {
        File thumbFile = null;
        if (thTp == ThumbType.SMALL) {
            thumbFile = getSmallThumbFile(fileuid);
        } else {
            String filename = SMLib.generate_hash(fileuid);
            thumbFile = new File(cacheDirForThumbType(thTp), filename);
        }
        return thumbFile;
    }

    /**
     * Creates the subfolder as a side effect, even for a pure lookup such as hasSmallThumbCached.
     */
    public File getSmallThumbFile(String fileuid) {
        String filename = SMLib.generate_hash(fileuid);

        File subDir = new File(mThumbCacheDirSmall, filename.substring(0, 3));
        subDir.mkdir();

        return new File(subDir, filename);
    }

    /**
     * Decodes straight from disk on each call, without touching the memory caches.
     */
    public Drawable getSmallThumbFromPersistentCache(String fileuid) {
        File thumbFile = getSmallThumbFile(fileuid);
        Drawable retVal = null;
        if (thumbFile.exists()) {
            retVal = Drawable.createFromPath(thumbFile.getAbsolutePath());
        }
        return retVal;
    }

    public boolean hasSmallThumbCached(String fileuid) {
        return getSmallThumbFile(fileuid).exists();
    }

    public boolean hasBigThumbCached(String fileuid) {
        return getThumbFile(fileuid, ThumbType.BIG).exists();
    }

    public File getJob() {
        return new File(mCacheDir, "job_list");
    }

    public File getCachedFile(String filename) {
        File cFile = new File(mOpenFilesCacheDir, filename);
        return cFile;
    }

    /**
     * Starts at most one background purge. It returns at once when the estimate is already at or
     * below targetSize, or when a purge or emptyCache holds mPurgingCache. The flag is claimed
     * under mCacheLock before the thread starts and is cleared in a finally block.
     */
    public void purgeToSize(final long targetSize) {
        // Avoid running multiple purge threads at the same time
        synchronized (mCacheLock) {
            if (mUsedCacheEstimate <= targetSize) {
                return;
            } else if (mPurgingCache) {
                return;
            } else {
                mPurgingCache = true;
            }
        }
        Log.d(TAG, "Purging cache to " + targetSize);
        new Thread() {
            public void run() {
                try {
                    doPurgeToSize(targetSize);
                } finally {
                    synchronized (mCacheLock) {
                        mPurgingCache = false;
                    }
                }
            }
        }.start();
    }

    /**
     * Deletes files from the front of mDeleteCandidates, oldest first, until the working total
     * drops to targetSize, then drops the handled entries and lowers the shared estimate, clamped
     * at zero. Example: with 120 MiB used, a 100 MiB target and candidates of 15, 10 and 5 MiB,
     * two files are deleted, usage becomes 95 MiB and two entries are dropped.
     */
    private boolean doDeleteToSizeFromCandidateList(long targetSize) {
        boolean done = false;
        long used;
        long origUsed = 0;
        synchronized (mCacheLock) {
            used = origUsed = mUsedCacheEstimate;
            if (used <= targetSize) {
                return true;
            }
        }
        int deletedCount = 0;
        try {
            for (DeleteCandidate c : mDeleteCandidates) {
                if (used > targetSize) {
                    File f = new File(c.path);
                    if (!f.delete()) {
                        Log.e(TAG, "Error deleting cached file: " + c.path);
                    }
                    // A candidate's recorded size counts as freed even if deleting it failed.
                    used -= c.size;
                    ++deletedCount;
                } else {
                    break;
                }
            }
        } catch (Throwable e) {
        }
        mDeleteCandidates = new ArrayList<DeleteCandidate>(mDeleteCandidates.subList(deletedCount, mDeleteCandidates.size()));
        synchronized (mCacheLock) {
            mUsedCacheEstimate -= (origUsed - used);
            if (mUsedCacheEstimate < 0) {
                mUsedCacheEstimate = 0;
            }
            done = mUsedCacheEstimate <= targetSize;
        }

        return done;
    }

    /**
     * Walks the tree depth-first and stops as soon as 2000 files are listed; directories are never
     * candidates themselves.
     */
    private void findDeleteCandidates(File dir, ArrayList<DeleteCandidate> candidates) {
        final int maxFiles = 2000;

        File files[] = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isFile() || f.isDirectory()) {
                    if (f.isDirectory()) {
                        findDeleteCandidates(f, candidates);
                    } else {
                        candidates.add(new DeleteCandidate(f));
                    }

                    if (candidates.size() >= maxFiles) {
                        break;
                    }
                }
            }
        }
    }

    /**
     * First uses up candidates left from an earlier scan. If that frees too little, it rescans up
     * to 2000 files across mCacheDirs, sorts them oldest first and keeps the oldest quarter, but
     * at least ten.
     */
    private void doPurgeToSize(final long targetSize) {
        if (!doDeleteToSizeFromCandidateList(targetSize)) {
            ArrayList<DeleteCandidate> rawCandidates = new ArrayList<DeleteCandidate>();
            for (File dir : mCacheDirs) {
                findDeleteCandidates(dir, rawCandidates);
                if (rawCandidates.size() >= 2000) {
                    break;
                }
            }
            Collections.sort(rawCandidates);

            // Example: 2000 files keep 500; 20 files give 5, which is raised to 10; 6 files keep
            // all 6.
            int count = rawCandidates.size() / 4;
            if (count < 10) {
                count = Math.min(10, rawCandidates.size());
            }

            mDeleteCandidates = new ArrayList<DeleteCandidate>(rawCandidates.subList(0, count));
            if (!doDeleteToSizeFromCandidateList(targetSize)) {
                Log.d(TAG, "Recursing to gather more cache files to purge");
                purgeToSize(targetSize);
            } else {
                Log.d(TAG, "Cache purging done");
            }
        }
    }

    /**
     * Blocks the caller, checking every 200 ms, until no purge is running. It then holds the flag
     * while the tree is emptied, and sets the estimate to zero in the finally block even if
     * emptying failed.
     */
    public void emptyCache() {
        for (; ; ) {
            synchronized (mCacheLock) {
                // Wait until no purge is running
                if (!mPurgingCache) {
                    mPurgingCache = true;
                    break;
                }
            }
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        try {
            doEmptyCache();
        } finally {
            synchronized (mCacheLock) {
                mPurgingCache = false;
                mUsedCacheEstimate = 0;
            }
        }
    }

    /**
     * Renames CACHE_DATA to the first free name among DELETED_CACHE, DELETED_CACHE0,
     * DELETED_CACHE1 and so on, rebuilds an empty tree, and deletes the renamed tree on a
     * minimum-priority thread. If the rename fails, nothing is deleted and the files stay where
     * they are.
     */
    private void doEmptyCache() {

        File deleteCandidiate = new File(mCacheDir.getParent(), "DELETED_CACHE");
        for (int ii = 0; ii < Integer.MAX_VALUE; ++ii) {
            if (deleteCandidiate.exists()) {
                deleteCandidiate = new File(mCacheDir.getParent(), "DELETED_CACHE" + ii);
            } else {
                break;
            }
        }
        final File deleteDir = deleteCandidiate;
        if (!mCacheDir.renameTo(deleteDir)) {
            Log.e(TAG, "Error renaming cache dir!");
        } else {
            // Recreate the cache dirs before the old ones are deleted
            initCacheDir(true);

            Thread cleanThread = new Thread() {
                public void run() {
                    Log.d(TAG, "Deleting cache moved to " + deleteDir.getName());
                    deleteFile(deleteDir);
                    Log.d(TAG, deleteDir.getName() + " deleted");
                }
            };
            cleanThread.setPriority(Thread.MIN_PRIORITY);
            cleanThread.start();
        }
    }

    /**
     * Adds up regular file lengths at every depth; a directory that cannot be listed counts as
     * zero.
     */
    private long recursiveFileSizing(File file) {
        long size = 0;
        if (file.isDirectory()) {
            File[] files = file.listFiles();
            if (files == null) {
                return 0;
            }
            for (File f : files) {
                size += recursiveFileSizing(f);
            }
        } else {
            size = file.length();
        }

        return size;
    }

    public long usedCache() {
        synchronized (mCacheLock) {
            return mUsedCacheEstimate;
        }
    }

    /**
     * Refuses only sizes larger than the whole cache limit. Otherwise, when usage exceeds the room
     * left after size, it starts a background purge and returns true without waiting. Example:
     * with a 100 MiB limit, a 10 MiB size and 95 MiB used, spaceLeft is 90 MiB, so it purges to
     * max(min(80, 90), 0) = 80 MiB.
     */
    public boolean ensureSpaceTo(long size) {
        if (size > getCacheLimit()) {
            // Not possible to store file of this size 
            return false;
        }
        long spaceLeft = getCacheLimit() - size;

        if (spaceLeft < usedCache()) {
            purgeToSize((long) Math.max(Math.min(spaceLeft - size, getCacheLimit() * 0.9), 0));
        }
        return true;
    }

    public String getUsername() {
        return getLoginSessionPrefs().getString(USER_NAME_KEY, null);
    }

    public String getPassword() {
        return getLoginSessionPrefs().getString(PASSWORD_KEY, null);
    }

    public String getAuthString() {
        return getLoginSessionPrefs().getString(AUTH_KEY, null);
    }

    /**
     * Drops the first six characters of the stored auth string, Base64-decodes the rest, and
     * returns the text after the first colon; a decoded "name:xyz" gives "xyz".
     */
    public String getAuthToken() {
        String basicEncodedString = getAuthString().substring(6);
        String decodedString = new String(Base64.decode(basicEncodedString,Base64.DEFAULT)).split(":")[1];
        return decodedString;
    }

    public void setAuthString(String auth) {
        SharedPreferences.Editor edit = getLoginSessionPrefs().edit();
        edit.putString(AUTH_KEY, auth);
        // When legacy username and password are both stored, they are dropped in favour of the
        // auth string. The visible username is seeded only if none is set yet, and it is seeded
        // from the stored username.
        if (getLoginSessionPrefs().contains(USER_NAME_KEY) && getLoginSessionPrefs().contains(PASSWORD_KEY)) {
            if (getLoginSessionPrefs().getString(VISIBLE_USER_NAME_KEY, null) == null) {
                setVisibleUsername(getUsername());
            }
            edit.remove(PASSWORD_KEY);
            edit.remove(USER_NAME_KEY);

        }
        // A single commit stores the auth string and removes the legacy pair together.
        edit.commit();

    }

    /**
     * Counts as logged in with either the legacy username and password pair or a stored auth
     * string.
     */
    public boolean hasAuthData() {
        return (getLoginSessionPrefs().contains(USER_NAME_KEY) && getLoginSessionPrefs().contains(PASSWORD_KEY)) || getLoginSessionPrefs().contains(AUTH_KEY);

    }

    /**
     * The limit is stored as a string of megabytes in the default prefs, so "500" gives
     * 524,288,000 bytes. It is read once and cached until reloadSettings or setCacheLimitInMB
     * changes it.
     */
    public Long getCacheLimit() {
        // Only read setting once
        if (mCacheLimit == -1) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            mCacheLimit = Long.parseLong(prefs.getString(getResources().getString(R.string.cacheLimitKey), getResources().getString(R.string.cache_limit_default_value))) * 1024 * 1024;
        }
        return mCacheLimit;
    }

    /**
     * Writes the setting and updates the cached byte value at the same time, so getCacheLimit sees
     * the new limit without reloadSettings.
     */
    public void setCacheLimitInMB(String limit) {
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString(getResources().getString(R.string.cacheLimitKey), limit).commit();
        mCacheLimit = Long.parseLong(limit) * 1024 * 1024;
    }

    public void reloadSettings() {
        // Reset settings that are only read once
        mCacheLimit = -1;
    }

    public int getAutoUploadPreference() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        return Integer.parseInt(prefs.getString(getString(R.string.autoUploadKey), getString(R.string.auto_upload_default_value)));
    }

    public void setAutoUploadPreference(int value) {
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString(getString(R.string.autoUploadKey), String.valueOf(value)).commit();
    }

    /**
     * Defaults to the device model followed by a slash.
     */
    public String getAutoUploadFolderPreference() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        String defaultFolder = Build.MODEL + "/";

        return prefs.getString(getString(R.string.uploadFolderKey), defaultFolder);
    }

    public boolean autoUploadVideo() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        return prefs.getBoolean(getString(R.string.autoUploadVideoKey), false);
    }

    public void setAutoUploadVideo(boolean value) {
        PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(getString(R.string.autoUploadVideoKey), value).commit();
    }

    public boolean getStartUpQuestionsAnswered() {
        return getLoginSessionPrefs().getBoolean(getString(R.string.startUpQuestionsAnswered), false);
    }

    public void setStartUpQuestionsAnswered(boolean value) {
        getLoginSessionPrefs().edit().putBoolean(getString(R.string.startUpQuestionsAnswered), value).commit();
    }

    public void setUploadOld(boolean upload) {
        mUploadOld = upload;
    }

    public boolean getUploadOld() {
        return mUploadOld;
    }

    public boolean showUploadNotifications() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        return prefs.getBoolean(getString(R.string.showUploadNotificationsKey), true);
    }

    public void setName(String name) {
        getLoginSessionPrefs().edit().putString(NAME_KEY, name).commit();
    }

    public void updateSelfUser(String uid) {
        MetadataDatabaseCache dc = new MetadataDatabaseCache(this);
        dc.updateSelfUser(uid, getName());
    }

    public String getName() {
        return getLoginSessionPrefs().getString(NAME_KEY, null);
    }

    /* state between log in events */
    public void clearCachedValues() {
        // Forces the quota values to be reread from prefs and lets space notifications fire again.
        mMaxSpace = -1;
        mUsedSpace = -1;
        mSpaceStatus = SPACE_STATUS_OK;
    }

    public void setMaxSpace(long maxSpace) {
        getLoginSessionPrefs().edit().putLong(MAX_SPACE_KEY, maxSpace).commit();
        mMaxSpace = maxSpace;
    }

    /**
     * Defaults to 0 when no quota was stored.
     */
    public long getMaxSpace() {
        if (mMaxSpace == -1) {
            mMaxSpace = getLoginSessionPrefs().getLong(MAX_SPACE_KEY, 0);
        }

        return mMaxSpace;
    }

    /**
     * Stores the new value and then re-evaluates the space status, which may post or cancel a
     * notification. It is synchronized so that status changes from concurrent updates do not
     * interleave.
     */
    public synchronized void setUsedSpace(long usedSpace) {
        getLoginSessionPrefs().edit().putLong(USED_SPACE_KEY, usedSpace).commit();
        mUsedSpace = usedSpace;

        checkForLittleSpaceAndNotify();
    }

    public long getUsedSpace() {
        if (mUsedSpace == -1) {
            mUsedSpace = getLoginSessionPrefs().getLong(USED_SPACE_KEY, 0);
        }
        return mUsedSpace;
    }

    /**
     * Example: 750 used out of 1000 gives 75; a quota of zero or less gives -1.
     */
    public int getUsedSpacePercentage() {
        long maxSpace = getMaxSpace();
        return maxSpace > 0 ? (int) (getUsedSpace() * 100 / maxSpace) : -1;
    }

    /**
     * Notifies only when the level changes. Reaching full quota posts the out-of-space text, being
     * in the warning band while under full posts the almost-full text, and leaving the band
     * cancels the notification. Both warnings share one notification id, so a new warning replaces
     * the old one.
     */
    private void checkForLittleSpaceAndNotify() {

        if (warnLittleSpace()) {
            if (getMaxSpace() <= getUsedSpace() && mSpaceStatus != SPACE_STATUS_CRIT) {
                outOfSpaceNotification(android.R.drawable.stat_notify_error, getString(R.string.account_out_of_space_dialog_title), getString(R.string.account_out_of_space));
                mSpaceStatus = SPACE_STATUS_CRIT;
            } else if (getMaxSpace() > getUsedSpace() && mSpaceStatus != SPACE_STATUS_WARN) {
                mSpaceStatus = SPACE_STATUS_WARN;
                outOfSpaceNotification(android.R.drawable.stat_notify_error, getString(R.string.account_almost_out_of_space_dialog_title), getString(R.string.account_almost_out_of_space));
            }
        } else if (mSpaceStatus != SPACE_STATUS_OK) {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(824432092);
            mSpaceStatus = SPACE_STATUS_OK;
        }
    }

    /**
     * Built and posted on a new thread; tapping the notification opens the account_full_url
     * resource through ACTION_VIEW.
     */
    private void outOfSpaceNotification(final int notificationIcon, final String title, final String text) {

        new Thread() {
            public void run() {
                NotificationCompat.Builder nBuilder = new NotificationCompat.Builder(SLApplication.this).setOnlyAlertOnce(true).setOngoing(false).setAutoCancel(true).setSmallIcon(notificationIcon).setContentTitle(title).setContentText(text).setTicker(title);

                Intent notificationIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.account_full_url)));

                PendingIntent contentIntent = PendingIntent.getActivity(SLApplication.this, 0, notificationIntent, 0);
                nBuilder.setContentIntent(contentIntent);

                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.notify(824432092, nBuilder.build());

            }
        }.start();

    }

    /**
     * Stores the serial and the time it was set in one commit; getLastSerial reads the field back
     * without touching prefs.
     */
    public synchronized void setLastSerial(long newSerial) {
        getLoginSessionPrefs().edit().putLong(LAST_SERIAL_KEY, newSerial).putLong(LAST_SERIAL_SET_TIMESTAMP_KEY, System.currentTimeMillis()).commit();
        mLastSerial = newSerial;
    }

    public long getLastSerial() {
        return mLastSerial;
    }

    public long getLastSerialSetTimestamp() {
        return getLoginSessionPrefs().getLong(LAST_SERIAL_SET_TIMESTAMP_KEY, 0);
    }

    /**
     * Does nothing once SLServer is authenticated. Otherwise it reuses the stored auth string, or
     * asks SLClientService to log in with the legacy username and password, which are null when
     * not stored.
     */
    public void authenticate() {
        if (!SLServer.isAuthenticated()) {
            String auth = getAuthString();
            if (auth != null) {
                SLServer.setAuthentication(auth);
            } else {
                Intent i = new Intent(this, SLClientService.class);
                i.putExtra("Action", SLClientBase.Action.AUTHENTICATE);
                i.putExtra("username", getUsername());
                i.putExtra("password", getPassword());

                startService(i);
            }
        }
    }

    public String getDefaultJobId() {
        return getLoginSessionPrefs().getString(DEFAULT_JOBID_KEY, null);
    }

    /**
     * Falls back to the login username when no visible name has been set.
     */
    public String getVisibleUsername() {

        String v_username = getLoginSessionPrefs().getString(VISIBLE_USER_NAME_KEY, null);
        if (v_username == null) {
            v_username = getUsername();
        }
        return v_username;
    }

    public void setVisibleUsername(String user_name) {
        getLoginSessionPrefs().edit().putString(VISIBLE_USER_NAME_KEY, user_name).commit();
        getInstrumentation().setEmail(user_name);

    }

    public void setDefaultJobId(String jobid) {
        getLoginSessionPrefs().edit().putString(DEFAULT_JOBID_KEY, jobid).commit();
    }

    /**
     * Disables analytics and clears its customer id before broadcasting LOGGED_OUT. The server
     * logout and local cleanup run off the main thread; afterwards the optional callback runs and
     * analytics is re-enabled on the main thread.
     */
    public void logOut(final Runnable r) {
        final LocalyticsHelper localyticsHelper = LocalyticsHelper.getInstance();

        localyticsHelper.setEnabled(false);
        localyticsHelper.clearCustomerId();

        sendBroadcast(new Intent(LOGGED_OUT));

        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                SLServer s = new SLServer(SLApplication.this, false);

                s.logout();

                cleanupAfterLogout();

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                if (r != null) {
                    r.run();
                }

                localyticsHelper.setEnabled(true);
            }

        }.execute();
    }

    /**
     * Resets session state in memory and on disk: it asks SLUploader to reset its database, bumps
     * loginVersion, empties all three thumbnail caches, replaces StoriesManager and clears the
     * quota values. Clearing AuthData also drops the saved cache counter, host names and host
     * number, so these are rebuilt on next use.
     */
    public void cleanupAfterLogout() {

        mLoginSessionPrefs = null;

        mLastSerial = 0;
        Intent resetUploaderIntent = new Intent(this, SLUploader.class);
        resetUploaderIntent.setAction("no.zenvefen.telenor.SLUploader.RESET_DATABASE");
        startService(resetUploaderIntent);

        loginVersion++;

        mThumbsSmall.evictAll();
        mThumbsMedium.evictAll();
        mThumbsBig.evictAll();

        mStoriesManager = new StoriesManager(this);

        clearCachedValues();

        // Opens a fresh AuthData handle through the nulled field and then removes every key in it.
        getLoginSessionPrefs().edit().clear().commit();
        SLServer.setAuthentication(null);
        SLFile.invalidateJobuidCache();
    }

    /**
     * Written on a background thread. The start timestamp is stored in seconds, while
     * LAST_STAT_RECORDED_KEY is in milliseconds to match the comparisons in sendStats.
     */
    public void registerStart() {

        new Thread() {
            public void run() {
                getStatistics().edit().putLong(STATS_STARTED_TIMESTAMP_KEY, System.currentTimeMillis() / 1000).putLong(STATS_STARTED_COUNT_KEY, getStartedCount() + 1).putLong(LAST_STAT_RECORDED_KEY, System.currentTimeMillis()).commit();
                Log.d(TAG, "Registered start.");
            }
        }.start();

    }

    public long getStartedCount() {
        return getStatistics().getLong(STATS_STARTED_COUNT_KEY, 0);
    }

    public long getStartedTimestamp() {
        return getStatistics().getLong(STATS_STARTED_TIMESTAMP_KEY, System.currentTimeMillis() / 1000);
    }

    public void registerSettingsOpened() {
        new Thread() {
            public void run() {
                getStatistics().edit().putLong(STATS_SETTINGS_OPENED_TIMESTAMP_KEY, System.currentTimeMillis() / 1000).putLong(STATS_SETTINGS_OPENED_COUNT_KEY, getOpenedSettingsCount() + 1).putLong(LAST_STAT_RECORDED_KEY, System.currentTimeMillis()).commit();
            }
        }.start();
    }

    public long getOpenedSettingsCount() {
        return getStatistics().getLong(STATS_SETTINGS_OPENED_COUNT_KEY, 0);
    }

    public long getSettingsOpenedTimestamp() {
        return getStatistics().getLong(STATS_SETTINGS_OPENED_TIMESTAMP_KEY, 0);

    }

    /**
     * Marks both the sent and tried times and zeroes the start, settings-open and visible-time
     * counters.
     */
    public void registerLastSendt() {
        long timestamp = System.currentTimeMillis();
        getStatistics().edit().putLong(LAST_STAT_SENDT_KEY, timestamp).putLong(LAST_STAT_SEND_TRY_KEY, timestamp).putLong(STATS_SETTINGS_OPENED_COUNT_KEY, 0).putLong(STATS_STARTED_COUNT_KEY, 0).putLong(APP_VISIBLE_TIME_KEY, 0).commit();
    }

    /**
     * Sends only when something was recorded after the last successful send, more than an hour has
     * passed since that send, and more than five minutes have passed since the last try. Example:
     * if the last send was 90 minutes ago and the last try 3 minutes ago, nothing is sent yet.
     */
    public void sendStats() {
        long now = System.currentTimeMillis();
        if (getStatistics().getLong(LAST_STAT_RECORDED_KEY, 0) > getStatistics().getLong(LAST_STAT_SENDT_KEY, 0)) {
            if (now - getStatistics().getLong(LAST_STAT_SENDT_KEY, 0) > STAT_SEND_DIFF) {
                if (now - getStatistics().getLong(LAST_STAT_SEND_TRY_KEY, 0) > STAT_TRY_DIFF) {
                    Intent i = new Intent(this, SLClientService.class);
                    i.putExtra("Action", SLClientBase.Action.SEND_STATISTICS);
                    startService(i);
                    return;
                }
            }
        }
    }

    /**
     * Updates only the try time, which limits sendStats to one attempt per five minutes.
     */
    public void registerLastTry() {
        getStatistics().edit().putLong(LAST_STAT_SEND_TRY_KEY, System.currentTimeMillis()).commit();
    }

    public void setLastLocalChangeTimestamp() {
        getLoginSessionPrefs().edit().putLong(LAST_CHANGE_TIMESTAMP, System.currentTimeMillis()).commit();
    }

    public long getLastLocalChangeTimestamp() {
        return getLoginSessionPrefs().getLong(LAST_CHANGE_TIMESTAMP, 0);
    }

    public void setLastCachedThumbRowId(long id) {
        getLoginSessionPrefs().edit().putLong(LAST_CACHED_THUMB_ROW_ID_KEY, id).commit();
    }

    public long getLastCachedThumbRowId() {
        return getLoginSessionPrefs().getLong(LAST_CACHED_THUMB_ROW_ID_KEY, 0);
    }

    public void setRefreshToken(String token) {
        getLoginSessionPrefs().edit().putString(REFRESH_TOKEN_KEY, token).commit();
    }

    public String getRefreshToken() {
        return getLoginSessionPrefs().getString(REFRESH_TOKEN_KEY, null);
    }

    public void setTosAccepted() {
        getLoginSessionPrefs().edit().putBoolean(TOS_ACCEPTED_KEY, true).commit();
    }

    public boolean getTosAccepted() {
        return getLoginSessionPrefs().getBoolean(TOS_ACCEPTED_KEY, false);
    }

    /**
     * Example: a 1000 MiB quota with 600 MiB used is under 95 percent but leaves only 400 MiB,
     * below 500 MiB, so it warns. With a quota of zero and nothing used, the byte test alone makes
     * it true.
     */
    public boolean warnLittleSpace() {
        return getUsedSpace() * 1.0 / getMaxSpace() > FREE_SPACE_WARNING_PERCENT || getMaxSpace() - getUsedSpace() < FREE_SPACE_WARNING_BYTES;
    }

    /**
     * Reads the stored total, adds to it and writes it back, with no lock spanning the read and
     * the write.
     */
    public void addVisibleTimeMillis(long moreTime) {
        getStatistics().edit().putLong(APP_VISIBLE_TIME_KEY, getVisibleTimeMillis() + moreTime).commit();
    }

    public long getVisibleTimeMillis() {
        return getStatistics().getLong(APP_VISIBLE_TIME_KEY, 0);
    }

    /**
     * Locks on the interned UPLOAD_PAUSED_KEY string, so the setter and getter see a consistent
     * cached value.
     */
    public void setUploadingPaused(boolean paused) {

        synchronized (UPLOAD_PAUSED_KEY) {
            getLoginSessionPrefs().edit().putBoolean(UPLOAD_PAUSED_KEY, paused).commit();
            mUploadPaused = paused ? 1 : 0;
        }
    }

    /**
     * The first call loads the stored flag, which defaults to false; later calls use the cached
     * value.
     */
    public boolean getUploadingPaused() {
        synchronized (UPLOAD_PAUSED_KEY) {
            if (mUploadPaused == -1) {
                mUploadPaused = getLoginSessionPrefs().getBoolean(UPLOAD_PAUSED_KEY, false) ? 1 : 0;
            }
            return mUploadPaused == 1 ? true : false;
        }
    }

    /**
     * Stays true until setFirstTimeDelete stores false.
     */
    public boolean getFirstTimeDelete() {
        return getLoginSessionPrefs().getBoolean(FIRST_TIME_DELETE_KEY, true);
    }

    public void setFirstTimeDelete() {
        getLoginSessionPrefs().edit().putBoolean(FIRST_TIME_DELETE_KEY, false).commit();
    }

    private static final String COUNTRY_CALLING_CODE_KEY = "country_calling_code_key";

    /**
     * The SIM-based default is computed on every call, even when a stored value exists, because
     * Java evaluates the argument first.
     */
    public String getCountryCallingCode() {

        return getLoginSessionPrefs().getString(COUNTRY_CALLING_CODE_KEY, getSimCountryCallingCode());
    }

    /**
     * Uses the static helper directly, so getInstrumentation must already have run.
     */
    public void setCountryCallingCode(String country_code) {
        mInstrumentation.setCountryCode(country_code);
        getLoginSessionPrefs().edit().putString(COUNTRY_CALLING_CODE_KEY, country_code).commit();

    }

    public boolean shouldUseKissmetricsTestKey() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        return (prefs.getBoolean(getString(R.string.useKissmetricsTestKeyKey), false) || sDebuggable);
    }

    /**
     * Debuggable builds always use the test key; release builds use it only when the preference is
     * set.
     */
    public boolean shouldUseLocalyticsTestKey() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        return (prefs.getBoolean(getString(R.string.useLocalyticsTestKeyKey), false) || sDebuggable);
    }

    public boolean shouldLogLocalyticsToWeb() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean val = prefs.getBoolean(getString(R.string.logLocalyticsToWebKey), false);
        return val;
    }

    public boolean shouldLogKissmetricsToWeb() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean val = prefs.getBoolean(getString(R.string.logKissmetricsToWebKey), false);
        return val;
    }

    /**
     * Creates a random six-digit id from 100000 to 999999 on first use and stores it, so later
     * calls return the same id.
     */
    public String getLogToWebId() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String id = prefs.getString(LOG_LOCALYTICS_TO_WEB_ID, "");
        if (SLUtil.isEmpty(id)) {
            id = "" + (100000 + (int) (Math.random() * 900000));
            prefs.edit().putString(LOG_LOCALYTICS_TO_WEB_ID, id).commit();
        }
        return id;
    }

    /**
     * Uses the login server from settings when one is set, otherwise the login_host_production
     * resource.
     */
    public String getLoginHost() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String loginServerUrl = prefs.getString(getString(R.string.loginServerKey), "");
        String result = null;

        if (!SLUtil.isEmpty(loginServerUrl)) {
            try {
                Uri uri = Uri.parse(loginServerUrl);
                result = uri.toString();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (result == null) {
            result = getString(R.string.login_host_production);
        }

        return result;
    }

    public void setComoyoId(String comoyoID) {
        getLoginSessionPrefs().edit().putString(COMOY_ID_KEY, comoyoID).commit();
        getInstrumentation().setUserid(comoyoID);
    }

    public String getComoyoId() {
        return getLoginSessionPrefs().getString(COMOY_ID_KEY, null);
    }

    /**
     * Returns 0 when package info is unavailable, so both rating checks treat the app as installed
     * long ago.
     */
    private long getInstallTime() {
        long firstInstallTime = 0;
        try {
            firstInstallTime = getPackageManager().getPackageInfo(getPackageName(), 0).firstInstallTime;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return firstInstallTime;
    }

    /**
     * Re-arms the prompt for this process: it clears the in-memory shown flag and lifts the count
     * to at least ten. The next rateInfoUploadHappened then qualifies once the install is more
     * than a day old; for example, a count of 3 becomes 10 and the next upload makes 11. The
     * stored shown flag is not changed here.
     */
    public void prepareRating() {
        getSharedPreferences(RATE_FILE, 0);

        mRateNotificationShown = false;

        if (mUploadCount < RATING_AFTER_MIN_UPLOADS) {
            mUploadCount = RATING_AFTER_MIN_UPLOADS;
        }
    }

    /**
     * Counts uploads in the rate file until the prompt has been shown. Once the count reaches ten
     * and the install is more than 24 hours old, it marks and timestamps the prompt, posts a
     * notification that opens the store page, and logs an action event.
     */
    public void rateInfoUploadHappened() {
        Log.i(TAG, "Upload happened");
        if (!mRateNotificationShown) {
            mUploadCount++;

            getSharedPreferences(RATE_FILE, 0).edit().putInt(RATE_UPLOAD_COUNT_KEY, mUploadCount).commit();
            if (mUploadCount >= RATING_AFTER_MIN_UPLOADS && System.currentTimeMillis() - getInstallTime() > MINIMUM_RATE_DELAY) {

                mRateNotificationShown = true;

                getSharedPreferences(RATE_FILE, 0).edit().putBoolean(RATE_NOTIFICATION_SHOWN_KEY, true).putLong(RATE_ASK_TIME_KEY, System.currentTimeMillis()).commit();

                Log.i(TAG, "Ask for rating after " + mUploadCount + " uploads");

                NotificationCompat.Builder nBuilder = new NotificationCompat.Builder(this).setOnlyAlertOnce(true).setOngoing(false).setAutoCancel(true).setSmallIcon(R.drawable.notification_icon).setContentTitle(getString(R.string.rate_notification_title)).setContentText(getString(R.string.rate_notification_content)).setPriority(NotificationCompat.PRIORITY_HIGH).setStyle(new NotificationCompat.BigTextStyle().bigText(getString(R.string.rate_notification_content))).setTicker(getString(R.string.rate_notification_ticker));

                Intent notificationIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
                PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
                nBuilder.setContentIntent(contentIntent);

                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.notify(RATING_NOTIFICATION_ID, nBuilder.build());

                mInstrumentation.sendActionEvent("alert_rate_capture_app");
            }
        }
    }

    /**
     * RATE_ASK_TIME_KEY holds a small state: -1 when missing, a timestamp once the prompt was
     * posted, and -2 after the dialog has run. The dialog shows only after a rating prompt, when
     * the calling code is "47" and the advertised app is not installed, and only with no stored
     * time or more than a minute after it.
     */
    public void showMycontactsUpsellDialog(FragmentActivity fa) {
        SharedPreferences rp = getSharedPreferences(RATE_FILE, 0);
        if (rp.getBoolean(RATE_NOTIFICATION_SHOWN_KEY, false)) {
            long rate_time = rp.getLong(RATE_ASK_TIME_KEY, -1);
            if (rate_time != -2) {
                long manually = System.currentTimeMillis();
                if (rate_time == -1 || rate_time != -1 && manually > rate_time + MY_CONTACTS_UPSELL_AFTER_RATE_DELAY) {
                    String cc = getCountryCallingCode();
                    if (cc.equals("47")) {
                        if (!CommercialDialogFragment.isAllreadyInstalled(this, cc)) {

                            DialogFragment newFragment = CommercialDialogFragment.newInstance(cc);
                            newFragment.show(fa.getSupportFragmentManager(), "commercial_dialog");
                            if (rate_time == -1) {
                                mInstrumentation.sendActionEvent("alert_my_contacts_at_launched_app");
                            } else {
                                mInstrumentation.sendActionEvent("alert_my_contacts");
                            }
                            rp.edit().putLong(RATE_ASK_TIME_KEY, -2).commit();
                        }
                    }
                }
            }
        }
    }

    public int getVideoQualityPreference() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        return Integer.parseInt(prefs.getString(getString(R.string.VideoSettingsKey), String.valueOf(VIDEO_QUALITY_AUTO)));
    }

    /**
     * Snapshot of a cache file's path, modification time and size, taken at scan time; sorting
     * orders candidates by modification time, oldest first.
     */
    private class DeleteCandidate implements Comparable<DeleteCandidate> {
        public final String path;
        public final long time;
        public final long size;

        public DeleteCandidate(File file) {
            path = file.getAbsolutePath();
            time = file.lastModified();
            size = file.length();
        }

        @Override
        public int compareTo(DeleteCandidate c) {
            return time < c.time ? -1 : time > c.time ? 1 : 0;
        }
    }

    public interface NeedNameListener {
        public void nameNeeded(boolean need);
    }

    /**
     * When a name is already stored, it reports on the caller's thread straight away. Otherwise it
     * fetches account information in the background; on a 200 result it reports whether the name
     * is still empty, and any other result reports that a name is needed.
     */
    public void needName(final NeedNameListener nn, final Context callingContext) {

        if (SLUtil.isEmpty(getName())) {
            new AsyncTask<Void, Void, Integer>() {

                @Override
                protected Integer doInBackground(Void... params) {
                    return new SLServer(callingContext, false).getAccountInformation(true);
                }

                @Override
                protected void onPostExecute(Integer result) {
                    if (result == 200) {
                        nn.nameNeeded(SLUtil.isEmpty(getName()));
                    } else {
                        nn.nameNeeded(true);
                    }
                }

            }.execute();

        } else {
            nn.nameNeeded(false);
        }

    }

    /**
     * Picks the production URL for type 0 and the _staging URL for type 1; any other type gives
     * null.
     */
    public String getOauthLoginUrl() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String oauth_login_url = null;
        int type = Integer.parseInt(prefs.getString(getString(R.string.oauthTypeKey), getString(R.string.oauth_type_default_value)));
        if (type == 0) {
            oauth_login_url = getString(R.string.oauth_login_url);
        } else if (type == 1) {
            oauth_login_url = getString(R.string.oauth_login_url_staging);
        }

        return oauth_login_url;
    }

    /**
     * Uses the same type selection as getOauthLoginUrl, applied to the client password resources.
     */
    public String getOauthLoginPassword(){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String oauth_password = null;
        int type = Integer.parseInt(prefs.getString(getString(R.string.oauthTypeKey), getString(R.string.oauth_type_default_value)));
        if (type == 0) {
            oauth_password = getString(R.string.oauth_client_password);
        } else if (type == 1) {
            oauth_password = getString(R.string.oauth_client_password_staging);
        }

        return oauth_password;
    }

    /**
     * Schedules MainActivity 100 ms from now with an RTC alarm, then ends the process with
     * System.exit, so the activity starts in a fresh process.
     */
    public void restart() {
        Intent mainIntent = new Intent(this, MainActivity.class);
        final int pendingIntentId = 12345654;
        PendingIntent mPendingIntent = PendingIntent.getActivity(this, pendingIntentId, mainIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
        System.exit(0);
    }

    public static SLApplication getApp() {
        return sApp;
    }

    public void setKissmetricsId(String mKissmetricsID) {
        getInstrumentation().newKissmetricsAlias(mKissmetricsID);
        LocalyticsHelper.getInstance().setCustomerId(mKissmetricsID);
    }

    /**
     * Picks a random host number once, in the inclusive range between the host_num_min and
     * host_num_max resources, and stores it in AuthData. Example: min 1 and max 4 give
     * nextInt(4)+1, so one of 1 to 4.
     */
    private synchronized int getHostNumber() {
        if (mHostNumber == -1) {
            SharedPreferences prefs = getLoginSessionPrefs();
            mHostNumber = prefs.getInt("host-nr-key", -1);
            if (mHostNumber == -1) {
                int max = Integer.valueOf(getString(R.string.host_num_max));
                int min = Integer.valueOf(getString(R.string.host_num_min));
                Random r = new Random();
                mHostNumber = r.nextInt((max - min) + 1) + min;
                prefs.edit().putInt("host-nr-key", mHostNumber).commit();
            }
        }
        return mHostNumber;
    }

    /**
     * Fills the given format resource with the host number and the server_domain resource.
     */
    private String getOldHostFormat(int host_id) {
        return String.format(getString(host_id), getHostNumber(), getString(R.string.server_domain));
    }

    public void setAppHost(String appHost) {
        getLoginSessionPrefs().edit().putString(APP_HOST_KEY, appHost).commit();
    }

    /**
     * When no host is stored, builds one from the older format and saves it, so later calls return
     * the stored value until logout clears it.
     */
    public synchronized String getAppHost() {
        String host = getLoginSessionPrefs().getString(APP_HOST_KEY, null);
        if (host == null) {
            host = getOldHostFormat(R.string.app_host);
            setAppHost(host);
        }
        Log.d(TAG, "getAppHost:" + host);
        return host;
    }

    public void setThumbHost(String thumbHost) {
        getLoginSessionPrefs().edit().putString(THUMB_HOST_KEY, thumbHost).commit();
    }

    public String getThumbHost() {
        String host = getLoginSessionPrefs().getString(THUMB_HOST_KEY, null);
        if (host == null) {
            host = getOldHostFormat(R.string.thumb_host);
            setThumbHost(host);
        }
        Log.d(TAG, "getThumbHost:" + host);
        return host;
    }

    public void setVideoHost(String videoHost) {
        getLoginSessionPrefs().edit().putString(VIDEO_HOST_KEY, videoHost).commit();
    }

    public String getVideoHost() {
        String host = getLoginSessionPrefs().getString(VIDEO_HOST_KEY, null);
        if (host == null) {
            host = getOldHostFormat(R.string.video_host);
            setVideoHost(host);
        }
        Log.d(TAG, "getVideoHost:" + host);
        return host;
    }

    public void setPollHost(String pollHost) {
        getLoginSessionPrefs().edit().putString(POLL_HOST_KEY, pollHost).commit();
    }

    /**
     * Unlike the other hosts, this one has no fallback and stays null until it is set.
     */
    public String getPollHost() {
        return getLoginSessionPrefs().getString(POLL_HOST_KEY, null);
    }

    private static final String FILES_DISABLED_KEY = "files-disabled";

    /**
     * True when the settings override is on, or when files are not disabled for this session.
     */
    public boolean showFilesInMenu() {
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getString(R.string.showFilesInMenuKey), false) || !getLoginSessionPrefs().getBoolean(FILES_DISABLED_KEY, false);
    }

    public void setFilesDisabled(boolean disabled) {
        getLoginSessionPrefs().edit().putBoolean(FILES_DISABLED_KEY, disabled).commit();
    }
}
