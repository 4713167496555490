package no.zenvefen.android.safestorage;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.comoyo.capture.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;

/**
 * Class used to control reading from and writing to database cache of story/photo metadata
 * 
 */
public class StoriesManager {

	public static final String NOTIFICATIONS_CHANGED_ACTION = "no.zenvefen.android.safestorage.StoriesManager.NOTIFICATIONS_CHANGED_ACTION";
	private static final int NOTIFICATIONS_CHANGED_ID = 824782081;
	private static final String NOTIF_TAG = "StoriesNotif";
	private static final String PREF_NATIVE_NOTIF_LAST_COMMENT_ID = "nativeNotifLastCommentId";
	private static final String PREF_NATIVE_NOTIF_LAST_FILE_ID = "nativeNotifLastFileId";
	private static final String PREF_NEW_NOTIF_LAST_COMMENT_ID = "newNotifLastCommentId";
	private static final String PREF_NEW_NOTIF_LAST_FILE_ID = "newNotifLastFileId";
	private static final String TAG = "StoriesManager";

	private NotificationManager mNotificationManager;

	public static final long STORY_ID_UNKNOWN = Long.MAX_VALUE;

	private StoryListenerMap mStoryListenerMap = new StoryListenerMap();
	private HashMap<String, StoryListener> mCreateStoryListenerMap = new HashMap<String, StoryListener>();
	private LinkedList<StoryListener> mStoryListenersDone = new LinkedList<StoryListener>();
	private LinkedList<AppNotif> mNotifications = new LinkedList<AppNotif>();
	private Context mContext;
	private ArrayList<NotificationListener> mNotificationListeners = new ArrayList<NotificationListener>();
	private ArrayList<MetadataRefresListener> mMetadataRefresListeners = new ArrayList<MetadataRefresListener>();
	private SharedPreferences mPrefs;
	private int mNativeNotifPhotoCount;
	private int mNativeNotifCommentCount;
	private boolean mWishToShare;

	private long mNativeNotifLastCommentId;
	private long mNativeNotifLastFileId;
	private long mNewNotifLastCommentId;
	private long mNewNotifLastFileId;

	static private IntentFilter sMetadataIntentFilter = new IntentFilter();
	static {
		sMetadataIntentFilter.addAction("no.zenvefen.telenor.SLClientService.GOT_METADATA");
		sMetadataIntentFilter.addAction("no.zenvefen.telenor.SLClientService.PASSWORD_CHANGED");
		sMetadataIntentFilter.addAction("no.zenvefen.telenor.SLClientService.PASSWORD_STORED");
		sMetadataIntentFilter.addAction("no.zenvefen.telenor.SLClientService.STORY_DELETED");
		sMetadataIntentFilter.addAction("no.zenvefen.telenor.SLClientService.STORY_LEFT");
		sMetadataIntentFilter.addAction("no.zenvefen.telenor.SLClientService.FILE_DELETED_FROM_STORY");
		sMetadataIntentFilter.addAction("no.zenvefen.telenor.SLClientService.SUBSCRIBED_TO_STORY");
		sMetadataIntentFilter.addAction("no.zenvefen.telenor.SLClientService.CREATE_STORY_SUCCEEDED");
		sMetadataIntentFilter.addAction("no.zenvefen.telenor.SLClientService.FILE_UPLOADED");
		sMetadataIntentFilter.addAction("no.zenvefen.telenor.SLClientService.NOT_CONNECTED_TO_INTERNET");
	}

	private BroadcastReceiver mMetadataReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Bundle data = intent.getExtras();

