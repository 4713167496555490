/*
 * Queues uploads of local files, media-store items and files already in the account, then sends
 * them to the server one at a time on a background thread. Commands arrive as intents in
 * onStartCommand, which posts them to a handler thread where onHandleIntent adds rows to the
 * shared UploadQueue and then starts or reuses the single UploadThread. That thread loops while
 * shouldRun allows it, takes rows from the queue, checksums local files and passes each row to
 * uploadFile or uploadFromAccount. Those two methods call SLServer, update notifications and send
 * broadcasts about item progress, item results and queue length. The static helpers at the end
 * build the start intents, so callers use the same action names and extra keys that onHandleIntent
 * reads.
 */
package no.zenvefen.android.safestorage;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.comoyo.capture.R;
import com.crashlytics.android.Crashlytics;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

public class SLUploader extends Service  {

	/**
	 * Action of the broadcast sent for each progress or status change of a queue row. It carries
	 * QUEUE_ITEM_NAME, "jobid", QUEUE_ITEM_PROGRESS and QUEUE_ITEM_STATUS, where the status is a
	 * string resource id.
	 */
	static public final String UPDATE_QUEUE_ITEM_STATUS	= "no.zenvefen.telenor.SLUploader.UPDATE_QUEUE_ITEM_STATUS";
	static public final String QUEUE_ITEM_PROGRESS = "no.zenvefen.telenor.SLUploader.QUEUE_ITEM_PROGRESS";
	static public final String QUEUE_ITEM_STATUS = "no.zenvefen.telenor.SLUploader.QUEUE_ITEM_STATUS";
	/**
	 * Broadcast sent when rows are added to the queue. Bulk adds send it once with a null item
	 * name.
	 */
	static public final String UPLOAD_ITEM_ACCEPTED 	= "no.zenvefen.telenor.SLUploader.UPLOAD_ITEM_ACCEPTED";
	/**
	 * Broadcast that carries the current queue size in EXTRA_QUEUE_LENGTH; see
	 * broadcastQueueLength.
	 */
	static public final String AUTO_UPLOAD_QUEUE_LENGTH 	= "no.zenvefen.telenor.SLUploader.AUTO_UPLOAD_QUEUE_LENGTH";
	static public final String EXTRA_QUEUE_LENGTH 		= "no.zenvefen.telenor.SLUploader.EXTRA_QUEUE_LENGTH";
	static public final String EXTRA_RUNNABLE_QUEUE_ITEMS 		= "no.zenvefen.telenor.SLUploader.EXTRA_RUNNABLE_QUEUE_ITEMS";
	static public final String QUEUE_ITEM_NAME 			= "no.zenvefen.telenor.SLUploader.QUEUE_ITEM_NAME";
	/**
	 * Incoming action that only asks for an AUTO_UPLOAD_QUEUE_LENGTH broadcast.
	 */
	static public final String UPLOAD_QUEUE_LENGTH 		= "no.zenvefen.telenor.SLUploader.UPLOAD_QUEUE_LENGTH";

	/**
	 * Command actions read by onHandleIntent. The private ones are reached only through the static
	 * helper methods at the end of the class.
	 */
	static public final String RESET_DATABASE 			= "no.zenvefen.telenor.SLUploader.RESET_DATABASE";
	static public final String UPLOAD_IMAGE 			= "no.zenvefen.telenor.SLUploader.UPLOAD_IMAGE";
	static private final String UPLOAD_IMAGES_FROM_MEDIASTORE 		= "no.zenvefen.telenor.SLUploader.UPLOAD_IMAGES_FROM_MEDIASTORE";
	static private final String UPLOAD_VIDEOS_FROM_MEDIASTORE 		= "no.zenvefen.telenor.SLUploader.UPLOAD_VIDEOS_FROM_MEDIASTORE";
	static private final String UPLOAD_FILE 			= "no.zenvefen.telenor.SLUploader.UPLOAD_FILE";
	static private final String UPLOAD_ALL_VIDEOS 		= "no.zenvefen.telenor.SLUploader.UPLOAD_ALL_VIDEOS";
	static private final String UPLOAD_ALL_IMAGES 		= "no.zenvefen.telenor.SLUploader.UPLOAD_ALL_IMAGES";
	static private final String UPLOAD_ACCOUNT_FILES 		= "no.zenvefen.telenor.SLUploader.UPLOAD_ACCOUNT_FILES";
	static public final String UPLOAD_START 			= "no.zenvefen.telenor.SLUploader.UPLOAD_START";
	static public final String UPLOAD_VIDEO 			= "no.zenvefen.telenor.SLUploader.UPLOAD_VIDEO";
	/**
	 * Sent back to this service by the success notification's tap and delete intents, and it sets
	 * mUploadCounter to zero.
	 */
	static public final String RESET_SUCCESSFUL_UPLOAD_COUNTER 	= "no.zenvefen.telenor.SLUploader.RESET_SUCCESSFUL_UPLOAD_COUNTER";


	/**
	 * Broadcast once per out-of-space streak; mNoMoreSpaceAvailable controls the repeat.
	 */
	static public final String OUT_OF_SPACE 			= "no.zenvefen.telenor.SLUploader.OUT_OF_SPACE";

	/**
	 * Static and shared between the handler thread and the upload thread. It is read and replaced
	 * only inside the synchronized methods shouldRun, uploadThreadIsDead and startThread.
	 */
	private static UploadThread mUploadThread;
	private static final String TAG = "SLUploader";

