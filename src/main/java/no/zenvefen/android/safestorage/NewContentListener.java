package no.zenvefen.android.safestorage;

import android.app.Service;
import android.content.ContentUris;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Video;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

/**
 * NewContentListener is a daemon that runs in the background of the application and listens for
 * changes to the local media store to determine when an image or video is captured or downloaded. When an image
 * or video is captured (or downloaded), this daemon will start the intent for the autoupload of the specific image.
 */
public class NewContentListener extends Service {

	private static final String ID_STORAGE_FILE = "IdStorage";

	private static final String TAG = "NewContentListener";

	private SharedPreferences mIdStorage;
	private SharedPreferences.Editor mIdStorageEdit;
	private Intent mReviveIntent;

	private VideoContentObserver mVideoObserver;
	private ImageContentObserver mImageObserver;

	private Handler mHandler;

	private volatile Looper mServiceLooper;

	/**
	 * Detects newly added videos, but only reports one once its DURATION column has been filled
	 * in.
	 */
	private class VideoContentObserver extends NewContentObserver {

		private int mLastFailedDurationId = -1;

		public VideoContentObserver(Handler handler) {
			super(handler, "LastVideoId");
		}

		@Override
		public int getNewContentId() {

			int id = -1;

			String projection[] = {Video.Media._ID, Video.Media.DURATION};

			Cursor cursor = null;

			try {
				cursor = getContentResolver().query(Video.Media.EXTERNAL_CONTENT_URI, projection, null, null, Video.Media._ID + " DESC");
			} catch (Exception e) {
				Crashlytics.logException(e);
				return -1;
			}

			Log.d(TAG, "VideoContentObserver: getNewVideoId on " + toString());

			if (cursor == null) {
				Log.d(TAG, "VideoContentObserver: getId->cursor == null");
			} else if (!cursor.moveToFirst()) {
				cursor.close();
				mMaxId = 0;
			} else {
				int latestid = cursor.getInt(cursor.getColumnIndex(Video.Media._ID));
				Log.d(TAG, "VideoContentObserver: latestid=" + latestid + " prev max id is " + mMaxId);

				String durationString = cursor.getString(cursor.getColumnIndex(Video.Media.DURATION));

				Log.d(TAG, "VideoContentObserver: duration is " + durationString);

				cursor.close();

				/*
				 * Check that this is really a new video and not due to the observer being fired due
				 * to some other column change in the media database.
				 * 
				 * If a video has duration = null, the MediaScannerService may be running and we should wait for this to finish
				 * before proceeding.
				 */
				boolean newId = durationString != null && latestid == mMaxId && mLastFailedDurationId == latestid;

				if (newId) {
					Log.d(TAG, "VideoContentObserver: " + latestid + " had previously duration = null but is now ok with duration = " + durationString);
				}

				/*
				 * Handle the case in which max id has been reset to an
				 * earlier value, typically due to deletion of the most
				 * recent video.
				 *
				 * Important: We should NOT do this if the most recent video
				 * had previously been processed, had null duration but is now ok.
				 * If this is the case, newId == true (see comments above).
				 */
				if (!newId && latestid <= mMaxId) {
					Log.d(TAG, "VideoContentObserver: resetting mMaxId to " + latestid);
					mMaxId = latestid;
					return -1;
				} else {
					mMaxId = latestid;
				}

				// A null duration holds the video back: mMaxId already advanced, so only the newId
				// path above can release it on a later change.
				if (durationString == null) {
					Log.d(TAG, "VideoContentObserver: duration was null");
					mLastFailedDurationId = latestid;
					return -1;
				} else {
					mLastFailedDurationId = -1;
					id = mMaxId;
				}

			}
			return id;
		}

		@Override
		protected void handleFileChange(int id) {

			Log.d(TAG, "VideoContentObserver: processing id=" + id);

			String projection[] = {Video.Media._ID, Video.Media.DATA, Video.Media.DISPLAY_NAME, Video.Media.MIME_TYPE, Video.Media.SIZE, Video.Media.MINI_THUMB_MAGIC};
			Uri video = ContentUris.withAppendedId(Video.Media.EXTERNAL_CONTENT_URI, id);
			Cursor cursor = getContentResolver().query(video, projection, null, null, null);

			if (cursor==null) {
				Log.d(TAG, "VideoContentObserver: onChange->cursor == null");
			} else if (!cursor.moveToFirst()) {
				Log.d(TAG, "VideoContentObserver: cursor had no rows");
				cursor.close();
			} else {
				Log.d(TAG, "VideoContentObserver: cursor OK");
				String data = cursor.getString(cursor.getColumnIndex(Video.Media.DATA));
				Log.d(TAG, "VideoContentObserver: data is " + data);
				if (data.indexOf("DCIM") == -1) {
					Log.d(TAG, "VideoContentObserver: New file is not in DCIM folder" + data);
				}
				sendUploadOrder(data, "no.zenvefen.telenor.SLUploader.UPLOAD_VIDEO");
				cursor.close();
				Log.d(TAG, "VideoContentObserver: handleFileChange done.");
			}
		}


	}

