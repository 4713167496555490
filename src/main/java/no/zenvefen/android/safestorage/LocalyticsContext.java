/*
 * Records timed app events: each LocalyticsContext holds one event's visit, which starts with
 * enter(), collects attributes while inside, and on leave() passes the attribute map and the
 * summed customer value to LocalyticsHelper.tagEvent. init registers one local broadcast receiver
 * per summary for ACTIVITY_CHANGED. Most of these receivers switch a static context in or out
 * based on the activity name and mode extras; one instead records the source and destination that
 * createPhotosFilesAdded later copies. Upload contexts can be backed by SharedPreferences, so
 * their inside flag, start time and string attributes survive a restart. onIntent tags
 * APP_LAUNCHED directly, and the two enums supply display names, attribute lists and defaults.
 */
package no.zenvefen.android.safestorage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * An instance's state between enter() and leave() is the current visit; leave() turns that state
 * into exactly one tagged event, unless the minimum duration check drops it.
 */
public class LocalyticsContext {
    private static final String TAG = "LocalyticsContext";
    /**
     * Bookkeeping keys share the preferences file with attribute keys; makePersistent skips them
     * when restoring attributes.
     */
    private static final String KEY_INSIDE = "inside";
    private static final String KEY_ENTER_MILLIS = "enterMillis";
    /**
     * The preferences file name is this prefix plus the event display name plus a postfix, e.g.
     * "LC" + "Upload Completed" + "Timeline" gives "LCUpload CompletedTimeline".
     */
    private static final String PERSISTENCE_PREFIX = "LC";

    /**
     * Plain values written into attributes such as SOURCE, ADDED_SOURCE and DESTINATION, or passed
     * to EventName.tagEvent.
     */
    public static final String APP_LAUNCH = "App Launch";
    public static final String NAVIGATION = "Navigation";
    public static final String NOTIFICATIONS = "Notifications";
    public static final String DIRECT = "direct";
    public static final String PUSH_NOTIFICATION = "push notification";
    public static final String OTHER_APP = "other app";
    public static final String TIMELINE = "Timeline";
    public static final String FILES = "Files";
    public static final String STORY = "Story";
    public static final String TIMELINE_SCREEN = "Timeline Screen";
    public static final String FILES_SCREEN = "Files Screen";
    public static final String PHONE_GALLERY = "Phone Gallery";
    public static final String CAPTURE_TIMELINE = "Capture Timeline";
    public static final String EXISTING_STORY = "Existing Story";
    public static final String CAMERA_NEW = "Camera New";
    public static final String CREATE_A_STORY = "Create a Story";
    public static final String SHARE = "Share";

    /**
     * URI schemes that onIntent counts as a push-notification launch when they arrive with
     * ACTION_VIEW.
     */
    private static final String[] LOCALYTICS_SCHEMES = new String[] { "ampyour-localytics-app-key-1", "ampyour-localytics-app-key-2" };
    /**
     * Shared singletons; the summary ones are driven by receivers registered in init, while
     * sStoryCreated and sPhotosCommentsReceived have no receiver here and are driven by callers
     * through their getters.
     */
    private static final LocalyticsContext sTimelineSummary = new LocalyticsContext(EventName.TIMELINE_SUMMARY);
    private static final LocalyticsContext sFilesSummary = new LocalyticsContext(EventName.FILES_SUMMARY);
    private static final LocalyticsContext sStoryCreated = new LocalyticsContext(EventName.STORY_CREATED);
    private static final LocalyticsContext sStorySummary = new LocalyticsContext(EventName.STORY_SUMMARY);
    private static final LocalyticsContext sSettingsViewed = new LocalyticsContext(EventName.SETTINGS_VIEWED);
    private static final LocalyticsContext sSessionSummary = new LocalyticsContext(EventName.SESSION_SUMMARY);
    private static final LocalyticsContext sPhotosCommentsReceived = new LocalyticsContext(EventName.PHOTOS_COMMENTS_RECEIVED);
    /**
     * Keyed by job id so repeated lookups for the same upload job return the same persistent
     * context.
     */
    private static final HashMap<String, LocalyticsContext> sStoryUploadCompleteMap = new HashMap<>();
    /**
     * Last values seen by the photos/files receiver; null until a matching activity broadcast
     * arrives.
     */
    private static String sAddedDestination;
    private static String sAddedSource;