	private SLServer mServer;
	/**
	 * Zero means not yet assigned. The first upload takes the next SLClientBase.mNotificationId
	 * and reuses it for every later foreground notification of this service instance.
	 */
	private int mUploadingNotificationId = 0;
	private NotificationManager mNotificationManager;
	private UploadQueue mUploadQueue;
	private SLApplication mApplication;
	private volatile Looper mServiceLooper;
	private volatile ServiceHandler mServiceHandler;
	/**
	 * Reread from the application preference at the start of each upload. It gates the foreground
	 * notification, progress updates and the success notification.
	 */
	private boolean mShowUploadNotifications;
	/**
	 * Start id of the latest handled intent. UploadThread passes it to stopSelf when its loop
	 * ends, and stopSelf(int) stops the service only if no newer start has arrived.
	 */
	private int mLastStartId;
	/**
	 * Set by a 413 reply so that OUT_OF_SPACE is broadcast once, and so that UploadThread polls
	 * account information before taking the next row. Any other upload result clears it.
	 */
	private boolean mNoMoreSpaceAvailable = false;
	/**
	 * True only while RESET_DATABASE purges the queue; shouldRun then returns false, so the upload
	 * loop ends.
	 */
	private boolean mReset = false;
	private ComoyoInstrumentation.Helper mInstrumentation;
	/**
	 * Count shown on the success notification through setNumber. It is static, so it survives new
	 * service instances until RESET_SUCCESSFUL_UPLOAD_COUNTER arrives.
	 */
	private static int mUploadCounter = 0;

	/**
	 * Runs on the looper of the HandlerThread made in onCreate, so intents are handled one at a
	 * time, in arrival order, off the main thread.
	 */
	private final class ServiceHandler extends Handler {
		public ServiceHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			// obj and arg1 hold the intent and the start id as packed by onStartCommand.
			onHandleIntent((Intent) msg.obj, msg.arg1);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log.i(TAG, "SLUploader.onCreate");
		mApplication = (SLApplication) this.getApplication();
		mServer = new SLServer(this, true);
		mUploadQueue = new UploadQueue(this);
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mInstrumentation = ((SLApplication) getApplication()).getInstrumentation();

		// thread.start must come before getLooper, which waits until the new thread has prepared
		// its looper; the handler needs that looper to exist.
		HandlerThread thread = new HandlerThread("SLUploader");
		thread.start();
		mServiceLooper = thread.getLooper();
		mServiceHandler = new ServiceHandler(mServiceLooper);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Quitting the looper ends the handler thread, and intents still queued there are dropped.
		mServiceLooper.quit();
		Log.i(TAG, "SLUploader.onDestroy");
	}

	/**
	 * A negative progress only reposts the notification, with no ticker change and no broadcast.
	 * For example, 37 sets the ticker to "37 %" and broadcasts the uploading status with progress
	 * 37.
	 */
	private void updateNotification(NotificationCompat.Builder notifBuilder, String sourcefile, String jobid, int progress) {
		if (progress >= 0) {
			notifBuilder.setTicker("" + progress + " %");
			broadcastQueueItemStatus(sourcefile, jobid, progress, R.string.upload_item_status_uploading);
		}
		if (mShowUploadNotifications) {
			mNotificationManager.notify(mUploadingNotificationId, notifBuilder.build());
		}
	}