	/**
	 * Same scheme as the video observer, using ORIENTATION as the sign that the image row is
	 * complete.
	 */
	private class ImageContentObserver extends NewContentObserver {

		private int mLastFailedOrientationId = -1;

		public ImageContentObserver(Handler handler) {
			super(handler, "LastCameraId");
		}

		@Override
		protected int getNewContentId() {

			int id = -1;

			String projection[] = {Images.Media._ID, Images.Media.ORIENTATION};

			Cursor cursor = null;

			try {
				cursor = getContentResolver().query(Images.Media.EXTERNAL_CONTENT_URI,
						projection, null, null, Images.Media._ID + " DESC");
			} catch (Exception e) {
				Crashlytics.logException(e);
				return -1;
			}

			Log.d(TAG, "CameraContentObserver: getNewImageId on " + toString());

			if (cursor == null) {
				Log.d(TAG, "CameraContentObserver: getId->cursor == null");
			} else if (!cursor.moveToFirst()) {
				cursor.close();
				mMaxId = 0;
			} else {
				int latestid = cursor.getInt(cursor.getColumnIndex(Images.Media._ID));
				Log.d(TAG, "CameraContentObserver: latestid=" + latestid + " prev max id is " + mMaxId);

				String orientationString = cursor.getString(cursor.getColumnIndex(Images.Media.ORIENTATION));

				cursor.close();

				/*
				 * Check that this is really a new image and not due to the observer being fired due
				 * to some other column change in the media database.
				 * 
				 * If an image has ORIENTATION = null, the MediaScannerService may be running and we should wait for this to finish
				 * before proceeding.
				 */
				boolean newId = orientationString != null && latestid == mMaxId && mLastFailedOrientationId == latestid;

				if (newId) {
					Log.d(TAG, "CameraContentObserver: " + latestid + " had previously orientation = null but is now ok with orientation = " + orientationString);
				}

				/*
				 * Handle the case in which max id has been reset to an
				 * earlier value, typically due to deletion of the most
				 * recent image.
				 *
				 * Important: We should NOT do this if the most recent image
				 * had previously been processed, had null orientation but is now ok.
				 * If this is the case, newId == true (see comments above).
				 */
				if (!newId && latestid <= mMaxId) {
					Log.d(TAG, "CameraContentObserver: resetting mMaxId to " + latestid);
					mMaxId = latestid;
					return -1;
				} else {
					mMaxId = latestid;
				}

				if (orientationString == null) {
					Log.d(TAG, "CameraContentObserver: orientation == null");
					mLastFailedOrientationId = latestid;
					return -1;
				} else {
					mLastFailedOrientationId = -1;
					id = mMaxId;
				}
			}
			return id;
		}

		@Override
		protected void handleFileChange(int id) {

			Log.d(TAG, "CameraContentObserver: processing id=" + id);

			String projection[] = { Images.Media._ID, Images.Media.DATA, Images.Media.DISPLAY_NAME, Images.Media.MIME_TYPE, Images.Media.SIZE, Images.Media.MINI_THUMB_MAGIC };

			Uri image = ContentUris.withAppendedId(Images.Media.EXTERNAL_CONTENT_URI, id);
			Cursor cursor = getContentResolver().query(image, projection, null, null, null);

			if (cursor == null) {
				Log.d(TAG, "CameraContentObserver: onChange->cursor == null");
			} else if (!cursor.moveToFirst()) {
				Log.d(TAG, "CameraContentObserver: cursor had no rows");
				cursor.close();
			} else {
				Log.d(TAG, "CameraContentObserver: cursor OK");
				String data = cursor.getString(cursor.getColumnIndex(Images.Media.DATA));
				Log.d(TAG, "CameraContentObserver: data is " + data);
				if (data.indexOf("DCIM") == -1) {
					Log.d(TAG, "CameraContentObserver: New file is not in DCIM folder" + data);
				}
				sendUploadOrder(data, "no.zenvefen.telenor.SLUploader.UPLOAD_IMAGE");
				cursor.close();
				Log.d(TAG, "CameraContentObserver: handleFileChange done.");
			}
		}
	}

	/**
	 * Tracks the highest media id seen and persists the last processed id under mStoreKey so
	 * uploads resume across restarts.
	 */
	private abstract class NewContentObserver extends ContentObserver {

		private String mStoreKey;

		protected int mMaxId = -1;