    private EventName mEventName;
    private boolean mInside;
    /**
     * Start of the current visit; read by the minimum duration check in leave() and by
     * setTimeTaken.
     */
    private long mEnterMillis;
    /**
     * Zero, the default, or any negative value turns off the minimum duration check in leave().
     */
    private long mMinimumLeaveMillis;
    /**
     * Values are kept as strings; incAttr and maxAttr parse them back to int.
     */
    private HashMap<AttrName,String> mAttrs = new HashMap<>();
    /**
     * Distinct values per attribute; on leave() each set's size overwrites any plain value stored
     * under the same name.
     */
    private HashMap<AttrName,Set<Object>> mCountAttrs = new HashMap<>();
    private long mCustomerValueIncrease = 0;
    /**
     * Null for non-persistent contexts; every write path checks it before touching preferences.
     */
    private SharedPreferences mPersistencePrefs;
    private boolean mKeepAttrsOnEnter;

    public LocalyticsContext(EventName eventName) {
        mEventName = eventName;
    }

    /**
     * Binds this context to a private preferences file and restores the state in it. The inside
     * flag defaults to false and the enter time defaults to now, and each other key is mapped back
     * through AttrName.valueOf. Only mAttrs is restored; count sets and customer value are not
     * stored.
     */
    private void makePersistent(String postfix) {
        String key = PERSISTENCE_PREFIX + mEventName.toString() + postfix;
        mPersistencePrefs = SLApplication.getApp().getSharedPreferences(key, Context.MODE_PRIVATE);
        mInside = mPersistencePrefs.getBoolean(KEY_INSIDE, false);
        // Defaulting to now means a fresh file gives roughly zero elapsed time for setTimeTaken.
        mEnterMillis = mPersistencePrefs.getLong(KEY_ENTER_MILLIS, System.currentTimeMillis());
        Map<String, ?> all = mPersistencePrefs.getAll();
        for (Map.Entry<String, ?> entry : all.entrySet()) {
            key = entry.getKey();
            // Only the two bookkeeping keys are excluded, because they are not AttrName constant
            // names.
            if (!SLUtil.anyOf(key, KEY_INSIDE, KEY_ENTER_MILLIS))
            {
                try {
                    // setAttr writes keys as attr.name(), so valueOf reverses that; an unknown key
                    // throws IllegalArgumentException, which is caught and logged so that one
                    // stale key does not stop the rest from loading.
                    AttrName name = AttrName.valueOf(key);
                    // getAll returns Object values, so each is converted back to the string form
                    // setAttr stored.
                    mAttrs.put(name, String.valueOf(entry.getValue()));
                }
                catch (Exception e) {
                    Log.w(TAG, "Failed to read stored attribute", e);
                }
            }
        }
    }

    /**
     * When true, enter() keeps the attributes, count sets and customer value left from the
     * previous visit instead of resetting them.
     */
    public void setKeepAttrsOnEnter(boolean value) {
        mKeepAttrsOnEnter = value;
    }

    public boolean getKeepAttrsOnEnter() {
        return mKeepAttrsOnEnter;
    }

    /**
     * Receivers call this on every broadcast; enter and leave do nothing when the state already
     * matches, so repeated calls with the same value neither restart the timer nor tag twice.
     */
    public void setInside(boolean inside) {
        if (inside) {
            enter();
        } else {
            leave();
        }
    }

    public boolean isInside() {
    	return mInside;
    }

    /**
     * Does nothing while already inside, so the start time of an ongoing visit is never moved
     * forward by a second enter.
     */
    public void enter() {
        if (!mInside)
        {
            mInside = true;
            mEnterMillis = System.currentTimeMillis();
            if (!mKeepAttrsOnEnter)
            {
                mAttrs.clear();
                mCountAttrs.clear();
                mCustomerValueIncrease = 0;
            }
            if (mPersistencePrefs != null)
            {
                // commit writes synchronously, so the visit start is on disk before this returns
                // and a restored context sees it.
                mPersistencePrefs.edit()
                        .putBoolean(KEY_INSIDE, mInside)
                        .putLong(KEY_ENTER_MILLIS, mEnterMillis)
                        .commit();
            }
        }
    }

    /**
     * Worked case with a 2000 ms minimum: entered at 10000 and left at 11500 gives 1500, below
     * 2000, so no event is tagged. The flag is already cleared, so the next enter starts a new
     * visit.
     */
    public void leave() {
        if (mInside)
        {
            mInside = false;
            // Visits shorter than the minimum are dropped without tagging an event
            if (mMinimumLeaveMillis > 0)
            {
                long millis = System.currentTimeMillis() - mEnterMillis;
                if (millis < mMinimumLeaveMillis) {
                    return;
                }
            }
            // Turns each count set into its size, e.g. countAttr with "a", "b", "a" becomes "2".
            for (Map.Entry<AttrName, Set<Object>> entry : mCountAttrs.entrySet()) {
            	mAttrs.put(entry.getKey(), String.valueOf(entry.getValue().size()));
            }
            // The live map is handed over; its contents remain until the next enter clears them,
            // unless the keep flag is set.
            LocalyticsHelper.getInstance().tagEvent(mEventName, mAttrs, mCustomerValueIncrease);
            if (mPersistencePrefs != null)
            {
                // Clearing removes the flag, start time and attributes, so a context restored
                // later starts outside.
                mPersistencePrefs.edit().clear().commit();
            }
        }
    }