	/**
	 * Fixed ids, so each of these notifications replaces its previous copy instead of stacking.
	 */
	private static final int UPLOAD_DONE_NOTIFICATION_ID = 824432091;
	public static final int OUT_OF_SPACE_NOTIFICATION_ID = 824432092;
	private static final int REMOTE_LOGOUT_NOTIFICATION_ID = 824432093;
	/**
	 * Does nothing if canUploadFile refuses, so the row stays queued unchanged. The first server
	 * call passes no stream. If it answers 201 the upload counts as done without sending bytes;
	 * otherwise the file is streamed in a second call. 201 marks the row processed, 413 leaves it
	 * queued, and any other code goes through job.setFailed.
	 */
	private void uploadFile(final UploadQueue.QueueRow job, final File file) {
		// Non-success placeholder; the first server call overwrites it.
		int retCode = 600;
		FileInputStream in = null;
		String failedMessage = null;
		if (canUploadFile(job)) {
			// Rows of the old type come from the bulk media scans. They are skipped when the
			// metadata cache already holds their checksum, and are then marked processed and
			// reported as rejected.
			if (job.getUploadType() == UploadQueue.UPLOAD_TYPE_OLD) {
				MetadataDatabaseCache mdc = new MetadataDatabaseCache(this);
				if (mdc.hasFile(job.getChecksum())) {
					job.setProcessed();
					this.broadcastQueueItemStatus(job.getSourceFile(), job.getJobId(), 0, R.string.upload_item_rejected);
					Log.i(TAG, "Skipped file: " + job.getSourceFile());
					return;
				}
			} else if (job.getUploadType() == UploadQueue.UPLOAD_TYPE_MANUAL) {
				// Manual rows pass false to setBackground; every other type here passes true.
				mServer.setBackground(false);
			} else {
				mServer.setBackground(true);
			}

			String folder = job.getFolder();
			final String sourcefile = job.getSourceFile();
			String targetfile;

			// Joins folder and file name with exactly one slash. For example, "/Photos" and
			// "/Photos/" both give "/Photos/a.jpg" for a source ".../a.jpg".
			if (folder.endsWith("/")) {
				targetfile = folder + SLFile.getFileName(sourcefile);
			} else {
				targetfile = folder + "/" + SLFile.getFileName(sourcefile);
			}

			if (mUploadingNotificationId == 0) {
				mUploadingNotificationId = ++SLClientBase.mNotificationId;
			}

			String title = getResources().getString(R.string.notification_uploading_title);
			title = String.format(title, file.getName());

			mShowUploadNotifications = mApplication.showUploadNotifications();
			final NotificationCompat.Builder inputNotifBuilder = SLClientBase.createTransferBuilder(this, title, android.R.drawable.stat_sys_upload, file.getName(), new Intent(this, UploadQueueList.class));
			// Going to the foreground happens only when upload notifications are enabled; each
			// exit path below checks the same flag before stopForeground.
			if (mShowUploadNotifications) {
				startForeground(mUploadingNotificationId, inputNotifBuilder.build());
			}

			try {
				// The modification time is sent in whole seconds, so lastModified 1500 ms becomes
				// "1".
				retCode = mServer.uploadFile(job.getJobId(), targetfile,
						String.valueOf(file.lastModified() / 1000), job.getChecksum(),
						null, file.length());
				if (retCode == 201) {
					updateNotification(inputNotifBuilder, sourcefile, job.getJobId(), 100);
				} else {
					in = new FileInputStream(file) {
						private long mReadBytes = 0;
						private long mLastUpdateTime = 0;
						@Override
						public int read(byte[] buffer, int offset, int count) throws IOException {
							int read = super.read(buffer, offset, count);
							mReadBytes += read;
							long currentTime = System.currentTimeMillis();
							// Only update the notification once per second
							if (currentTime > mLastUpdateTime + 1000 || mReadBytes == file.length()) {
								mLastUpdateTime = currentTime;
								// Multiplying by 1.0 makes the division floating point, so the
								// ratio is not floored to 0 before it is scaled to a percentage.
								int progress = (int) (((1.0 * mReadBytes) / file.length()) * 100);
								updateNotification(inputNotifBuilder, sourcefile, job.getJobId(), progress);
							}
							return read;
						}
					};
					// Shows the notification before any bytes flow, without sending an item
					// broadcast.
					updateNotification(inputNotifBuilder, sourcefile, job.getJobId(), -1);
					retCode = mServer.uploadFile(job.getJobId(), targetfile,
							String.valueOf(file.lastModified() / 1000), job.getChecksum(),
							in, file.length());
					// 902 and 903 get fixed texts; any other code is put into the text, so 500
					// becomes "Upload failed: 500".
					switch(retCode) {
						case 902:
							failedMessage = "Upload failed (protocol error)";
							break;
						case 903:
							failedMessage = "Upload failed (Connection problem)";
							break;
						default:
							failedMessage = "Upload failed: " + String.valueOf(retCode);
							break;
					}
				}
			} catch (FileNotFoundException e) {
				failedMessage = getString(R.string.file_not_found);
				e.printStackTrace();
			} finally {
				// The stream is closed whether the upload returned or threw.
				if (in != null)
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
			}
			// 201 is the only success. It posts the success notification, marks the row processed
			// and sends an instrumentation event with the target's extension.
			if (retCode == 201) {
				uploadSuccessNotification(file.getName());
				job.setProcessed();
				Log.i(TAG, file.getName() + " uploaded and processed");
				mInstrumentation.sendUploadEvent(job.getUploadType(), SLFile.getFileExtension(targetfile));
			} else if (retCode == 413) {
				// The broadcast goes out only on the first 413 of a streak, but the out-of-space
				// notification is reposted on every 413 under its fixed id.
				if (!mNoMoreSpaceAvailable) {
					// When getting here, we want to fire the intent only once.
					mNoMoreSpaceAvailable = true;
					Intent i = new Intent();
					i.setAction(OUT_OF_SPACE);
					sendBroadcast(i);
				}
				outOfSpaceNotification();
				if (mShowUploadNotifications) {
					stopForeground(true);
				}
				// Returning here skips the FILE_UPLOADED broadcast and leaves the space flag set,
				// so UploadThread polls for space before trying this row again.
				return; // File must be processed again when out of space has been taken care of.
			} else if (job.setFailed(failedMessage) == true) {
				// When setFailed returns true a failure notification is shown; otherwise the row
				// is only logged as failed.
				uploadFailureNotification(file.getName(), failedMessage);
				Log.e(TAG, file.getName() + " uploading failed hard");
			} else {
				Log.w(TAG, file.getName() + " uploading failed");
			}
			mNoMoreSpaceAvailable = false;

			Intent i = new Intent();
			i.setAction("no.zenvefen.telenor.SLClientService.FILE_UPLOADED");
			// 201 falls through to 203, so both report "OK" and record a local change timestamp.
			// Every other code goes to remoteLogoutNotification, which acts only on 401.
			switch (retCode) {
			case 201:
				// New file
			case 203:
				i.putExtra("status", "OK");
				mApplication.setLastLocalChangeTimestamp();
				break;
			default:
				remoteLogoutNotification(retCode);
				i.putExtra("status", failedMessage);
			}
			i.putExtra(QUEUE_ITEM_NAME, sourcefile);
			i.putExtra("jobid", job.getJobId());
			// The sizes are read after the row was updated, so they reflect this result.
			i.putExtra(EXTRA_QUEUE_LENGTH, mUploadQueue.size());
			i.putExtra(EXTRA_RUNNABLE_QUEUE_ITEMS, mUploadQueue.numOfRunnableElements());

			sendBroadcast(i);
			broadcastQueueLength();
			if (mShowUploadNotifications) {
				stopForeground(true);
			}
		}
	}

	/**
	 * Sends the queue size to listeners. It is called after each finished upload and for
	 * UPLOAD_QUEUE_LENGTH requests.
	 */
	protected void broadcastQueueLength() {
		Intent i = new Intent();
		i.setAction(AUTO_UPLOAD_QUEUE_LENGTH);
		int queueSize = mUploadQueue.size();
		i.putExtra(EXTRA_QUEUE_LENGTH, queueSize);
		Log.i(TAG, "Broadcast upload queue size = " + queueSize);
		sendBroadcast(i);		
	}