		public NewContentObserver(Handler handler, String idStoreKey) {
			super(handler);
			mStoreKey = idStoreKey;
			// A stored id from an earlier run seeds the maximum; -1 means none was stored.
			mMaxId = mIdStorage.getInt(mStoreKey, -1);

			/*
			 * Possible that MediaStore needs time after creation of a file
			 * before registration. We need to watch for this one.
			 */
			if (mMaxId < 0) {
				getNewContentId();
				/*
				 * Wait until we have initialized mMaxId
				 */
				while (mMaxId < 0) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					getNewContentId();
				}
			}
		}

		@Override
		public void onChange(boolean selfChange) {
			handleFileChange();
		}

		/**
		 * Synchronized because onChange and posted runnables can both call it; every caller shown
		 * runs on the service handler thread.
		 */
		protected synchronized void handleFileChange() {
			int id = getNewContentId();

			if (id == -1)
				return;

			int lastId = mIdStorage.getInt(mStoreKey, -1);

			// Catches up on gaps, e.g. lastId 40 and id 43 processes 41, 42 and 43; ids that no
			// longer exist produce an empty cursor and are skipped.
			if (lastId < id && lastId > -1) {
				/*
				 * Some ids may have been missed: process all
				 * that are larger than lastId.
				 */
				for (int i = lastId + 1; i <= id; i++) {
					handleFileChange(i);
				}
			} else {
				handleFileChange(id);				
			}

			// Only the newest id is stored, so an id held back for missing metadata is never
			// retried by the catch-up loop later.
			mIdStorageEdit.putInt(mStoreKey, id);
			mIdStorageEdit.commit();
		}

		protected abstract int getNewContentId();
		protected abstract void handleFileChange(int id);

	}

	private void sendUploadOrder(String pPath, String pIntent) {
		Log.v(TAG, "Sending upload order for " + pPath );
		SLApplication slapplication = (SLApplication) getApplication();

		String jobId = slapplication.getDefaultJobId();


		// A null default job id means no user is logged in, and the file is dropped rather than
		// queued.
		if (jobId  != null) {
			SLUploader.autoUpload(NewContentListener.this, jobId, slapplication.getAutoUploadFolderPreference(), pPath, pIntent);
			Log.v(TAG, "Upload intent sendt for " + pPath );
		} else {
			Log.v(TAG, "Upload intent not sendt for " + pPath + ". Not logged in." );
		}	

	}

	@Override
	public void onCreate() {
		super.onCreate();

		mIdStorage = getSharedPreferences(ID_STORAGE_FILE, MODE_PRIVATE);
		mIdStorageEdit = mIdStorage.edit();

		// Observers and their callbacks run on this background thread so media queries and the
		// constructor's wait loop stay off the main thread.
		HandlerThread thread = new HandlerThread("ServiceStartArguments",
				Process.THREAD_PRIORITY_BACKGROUND);
		thread.start();

		// Get the HandlerThread's Looper and use it for our Handler 
		mServiceLooper = thread.getLooper();
		mHandler  = new Handler(mServiceLooper);

		mReviveIntent = new Intent("no.zenvefen.telenor.NewContentListener.REVIVE_ME");

		/*
		 * Make sure the following is posted to the same thread as the one handling the service
		 */
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				Log.v(TAG, "Registering Image Observer");
				mImageObserver = new ImageContentObserver(mHandler);
				getContentResolver().registerContentObserver(Images.Media.EXTERNAL_CONTENT_URI, true, mImageObserver);
				Log.v(TAG, "Registering Image Observer done");
				// Runs once at start to pick up anything added while the service was not running.
				mImageObserver.handleFileChange();

				Log.v(TAG, "Registering Video Observer");
				mVideoObserver = new VideoContentObserver(mHandler);
				getContentResolver().registerContentObserver(Video.Media.EXTERNAL_CONTENT_URI, true, mVideoObserver);
				Log.v(TAG, "Registering Video Observer done");
				mVideoObserver.handleFileChange();
			}
		});

	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(TAG, "Started " + startId);
		// The observers are null until the posted setup has run; calls arriving earlier are
		// skipped, and the setup does its own initial scan.
		if (mImageObserver != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mImageObserver.handleFileChange();				
				}
			});
		}
		if (mVideoObserver != null) {
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					mVideoObserver.handleFileChange();				
				}
			});			
		}
		// START_STICKY asks the system to recreate the service after it is killed.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onDestroy() {
		// Broadcast the revive intent before shutting down
		sendBroadcast(mReviveIntent);

		super.onDestroy();

		if (mImageObserver != null)
			getContentResolver().unregisterContentObserver(mImageObserver);
		if (mVideoObserver != null)
			getContentResolver().unregisterContentObserver(mVideoObserver);
		
		// Stops the handler thread; anything still posted to it is dropped.
		mServiceLooper.quit();
	} 


}