    /**
     * Ends the visit without tagging; in-memory attributes stay until the next enter resets them,
     * unless the keep flag is set.
     */
    public void abort() {
        mInside = false;
        if (mPersistencePrefs != null)
        {
            mPersistencePrefs.edit().clear().commit();
        }
    }

    public void setMinimumLeaveMillis(long minimumLeaveMillis) {
        mMinimumLeaveMillis = minimumLeaveMillis;
    }

    public long getMinimumLeaveMillis() {
        return mMinimumLeaveMillis;
    }

    /**
     * Sums across calls regardless of mInside, and enter() resets the total to zero unless the
     * keep flag is set.
     */
    public void incCustomerValue(long inc) {
        mCustomerValueIncrease += inc;
    }

    /**
     * Ignored outside a visit. Persistent contexts also store the value under attr.name(), which
     * makePersistent reads back.
     */
    public void setAttr(AttrName attr, Object value) {
        if (mInside)
        {
        	// Any object is stored through its string form, e.g. Integer 3 becomes "3".
        	String strVal = String.valueOf(value);
            mAttrs.put(attr, strVal);
            if (mPersistencePrefs != null)
            {
                mPersistencePrefs.edit()
                    .putString(attr.name(), strVal)
                    .commit();
            }
        }
    }

    public void setAttr(AttrName attr, boolean value) {
    	// Booleans are reported as "Yes" or "No", the same words the enum defaults use.
    	setAttr(attr, value ? "Yes" : "No");
    }

    /**
     * A missing value counts as 0, and a non-integer value is logged and also treated as 0. For
     * example, a stored "4" with value 2 stores "6". The result goes through setAttr, so it is
     * persisted like any other attribute.
     */
    public void incAttr(AttrName attr, int value) {
        if (mInside)
        {
        	int val = 0;
        	if (mAttrs.containsKey(attr)) {
        		String strVal = mAttrs.get(attr);
        		try {
        			val = Integer.parseInt(strVal);
        		}
        		catch (NumberFormatException e) {
        			Log.w(TAG, "Incrementing attr with non-integer value");
        		}
        	}
        	setAttr(attr, String.valueOf(val + value));
        }
    }

    /**
     * Keeps the larger of the stored and given value, e.g. a stored "7" with value 5 stays "7"; a
     * missing or non-integer stored value counts as 0, so a negative value against it stores "0".
     */
    public void maxAttr(AttrName attr, int value) {
        if (mInside)
        {
            int val = 0;
            if (mAttrs.containsKey(attr)) {
                String strVal = mAttrs.get(attr);
                try {
                    val = Integer.parseInt(strVal);
                }
                catch (NumberFormatException e) {
                    Log.w(TAG, "Max attr with non-integer value");
                }
            }
            setAttr(attr, String.valueOf(Math.max(val, value)));
        }
    }

    /**
     * Adds value to the attribute's set even outside a visit; equal values, as judged by equals
     * and hashCode, are counted once. enter() clears the sets unless the keep flag is set.
     */
    public void countAttr(AttrName attr, Object value) {
        Set<Object> set;
    	if (mCountAttrs.containsKey(attr)) {
    		set = mCountAttrs.get(attr);
    	}
    	else {
    		set = new HashSet<>();
    		mCountAttrs.put(attr, set);
    	}
    	set.add(value);
    }
    
    /**
     * Distinct values recorded so far for this attribute, or 0 if none were recorded.
     */
    public int getAttrCount(AttrName attr) {
    	if (mCountAttrs.containsKey(attr)) {
    		Set<Object> set = mCountAttrs.get(attr);
			return set.size();
    	}
    	return 0;
    }
    
    /**
     * Whole seconds since enter, truncated by integer division, e.g. 2999 ms gives "2"; it goes
     * through setAttr, so nothing is stored outside a visit.
     */
    public void setTimeTaken() {
    	long now = System.currentTimeMillis();
    	long timeTaken = now - mEnterMillis;
    	setAttr(AttrName.TIME_TAKEN, String.valueOf(timeTaken / 1000));
    }
    