	/**
	 * Asks the server to add a file the account already holds. It sends the cached checksum, ctime
	 * and size with no stream, so no bytes are read locally. It returns without changing the row
	 * when there is no connection.
	 */
	private void uploadFromAccount(UploadQueue.QueueRow job) {
		int retCode = 600;

		String failedMessage = null;
		if (mApplication.connectionType() == SLApplication.CONNECT_OFF)
			return;
		MetadataDatabaseCache mdc = new MetadataDatabaseCache(this);
		// The row's source field holds a decimal account file id; a non-numeric value makes
		// parseLong throw NumberFormatException.
		SLFile accountFile = mdc.get(Long.parseLong(job.getSourceFile()));
		if (accountFile == null) {
			job.setProcessed();
			this.broadcastQueueItemStatus(job.getSourceFile(), job.getJobId(), 0, R.string.upload_item_rejected);
			Log.w(TAG, "Account file id " + job.getSourceFile() + " not found. Possibly deleted from account?");
			return;
		}
		mServer.setBackground(false);
		// Account files are always placed in the root folder.
		String targetfile = "/" + accountFile.getFileName();


		if (mUploadingNotificationId == 0) {
			mUploadingNotificationId = ++SLClientBase.mNotificationId;
		}

		String title = getResources().getString(R.string.notification_uploading_title);
		title = String.format(title, accountFile.getFileName());

		mShowUploadNotifications = mApplication.showUploadNotifications();
		NotificationCompat.Builder inputNotifBuilder = SLClientBase.createTransferBuilder(this, title, android.R.drawable.stat_sys_upload, accountFile.getFileName(), new Intent(this, UploadQueueList.class));
		if (mShowUploadNotifications) {
			startForeground(mUploadingNotificationId, inputNotifBuilder.build());
		}
		retCode = mServer.uploadFile(job.getJobId(), targetfile,
				String.valueOf(accountFile.getCtime()), accountFile.getChecksum(),
				null, accountFile.getSize());
		if (retCode == 201) {
			updateNotification(inputNotifBuilder, accountFile.getFileName(), job.getJobId(), 100);
		}

		// The handling of results matches uploadFile, except that 203 does not record a local
		// change timestamp here.
		if (retCode == 201) {
			uploadSuccessNotification(accountFile.getFileName());
			job.setProcessed();
			Log.i(TAG, accountFile.getFileName() + " uploaded and processed");
			mInstrumentation.sendUploadEvent(job.getUploadType(), SLFile.getFileExtension(targetfile));
		} else if (retCode == 413) {
			if (!mNoMoreSpaceAvailable) {
				// When getting here, we want to fire the intent only once.
				mNoMoreSpaceAvailable = true;
				Intent i = new Intent();
				i.setAction(OUT_OF_SPACE);
				sendBroadcast(i);
			}
			outOfSpaceNotification();
			if (mShowUploadNotifications) {
				stopForeground(true);
			}
			return; // File must be processed again when out of space has been taken care of.
		} else {
			// The same messages as in uploadFile: 902 and 903 get fixed texts, and other codes are
			// put into the text.
			switch(retCode) {
				case 902:
					failedMessage = "Upload failed (protocol error)";
					break;
				case 903:
					failedMessage = "Upload failed (Connection problem)";
					break;
				default:
					failedMessage = "Upload failed: " + String.valueOf(retCode);
					break;
			}

			if (job.setFailed(failedMessage) == true) {
				uploadFailureNotification(accountFile.getFileName(), failedMessage);
				Log.e(TAG, accountFile.getFileName() + " uploading failed hard");
			} else {
				Log.w(TAG, accountFile.getFileName() + " uploading failed");
			}
		}
		mNoMoreSpaceAvailable = false;

		Intent i = new Intent();
		i.setAction("no.zenvefen.telenor.SLClientService.FILE_UPLOADED");
		switch (retCode) {
		case 201:
			// New file
		case 203:
			i.putExtra("status", "OK");
			break;
		default:
			remoteLogoutNotification(retCode);
			i.putExtra("status", failedMessage);
		}
		i.putExtra(QUEUE_ITEM_NAME, accountFile.getFileName());
		i.putExtra("jobid", job.getJobId());
		i.putExtra(EXTRA_QUEUE_LENGTH, mUploadQueue.size());
		i.putExtra(EXTRA_RUNNABLE_QUEUE_ITEMS, mUploadQueue.numOfRunnableElements());

		sendBroadcast(i);
		broadcastQueueLength();
		if (mShowUploadNotifications) {
			stopForeground(true);
		}
	}

	/**
	 * The status is a string resource id, such as R.string.upload_item_rejected, and receivers
	 * resolve it themselves.
	 */
	protected void broadcastQueueItemStatus(String filename, String jobid, int progress, int status) {
		Intent i = new Intent();
		i.setAction(UPDATE_QUEUE_ITEM_STATUS);
		i.putExtra(QUEUE_ITEM_NAME, filename);
		i.putExtra("jobid", jobid);
		i.putExtra(QUEUE_ITEM_PROGRESS, progress);
		i.putExtra(QUEUE_ITEM_STATUS, status);
		sendBroadcast(i);		
	}

	/**
	 * Returns true if everything is OK to upload this file.
	 */
	public boolean canUploadFile(UploadQueue.QueueRow job) {
		// Auto and old rows need an auto-upload preference other than off, and a current
		// connection type numerically at least that preference. Manual rows need any connection
		// that is not off. Rows of other types get false here.
		int connect = mApplication.getAutoUploadPreference();
		return ((job.getUploadType() == UploadQueue.UPLOAD_TYPE_AUTO || 
				job.getUploadType() == UploadQueue.UPLOAD_TYPE_OLD) &&
				connect != SLApplication.CONNECT_OFF &&
				mApplication.connectionType() >= connect) ||
				(job.getUploadType() == UploadQueue.UPLOAD_TYPE_MANUAL &&
				mApplication.connectionType() != SLApplication.CONNECT_OFF);
	}