			// A network failure fails every pending listener for every action and story, then
			// drops them all, because no result broadcast will arrive for them.
			if (action.equals("no.zenvefen.telenor.SLClientService.NOT_CONNECTED_TO_INTERNET")) {
				for (HashMap<Long, ArrayList<StoryListener>> idMap : mStoryListenerMap.values()) {
					for (ArrayList<StoryListener> listeners : idMap.values()) {
						if (listeners != null) {
							for (StoryListener sl : listeners)
								sl.onDone(false,
										mContext.getString(R.string.inadequate_internet_connection));
						}
					}
				}
				mStoryListenerMap.clear();
			} else if (action.equals("no.zenvefen.telenor.SLClientService.GOT_METADATA")) {
				// Listeners queued as successful are only reported after this metadata update, so
				// they see the refreshed cache. pop() takes from the head, so those pushed last
				// are called first.
				if (data.getString("status").equals("OK")) {
					Log.i(TAG, "Stories got metadata");
					updateNotifications(data.getBoolean("notifications_dirty", false));
					updateMetadataRefresh();
					while (!mStoryListenersDone.isEmpty())
						mStoryListenersDone.pop().onDone(true, null);
				} else
					Log.i(TAG, "Metadata update failed: " + data.getString("status"));
			} else if (mStoryListenerMap.containsKey(action)) {
				HashMap<Long, ArrayList<StoryListener>> idMap = mStoryListenerMap.get(action);

				// A missing story_id becomes Long.MAX_VALUE (STORY_ID_UNKNOWN), which matches the
				// key subscribeToStory registers with, since a subscription has no story id yet.
				long storyId = data.getLong("story_id", Long.MAX_VALUE);
				String statusMessage = data.getString("status");

				ArrayList<StoryListener> listeners = idMap.get(storyId);
				if (listeners != null) {
					// On OK the listeners wait in mStoryListenersDone until GOT_METADATA; on
					// failure they are called at once. In both cases their entry is removed, so
					// each listener is called at most once for that result.
					if (statusMessage.equals("OK")) {
						for (StoryListener sl : listeners)
							mStoryListenersDone.push(sl);
					} else
						for (StoryListener listener : listeners)
							listener.onDone(false, statusMessage);
					idMap.remove(storyId);
				}
			} else if (action.equals("no.zenvefen.telenor.SLClientService.FILE_UPLOADED")) {
				String jobid = data.getString("jobid");
				if (mCreateStoryListenerMap.containsKey(jobid)) {
					// The create listener is deferred until the next successful metadata update,
					// and then removed so a second upload on the same job does not call it again.
					mStoryListenersDone.push(mCreateStoryListenerMap.get(jobid));
					mCreateStoryListenerMap.remove(jobid);
				}
				refreshMetadata();
			}
		}
	};

	private MetadataDatabaseCache mDatabase;
	private long mPrevLastFileId;
	private long mPrevLastCommentId;
	private Map<Long, AppNotif> mFileNotesByJobId = new HashMap<Long, AppNotif>();
	private Map<Long, AppNotif> mCommentNotesByFileId = new HashMap<Long, AppNotif>();

	/**
	 * Constructor. Sets up cache database and registers for intents from SLClientService
	 * 
	 * @param context
	 */
	public StoriesManager(Context context) {
		mContext = context;
		mDatabase = new MetadataDatabaseCache(mContext);
		context.registerReceiver(mMetadataReceiver, sMetadataIntentFilter);

		mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		mPrefs = context.getSharedPreferences("StoriesManager", Context.MODE_PRIVATE);
		// Preference keys carry the user name, so each account keeps its own marks. If the name
		// cannot be read, getMyUserName falls back to a shared placeholder key.
		mNativeNotifLastCommentId = mPrefs.getLong(PREF_NATIVE_NOTIF_LAST_COMMENT_ID + getMyUserName(), 0);
		mNativeNotifLastFileId = mPrefs.getLong(PREF_NATIVE_NOTIF_LAST_FILE_ID + getMyUserName(), 0);
		mNewNotifLastCommentId = mPrefs.getLong(PREF_NEW_NOTIF_LAST_COMMENT_ID + getMyUserName(), 0);
		mNewNotifLastFileId = mPrefs.getLong(PREF_NEW_NOTIF_LAST_FILE_ID + getMyUserName(), 0);
		Log.v(NOTIF_TAG, "Restoring prefs lastCommentId=" + mNativeNotifLastCommentId + ", lastFileId="
				+ mNativeNotifLastFileId);
	}

	/**
	 * Reports success to a story listener after the given delay.
	 * 
	 * @param listener
	 * @param timeMillis
	 */
	private void delayListenerExcecution(final StoryListener listener, int timeMillis) {
		new Handler().postDelayed(new Runnable() {
			public void run() {
				listener.onDone(true, "");
			}
		}, timeMillis);
	}

	/**
	 * 
	 * @param title Story title
	 * @param imageids Array of account file id's to add to the story
	 * @param listener Listener for story creation result
	 */
	public void addStory(final String title, final String password, final long[] imageids, final StoryListener listener) {
		createStory(title, password, mContext, new CreateStoryListener() {
			@Override
			public void onCreated(int code, String jobid) {
				switch (code) {
				// 200 and 201 both count as created; 902 and 903 are shown as a poor internet
				// connection, and any other code appears in the server error text.
				case 200:
				case 201:
					mCreateStoryListenerMap.put(jobid, listener);
					SLUploader.uploadAccountFiles(mContext, jobid, imageids);
					// The listener is also called with success after 10 s, without waiting for the
					// upload, and it can be called again later through FILE_UPLOADED and
					// GOT_METADATA.
					delayListenerExcecution(listener, 10000);
					break;
				case 902:
				case 903:
					listener.onDone(false, mContext.getString(R.string.inadequate_internet_connection));
					break;
				default:
					listener.onDone(false,
							String.format(mContext.getString(R.string.unable_to_connect_server_failed), code));
					break;
				}
			}
		});

	}

	private interface CreateStoryListener {
		public void onCreated(int code, String jobid);
	}

	/**
	 * Helper function to move the blocking part of "create story" into an AsyncTask
	 */
	private void createStory(final String title, final String password, final Context callingContext,
			final CreateStoryListener listener) {
		// A one-element array lets the background task send back the job id that createStory
		// writes into it; "" is passed on when none was set.
		final String[] jobidReference = new String[] { "" };
		new AsyncTask<Void, Void, Integer>() {
			protected Integer doInBackground(Void... arg0) {
				SLServer server = new SLServer(callingContext, false);
				int code;
				try {
					code = server.createStory(title, null, password, jobidReference);
				} catch (JSONException e1) {
					e1.printStackTrace();
					// A JSON error is reported as code 900, which falls to the general failure
					// message in the callers.
					code = 900;
				}
				// The job list is updated only after a 200 or 201, so the cache knows the new
				// story before any upload starts.
				if (code == 200 || code == 201)
					server.updateJobList(mDatabase);
				return code;
			}

			protected void onPostExecute(Integer result) {
				listener.onCreated(result, jobidReference[0]);
			}
		}.execute();
	}

	/**
	 * 
	 * @param title Story title
	 * @param cameraImagePath Local file name of image taken with camera
	 * @param listener Listener for story creation result
	 */
	public void addStory(final String title, final String password, final String cameraImagePath, final StoryListener listener,
			final Context callingContext) {
		createStory(title, password, callingContext, new CreateStoryListener() {
			@Override
			public void onCreated(int code, String jobid) {
				switch (code) {
				case 200:
				case 201:
					mCreateStoryListenerMap.put(jobid, listener);
					SLUploader.uploadFile(callingContext, jobid, "", cameraImagePath);
					delayListenerExcecution(listener, 10000);
					break;
				case 902:
				case 903:
					listener.onDone(false, callingContext.getString(R.string.inadequate_internet_connection));
					break;
				default:
					listener.onDone(false,
							String.format(callingContext.getString(R.string.unable_to_connect_server_failed), code));
					break;
				}
			}
		});

	}

	/**
	 * 
	 * @param title Story title
	 * @param imagesFromGallery Array of MediaStore image id's as selected by user
	 * @param videosFromGallery Array of MediaStore video id's as selected by user
	 * @param listener Listener story creation result
	 * @param callingContext Context of the calling activity
	 */
	public void addStory(final String title, final String password, final long[] imagesFromGallery, final long[] videosFromGallery,
			final StoryListener listener, final Context callingContext) {
		createStory(title, password, callingContext, new CreateStoryListener() {
			@Override
			public void onCreated(int code, String jobid) {
				switch (code) {
				case 200:
				case 201:
					mCreateStoryListenerMap.put(jobid, listener);
					if(imagesFromGallery != null && imagesFromGallery.length > 0)
						SLUploader.uploadImagesFromMediaStore(callingContext, jobid, "", imagesFromGallery);
					if(videosFromGallery != null && videosFromGallery.length > 0)
						SLUploader.uploadVideosFromMediaStore(callingContext, jobid, "", videosFromGallery);
					delayListenerExcecution(listener, 10000);
					break;
				case 902:
				case 903:
					listener.onDone(false, callingContext.getString(R.string.inadequate_internet_connection));
					break;
				default:
					listener.onDone(false,
							String.format(callingContext.getString(R.string.unable_to_connect_server_failed), code));
					break;
				}
			}
		});

	}

	/**
	 * Add listener for notification changes, such as when stories have new comments or new pictures. Resets the count of
	 * native notifs.
	 * 
	 * @param l
	 */
	public void addNotificationListener(NotificationListener l) {
		mNotificationListeners.add(l);
		resetNativeNotifNumbers();
	}

	/**
	 * Used for Android notifications triggered when a story gains a new comment or new image after the SL Activity is
	 * paused or closed.
	 */
	private void resetNativeNotifNumbers() {
		mNativeNotifPhotoCount = 0;
		mNativeNotifCommentCount = 0;
		long lastFileId = mDatabase.getMaxFileId();
		long lastCommentId = mDatabase.getMaxCommentId();
		if (mNativeNotifLastFileId != lastFileId || mNativeNotifLastCommentId != lastCommentId) {
			mNativeNotifLastFileId = lastFileId;
			mNativeNotifLastCommentId = lastCommentId;
			mPrefs.edit().putLong(PREF_NATIVE_NOTIF_LAST_FILE_ID + getMyUserName(), mNativeNotifLastFileId)
					.putLong(PREF_NATIVE_NOTIF_LAST_COMMENT_ID + getMyUserName(), mNativeNotifLastCommentId).commit();
			Log.v(NOTIF_TAG, "Storing pref lastFileId=" + mNativeNotifLastFileId);
			Log.v(NOTIF_TAG, "Storing pref lastCommentId=" + mNativeNotifLastCommentId);
		}
	}

	/**
	 * Remove previously added notification listener
	 * 
	 * @param l
	 */
	public void removeNotificationListener(NotificationListener l) {
		mNotificationListeners.remove(l);
		resetNativeNotifNumbers();
	}

	/**
	 * Notifies listeners that the notification list has changed.
	 */
	protected void fireNotificationsChanged() {
		for (NotificationListener l : mNotificationListeners) {
			l.notificationsChanged();
		}
		LocalyticsHelper.getInstance().updateProfileAttributes();
		// The system notification is only built while no SL activity is in front; in the app the
		// listeners are enough.
		if (!SLActivity.isLastActivityRunning()) {
			nativeNotification();
		}
	}

	private int getNativeNotifPhotoCount() {
		int count = 0;
		for (AppNotif n : mNotifications) {
			if (n.getType() == AppNotif.Type.PHOTOS_ADDED)
				count += n.countSince(mNativeNotifLastFileId);
		}
		return count;
	}

	private int getNativeNotifCommentCount() {
		int count = 0;
		for (AppNotif n : mNotifications) {
			if (n.getType() == AppNotif.Type.COMMENTS_ADDED)
				count += n.countSince(mNativeNotifLastCommentId);
		}
		return count;
	}

	/**
	 * Notify user of important event (new comment or image) after SL Activity has been paused or closed
	 */
	private void nativeNotification() {
		Resources r = mContext.getResources();
		Intent notificationsChangedIntent = new Intent(mContext, StoriesNotificationsActivity.class)
				.setAction(NOTIFICATIONS_CHANGED_ACTION).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

		String contentText = "";
		int photoCount = getNativeNotifPhotoCount();
		int commentCount = getNativeNotifCommentCount();
		// Posts only when a count differs from the last posted one, so the same totals are not
		// reported twice. Counts drop back to zero on resetNativeNotifNumbers.
		if (photoCount != mNativeNotifPhotoCount || commentCount != mNativeNotifCommentCount) {
			// Save counts so we don't report identical situations more than once
			mNativeNotifPhotoCount = photoCount;
			mNativeNotifCommentCount = commentCount;
			if (photoCount > 0) {
				contentText = r.getQuantityString(R.plurals.format_photos, photoCount, photoCount);
			}
			if (commentCount > 0) {
				if (photoCount > 0)
					contentText += ", ";
				contentText += r.getQuantityString(R.plurals.format_comments, commentCount, commentCount);
			}
			contentText = String.format(r.getString(R.string.something_added), contentText);

			Notification.Builder nBuilder = new Notification.Builder(mContext)
					.setOnlyAlertOnce(true)
					.setOngoing(false)
					.setAutoCancel(true)
					.setSmallIcon(R.drawable.small_icon_white_cloud)
					.setTicker(contentText)
					.setContentTitle(
							String.format(r.getString(R.string.notification_stories_changed_title),
									r.getString(R.string.app_name))).setContentText(contentText)
					.setContentIntent(PendingIntent.getActivity(mContext, 0, notificationsChangedIntent, 0));
			// A fixed id replaces any earlier stories notification instead of adding another.
			mNotificationManager.notify(NOTIFICATIONS_CHANGED_ID, nBuilder.getNotification());
		}
	}

	/**
	 * Get the number of stories stored in the cache database. Not the same as number of notifications.
	 * 
	 * @return Current number of stories in cache database
	 */
	public int getStoryCount() {
		return mDatabase.getStoryCount();
	}

	/**
	 * Get array of story id's
	 * 
	 * @return Array of story id's
	 */
	public long[] getStoryIds() {
		return mDatabase.getStoryIds();
	}

	/**
	 * Get a complete story from cached metadata
	 * 
	 * @param storyId
	 * @return Story object
	 */
	public Story getStory(long storyId) {
		return mDatabase.getStory(storyId);
	}

	/**
	 * Get the internal job id from its UID
	 * 
	 * @param uid
	 * @return Job id
	 */
	public long getStoryIdFromUid(String uid) {
		return mDatabase.getJobId(uid);
	}

	/**
	 * Deletes a story.
	 * 
	 * @param storyId
	 * @param sl listener for delete result
	 */
	public void deleteStory(long storyId, StoryListener sl) {
		Intent i = new Intent(mContext, SLClientService.class);
		i.putExtra("Action", SLClientBase.Action.DELETE_STORY);
		i.putExtra("story_id", storyId);
		mStoryListenerMap.put("no.zenvefen.telenor.SLClientService.STORY_DELETED", storyId, sl);
		mContext.startService(i);
		refreshMetadata();
	}

	/**
	 * Leave a story
	 * 
	 * @param storyId
	 * @param sl listener for leave result
	 */
	public void leaveStory(long storyId, StoryListener sl) {
		Intent i = new Intent(mContext, SLClientService.class);
		i.putExtra("Action", SLClientBase.Action.LEAVE_STORY);
		i.putExtra("story_id", storyId);
		mStoryListenerMap.put("no.zenvefen.telenor.SLClientService.STORY_LEFT", storyId, sl);
		mContext.startService(i);
		refreshMetadata();
	}

	/**
	 * Executes async task to get the URL of the story's web page, then starts a send intent to share it.
	 * 
	 * @param storyId
	 * @param callingContext
	 */
	public void shareStory(long storyId, final Context callingContext) {
		final Story story = getStory(storyId);
		new AsyncTask<Void, Void, Integer>() {
			private String[] mStoryUrl;
			private ProgressDialog mProgress;

			@Override
			protected void onPreExecute() {
				mProgress = new ProgressDialog(callingContext, R.style.SpinnerOnlyProgressDialogTheme);
				mProgress.setCancelable(false);
				mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				mProgress.show();
				super.onPreExecute();
			}

			protected Integer doInBackground(Void... arg0) {
				SLServer server = new SLServer(callingContext, false);
				mStoryUrl = new String[] { "" };
				return server.getShareStoryUrl(story, mStoryUrl);
			}

			protected void onPostExecute(Integer result) {
				SMLib.safeDialogDismiss(mProgress);
				switch (result) {
				case 200:
					Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
					shareIntent.setType("text/plain");
					shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, story.getTitle() + "\n" + mStoryUrl[0]);
					callingContext.startActivity(shareIntent);
					break;
				case 902:
				case 903:
					Toast.makeText(callingContext,
							callingContext.getString(R.string.inadequate_internet_connection),
							Toast.LENGTH_LONG).show();
					break;
				default:
					Toast.makeText(callingContext,
							String.format(callingContext.getString(R.string.unable_to_connect_server_failed), result),
							Toast.LENGTH_LONG).show();
					break;
				}
			}
		}.execute();
	}

	/**
	 * Called to subscribe to a story that another user has shared
	 * 
	 * @param uid A story UID
	 * @param sl Callback listener
	 */
	public void subscribeToStory(String uid, StoryListener sl) {
		Intent i = new Intent(mContext, SLClientService.class);
		i.putExtra("Action", SLClientBase.Action.SUBSCRIBE_TO_STORY);
		i.putExtra("story_uid", uid);
		mStoryListenerMap.put("no.zenvefen.telenor.SLClientService.SUBSCRIBED_TO_STORY", Long.MAX_VALUE, sl);
		mContext.startService(i);
		refreshMetadata();
	}

	/**
	 * Get a user from the cache database
	 * 
	 * @param userId
	 * @return User object
	 */
	public User getUser(long userId) {
		return mDatabase.getUser(userId);
	}

	/**
	 * Get array of photo (file) id's for a story
	 * 
	 * @param storyId
	 * @return Array of file id's
	 */
	public long[] getPhotos(long storyId) {
		return mDatabase.getPhotoIds(storyId);
	}

	/**
	 * Get the number of comments for each of a set of photos
	 * 
	 * @param storyId
	 * @param photoIds
	 * @return An array containing the comment count of each photo
	 */
	public int[] getCommentCounts(long storyId, long[] photoIds) {
		return mDatabase.getCommentCounts(storyId, photoIds);
	}

	/**
	 * Get a file object.
	 * 
	 * @param imageid
	 * @return File object
	 */
	public SLFile getPhotoFile(long imageid) {
		return mDatabase.get(imageid);
	}

	public boolean hasFile(long fileId) {
		return mDatabase.hasFile(fileId);
	}

	/**
	 * Add photos to a story
	 * 
	 * @param storyId
	 * @param imageids
	 */
	public void addPhotos(long storyId, long[] imageids) {
		SLUploader.uploadAccountFiles(mContext, mDatabase.getJobUid(storyId), imageids);
	}

	public int getPhotoCount(long storyId) {
		return mDatabase.getPhotoCount(storyId);
	}

	public interface HTTPResultListener {
		void onResult(int result);
	}

	/**
	 * Toggles "keep" on all files of a story that was previously only visible, not saved to the account.
	 * 
	 * @param storyId
	 * @param callingContext
	 * @param result
	 */
	public void keepAllPhotos(long storyId, final Context callingContext, final HTTPResultListener result) {
		final Story story = getStory(storyId);
		new AsyncTask<Void, Void, Integer>() {
			private ProgressDialog mProgress;

			@Override
			protected void onPreExecute() {
				mProgress = new ProgressDialog(callingContext);
				mProgress.setCancelable(false);
				mProgress.setMessage(callingContext.getString(R.string.keep_all_photos_progress_text));
				mProgress.show();
				super.onPreExecute();
			}

			protected Integer doInBackground(Void... arg0) {
				SLServer server = new SLServer(callingContext, false);
				return server.keepAllFiles(story.getUid());
			}

			protected void onPostExecute(Integer r) {
				SMLib.safeDialogDismiss(mProgress);
				result.onResult(r);
			}
		}.execute();
	}

	/**
	 * Toggles "keep" on specified files of a story.
	 * 
	 * @param storyId
	 * @param fileids
	 * @param callingContext
	 */
	public void keepPhotos(long storyId, final long[] fileids, final Context callingContext) {
		final Story story = getStory(storyId);
		new AsyncTask<Void, Void, Integer>() {
			private ProgressDialog mProgress;

			@Override
			protected void onPreExecute() {
				mProgress = new ProgressDialog(callingContext);
				mProgress.setCancelable(false);
				mProgress.setMessage(callingContext.getResources().getQuantityText(R.plurals.keep_photos_progress_text,
						fileids.length));
				mProgress.show();
				super.onPreExecute();
			}

			protected Integer doInBackground(Void... arg0) {
				ByteArrayOutputStream outStream = new ByteArrayOutputStream();
				for (long id : fileids) {
					SLFile file = mDatabase.get(id);
					try {
						// Each file id is written on its own line, newline-terminated, and the
						// total byte length is sent with the stream.
						outStream.write(file.getId().getBytes());
					} catch (IOException e) {
						e.printStackTrace();
					}
					outStream.write('\n');
				}
				byte[] postData = outStream.toByteArray();
				ByteArrayInputStream data = new ByteArrayInputStream(postData);
				SLServer server = new SLServer(callingContext, false);
				int result = server.keepFiles(story.getUid(), data, postData.length);
				return result;
			}

			protected void onPostExecute(Integer r) {
				SMLib.safeDialogDismiss(mProgress);
				switch (r) {
				case 200:
					break;
				case 902:
				case 903:
					Toast.makeText(callingContext,
							callingContext.getString(R.string.inadequate_internet_connection),
							Toast.LENGTH_LONG).show();
					break;
				default:
					Toast.makeText(callingContext,
							String.format(callingContext.getString(R.string.keep_photos_error_message), r),
							Toast.LENGTH_LONG).show();
					break;
				}
			}
		}.execute();
	}

	/**
	 * Generate a text summarizing the photo, friend and comment counts of a story.
	 * 
	 * @param storyId
	 * @return Formatted statistics text
	 */
	public String getFormattedStoryStats(long storyId) {
		int friendCount = getFriendsCount(storyId);
		int commentCount = getStoryCommentCount(storyId);
		int photoCount = getPhotoCount(storyId);
		String photoString = mContext.getResources().getQuantityString(R.plurals.story_stats_photo, photoCount,
				photoCount);

		if (friendCount != 0 || commentCount != 0) {
			String friendString = mContext.getResources().getQuantityString(R.plurals.story_stats_friend, friendCount,
					friendCount);
			String commentString = mContext.getResources().getQuantityString(R.plurals.story_stats_comment,
					commentCount, commentCount);
			photoString = String.format(mContext.getString(R.string.story_stats_layout), friendString, commentString,
					photoString);
		}
		return photoString;
	}

	/**
	 * Get number of friends in a story.
	 * 
	 * @param storyId
	 * @return Friend count
	 */
	public int getFriendsCount(long storyId) {
		return mDatabase.getStoryFriendsCount(storyId);
	}

	/**
	 * Get comment by comment id
	 * 
	 * @param commentId
	 * @return Comment object
	 */
	public StoryComment getComment(long commentId) {
		return mDatabase.getComment(commentId);
	}

	/**
	 * Get number of comments on a photo
	 * 
	 * @param storyIndex Unused
	 * @param photoId Photo for which to count comments
	 * @return Comment count
	 */
	public int getCommentCount(long storyIndex, long photoId) {
		return mDatabase.getCommentCountForFile(photoId);
	}

	/**
	 * Get total number of comments on all photos in a story
	 * 
	 * @param storyIndex
	 * @return Comment count
	 */
	public int getStoryCommentCount(long storyIndex) {
		return mDatabase.getCommentCountForStory(storyIndex);
	}

	/**
	 * Get comment id's for a photo.
	 * 
	 * @param photoId
	 * @return Array of comment id's
	 */
	public long[] getCommentIds(long photoId) {
		return mDatabase.getCommentsForFile(photoId);
	}

	/**
	 * Comment on a photo.
	 * 
	 * @param photoId
	 * @param comment
	 * @return True if photo id is found in cache database
	 */
	public boolean addComment(final long photoId, final String comment) {
		boolean r = false;
		// Returns false without contacting the server when the photo is not in the cache. The
		// background task opens its own cache instance instead of sharing mDatabase.
		if (mDatabase.get(photoId) != null) {
			new AsyncTask<Void, Void, Integer>() {
				protected Integer doInBackground(Void... arg0) {
					MetadataDatabaseCache dc = new MetadataDatabaseCache(mContext);
					SLServer server = new SLServer(mContext, false);
					int result = server.commentOnFile(photoId, comment, dc);
					return result;
				}

				protected void onPostExecute(Integer r) {
					switch (r) {
					case 200:
						refreshMetadata();
						break;
					case 902:
					case 903:
						Toast.makeText(mContext,
								mContext.getString(R.string.inadequate_internet_connection),
								Toast.LENGTH_LONG).show();
						break;
					default:
						Toast.makeText(mContext,
								String.format(mContext.getString(R.string.unable_to_connect_server_failed), r),
								Toast.LENGTH_LONG).show();
						break;
					}
				}

			}.execute();
			r = true;
		}
		return r;
	}

	/**
	 * Any error while reading the user name falls back to the fixed placeholder rather than
	 * failing, so preference keys built from it always have a value.
	 */
	private String getMyUserName() {
		String s = "UnknownUserName";
		try {
			s = mDatabase.getUserName(mDatabase.getMyUserId());
		} catch (Exception e) {
		}
		return s;
	}

	/**
	 * Clear all notifications and notify listeners
	 */
	public void clearNotifications() {
		if (!mNotifications.isEmpty()) {
			doClearNotifications();
			fireNotificationsChanged();
		}
	}

	private void doClearNotifications() {
		mNotifications.clear();
		mFileNotesByJobId.clear();
		mCommentNotesByFileId.clear();
	}

	/**
	 * Get count of notifications, which include comments and images added to stories.
	 * 
	 * @return Notification count
	 */
	public int getNotificationCount() {
		return mNotifications.size();
	}

	/**
	 * Count notifications that have events newer than the last reset and are not yet seen.
	 * 
	 * @return New notification count
	 */
	public int getNewNotificationCount() {
		Log.v(NOTIF_TAG, "getNewNotificationCount fileId=" + mNewNotifLastFileId + " commentId="
				+ mNewNotifLastCommentId);
		int count = 0;
		for (AppNotif n : mNotifications) {
			// Photo notifications are compared with the file id mark and comment notifications
			// with the comment id mark, since the two id ranges are separate.
			int newerCount = n.getType() == AppNotif.Type.PHOTOS_ADDED ? n.countSince(mNewNotifLastFileId) : n
					.countSince(mNewNotifLastCommentId);
			if (newerCount != 0 && !n.isSeen())
				count++;
		}
		return count;
	}

	/**
	 * Reset number of new notifications.
	 */
	public void resetNewNotificationCount() {
		// Moves the new-notification marks up to the newest ids processed so far; they never move
		// backwards.
		if (mPrevLastFileId > mNewNotifLastFileId || mPrevLastCommentId > mNewNotifLastCommentId) {
			mNewNotifLastFileId = mPrevLastFileId;
			mNewNotifLastCommentId = mPrevLastCommentId;
			SharedPreferences.Editor editor = mPrefs.edit();
			editor.putLong(PREF_NEW_NOTIF_LAST_FILE_ID + getMyUserName(), mNewNotifLastFileId);
			editor.putLong(PREF_NEW_NOTIF_LAST_COMMENT_ID + getMyUserName(), mNewNotifLastCommentId);
			editor.commit();
			Log.v(NOTIF_TAG, "Storing pref lastFileId=" + mNewNotifLastFileId);
			Log.v(NOTIF_TAG, "Storing pref lastCommentId=" + mNewNotifLastCommentId);
		}
	}

	/**
	 * Get notification by index
	 * 
	 * @param index
	 * @return Notification object
	 */
	public AppNotif getNotification(int index) {
		return mNotifications.get(index);
	}

	/**
	 * Set a notification seen, both in the object and in the cache database.
	 * 
	 * @param n
	 */
	public void setNotificationSeen(AppNotif n) {
		n.setSeen();
		if (n.getType() == AppNotif.Type.COMMENTS_ADDED) {
			mDatabase.markCommentNotification(n.getStoryId(), n.getFileId(), n.getCommentId(),
					MetadataDatabaseCache.Mark.SEEN);
		} else {
			mDatabase.markFileEntryNotification(n.getStoryId(), n.getFileId(), MetadataDatabaseCache.Mark.SEEN);
		}
	}

	/**
	 * Remove a notification from the list and mark it as dismissed in the cache database. Causes the notification list
	 * to refresh and change size.
	 * 
	 * @param position
	 */
	public void setNotificationDismissed(int position) {
		AppNotif n = getNotification(position);
		setNotificationDismissed(n);
	}

	/**
	 * Same as overloaded method with position
	 * 
	 * @param n
	 */
	public void setNotificationDismissed(AppNotif n) {
		if (n.getType() == AppNotif.Type.COMMENTS_ADDED) {
			mDatabase.markCommentNotification(n.getStoryId(), n.getFileId(), n.getCommentId(),
					MetadataDatabaseCache.Mark.DISMISSED);
			// Map removals use the same keys as updateNotifications (file id for comments, story
			// id for photos), so a later event creates a new notification instead of updating a
			// dismissed one.
			mCommentNotesByFileId.remove(n.getFileId());
		} else {
			mDatabase.markFileEntryNotification(n.getStoryId(), n.getFileId(), MetadataDatabaseCache.Mark.DISMISSED);
			mFileNotesByJobId.remove(n.getStoryId());
		}
		mNotifications.remove(n);
		fireNotificationsChanged();
	}

	/**
	 * Builds the notification list step by step from events newer than mPrevLastFileId and
	 * mPrevLastCommentId. When the dirty flag is set, everything is cleared and both marks drop to
	 * 0, so all events are read again.
	 */
	protected void updateNotifications(boolean notificationsAreDirty) {
		if (notificationsAreDirty) {
			doClearNotifications();
			mPrevLastFileId = 0;
			mPrevLastCommentId = 0;
		}

		// Fetch file and comment events newer than those already processed
		MetadataDatabaseCache.NotificationEvents events = mDatabase.getNotificationEventsAfter(mPrevLastFileId,
				mPrevLastCommentId);

		// Runs before the empty check so the native counters are reset on every metadata update
		// while the app is in front, even when there are no new events.
		if (SLActivity.isLastActivityRunning()) {
			// Reset statistics for native notifications while the app is in the foreground
			resetNativeNotifNumbers();
		}

		if (events.mFileEvents.isEmpty() && events.mCommentEvents.isEmpty())
			return;

		// The marks only move forward, so an event batch with a lower max never causes old events
		// to be read again.
		mPrevLastFileId = Math.max(mPrevLastFileId, events.mMaxFileId);
		for (MetadataDatabaseCache.FileEntryNotificationEvent e : events.mFileEvents) {
			// Photo notifications are grouped one per story and comment notifications one per
			// file. These maps must stay in step with mNotifications, so every removal below also
			// removes the map entry.
			AppNotif n = mFileNotesByJobId.get(e.getJobId());
			if (n == null) {
				n = new AppNotif(AppNotif.Type.PHOTOS_ADDED, e.getJobId());
				mNotifications.add(n);
				mFileNotesByJobId.put(e.getJobId(), n);
			}
			n.updateWith(e);
		}

		mPrevLastCommentId = Math.max(mPrevLastCommentId, events.mMaxCommentId);
		for (MetadataDatabaseCache.CommentNotificationEvent e : events.mCommentEvents) {
			AppNotif n = mCommentNotesByFileId.get(e.getFileId());
			if (n == null) {
				n = new AppNotif(AppNotif.Type.COMMENTS_ADDED, e.getJobId(), e.getFileId());
				mNotifications.add(n);
				mCommentNotesByFileId.put(e.getFileId(), n);
			}
			n.updateWith(e);
		}

		// Drop notifications belonging to newly added stories
		for (long storyId : mDatabase.getNewStories()) {
			for (Iterator<AppNotif> it = mNotifications.iterator(); it.hasNext();) {
				AppNotif n = it.next();
				if (n.getStoryId() == storyId) {
					if (n.getType() == AppNotif.Type.COMMENTS_ADDED) {
						mDatabase.markCommentNotification(n.getStoryId(), n.getFileId(), n.getCommentId(),
								MetadataDatabaseCache.Mark.DISMISSED);
						mCommentNotesByFileId.remove(n.getFileId());
					} else {
						mDatabase.markFileEntryNotification(n.getStoryId(), n.getFileId(),
								MetadataDatabaseCache.Mark.DISMISSED);
						mFileNotesByJobId.remove(n.getStoryId());
					}
					// The iterator's remove is needed here; removing through the list inside this
					// loop would throw ConcurrentModificationException.
					it.remove();
				}
			}
		}
		// Cleared after processing so the same stories are not pruned again on the next update.
		mDatabase.clearNewStories();

		Collections.sort(mNotifications, new Comparator<AppNotif>() {

			@Override
			public int compare(AppNotif lhs, AppNotif rhs) {
				// Newest first; the subtraction result is mapped to -1, 0 or 1 rather than cast to
				// int, so large timestamp gaps cannot overflow the sign. Equal timestamps fall
				// back to hashCode so distinct notifications rarely compare equal.
				long timeDiff = rhs.getTimestamp() - lhs.getTimestamp();
				return timeDiff < 0 ? -1 : timeDiff > 0 ? 1 : Integer.valueOf(lhs.hashCode()).compareTo(
						rhs.hashCode());
			}
		});

		fireNotificationsChanged();
	}

	/**
	 * Determines whether a photo can be kept
	 * 
	 * @param storyId
	 * @param photoId
	 * @return True if no file with the photo's checksum is found in the cache database
	 */
	public boolean canKeep(long storyId, long photoId) {
		// Fails with an exception if the photo id is not in the cache.
		return !mDatabase.hasFile(mDatabase.get(photoId).getChecksum());
	}

	/**
	 * Decides if the photo can be deleted, either because the story or the photo is owned by the current user
	 * 
	 * @param storyId
	 * @param photoId
	 * @return True if current story or photo is owned by current user
	 */
	public boolean canDelete(long storyId, long photoId) {
		// True when the story is the user's; only otherwise is the photo's own owner checked.
		return getStory(storyId).isMine() ? true : mDatabase.get(photoId).isMine();
	}

	/**
	 * Keep a single photo
	 * 
	 * @param photoId
	 * @param callingContext
	 */
	public void keepPhoto(long photoId, Context callingContext) {
		long storyId = mDatabase.get(photoId).getInternalJobId();
		keepPhotos(storyId, new long[] { photoId }, callingContext);
		Log.v(TAG, "keepPhoto photoId=" + photoId);
	}

	/**
	 * Delete a photo from a story
	 * 
	 * @param storyId
	 * @param photoId
	 * @param sl listener for delete result
	 */
	public void deletePhoto(long storyId, long photoId, StoryListener sl) {
		Intent i = new Intent(mContext, SLClientService.class);
		i.putExtra("Action", SLClientBase.Action.DELETE_FILE_FROM_STORY);
		i.putExtra("story_id", storyId);
		i.putExtra("fileid", photoId);
		mStoryListenerMap.put("no.zenvefen.telenor.SLClientService.FILE_DELETED_FROM_STORY", storyId, sl);
		mContext.startService(i);
		refreshMetadata();
		Log.v(TAG, "deletePhoto photoId=" + photoId);
	}

	/**
	 * Set password to story locally and on server
	 * 
	 * @param storyId
	 * @param passStr
	 * @param sl listener for set result
	 */
	public void setPassword(final long storyId, final String passStr, final StoryListener sl) {
		mDatabase.setStoryPassword(storyId, passStr);
		new AsyncTask<Void, Void, Integer>() {
			protected Integer doInBackground(Void... arg0) {
				MetadataDatabaseCache cacheDB = new MetadataDatabaseCache(mContext);
				String jobuid = cacheDB.getJobUid(storyId);
				SLServer server = new SLServer(mContext, false);
				return server.changeStoryPassword(jobuid, passStr);
			}

			protected void onPostExecute(Integer r) {
				switch (r) {
				case 200:
					// On success the listener waits for the next metadata update, as with the
					// service results in the receiver.
					mStoryListenersDone.push(sl);
					refreshMetadata();
					break;
				case 902:
				case 903:
					sl.onDone(false, mContext.getString(R.string.inadequate_internet_connection));
					break;
				default:
					sl.onDone(false,
							String.format(mContext.getString(R.string.unable_to_connect_server_failed), r));
					break;
				}
			}

		}.execute();
		Log.v(TAG, "setPassword storyId=" + storyId);
	}

	/**
	 * Store password to story on server
	 * 
	 * @param storyId
	 * @param passStr
	 * @param sl listener for set result
	 */
	public void storePassword(long storyId, String passStr, StoryListener sl) {
		mDatabase.setStoryPassword(storyId, passStr);
		Intent i = new Intent(mContext, SLClientService.class);
		i.putExtra("Action", SLClientBase.Action.CACHE_PASSWORD_ON_STORY);
		i.putExtra("jobid", mDatabase.getJobUid(storyId));
		i.putExtra("password", passStr);
		mStoryListenerMap.put("no.zenvefen.telenor.SLClientService.PASSWORD_STORED", storyId, sl);
		mContext.startService(i);
		refreshMetadata();
		Log.v(TAG, "storePassword storyId=" + storyId);
	}

	/**
	 * Asks SLClientService to update the metadata
	 */
	public void refreshMetadata() {
		Intent i = new Intent(mContext, SLClientService.class);
		i.putExtra("Action", SLClientBase.Action.UPDATE_METADATA);
		mContext.startService(i);
	}

	public void addMetadataRefreshListener(MetadataRefresListener l) {
		mMetadataRefresListeners.add(l);
	}

	public void removeMetadataRefreshListener(MetadataRefresListener l) {
		mMetadataRefresListeners.remove(l);
	}

	protected void updateMetadataRefresh() {
		for (MetadataRefresListener l : mMetadataRefresListeners) {
			l.metadataRefreshed();
		}
	}

	public boolean hasRunSwipeTutorial() {
		Log.v(TAG, "hasRunSwipeTutorial");
		return mPrefs.getBoolean("hasRunSwipeTutorialFor" + getMyUserName(), false);
	}

	/**
	 * Stores whether the swipe tutorial has been run, as a service option and a flag in Shared Preferences
	 * 
	 * @param b
	 */
	public void setHasRunSwipeTutorial(boolean b) {
		Log.v(TAG, "setHasRunSwipeTutorial b=" + b);
		// Stored as seconds since the epoch when set, or "0" when cleared.
		String s = b ? String.valueOf(System.currentTimeMillis() / 1000) : "0";
		SLClientService.setOption(mContext, "swipe_tutorial_run", s);
		cacheHasRunSwipeTutorial(b);
	}

	/**
	 * Stores the swipe tutorial flag in Shared Preferences.
	 * 
	 * @param b
	 */
	public void cacheHasRunSwipeTutorial(boolean b) {
		SharedPreferences.Editor editor = mPrefs.edit();
		editor.putBoolean("hasRunSwipeTutorialFor" + getMyUserName(), b); 
		editor.commit();
	}

	public void setWishToShareOpenedStory(boolean b) {
		mWishToShare = b;
	}

	public boolean wishToShareOpenedStory() {
		return mWishToShare;
	}

	/**
	 * Handles a wrong password error on a story by clearing the cached password, unless the story is the user's own.
	 * 
	 * @param jobUid
	 */
	public void handleWrongPasswordOn(String jobUid, SLServer server) {
		long jobId = mDatabase.getJobId(jobUid);
		// A negative id from getJobId is treated as an unknown story.
		if (jobId >= 0) {
			Story s = getStory(jobId);
			if (s == null) {
				Log.e(TAG, "handleWrongPasswordOn can't get story with id: " + jobId + ", uid=" + jobUid);
			} else {
				if (s.isMine()) {
					Log.e(TAG, "handleWrongPasswordOn on my own story?? uid=" + jobUid);
				} else {
					/* Null clears the password string */
					cachePassword(jobUid, null, server);
				}
			}
		} else {
			Log.e(TAG, "handleWrongPasswordOn unknown job: " + jobUid);
		}
		return;
	}

	/**
	 * Caches a story password on the server and in the local database. A null password clears it.
	 * 
	 * @param jobuid
	 * @param password
	 */
	protected void cachePassword(String jobuid, String password, SLServer server) {
		// The server gets "" for a null password, while the local cache gets the null itself.
		int code = server.cacheStoryPassword(jobuid, password == null ? "" : password);
		mDatabase.setStoryPassword(jobuid, password);
		Log.v(TAG, "Storing of password for " + jobuid + " returned " + code);
		refreshMetadata();
	}

	/**
	 * Event listener interface for list of stories' notifications to be shown
	 * 
	 * 
	 */
	public interface NotificationListener {
		void notificationsChanged();
	}

	/**
	 * Event listener interface that is notified when metadata refresh has completed
	 * 
	 * 
	 */
	public interface MetadataRefresListener {
		void metadataRefreshed();
	}

	/**
	 * Event listener for story transactions triggered by user actions
	 * 
	 * 
	 */
	public interface StoryListener {
		void onDone(boolean success, String message);
	}

	/**
	 * Maps a result action and a story id to the listeners waiting for that result
	 */
	class StoryListenerMap extends HashMap<String, HashMap<Long, ArrayList<StoryListener>>> {
		/**
		 * Adds to a list, so several listeners may wait on the same action and story id, and all
		 * of them are called when the result arrives.
		 */
		@SuppressLint("UseSparseArrays")
		public void put(String returnAction, long storyId, StoryListener sl) {
			HashMap<Long, ArrayList<StoryListener>> idMap = get(returnAction);
			if (idMap == null) {
				idMap = new HashMap<Long, ArrayList<StoryListener>>();
				put(returnAction, idMap);
			}
			ArrayList<StoryListener> listeners = idMap.get(storyId);
			if (listeners == null) {
				listeners = new ArrayList<StoryListener>();
				idMap.put(storyId, listeners);
			}
			listeners.add(sl);
		}
	}

	/**
	 * This class represents a notification on a story, either for photos added to the story or for comments added to
	 * one of its photos. It keeps counting as later events are added.
	 * 
	 * 
	 */
	public static class AppNotif {
		public enum Type {
			COMMENTS_ADDED, PHOTOS_ADDED
		}

		private long mStoryId;
		private long mFileId;
		private Type mType;
		private String mText = "Default text";
		private long mTimestamp;
		private Set<Long> mUsers = new HashSet<Long>();
		private LinkedList<Long> mLastUsers = new LinkedList<Long>();
		private ArrayList<Long> mIds = new ArrayList<Long>();
		private boolean mSeenExactlyAll;
		private long mLastSeenId;
		private long mLastRowId;
		private long mPrevLastSeenId;
		public static final int MAX_LAST_USERS = 4;

		public AppNotif(AppNotif.Type type, long jobId, long fileId) {
			mType = type;
			mStoryId = jobId;
			mFileId = fileId;
		}

		public AppNotif(AppNotif.Type type, long jobId) {
			this(type, jobId, 0);
		}

		public Type getType() {
			return mType;
		}

		public long getStoryId() {
			return mStoryId;
		}

		public String getText() {
			return mText;
		}

		public int userCount() {
			return mUsers.size();
		}

		public int lastUsersCount() {
			return mLastUsers.size();
		}

		public long lastUserAtIndex(int i) {
			return mLastUsers.get(i);
		}

		public long getTimestamp() {
			return mTimestamp;
		}

		public long getFileId() {
			return mFileId;
		}

		public int displayCount() {
			return mIds.size();
		}

		public boolean isSeen() {
			// Seen means the stored last-seen id has reached the newest row id of this
			// notification; for photos that is a file id, for comments a comment id.
			return mLastSeenId >= mLastRowId;
		}

		public long getCommentId() {
			return mLastRowId;
		}

		public void updateWith(MetadataDatabaseCache.FileEntryNotificationEvent e) {
			mTimestamp = e.getTimestamp();
			mFileId = e.getFileId();
			// For photo notifications the row id is the file id, so isSeen and countSince compare
			// file ids.
			mLastRowId = mFileId;
			mLastSeenId = e.getLastSeenFileId();
			mPrevLastSeenId = e.getPrevLastSeenFileId();
			updateDisplayCount(mLastRowId);
			userAdded(e.getUserId());
		}

		public void updateWith(MetadataDatabaseCache.CommentNotificationEvent e) {
			mTimestamp = e.getTimestamp();
			mLastRowId = e.getCommentId();
			mLastSeenId = e.getLastSeenCommentId();
			mPrevLastSeenId = e.getPrevLastSeenCommentId();
			updateDisplayCount(mLastRowId);
			userAdded(e.getUserId());
		}

		public void setTimestamp(long timestamp) {
			if (timestamp > mTimestamp)
				mTimestamp = timestamp;
		}

		private void userAdded(long userId) {
			mUsers.add(userId);
			// Removing before addFirst keeps each user once, ordered most recent first; at most
			// MAX_LAST_USERS (4) are kept, so a fifth distinct user drops the oldest.
			mLastUsers.remove(userId);
			mLastUsers.addFirst(userId);
			if (mLastUsers.size() > MAX_LAST_USERS)
				mLastUsers.removeLast();
		}

		/**
		 * Add an event's id to calculate a display count for the notification. Clears the count if a new event follows
		 * a state where exactly all events were seen.
		 * 
		 * @param id
		 */
		private void updateDisplayCount(long id) {
			// Counts only since the last reset: an event whose id is above mLastSeenId, arriving
			// after everything was seen exactly, clears ids and users so the count starts over.
			// Example: seen up to 10, then 11 arrives, so the count restarts at 1 instead of
			// growing from the old total.
			if (mLastRowId > mPrevLastSeenId && mLastRowId <= mLastSeenId) {
				// Only an exact match sets the flag; being seen past this row does not, so a later
				// unseen event will not trigger a reset in that case.
				if (mLastRowId == mLastSeenId)
					mSeenExactlyAll = true;
			} else if (mLastRowId > mLastSeenId && mSeenExactlyAll) {
				mIds.clear();
				mSeenExactlyAll = false;
				mUsers.clear();
				mLastUsers.clear();
			}

			// Every update adds its id, including the one that caused a reset, so after a reset
			// displayCount() is at least 1.
			mIds.add(id);
		}

		/**
		 * Moves the seen mark only forward, keeping the previous mark so updateDisplayCount can
		 * tell events seen in this round from older ones.
		 */
		public void setSeen() {
			if (mLastSeenId < mLastRowId) {
				mPrevLastSeenId = mLastSeenId;
				mLastSeenId = mLastRowId;
				mSeenExactlyAll = true;
			}
		}

		/**
		 * Counts how many of the notification's events have ids later than the specified one
		 * 
		 * @param thresholdId Some database id, currently either file id or comment id
		 * @return Positive number if notification has new events
		 */
		public int countSince(long thresholdId) {
			// Strictly greater: an id equal to the threshold is treated as already counted.
			// Example: ids [5, 8, 12] with threshold 8 give 1.
			int count = 0;
			for (Long id : mIds)
				if (id > thresholdId)
					count++;
			return count;
		}
	}
}