    /**
     * Must run with a context before the summary singletons react to screen changes; each call
     * registers another full set of receivers on the same LocalBroadcastManager.
     */
    public static void init(Context ctx) {
    	initTimelineSummary(ctx, sTimelineSummary);
    	initFilesSummary(ctx, sFilesSummary);
    	initStorySummary(ctx, sStorySummary);
    	initPhotosFilesAdded(ctx);
    	initSettingsViewed(ctx, sSettingsViewed);
    	initSessionSummary(ctx, sSessionSummary);
    }
    
    public static LocalyticsContext getTimelineSummary() {
    	return sTimelineSummary;
    }

    public static LocalyticsContext getFilesSummary() {
    	return sFilesSummary;
    }

    public static LocalyticsContext getStoryCreatedContext() {
        return sStoryCreated;
    }

    public static LocalyticsContext getStorySummary() {
    	return sStorySummary;
    }
    
    public static LocalyticsContext getSettingsViewed() {
    	return sSettingsViewed;
    }
    
    public static LocalyticsContext getSessionSummary() {
    	return sSessionSummary;
    }

    public static LocalyticsContext getPhotosCommentsReceived() {
        return sPhotosCommentsReceived;
    }

    // Persistent
    public static LocalyticsContext createTimelineUploadCompleted() {
        // Returns a new object on each call, but every one shares the same preferences file, so it
        // picks up a visit left open by an earlier one.
        LocalyticsContext ret = new LocalyticsContext(EventName.UPLOAD_COMPLETED);
        ret.makePersistent(TIMELINE);
        return ret;
    }
    
    public static LocalyticsContext createAutoUploadCompleted() {
        LocalyticsContext ret = new LocalyticsContext(EventName.AUTO_UPLOAD_COMPLETED);
        // The empty postfix makes the file name the prefix plus the event name alone.
        ret.makePersistent("");
        return ret;
    }
    
    /**
     * On first use for a job id, the context is restored from that job's own preferences file and
     * cached; later calls return the cached object.
     */
    public static LocalyticsContext getStoryUploadCompleted(String jobId) {
        LocalyticsContext ret;
    	if (!sStoryUploadCompleteMap.containsKey(jobId)) {
	        ret = new LocalyticsContext(EventName.UPLOAD_COMPLETED);
	        ret.makePersistent(jobId);
	        sStoryUploadCompleteMap.put(jobId, ret);
    	}
    	else {
        	ret = sStoryUploadCompleteMap.get(jobId);
    	}
        return ret;
    }

    /**
     * The context is entered at once so that the following setAttr calls are accepted; the caller
     * must call leave() to tag the event.
     */
    public static LocalyticsContext createPhotosFilesAdded() {
        LocalyticsContext ret = new LocalyticsContext(EventName.PHOTOS_FILES_ADDED);
        ret.enter();
        ret.setAttr(AttrName.ADDED_SOURCE, sAddedSource);
        ret.setAttr(AttrName.DESTINATION, sAddedDestination);
        return ret;
    }

    /**
     * ACTION_VIEW with an http or https scheme counts as other app, and with a scheme in
     * LOCALYTICS_SCHEMES as push notification; other VIEW schemes tag nothing. SEND or
     * SEND_MULTIPLE counts as other app, and MAIN as direct. The single value fills
     * APP_LAUNCHED_SOURCE by position.
     */
    public static void onIntent(Intent intent) {
        String action = intent.getAction();
        String scheme = intent.getScheme();
        if (Intent.ACTION_VIEW.equals(action))
        {
            // startsWith("http") matches both http and https, and the null check keeps intents
            // without data from throwing here.
            if (scheme != null && scheme.startsWith("http")) {
                EventName.APP_LAUNCHED.tagEvent(OTHER_APP);
            }
            else if (SLUtil.anyOf(scheme, LOCALYTICS_SCHEMES)) {
                EventName.APP_LAUNCHED.tagEvent(PUSH_NOTIFICATION);
            }
        }
        else if (SLUtil.anyOf(action, Intent.ACTION_SEND, Intent.ACTION_SEND_MULTIPLE)) {
            EventName.APP_LAUNCHED.tagEvent(OTHER_APP);
        }
        else if (Intent.ACTION_MAIN.equals(action)) {
            EventName.APP_LAUNCHED.tagEvent(DIRECT);
        }
    }