	/**
	 * Synchronized, and called both by startThread and by each pass of the UploadThread loop. When
	 * no queued row can run, it also clears mUploadThread, so the next startThread creates a fresh
	 * thread. It returns false during a database reset.
	 */
	public synchronized boolean shouldRun() {
		Log.d(TAG, "shouldRun");

		int connect = mApplication.getAutoUploadPreference();
		int currentConnectionType = mApplication.connectionType();

		/*
		 * Automatic uploads need the preferred connection type, manually selected uploads
		 * only need some connection. Nothing runs while uploading is paused.
		 */
		boolean canRun = (!mApplication.getUploadingPaused() &&
				(((mUploadQueue.numOfRunnableElementsByType(UploadQueue.UPLOAD_TYPE_AUTO) > 0 ||
				mUploadQueue.numOfRunnableElementsByType(UploadQueue.UPLOAD_TYPE_OLD) > 0) &&
				(connect != SLApplication.CONNECT_OFF &&
				currentConnectionType >= connect)) ||
				((mUploadQueue.numOfRunnableElementsByType(UploadQueue.UPLOAD_TYPE_MANUAL) +
				mUploadQueue.numOfRunnableElementsByType(UploadQueue.UPLOAD_TYPE_FROM_ACCOUNT_DEDUP)) > 0 &&
				currentConnectionType != SLApplication.CONNECT_OFF)));
		// False when uploading is paused, or when no runnable row has a connection good enough for
		// its type.
		if (!canRun) {
			mUploadThread = null;
			Log.d(TAG, "shouldRun is false");
			return false;
		}
		Log.d(TAG, "shouldRun is true");
		return !mReset;
	}

	/**
	 * A thread that exists but has not yet entered run is not treated as dead. This keeps
	 * startThread from creating a second thread in the window between start and run.
	 */
	private synchronized boolean uploadThreadIsDead() {
		return (mUploadThread == null || (!mUploadThread.isAlive() && mUploadThread.hasStarted()));
	}

	/**
	 * Returns null when shouldRun is false; onHandleIntent takes null as the sign to stop the
	 * service.
	 */
	private synchronized Thread startThread() {
		Thread t = null;
		Log.i(TAG, "startThread");
		if (shouldRun()) {
			if (uploadThreadIsDead()) {
				Log.i(TAG, "New upload thread");
				mUploadThread = new UploadThread();
				mUploadThread.setPriority(Thread.MIN_PRIORITY);
				mUploadThread.start();
			}
			t = mUploadThread;
		}
		return t;
	}

	protected void uploadAllImages(String jobid, String folder) {
		uploadAll(MediaStore.Images.Media.DATA, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, jobid, folder);
	}

	protected void uploadAllVideoes(String jobid, String folder) {
		uploadAll(MediaStore.Video.Media.DATA, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, jobid, folder);
	}

	/**
	 * Reads only the path column of every row under contentUri and queues each path as the old
	 * type. A single accepted broadcast is sent if addFromCursor reports at least one added row. A
	 * null cursor queues nothing.
	 */
	protected void uploadAll(String searchColumn, Uri contentUri, String jobid, String folder) {
		Cursor itemCursor = getContentResolver().query(contentUri, new String[] {searchColumn}, null, null, null);
		if (itemCursor != null) {
			int dataColumn = itemCursor.getColumnIndex(searchColumn);
			try {
				if (mUploadQueue.addFromCursor(itemCursor, jobid, folder, dataColumn, UploadQueue.UPLOAD_TYPE_OLD) > 0) {
					broadcastUploadItemAccepted(null, jobid);
				}
			} finally {
				itemCursor.close();
			}
		}
	}

	/**
	 * searchColumn is the id column used in the selection, and dataColumnName is the path column that
	 * is read. The ids are turned into an SQL list by rewriting brackets. For example, [4, 9]
	 * becomes "_id in (4, 9)". Rows are queued as type 1.
	 */
	protected void uploadFromMediastore(String searchColumn, String dataColumnName, Uri contentUri, String jobid, String folder, long[] ids) {
		// The selection is built by string rewriting; for example, _id with [4, 9] becomes "_id in
		// (4, 9)".
		Cursor itemCursor = getContentResolver().query(contentUri, new String[] {dataColumnName}, (searchColumn + " in " + Arrays.toString(ids)).replace("[", "(").replace("]", ")"), null, null);
		if (itemCursor != null) {
			int dataColumn = itemCursor.getColumnIndex(dataColumnName);
			try {
				if (mUploadQueue.addFromCursor(itemCursor, jobid, folder, dataColumn, UploadQueue.UPLOAD_TYPE_MANUAL) > 0)
					broadcastUploadItemAccepted(null, jobid);
			} finally {
				itemCursor.close();
			}
		}
	}

	/*
	 * Automatically started service.
	 */
	protected void autoUploadFile(String jobid, String folder, String sourcefile) {
		// Auto uploads are queued only when the preference value is above 0 and authentication
		// data exists; otherwise the request is dropped silently.
		if (mApplication.getAutoUploadPreference() > 0 && mApplication.hasAuthData()) {
			acceptUpload(jobid, folder, sourcefile, UploadQueue.UPLOAD_TYPE_AUTO);
		}
	}

	/*
	 * Automatically started service.
	 */
	private void autoUploadVideoFile(String jobid, String folder, String sourcefile) {
		// Videos additionally need the auto-upload-video setting.
		if (mApplication.autoUploadVideo())
			autoUploadFile(jobid, folder, sourcefile);
	}

	/*
	 * Manually started service.
	 */
	private void userInitiatedFileUpload(String jobid, String folder, String sourcefile) {
		acceptUpload(jobid, folder, sourcefile, UploadQueue.UPLOAD_TYPE_MANUAL);
	}

	/**
	 * put returns false for a path it has already seen, and then no accepted broadcast is sent.
	 */
	private void acceptUpload(String jobid, String folder, String sourcefile, int uploadType) {
		if (mUploadQueue.put(jobid, folder, sourcefile, uploadType)) {
			Log.i(TAG, "Added " + sourcefile + " to upload queue");
			broadcastUploadItemAccepted(sourcefile, jobid);
		} else {
			Log.i(TAG, "Rejected " + sourcefile + " has already been seen");
		}
	}

	private void broadcastUploadItemAccepted(String filename, String jobid) {
		sendBroadcast(new Intent().setAction(UPLOAD_ITEM_ACCEPTED).putExtra(QUEUE_ITEM_NAME, filename).putExtra("jobid", jobid));
	}

