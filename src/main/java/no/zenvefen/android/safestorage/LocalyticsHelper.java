/*
 * Reports app usage to the Localytics library through one shared instance: events, screen views,
 * custom dimensions, profile attributes and an hourly upload-progress event. A dimension or
 * profile attribute is sent only when its value differs from the copy kept in private
 * SharedPreferences, so repeated updates send nothing new. Changing the customer id resends those
 * stored copies. Upload counters are kept across calls in the same preferences by uploadUpdate and
 * read back when the progress event is built. Every value sent is also passed to log, which writes
 * to logcat, an optional test list and, when enabled, an HTTP POST.
 */
package no.zenvefen.android.safestorage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.util.Log;

import com.localytics.android.Localytics;

import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Random;

import no.zenvefen.android.safestorage.LocalyticsContext.AttrName;
import no.zenvefen.android.safestorage.LocalyticsContext.EventName;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class LocalyticsHelper {
    private static final String TAG = "LocalyticsHelper";

    /**
     * These four keys in mOtherPrefs hold upload progress between calls; clearCustomerId wipes
     * them together with everything else in that file.
     */
    private static final String PREF_UPLOAD_UPDATE_SECS = "PREF_UPLOAD_UPDATE_SECS";
    private static final String PREF_UPLOAD_EMPTY_SECS = "PREF_UPLOAD_EMPTY_SECS";
    private static final String PREF_UPLOADS_REMAINING = "PREF_UPLOADS_REMAINING";
    private static final String PREF_UPLOADS_FINISHED = "PREF_UPLOADS_FINISHED";
    private static final long UPLOAD_UPDATE_INTERVAL_SECS = 60 * 60; // Only send the upload update event every 60 minutes

    private static final String PREF_CUSTOMER_ID = "CUSTOMER_ID";
    private static final String LOCALYTICS_OTHER_PREFS = "localytics_other_prefs";
    private static final String LOCALYTICS_PROFILE_ATTRS = "localytics_profile_attrs";
    private static final String PREF_RESEND_SERIAL = "PREF_RESEND_SERIAL";
    /**
     * updateProfileAttributes compares this with the stored serial; raising it makes the next call
     * that has a cache resend every profile attribute and dimension once.
     */
    private static final int RESEND_SERIAL = 1;

    private static final long MB = 1024 * 1024;

    private static final String[] UPLOAD_SETTINGS = {"Off", "Always", "Wi-Fi"};
    /**
     * One static formatter, used only by getCurrentUploadsStartDate, which outputs text such as
     * 2015-03-07 for the start day of the current upload queue.
     */
    private static SimpleDateFormat sLocalyticsDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

    /**
     * toString returns the display text, which tagScreen sends both as the screen name and as the
     * in-app message trigger.
     */
    public enum LocalyticsScreen {
        TIMELINE("Timeline/Photos"),
        FILES("Files"),
        STORIES("Stories"),
        HELP("Help"),
        SETTINGS("Settings"),
        UPLOAD_QUEUE("Upload Queue"),
        CREATE_STORY_CHOOSE_PHOTOS("Create Story Choose Photos"),
        CREATE_STORY_ENTER_TITLE("Create Story Enter Title"),
        STORY_CREATED_SUCCESS("Story Created Success"),
        STORY("Story"),
        STORY_PHOTO_FULLSCREEN("Story Photo Fullscreen"),
        TIMELINE_PHOTO_FULLSCREEN("Timeline Photo Fullscreen"),
        NOTIFICATIONS("Notifications"),
        ADD_FILE_CHOOSE_ALBUM("Add File Choose Album"),
        ADD_FILE_SELECT("Add File Select"),
        ERROR_ENCOUNTERED("Error Encountered");

        private final String mName;

        private LocalyticsScreen(String name) {
            mName = name;
        }

        @Override
        public String toString() {
            return mName;
        }
    }

    /**
     * ordinal() is used as the Localytics custom dimension index (UPLOAD_PHOTOS_SETTING is 0,
     * STORAGE_SIZE is 1), so reordering these constants moves values to other dimension slots;
     * name() is the preference key of the last value sent.
     */
    public enum Dimension {
        UPLOAD_PHOTOS_SETTING,
        STORAGE_SIZE;
    }

    /** Whether this object is enabled or does nothing */
    private boolean enabled = true;

    /**
     * Created eagerly when the class loads, so SLApplication.getApp() must already return the
     * application at that point.
     */
    private static LocalyticsHelper sInstance = new LocalyticsHelper();

    private String mVersionNumber;
    /**
     * Stays -1 until the first queue-length broadcast arrives; UPLOAD_QUEUE_COUNT is only sent
     * once it is 0 or more.
     */
    private int mUploadQueueCount = -1;
    /**
     * Until setCustomerId has run, a SIGN_UP_COMPLETED event is held back in mQueueSignUpCompleted
     * instead of being sent.
     */
    private boolean mCustomerIdSet = false;
    private boolean mQueueSignUpCompleted = false;


    public static LocalyticsHelper getInstance() {
        return sInstance;
    }

    private SharedPreferences mOtherPrefs;
    private SharedPreferences mProfileAttrs;
    private Map<String, String> mProfileAttrMap = new HashMap<String, String>();
    private SLApplication mApp;

    private boolean mLogToWeb;
    private String mLogToWebId;
    public ArrayList<String> testLog;

    /**
     * The display text is both the Localytics attribute name and the key in mProfileAttrs, so
     * renaming one orphans its stored value, which resendProfileAttributes then skips with a
     * warning.
     */
    public static enum ProfileAttr {
        UPLOAD_PHOTOS("Upload Photos"),
        UPLOAD_VIDEOS("Upload Videos"),
        UPLOAD_MANUAL("Upload Manual"),
        FILE_COUNT("File Count"),
        UPLOAD_QUEUE_COUNT("Upload Queue Count"),
        STORAGE_QUOTA_PERCENT("Storage Quota Percent"),
        USED_QUOTA_MB("Used Quota"),
        COUNTRY_CODE("Country Code"),
        STORY_COUNT("Story Count"),
        NOTIFICATIONS_COUNT("Notifications Count"),
        CURRENT_UPLOADS_START_DATE("Current Uploads Start Date"),
        USER_RIGHTS("User Rights"),
        PROMO_CODE_STORAGE_SIZE("Promo Code Storage Size"),
        PROMO_CODE_STORAGE_EXPIRATION_DATE("Promo Code Storage Expiration Date"),
        SIGN_UP_DATE("Sign-up date"),
        LAST_SEEN("Last Seen"),
        APP_VERSION("App Version"),
        CONNECTION_TYPE("Connection Type"),
        ;

        private final String mName;

        private ProfileAttr(String name) {
            mName = name;
        }

        @Override
        public String toString() {
            return mName;
        }

        private void setValue(String value) {
            log("ProfileAttr: " + mName + "=" + value);
            Localytics.setProfileAttribute(mName, value);
        }

        private void setValue(long value) {
            log("ProfileAttr: " + mName + "=" + String.valueOf(value));
            Localytics.setProfileAttribute(mName, value);
        }

    }

    public void tagEvent(LocalyticsContext.EventName event) {
        // The held-back event is sent from setCustomerId, so it is attributed to the customer
        // rather than to an anonymous user.
        if (event == LocalyticsContext.EventName.SIGN_UP_COMPLETED && !mCustomerIdSet) {
            mQueueSignUpCompleted = true;
        } else {
            tagEvent(event, null, 0);
        }
    }

    private Map<LocalyticsContext.AttrName, String> getLocaleAttrs() {
        HashMap<LocalyticsContext.AttrName, String> ret = new HashMap<LocalyticsContext.AttrName, String>();
        ret.put(LocalyticsContext.AttrName.LANGUAGE, Locale.getDefault().getLanguage());
        ret.put(LocalyticsContext.AttrName.COUNTRY_CODE, mApp.getCountryCallingCode());
        return ret;
    }

    /**
     * Builds the attribute map in three layers, each overriding the one before: the event's
     * defaults, then language and calling code, then the caller's attrs. A customerValueIncrease
     * of 0 selects the Localytics overload without a customer value.
     */
    public void tagEvent(LocalyticsContext.EventName event, HashMap<LocalyticsContext.AttrName, String> attrs, long customerValueIncrease) {
        // Create map of default attributes to include all names
        Map<AttrName, String> defaultAttrs = event.createDefaultAttrs();
        Map<AttrName, String> aggregate = defaultAttrs;
        aggregate.putAll(getLocaleAttrs());
        if (attrs != null) {
            aggregate.putAll(attrs);
        }
        log(stringFromEvent(event, aggregate));

        if (customerValueIncrease == 0) {
            Localytics.tagEvent(event.toString(), stringAttrsFromAttrs(aggregate));
        } else {
            Localytics.tagEvent(event.toString(), stringAttrsFromAttrs(aggregate), customerValueIncrease);
        }
    }

    public void tagScreen(LocalyticsScreen screen) {
        String screenStr=screen.toString();
        log("tagScreen: "+screenStr);
        Localytics.tagScreen(screenStr);
        Localytics.triggerInAppMessage(screenStr);
    }

    private LocalyticsHelper() {
        mApp = SLApplication.getApp();
        mOtherPrefs = mApp.getSharedPreferences(LOCALYTICS_OTHER_PREFS, Context.MODE_PRIVATE);
        mProfileAttrs = mApp.getSharedPreferences(LOCALYTICS_PROFILE_ATTRS, Context.MODE_PRIVATE);
        // Loads the stored attribute copies as strings; values are written with putString, so
        // String.valueOf leaves them as they are.
        for (Entry<String,?> entry : mProfileAttrs.getAll().entrySet()) {
            mProfileAttrMap.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
        try {
            PackageInfo packageInfo = mApp.getPackageManager().getPackageInfo(mApp.getPackageName(), 0);
            mVersionNumber = packageInfo.versionName;
        } catch (NameNotFoundException e) {
            Log.w(TAG, e);
        }
        updateLogToWebSettings();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("no.zenvefen.telenor.SLUploader.AUTO_UPLOAD_QUEUE_LENGTH");
        // The receiver keeps mUploadQueueCount current for later updateProfileAttributes calls.
        mApp.registerReceiver(mReceiver, intentFilter);
    }
    private long currentTimestamp() {
        return System.currentTimeMillis() / 1000;
    }
    /**
     * Keeps the running upload counters. Example: with nothing stored, uploadUpdate(1, 5) marks a
     * new queue, stores now as its start time and the last-send time, resets finished to 0, then
     * stores remaining 5 and finished 0 + 1 = 1. A later uploadUpdate(1, 4) keeps the start time
     * and makes finished 2. When remaining reaches 0 the start time is removed and the profile
     * attributes are refreshed.
     */
    public void uploadUpdate(int finishedIncrement, int remaining) {
        if (!enabled) {
            return;
        }
        long timestamp = mOtherPrefs.getLong(PREF_UPLOAD_EMPTY_SECS, 0);
        int finished = mOtherPrefs.getInt(PREF_UPLOADS_FINISHED, 0);
        Editor editor = mOtherPrefs.edit();
        if (remaining > 0) {
            // A stored remaining count of 0 means the previous queue had emptied, so a positive
            // count now begins a new one.
            if (timestamp == 0 || mOtherPrefs.getInt(PREF_UPLOADS_REMAINING, 0) == 0) {
                // New upload queue started
                timestamp = currentTimestamp();
                editor.putLong(PREF_UPLOAD_EMPTY_SECS, timestamp);
                // Reset upload update timestamp
                editor.putLong(PREF_UPLOAD_UPDATE_SECS, timestamp);
                // Reset uploads finished count
                finished = 0;
            }
        } else {
            editor.remove(PREF_UPLOAD_EMPTY_SECS);
        }
        editor.putInt(PREF_UPLOADS_REMAINING, remaining);
        editor.putInt(PREF_UPLOADS_FINISHED, finished + finishedIncrement);
        editor.commit();
        if (remaining <= 0) {
            updateProfileAttributes();
        }
    }

    public void maybeSendUploadUpdate() {
        if (!enabled) {
            return;
        }
        // Returns 0 when no queue is active, so the event is only sent while uploads are pending.
        long timeSinceEmpty = timeSinceUploadQueueEmpty();
        if (timeSinceEmpty == 0) {
            return;
        }
        long sendTimestamp = mOtherPrefs.getLong(PREF_UPLOAD_UPDATE_SECS, 0);
        // The last-send time is reset when a queue starts, so if a queue starts at second 1000 the
        // first event goes out only after second 4600 and later ones at least an hour apart.
        if (currentTimestamp() - sendTimestamp > UPLOAD_UPDATE_INTERVAL_SECS) {
            doSendUploadUpdate(timeSinceEmpty);
        }
    }
    private void doSendUploadUpdate(long timeSinceEmpty) {
        // The send time is committed before the event is built, so the next hourly check measures
        // from this call.
        mOtherPrefs.edit().putLong(PREF_UPLOAD_UPDATE_SECS, currentTimestamp()).commit();
        LocalyticsContext uploadUpdate = new LocalyticsContext(LocalyticsContext.EventName.UPLOAD_UPDATE);
        // Attributes are set between enter and leave on a LocalyticsContext for the UPLOAD_UPDATE
        // event.
        uploadUpdate.enter();
        uploadUpdate.setAttr(AttrName.TIME_SINCE_UPLOAD_QUEUE_EMPTY, timeSinceEmpty);
        uploadUpdate.setAttr(AttrName.UPLOADS_FINISHED, mOtherPrefs.getInt(PREF_UPLOADS_FINISHED, 0));
        uploadUpdate.setAttr(AttrName.UPLOADS_REMAINING, mOtherPrefs.getInt(PREF_UPLOADS_REMAINING, 0));
        uploadUpdate.setAttr(AttrName.UPLOADS_PAUSED, mApp.getUploadingPaused());
        uploadUpdate.setAttr(AttrName.CONNECTION_TYPE, getConnectionType());
        uploadUpdate.leave();
    }

    private long timeSinceUploadQueueEmpty() {
        long timestamp = mOtherPrefs.getLong(PREF_UPLOAD_EMPTY_SECS, 0);
        // Elapsed seconds since the current queue started, or 0 when no start time is stored or
        // the stored remaining count is 0.
        return timestamp == 0 || mOtherPrefs.getInt(PREF_UPLOADS_REMAINING, 0) == 0 ?
                0 : currentTimestamp() - timestamp;
    }

    private String getCurrentUploadsStartDate() {
        long timestamp = mOtherPrefs.getLong(PREF_UPLOAD_EMPTY_SECS, 0);
        // An empty string leaves CURRENT_UPLOADS_START_DATE at the same value isChanged assumes
        // for an attribute never stored, so it is not sent until a queue is active.
        if (timestamp == 0 || mOtherPrefs.getInt(PREF_UPLOADS_REMAINING, 0) == 0) {
            return "";
        } else {
            Date startDate = new Date(timestamp * 1000);
            return sLocalyticsDateFormat.format(startDate);
        }
    }

    public void updateLogToWebSettings() {
        mLogToWeb = mApp.shouldLogLocalyticsToWeb();
        mLogToWebId = mApp.getLogToWebId();
        if (mLogToWeb) {
            Log.i(TAG, "Log to web id: " + mLogToWebId);
        } else {
            Log.i(TAG, "Log to web is off");
        }
    }

    public void setCustomerId(String customerId) {
        String prevCustomerId = mOtherPrefs.getString(PREF_CUSTOMER_ID, "");
	// The id is sent, stored and followed by a resend of all stored attributes and dimensions only
	// when it differs from the stored one, so calling again with the same id just marks the id as
	// set.
	if (!SLUtil.equals(prevCustomerId, customerId)) {
            log("CustomerId: " + customerId);
            Localytics.setCustomerId(customerId);
            mOtherPrefs.edit().putString(PREF_CUSTOMER_ID, customerId).commit();
            resendProfileAttributes();
            resendDimensions();
        }
        mCustomerIdSet = true;
        if (mQueueSignUpCompleted) {
            mQueueSignUpCompleted = false;
            tagEvent(LocalyticsContext.EventName.SIGN_UP_COMPLETED);
        }
    }
    public void clearCustomerId() {
        // Wiping mOtherPrefs also removes the stored customer id, so the setCustomerId call below
        // always sends the new id; it also clears dimensions, upload counters and the resend
        // serial.
        mOtherPrefs.edit().clear().commit();
        mProfileAttrs.edit().clear().commit();
        // A random number of up to 80 bits in decimal, prefixed with loggedOut:, gives each
        // logged-out session its own id.
        String fakeCustomerId = "loggedOut:" + new BigInteger(80, new Random()).toString();
        setCustomerId(fakeCustomerId);
        // Reset after setCustomerId so that a later SIGN_UP_COMPLETED is held back again until a
        // real id is set.
        mCustomerIdSet = false;
    }

    private static void log(String msg) {
        // Static so ProfileAttr can log; it goes through the shared instance, which must exist
        // when this runs.
        sInstance.instanceLog(msg);
    }
    public String getLogToWebId() {
        return mLogToWebId;
    }
    public String getLogToWebUrl() {
        return "http://localytics.example/loca" + mLogToWebId;
    }

    private void instanceLog(String msg) {
        Log.d(TAG, msg);
        if (testLog != null) {
            testLog.add(msg);
        }
        if (mLogToWeb) {
            // Each message is posted on its own new thread, so logging does not block the caller.
            logToWeb(msg, getLogToWebUrl());
        }
    }

    public static void logToWeb(final String msg, final String url) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpClient httpClient = new DefaultHttpClient();
                HttpPost httpPost = new HttpPost(url);
                try {
                    List<NameValuePair> formData = new ArrayList<NameValuePair>();
                    formData.add(new BasicNameValuePair("log_entry", msg));
                    httpPost.setEntity(new UrlEncodedFormEntity(formData));
                    HttpResponse response = httpClient.execute(httpPost);
                    int status = response.getStatusLine().getStatusCode();
                    // Only 100 and 201 are accepted quietly; any other status is logged as a
                    // warning, and exceptions are caught and logged so the thread ends normally.
                    switch (status) {
                    case 100: // Continue
                    case 201: // Created
                        break;
                    default:
                        Log.w(TAG, "Unexpected status code " + status + " for post to " + httpPost.getURI());
                        break;
                    }
                } catch (Exception e) {
                    Log.w(TAG, "Failed posting localytics log to web", e);
                }
            }
        }).start();
    }
    public void setEnabled(boolean b) {
        enabled = b;
    }
    public void update() {
        if (enabled) {
            updateDimensions();
            updateProfileAttributes();
        }
    }
    public void updateDimensions() {
        if (enabled) {
            updateDimension(Dimension.UPLOAD_PHOTOS_SETTING, getUploadPhotos());
            // Shifting right by 30 divides by 2^30 and drops the remainder, so a value of 3.5 ×
            // 2^30 reports as 3 GB.
            long gb = mApp.getMaxSpace()>>30;
            updateDimension(Dimension.STORAGE_SIZE, gb +" GB");
        }
    }

    private void updateDimension(Dimension dimen, String value) {
        // A dimension never stored compares against "", so any non-empty value is sent the first
        // time.
        String prevValue = mOtherPrefs.getString(dimen.name(), "");
	if (!SLUtil.equals(value, prevValue)) {
            logAndSetDimension(dimen, value);
            mOtherPrefs.edit().putString(dimen.name(), value).commit();
        }
    }

    private void logAndSetDimension(Dimension dimen, String value) {
        log("Dimension: " + dimen.name() + "=" + value);
        Localytics.setCustomDimension(dimen.ordinal(), value);
    }

    private void resendDimensions() {
        for (Dimension dimen : Dimension.values()) {
            // Only dimensions sent before are resent, using their stored values, for example after
            // a customer id change.
            if (mOtherPrefs.contains(dimen.name())) {
                String value = mOtherPrefs.getString(dimen.name(), "");
                logAndSetDimension(dimen, value);
            }
        }
    }

    private String getUploadPhotos() {
        return mApp.getAutoUploadPreference() > 0 ? "On" : "Off";
    }

    public void updateProfileAttributes() {
        updateProfileAttributes(null);
    }

    private String getConnectionType() {
        // Any connection other than CONNECT_WIFI, including none, is reported as Cellular.
        return mApp.connectionType() == SLApplication.CONNECT_WIFI ? "Wi-Fi" : "Cellular";
    }

    public void updateProfileAttributes(MetadataDatabaseCache cache) {
        if (enabled) {
            // The serial check only happens on calls that pass a cache, so calls without one never
            // trigger the one-time resend.
            if (cache != null && mOtherPrefs.getInt(PREF_RESEND_SERIAL, 0) != RESEND_SERIAL) {
                // Runs once per resend serial: clearing the stored attributes
                // makes all profile attributes get sent to Localytics again.
                mProfileAttrs.edit().clear().commit();
                mOtherPrefs.edit().putInt(PREF_RESEND_SERIAL, RESEND_SERIAL).commit();
                resendDimensions();
            }
            // The auto-upload preference indexes the table: 0 gives Off, 1 Always, 2 Wi-Fi. Videos
            // report the same setting when video upload is on, otherwise Off.
            String uploadPics = UPLOAD_SETTINGS[mApp.getAutoUploadPreference()];
            String uploadVids = mApp.autoUploadVideo() ? uploadPics : UPLOAD_SETTINGS[0];
            String uploadManual = "Always";
            int storageQuotaPercent = mApp.getUsedSpacePercentage();

            // Changed values are collected here and committed together by storePrefChanges after
            // all attributes have been sent.
            Map<String, String> prefChanges = new HashMap<String, String>();
            updateProfileAttr(ProfileAttr.UPLOAD_PHOTOS, uploadPics, prefChanges);
            updateProfileAttr(ProfileAttr.UPLOAD_VIDEOS, uploadVids, prefChanges);
            updateProfileAttr(ProfileAttr.UPLOAD_MANUAL, uploadManual, prefChanges);
            updateProfileAttr(ProfileAttr.STORAGE_QUOTA_PERCENT, storageQuotaPercent, prefChanges);
            updateProfileAttr(ProfileAttr.CONNECTION_TYPE, getConnectionType(), prefChanges);

            updateProfileAttr(ProfileAttr.COUNTRY_CODE, mApp.getCountryCallingCode(), prefChanges);
            updateProfileAttr(ProfileAttr.STORY_COUNT, mApp.getStoriesManager().getStoryCount(), prefChanges);
            updateProfileAttr(ProfileAttr.NOTIFICATIONS_COUNT, mApp.getStoriesManager().getNotificationCount(),
                    prefChanges);
            // Integer division by 1024 × 1024 drops the remainder, so 1,572,864 reports as 1.
            updateProfileAttr(ProfileAttr.USED_QUOTA_MB, mApp.getUsedSpace() / MB, prefChanges);
            updateProfileAttr(ProfileAttr.CURRENT_UPLOADS_START_DATE, getCurrentUploadsStartDate(), prefChanges);

            if (mUploadQueueCount >= 0) {
                updateProfileAttr(ProfileAttr.UPLOAD_QUEUE_COUNT, mUploadQueueCount, prefChanges);
            }
            if (mVersionNumber != null) {
                updateProfileAttr(ProfileAttr.APP_VERSION, mVersionNumber, prefChanges);
            }
            if (cache != null) {
                try {
                    String jobUid = mApp.getDefaultJobId();
                    long jobId = cache.getJobId(jobUid);
                    int count = cache.getPhotoCount(jobId);
                    updateProfileAttr(ProfileAttr.FILE_COUNT, count, prefChanges);
                } catch (Exception e) {
                    // Ignore anything thrown while reading the metadata cache
                }
            }
            // Ends with the hourly upload-progress check, so a refresh during an active queue can
            // also send that event.
            storePrefChanges(prefChanges);
            maybeSendUploadUpdate();
        }
    }
    private void storePrefChanges(Map<String, String> prefChanges) {
        if (prefChanges.size() > 0) {
            Editor editor = mProfileAttrs.edit();
            for (Entry<String, String> change : prefChanges.entrySet()) {
                editor.putString(change.getKey(), change.getValue());
            }
            editor.commit();
        }
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Bundle data = intent.getExtras();
            // The action must match the same string registered in the constructor.
            if (data != null && action.equals("no.zenvefen.telenor.SLUploader.AUTO_UPLOAD_QUEUE_LENGTH")) {
                // An intent with no extras leaves data null and is ignored.
                mUploadQueueCount = data.getInt("no.zenvefen.telenor.SLUploader.EXTRA_QUEUE_LENGTH");
            }
        }
    };

    private void resendProfileAttributes() {
        // Only String values are resent; keys are matched back to ProfileAttr by display text
        // through getProfileAttr.
        for (Entry<String,?> entry : mProfileAttrs.getAll().entrySet()) {
            Object valueObj = entry.getValue();
            if (valueObj instanceof String) {
                String value = (String) valueObj;
                ProfileAttr profileAttr = getProfileAttr(entry.getKey());
                if (profileAttr == null) {
                    Log.w(TAG, "Skipping stored profile attr: " + entry);
                    continue;
                }
                profileAttr.setValue(value);
            }
        }
    }
    /**
     * A linear search over the constants comparing display text; it returns null when no constant
     * matches.
     */
    private ProfileAttr getProfileAttr(String name) {
        ProfileAttr ret = null;
        for (ProfileAttr profileAttr : ProfileAttr.values()) {
            if (profileAttr.toString().equals(name)) {
                ret = profileAttr;
                break;
            }
        }
        return ret;
    }

    /**
     * String.valueOf turns a null value into the text null before the comparison.
     */
    private void updateProfileAttr(ProfileAttr profileAttr, String value, Map<String, String> prefChanges) {
        if (isChanged(profileAttr, String.valueOf(value), prefChanges)) {
            profileAttr.setValue(value);
        }
    }

    /**
     * The number is compared as its decimal text, so 42 matches a stored "42" and is not resent.
     */
    private void updateProfileAttr(ProfileAttr profileAttr, long value, Map<String, String> prefChanges) {
        if (isChanged(profileAttr, String.valueOf(value), prefChanges)) {
            profileAttr.setValue(value);
        }
    }
    /**
     * An attribute never stored compares against "", so any non-empty value counts as changed the
     * first time. A changed value is added to prefChanges but not committed here.
     */
    private boolean isChanged(ProfileAttr profileAttr, String value, Map<String, String> prefChanges) {
        boolean ret = false;
        String key = profileAttr.toString();
        String prevValue = mProfileAttrs.getString(key, "");
	if (!SLUtil.equals(prevValue, value)) {
            prefChanges.put(key, value);
            ret = true;
        }
        return ret;
    }

    public static String attrValFromBool(boolean b) {
        return b ? "On" : "Off";
    }

    /**
     * Converts keys to their toString text; values are copied as they are.
     */
    public static Map<String, String> stringAttrsFromAttrs(Map<AttrName, String> attrs) {
        HashMap<String, String> stringAttrs = new HashMap<String, String>();
        for (Entry<AttrName, String> entry : attrs.entrySet()) {
            stringAttrs.put(entry.getKey().toString(), entry.getValue());
        }
        return stringAttrs;
    }

    /**
     * Formats for logging as Name {A:1, B:2}; pairs follow the map's iteration order, which for a
     * HashMap is not insertion order.
     */
    public static String stringFromEvent(EventName eventName, Map<AttrName, String> attrs) {
        StringBuilder sb = new StringBuilder();
        sb.append(eventName.toString());
        sb.append(" {");
        boolean first = true;
        Iterator<Entry<AttrName, String>> it = attrs.entrySet().iterator();
        while (it.hasNext()) {
            if (first) {
                first = false;
            } else {
                sb.append(", ");
            }
            Entry<AttrName, String> attr = it.next();
            sb.append(attr.getKey());
            sb.append(":");
            sb.append(attr.getValue());
        }
        sb.append("}");
        return sb.toString();
    }

}