    /**
     * Each constant carries the display name that toString returns and the default that is used
     * when no value is given; the one-argument constructor delegates with an empty default.
     */
    public enum AttrName {
        LANGUAGE("Language"),
        COUNTRY_CODE("Country Code"),
        /**
         * APP_LAUNCHED_SOURCE, SOURCE and ADDED_SOURCE share the display name "Source" but are
         * separate map keys with different defaults.
         */
        APP_LAUNCHED_SOURCE("Source", DIRECT),
        UPLOAD_EXISTING_UPDATED("Upload Existing Updated", "No"),
        USE_CELLULAR_DATA_UPDATED("Use Cellular Data Updated", "No"),
        START_TAPPED("Start Tapped", "No"),
        UPLOAD_EXISTING("Upload Existing"),
        USE_CELLULAR_DATA("Use Cellular Data"),
        INTRO_IMAGE_REACHED("Intro Image Reached", "1"),
        SOURCE("Source", NAVIGATION),
        TIMELINE_NAVIGATION_USED("Timeline Navigation Used", "No"),
        REFRESHED("Refreshed", "No"),
        PHOTOS_VIEWED_FULLSCREEN("Photos Viewed FullScreen", "0"),
        PHOTOS_SHARED("Photos Shared", "0"),
        PHOTOS_DOWNLOADED("Photos Downloaded", "0"),
        PHOTOS_DELETED("Photos Deleted", "0"),
        TAPPED_TO_NAVIGATE_AWAY("Tapped to Navigate Away", NAVIGATION),
        FILES_DISPLAYED("Files Displayed", "0"),
        FOLDERS_DISPLAYED("Folders Displayed", "0"),
        BROWSED_FOLDERS("Browsed Folders", "No"),
        FOLDERS_ADDED("Folders Added", "No"),
        STORIES_DISPLAYED("Stories Displayed", "0"),
        TAPPED("Tapped", NAVIGATION),
        PHOTOS_SOURCE("Photos Source"),
        NUMBER_OF_FILES("Number of Files", "0"),
        SHARED("Shared", "No"),
        PHOTOS_INCLUDED("Photos Included", "No"),
        VIDEOS_INCLUDED("Videos Included", "No"),
        FRIENDS("Friends", "0"),
        COMMENTS("Comments", "0"),
        PHOTOS_IN_STORY("Photos in Story", "0"),
        COMMENTS_ADDED("Comments Added", "0"),
        DELETED("Deleted", "0"),
        PHOTOS_SAVED("Photos Saved", "No"),
        VIDEOS_VIEWED("Videos Viewed", "0"),
        ADDED_SOURCE("Source", TIMELINE_SCREEN),
        DESTINATION("Destination", TIMELINE),
        SELECTED_ALL("Selected All", "No"),
        DESELECTED_ALL("Deselected All", "No"),
        IMAGES_ADDED("Images Added", "No"),
        VIDEOS_ADDED("Videos Added", "No"),
        HELP_AND_CUSTOMER_SERVICE_TAPPED("Help & Customer Service Tapped", "No"),
        GIVE_FEEDBACK_TAPPED("Give Feedback Tapped", "No"),
        FEEDBACK_SUBMITTED("Feedback Submitted", "No"),
        AUTO_UPLOAD_UPDATED("Auto Upload Updated", "No"),
        UPLOAD_NOTIFICATIONS_UPDATED("Upload Notifications Updated", "No"),
        UPLOAD_QUEUE_VIEWED("Upload Queue Viewed", "No"),
        VIDEO_QUALITY_UPDATED("Video Quality Updated", "No"),
        ABOUT_VIEWED("About Viewed", "No"),
        LICENSES_VIEWED("Licenses Viewed", "No"),
        PHOTO_COUNT("Photo Count", "0"),
        COMMENT_COUNT("Comment Count", "0"),
        STORY_COUNT("Story Count", "0"),
        TIME_TAKEN("Time Taken", "0"),
        TIME_SINCE_UPLOAD_QUEUE_EMPTY("Time Since Upload Queue Empty", "0"),
        UPLOADS_FINISHED("Uploads Finished", "0"),
        UPLOADS_REMAINING("Uploads Remaining", "0"),
        UPLOADS_PAUSED("Uploads Paused", "No"),
        CONNECTION_TYPE("Connection Type"),
        PHOTO_ID("Photo ID"),
        STORY_ID("Story ID"),

        FILES_ADDED("Files Added", "0"),
        STORIES_CREATED("Stories Created", "0"),
        TIMELINE_PHOTOS_VIEWED_FULLSCREEN("Timeline Photos Viewed Fullscreen", "0"),
        STORY_PHOTOS_VIEWED_FULLSCREEN("Story Photos Viewed Fullscreen", "0"),

        EXCEPTION("Exception");


        private final String mName;
        private final String mDefaulVal;

        AttrName(String name) {
    		this(name, "");
    	}