	/**
	 * Runs on the handler thread. It needs a non-null action and, for the upload actions, extras;
	 * an unknown action changes nothing and goes straight to the start/stop check.
	 */
	protected void onHandleIntent(Intent intent, int startId) {
		Bundle data = intent.getExtras();
		String action = intent.getAction();
		Log.i(TAG, "Action: " + action.toString());
		if (action.equals(UPLOAD_QUEUE_LENGTH)) {
			broadcastQueueLength();
		} else if (action.equals(UPLOAD_IMAGE)) {
			autoUploadFile(data.getString("jobid"), data.getString("folder"), data.getString("sourcefile"));
		} else if (action.equals(UPLOAD_VIDEO)) {
			autoUploadVideoFile(data.getString("jobid"), data.getString("folder"), data.getString("sourcefile"));
		} else if (action.equals(UPLOAD_FILE)) {
			userInitiatedFileUpload(data.getString("jobid"), data.getString("folder"), data.getString("sourcefile"));
		} else if (action.equals(RESET_SUCCESSFUL_UPLOAD_COUNTER)) {
			mUploadCounter = 0;
		} else if (action.equals(RESET_DATABASE)) {
			// Holding mReset true during the purge makes shouldRun, and therefore the upload loop,
			// stop. The early return skips both the start-id update and the thread start.
			mReset  = true;
			Log.i(TAG, "Reseting upload database");
			mUploadQueue.purgeAll();
			mReset  = false;
			return;
		} else if (action.equals(UPLOAD_ALL_IMAGES)) {
			uploadAllImages(data.getString("jobid"), data.getString("folder"));
		} else if (action.equals(UPLOAD_ALL_VIDEOS)) {
			uploadAllVideoes(data.getString("jobid"), data.getString("folder"));
		} else if (action.equals(UPLOAD_IMAGES_FROM_MEDIASTORE)) {
			uploadFromMediastore(
					MediaStore.Images.Media._ID,
					MediaStore.Images.Media.DATA,
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
					data.getString("jobid"),
					data.getString("folder"),
					data.getLongArray("mediastore_ids")
				);
		} else if (action.equals(UPLOAD_VIDEOS_FROM_MEDIASTORE)) {
			uploadFromMediastore(
				MediaStore.Video.Media._ID,
				MediaStore.Video.Media.DATA,
				MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
				data.getString("jobid"),
				data.getString("folder"),
				data.getLongArray("mediastore_ids")
			);
		} else if (action.equals(UPLOAD_ACCOUNT_FILES)) {
			mUploadQueue.addFromAccount(data.getLongArray("fileinternalid"), data.getString("jobid"));
			broadcastUploadItemAccepted(null, data.getString("jobid"));
		}
		// Recorded before the check below, so a running upload thread later stops the service with
		// the newest start id.
		mLastStartId = startId;

		// Stop the service unless an upload thread is running or has been started.
		if ((action.equals(UPLOAD_QUEUE_LENGTH) && uploadThreadIsDead()) || startThread() == null) {
			// For UPLOAD_QUEUE_LENGTH with no live thread, the service stops without calling
			// startThread. For every other case startThread is tried, and a null result, meaning
			// nothing can run, stops this start.
			stopSelf(startId);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		Log.i(TAG, "SLUploader received start id " + startId + ": " + intent);

		// The intent is only handed to the handler thread here, so onStartCommand returns at once.
		Message msg = mServiceHandler.obtainMessage();
		msg.arg1 = startId;
		msg.obj = intent;
		mServiceHandler.sendMessage(msg);

		// Do not restart the service if it gets killed
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// We don't want to be bound.
		return null;
	}

	/**
	 * The single worker that drains the queue. It exits when shouldRun turns false, when space
	 * stays exhausted, or on a remote logout.
	 */
	private class UploadThread extends Thread {
		private boolean mHasStarted = false;

		public boolean hasStarted() {
			return mHasStarted;
		}

		@Override
		public void run() {
			// Set first, so uploadThreadIsDead can tell a finished thread from one that has not
			// started yet.
			mHasStarted = true;
			// Installs the stored authentication string and authenticates with the username and
			// password only if that leaves the server unauthenticated.
			SLServer.setAuthentication(mApplication.getAuthString());
			if (!SLServer.isAuthenticated()) {
				mServer.authenticate(mApplication.getUsername(), mApplication.getPassword());
			}
			while (shouldRun()) {
				// After a 413, account information is polled up to 5 times, with
				// WAIT_FOR_MORE_SPACE between failed attempts. A 401 logs out and ends the thread
				// without calling stopSelf.
				if (mNoMoreSpaceAvailable) {
					int tunable = 5;
					while (shouldRun() && tunable != 0) {
						int ret = mServer.getAccountInformation(false);
						if (ret == 200)
							break;
						if (remoteLogoutNotification(ret)) {
							return;
						}
						try {
							Log.i(TAG, "getAccountInformation failed. Sleeping");
							sleep(WAIT_FOR_MORE_SPACE);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						tunable--;
					}
					// All 5 polls failed, so the loop stops and the service is stopped with the
					// last start id.
					if (tunable == 0) {
						Log.w(TAG, "Polling for account information faile too many times. Giving up.");
						break;
					}
					// The refreshed account still has no free space, so the loop stops; the row
					// that got 413 stays queued.
					if (mApplication.getMaxSpace() <= mApplication.getUsedSpace()) {
						Log.w(TAG, "Still not enough space. Aborting uploads.");
						break;
					}
				}
				// A null result takes no action and the loop checks shouldRun again.
				UploadQueue.QueueRow job = mUploadQueue.next();
				if (job != null) {
					if (job.getUploadType() == UploadQueue.UPLOAD_TYPE_FROM_ACCOUNT_DEDUP) {
						uploadFromAccount(job);
					} else {
						String filestr = job.getSourceFile();
						File file = new File(filestr);
						// Missing or unreadable files are removed from the queue, with a failure
						// notification whose tap intent is empty.
						if (!file.exists()) {
							Log.w(TAG, "Upload thread.run: File didn't exist.");
							uploadFailureNotification(file.getName(), getString(R.string.file_not_found), new Intent());
							job.delete();
							continue;
						}
						if (!file.canRead()) {
							Log.w(TAG, "Upload thread.run: Not permitted to read file");
							uploadFailureNotification(file.getName(), getString(R.string.not_allowed_to_read_file), new Intent());
							job.delete();
							continue;
						}
						// Manual and old rows are checksummed once and uploaded on the same pass.
						if (job.getUploadType() == UploadQueue.UPLOAD_TYPE_MANUAL ||
								job.getUploadType() == UploadQueue.UPLOAD_TYPE_OLD) {
							broadcastQueueItemStatus(job.getSourceFile(), job.getJobId(), 0, R.string.upload_item_status_checksuming);
							job.setChecksum(checksumFile(file));
							// A null checksum means reading failed or SHA-1 was unavailable; the
							// row is marked processed and reported as rejected.
							if (job.getChecksum() == null) {
								Crashlytics.log(Log.WARN, TAG, "Checksum is null for a file which " +
										(file.exists() ? "exists" : "does not exist"));
								job.setProcessed();
								broadcastQueueItemStatus(job.getSourceFile(), job.getJobId(), 0, R.string.upload_item_rejected);
								continue;
							}
							job.setSize(file.length());
							uploadFile(job, file);
						} else if (job.getUploadType() == UploadQueue.UPLOAD_TYPE_AUTO) {
							// Upload only once size and checksum stay the same between passes,
							// as the file may still be being written.
							long fileSize = file.length();
							// Auto rows upload only after the size and then the checksum stay
							// equal across passes, as the file may still be being written. For
							// example, a 4096-byte file with a different stored size first stores
							// 4096; the next pass stores its checksum, and the pass after that
							// uploads if the checksum is unchanged.
							Log.d(TAG, "SLUploader: size is " + fileSize + " (last size was " + job.getSize() + ")");
							// A zero-length file never passes this test, so it stays in the
							// size-checking state.
							if (fileSize > 0 && fileSize == job.getSize()) {
								String checksum = checksumFile(file);
								if (checksum == null || !checksum.equals(job.getChecksum())) {
									Log.d(TAG, "Registered checksum (first pass)");
									broadcastQueueItemStatus(job.getSourceFile(), job.getJobId(), 0, R.string.upload_item_status_checksuming);
									job.setChecksum(checksum);
								} else {
									Log.d(TAG, "File checksum has stabilized. Uploading");
									uploadFile(job, file);
								}
							} else {
								broadcastQueueItemStatus(job.getSourceFile(), job.getJobId(), 0, R.string.upload_item_status_size_checking);
								job.setSize(fileSize);
							}
						}
					}
				}
			}
			// stopSelf(int) stops the service only if mLastStartId is still the most recent start
			// id, so a start that arrived later keeps it alive.
			stopSelf(mLastStartId);
		}

	}

	/**
	 * Blocking call
	 */
	private String checksumFile(File file) {
		// Returns null on any read error or when SHA-1 is missing; callers take null as "cannot
		// checksum".
		String checksum = null;
		try {
			checksum = SMLib.makeSHA1StringFromFile(file);
		} catch (IOException e) {
			Log.d(TAG, "NewContentListener: Got IOException while checksumming");
		} catch (NoSuchAlgorithmException e) {
			Log.d(TAG, "NewContentListener: SHA1 is not supported");
		}
		return checksum;
	}

	/**
	 * The default tap target is the upload queue list.
	 */
	private void uploadFailureNotification(String title, String message) {
		uploadFailureNotification(title, message, new Intent(this, UploadQueueList.class));
	}

	/**
	 * Each failure takes a new id from SLClientBase.mNotificationId, so failure notifications
	 * stack instead of replacing each other.
	 */
	private void uploadFailureNotification(String title, String message, Intent notificationIntent) {
		NotificationCompat.Builder nBuilder = new NotificationCompat.Builder(this)
		.setOnlyAlertOnce(true)
		.setOngoing(false)
		.setAutoCancel(true)
		.setSmallIcon(android.R.drawable.stat_notify_error)
		.setTicker(getResources().getString(R.string.notification_upload_failed_title))
		.setContentTitle(getResources().getString(R.string.notification_upload_failed_title))
		.setContentText(String.format(getResources().getString(R.string.notification_upload_failed_message), message));
		nBuilder.setContentIntent(PendingIntent.getActivity(this, 0, notificationIntent, 0));
		mNotificationManager.notify(++SLClientBase.mNotificationId, nBuilder.build());
	}

	/**
	 * All successes share UPLOAD_DONE_NOTIFICATION_ID and show a growing count. Both tapping and
	 * dismissing start this service with RESET_SUCCESSFUL_UPLOAD_COUNTER, which sets the count
	 * back to zero.
	 */
	private void uploadSuccessNotification(String filename) {
		if (mShowUploadNotifications) {
			Intent resetCounterIntent = new Intent(this, SLUploader.class).setAction(RESET_SUCCESSFUL_UPLOAD_COUNTER);
			NotificationCompat.Builder nBuilder = new NotificationCompat.Builder(this)
			.setOnlyAlertOnce(true)
			.setOngoing(false)
			.setAutoCancel(true)
			.setSmallIcon(android.R.drawable.stat_sys_upload_done)
			.setTicker(String.format(getResources().getString(R.string.notification_upload_finished_ticker), filename))
			.setContentTitle(String.format(getResources().getString(R.string.notification_upload_finished_title), getResources().getString(R.string.app_name)))
			.setContentText(filename)
			.setNumber(++mUploadCounter)
			.setDeleteIntent(PendingIntent.getService(this, 0, resetCounterIntent, 0))
			.setContentIntent(PendingIntent.getService(this, 0, resetCounterIntent, 0));
			mNotificationManager.notify(UPLOAD_DONE_NOTIFICATION_ID, nBuilder.build());
		}
	}

	/**
	 * Posted under a fixed id, so a repeated 413 replaces the earlier copy; tapping it opens the
	 * account-full page from resources in a viewer.
	 */
	private void outOfSpaceNotification() {
		NotificationCompat.Builder nBuilder = new NotificationCompat.Builder(this)
		.setOnlyAlertOnce(true)
		.setOngoing(false)
		.setAutoCancel(true)
		.setSmallIcon(android.R.drawable.stat_notify_error)
		.setContentTitle(getString(R.string.account_out_of_space_dialog_title))
		.setContentText(getString(R.string.account_out_of_space))
		.setTicker(getString(R.string.account_out_of_space_dialog_title));
		Intent notificationIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.account_full_url)));
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
		nBuilder.setContentIntent(contentIntent);
		mNotificationManager.notify(OUT_OF_SPACE_NOTIFICATION_ID, nBuilder.build());
	}

	/**
	 * Shows a logout notification and logs out when the server reports 401.
	 *
	 * @param retCode
	 * @return if logout notification was shown true otherwise false
	 */
	private boolean remoteLogoutNotification(int retCode) {
		// Only 401 has any effect: it posts a notification that opens the app's launch activity,
		// then logs the user out. Every other code returns false with no side effects.
		if (retCode == 401) {
			NotificationCompat.Builder nBuilder = new NotificationCompat.Builder(this)
			.setOnlyAlertOnce(true)
			.setOngoing(false)
			.setAutoCancel(true)
			.setSmallIcon(android.R.drawable.stat_notify_error)
			.setContentTitle(getString(R.string.remote_logout_notification_title))
			.setContentText(getString(R.string.remote_logout_notification_text))
			.setTicker(getString(R.string.remote_logout_notification_title));
			final PackageManager pm = getPackageManager();
			Intent notificationIntent = pm.getLaunchIntentForPackage(getPackageName());
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
			nBuilder.setContentIntent(contentIntent);
			mNotificationManager.notify(REMOTE_LOGOUT_NOTIFICATION_ID, nBuilder.build());
			mApplication.logOut(null);
		}
		return retCode == 401;

	}

	/**
	 * 60 * 5 * 1000 = 300000 ms, or five minutes between account polls while out of space.
	 */
	private static final int WAIT_FOR_MORE_SPACE = 60 * 5 * 1000;

	/**
	 * Wrapper to start uploading of account files
	 * @param jobid
	 * @param internalFileIds
	 */
	public static void uploadAccountFiles(Context context, String jobid, long[] internalFileIds) {
		// The ids go in "fileinternalid" and are read back by the UPLOAD_ACCOUNT_FILES branch of
		// onHandleIntent.
		Intent i = new Intent(context, SLUploader.class)
			.setAction(UPLOAD_ACCOUNT_FILES)
			.putExtra("jobid", jobid)
			.putExtra("fileinternalid", internalFileIds);
		context.startService(i);
	}

	/**
	 * Shared by manual and automatic single-file uploads; the action decides whether
	 * onHandleIntent treats the file as manual, auto image or auto video.
	 */
	private static void uploadSingleFile(Context context, String jobid, String folder, String sourcePath, String uploadType) {
		Intent i = new Intent(context, SLUploader.class)
			.setAction(uploadType)
			.putExtra("jobid", jobid)
			.putExtra("folder", folder)
			.putExtra("sourcefile", sourcePath);
		context.startService(i);
	}

	public static void uploadFile(Context context, String jobid, String folder, String sourcePath) {
		uploadSingleFile(context, jobid, folder, sourcePath, UPLOAD_FILE);
	}

	/**
	 * Packs media-store ids under "mediastore_ids" for uploadFromMediastore; the action picks the
	 * image or the video tables.
	 */
	private static void uploadFromMediaStore(Context context, String type, String jobid, String folder, long[] ids) {
		Intent i = new Intent(context, SLUploader.class)
			.setAction(type)
			.putExtra("jobid", jobid)
			.putExtra("folder", folder)
			.putExtra("mediastore_ids", ids);
		context.startService(i);
	}

	public static void uploadImagesFromMediaStore(Context context, String jobid, String folder, long[] ids) {
		uploadFromMediaStore(context, UPLOAD_IMAGES_FROM_MEDIASTORE, jobid, folder, ids);
	}

	public static void uploadVideosFromMediaStore(Context context, String jobid, String folder, long[] ids) {
		uploadFromMediaStore(context, UPLOAD_VIDEOS_FROM_MEDIASTORE, jobid, folder, ids);		
	}

	/**
	 * Starts a full scan of the device's images or videos, which queues every row as the old
	 * upload type.
	 */
	private static void uploadAll(Context context, String jobid, String folder, String type) {
		Intent i = new Intent(context, SLUploader.class)
			.setAction(type)
			.putExtra("jobid", jobid)
			.putExtra("folder", folder);
		context.startService(i);
	}

	public static void uploadAllImages(Context context, String jobid, String folder) {
		uploadAll(context, jobid, folder, UPLOAD_ALL_IMAGES);
	}

	public static void uploadAllVideos(Context context, String jobid, String folder) {
		uploadAll(context, jobid, folder, UPLOAD_ALL_VIDEOS);
	}

	public static void autoUpload(Context context, String jobid, String folder, String sourcePath, String type) {
		// The check compares references, so the caller must pass the UPLOAD_IMAGE or UPLOAD_VIDEO
		// constants themselves; any other value throws before an intent is sent.
		if (type != UPLOAD_IMAGE && type != UPLOAD_VIDEO){
			throw new RuntimeException("Called with invalid upload type: " + type);
		}
		uploadSingleFile(context, jobid, folder, sourcePath, type);
	}
}