        AttrName(String name, String defaultVal) {
            mName = name;
            mDefaulVal = defaultVal;
        }
        
        public String toString() {
            return mName;
        }

        public String getDefaultValue() {
        	return mDefaulVal;
        }
    }

    /**
     * Each constant lists its attributes in order; EventName.tagEvent relies on that order to
     * match its positional values.
     */
    public enum EventName {
        APP_LAUNCHED("App Launched", AttrName.APP_LAUNCHED_SOURCE),
        SIGN_UP_COMPLETED("Sign-up Completed"),
        LOG_IN_COMPLETED("Log-in Completed"),
        LOG_IN_SETTINGS_VIEWED("Log-in Settings Viewed", AttrName.UPLOAD_EXISTING_UPDATED, AttrName.USE_CELLULAR_DATA_UPDATED, AttrName.START_TAPPED, AttrName.UPLOAD_EXISTING, AttrName.USE_CELLULAR_DATA),
        INTRO_SCREEN_VIEWED("Intro Screen Viewed", AttrName.INTRO_IMAGE_REACHED),
        TIMELINE_SUMMARY("Timeline Summary", AttrName.SOURCE, AttrName.TIMELINE_NAVIGATION_USED, AttrName.REFRESHED, AttrName.PHOTOS_VIEWED_FULLSCREEN, AttrName.PHOTOS_SHARED, AttrName.PHOTOS_DOWNLOADED, AttrName.PHOTOS_DELETED, AttrName.TAPPED_TO_NAVIGATE_AWAY),
        FILES_SUMMARY("Files Summary", AttrName.FILES_DISPLAYED, AttrName.FOLDERS_DISPLAYED, AttrName.BROWSED_FOLDERS, AttrName.FOLDERS_ADDED),
        STORIES_VIEWED("Stories Viewed", AttrName.STORIES_DISPLAYED, AttrName.TAPPED),
        STORY_CREATED("Story Created", AttrName.PHOTOS_SOURCE, AttrName.NUMBER_OF_FILES, AttrName.SHARED, AttrName.PHOTOS_INCLUDED, AttrName.VIDEOS_INCLUDED),
        STORY_SUMMARY("Story Summary", AttrName.FRIENDS, AttrName.COMMENTS, AttrName.PHOTOS_IN_STORY, AttrName.PHOTOS_VIEWED_FULLSCREEN, AttrName.COMMENTS_ADDED, AttrName.DELETED, AttrName.PHOTOS_SAVED, AttrName.VIDEOS_VIEWED, AttrName.TAPPED_TO_NAVIGATE_AWAY),
        PHOTOS_FILES_ADDED("Photos/Files Added", AttrName.ADDED_SOURCE, AttrName.DESTINATION, AttrName.NUMBER_OF_FILES, AttrName.SELECTED_ALL, AttrName.DESELECTED_ALL, AttrName.IMAGES_ADDED, AttrName.VIDEOS_ADDED),
        HELP_SUMMARY("Help Summary", AttrName.HELP_AND_CUSTOMER_SERVICE_TAPPED, AttrName.GIVE_FEEDBACK_TAPPED, AttrName.FEEDBACK_SUBMITTED),
        SETTINGS_VIEWED("Settings Viewed", AttrName.AUTO_UPLOAD_UPDATED, AttrName.UPLOAD_NOTIFICATIONS_UPDATED, AttrName.UPLOAD_QUEUE_VIEWED, AttrName.VIDEO_QUALITY_UPDATED, AttrName.ABOUT_VIEWED, AttrName.LICENSES_VIEWED),
        PHOTOS_COMMENTS_RECEIVED("Photos/Comments Received", AttrName.PHOTO_COUNT, AttrName.COMMENT_COUNT, AttrName.STORY_COUNT),
        UPLOAD_COMPLETED("Upload Completed", AttrName.DESTINATION, AttrName.NUMBER_OF_FILES, AttrName.TIME_TAKEN),
        UPLOAD_UPDATE("Upload Update", AttrName.TIME_SINCE_UPLOAD_QUEUE_EMPTY, AttrName.UPLOADS_FINISHED, AttrName.UPLOADS_REMAINING, AttrName.UPLOADS_PAUSED, AttrName.CONNECTION_TYPE),
        AUTO_UPLOAD_COMPLETED("Auto Upload Completed", AttrName.NUMBER_OF_FILES, AttrName.TIME_TAKEN),
        COMMENT_ADDED("Comment Added", AttrName.PHOTO_ID, AttrName.STORY_ID),

        SESSION_SUMMARY("Session Summary", AttrName.FILES_ADDED, AttrName.STORIES_CREATED, AttrName.TIMELINE_PHOTOS_VIEWED_FULLSCREEN, AttrName.STORY_PHOTOS_VIEWED_FULLSCREEN),

        APP_CRASHED("App Crashed", AttrName.EXCEPTION);

        private final String mName;
        private final AttrName[] mAttrNames;

        EventName(String name, AttrName... attrNames) {
            mName = name;
            mAttrNames = attrNames;
        }
        
        public String toString() {
            return mName;
        }
        
        /**
         * Returns a new map on each call, filled with every listed attribute's default, so callers
         * may change it freely.
         */
        public Map<AttrName,String> createDefaultAttrs() {
            HashMap<AttrName, String> ret = new HashMap<>();
            for (AttrName name : mAttrNames) {
                ret.put(name, name.getDefaultValue());
            }
            return ret;
        }
        
        /**
         * Values are matched to attributes by position; missing ones take defaults and extra ones
         * are ignored. For example, LOG_IN_SETTINGS_VIEWED.tagEvent("Yes", "No") sets the first
         * two attributes and uses defaults for START_TAPPED, UPLOAD_EXISTING and
         * USE_CELLULAR_DATA. The customer value is 0.
         */
        public void tagEvent(String... attrValues) {
        	HashMap<AttrName, String> attrs = new HashMap<>();
        	for (int i = 0; i < mAttrNames.length; i++) {
        		AttrName attrName = mAttrNames[i];
        		if (i < attrValues.length) {
        			attrs.put(attrName, attrValues[i]);
        		}
        		else {
        			attrs.put(attrName, attrName.getDefaultValue());
        		}
        	}
            LocalyticsHelper.getInstance().tagEvent(this, attrs, 0);
        }
    }

    /**
     * The visit must last 2000 ms to be tagged. VideoActivity broadcasts are ignored, so playing a
     * video keeps the timeline visit open. TimelineActivity counts unless it is in "Select for
     * Story" mode, and ImageGallery counts only in "Timeline" mode; any other screen ends the
     * visit.
     */
    private static void initTimelineSummary(Context ctx, final LocalyticsContext timelineContext) {
        timelineContext.setMinimumLeaveMillis(2000);
        LocalBroadcastManager bcm = LocalBroadcastManager.getInstance(ctx);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                boolean isTimeline = false;
                String activityName = intent.getStringExtra(LocalBroadcast.ExtraName.ACTIVITY.toString());
                if (!SLUtil.equals(VideoActivity.class.getName(), activityName)) {
                    String activityMode = intent.getStringExtra(LocalBroadcast.ExtraName.ACTIVITY_MODE.toString());
                    if (SLUtil.equals(TimelineActivity.class.getName(), activityName)) {
                        if (!SLUtil.equals("Select for Story", activityMode)) {
                            isTimeline = true;
                        }
                    }
                    else if (SLUtil.equals(ImageGallery.class.getName(), activityName)) {
                        if (SLUtil.equals("Timeline", activityMode)) {
                            isTimeline = true;
                        }
                    }
                    timelineContext.setInside(isTimeline);
                    if (isTimeline) {
                        // SOURCE becomes APP_LAUNCH only when arriving from MainActivity; this
                        // runs after setInside, so enter() has already cleared the attributes and
                        // the value is not lost.
                        String previousActivity = intent.getStringExtra(LocalBroadcast.ExtraName.PREVIOUS_ACTIVITY.toString());
                        boolean isAppLaunch = SLUtil.equals(MainActivity.class.getName(), previousActivity);
                        if (isAppLaunch) {
                            timelineContext.setAttr(AttrName.SOURCE, LocalyticsContext.APP_LAUNCH);
                        }
                    }
                }
            }
        };
        IntentFilter filter = new IntentFilter(LocalBroadcast.BroadcastName.ACTIVITY_CHANGED.toString());
        bcm.registerReceiver(receiver, filter);
    }
    
    /**
     * ImageGallery counts here in every mode except "Timeline", the exact complement of the
     * timeline receiver, so each gallery visit belongs to only one of the two summaries; FileList
     * counts in any mode.
     */
    private static void initFilesSummary(Context ctx, final LocalyticsContext filesContext) {
        LocalBroadcastManager bcm = LocalBroadcastManager.getInstance(ctx);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                boolean isFiles = false;
                String activityName = intent.getStringExtra(LocalBroadcast.ExtraName.ACTIVITY.toString());
                if (!SLUtil.equals(VideoActivity.class.getName(), activityName)) {
                    String activityMode = intent.getStringExtra(LocalBroadcast.ExtraName.ACTIVITY_MODE.toString());
                    if (SLUtil.equals(FileList.class.getName(), activityName)) {
                        isFiles = true;
                    } else if (SLUtil.equals(ImageGallery.class.getName(), activityName)) {
                        if (!SLUtil.equals("Timeline", activityMode)) {
                            isFiles = true;
                        }
                    }
                    filesContext.setInside(isFiles);
                }
            }
        };
        IntentFilter filter = new IntentFilter(LocalBroadcast.BroadcastName.ACTIVITY_CHANGED.toString());
        bcm.registerReceiver(receiver, filter);
    }

    /**
     * A VideoActivity broadcast adds one to VIDEOS_VIEWED without changing the inside state;
     * incAttr only counts while a story visit is open, and StoryActivity or StoriesGallery keeps
     * it open.
     */
    private static void initStorySummary(Context ctx, final LocalyticsContext storyContext) {
        LocalBroadcastManager bcm = LocalBroadcastManager.getInstance(ctx);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String activityName = intent.getStringExtra(LocalBroadcast.ExtraName.ACTIVITY.toString());
                if (SLUtil.equals(VideoActivity.class.getName(), activityName)) {
                    storyContext.incAttr(AttrName.VIDEOS_VIEWED, 1);
                } else {
                    boolean isStory = SLUtil.anyOf(activityName, StoryActivity.class.getName(), StoriesGallery.class.getName());
                    storyContext.setInside(isStory);
                }
            }
        };
        IntentFilter filter = new IntentFilter(LocalBroadcast.BroadcastName.ACTIVITY_CHANGED.toString());
        bcm.registerReceiver(receiver, filter);
    }

    /**
     * Only sets the static source and destination; TimelineActivity in "Select for Story" mode and
     * all other activities leave the previous values in place.
     */
    private static void initPhotosFilesAdded(Context ctx) {
        LocalBroadcastManager bcm = LocalBroadcastManager.getInstance(ctx);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String activityName = intent.getStringExtra(LocalBroadcast.ExtraName.ACTIVITY.toString());
                if (SLUtil.equals(TimelineActivity.class.getName(), activityName)) {
                    String activityMode = intent.getStringExtra(LocalBroadcast.ExtraName.ACTIVITY_MODE.toString());
                    if (!SLUtil.equals("Select for Story", activityMode)) {
                        sAddedSource = LocalyticsContext.TIMELINE_SCREEN;
                        sAddedDestination = LocalyticsContext.TIMELINE;
                    }
                } else if (SLUtil.equals(FileList.class.getName(), activityName)) {
                    sAddedSource = LocalyticsContext.FILES_SCREEN;
                    sAddedDestination = LocalyticsContext.FILES;
                } else if (SLUtil.equals(StoryActivity.class.getName(), activityName)) {
                    sAddedSource = "";
                    sAddedDestination = LocalyticsContext.STORY;
                }
            }
        };
        IntentFilter filter = new IntentFilter(LocalBroadcast.BroadcastName.ACTIVITY_CHANGED.toString());
        bcm.registerReceiver(receiver, filter);
    }

    /**
     * SettingsActivity and UploadQueueList both count as inside, so moving between them keeps one
     * visit open instead of tagging twice.
     */
    private static void initSettingsViewed(Context ctx, final LocalyticsContext settingsViewed) {
        LocalBroadcastManager bcm = LocalBroadcastManager.getInstance(ctx);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String activityName = intent.getStringExtra(LocalBroadcast.ExtraName.ACTIVITY.toString());
                boolean isSettings = SLUtil.anyOf(activityName, SettingsActivity.class.getName(), UploadQueueList.class.getName());
                settingsViewed.setInside(isSettings);
            }
        };
        IntentFilter filter = new IntentFilter(LocalBroadcast.BroadcastName.ACTIVITY_CHANGED.toString());
        bcm.registerReceiver(receiver, filter);
    }

    /**
     * Successive screen changes keep one visit open, because enter is a no-op while inside; only a
     * broadcast whose activity name matches the compared literal ends the session and tags it.
     */
    private static void initSessionSummary(Context ctx, final LocalyticsContext sessionSummary) {
        LocalBroadcastManager bcm = LocalBroadcastManager.getInstance(ctx);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String activityName = intent.getStringExtra(LocalBroadcast.ExtraName.ACTIVITY.toString());
                boolean isSummary = !SLUtil.equals("", activityName);
                sessionSummary.setInside(isSummary);
            }
        };
        IntentFilter filter = new IntentFilter(LocalBroadcast.BroadcastName.ACTIVITY_CHANGED.toString());
        bcm.registerReceiver(receiver, filter);
    }
}
