/*
 * Runs the app's background requests against the storage server. Each incoming intent carries an
 * Action, and onHandleIntent routes it to its handler, which builds a request through mServer,
 * updates state in mApplication or a MetadataDatabaseCache, and usually reports back with a
 * broadcast named by one of the string constants below. Downloads run on their own thread with
 * progress notifications; the other handlers finish inside the dispatch. Metadata refreshes first
 * fetch the job list, then sync each normal job or story into the cache. Sharing creates a public
 * job, uploads the files into it and publishes it by SMS link or email.
 */
package no.zenvefen.android.safestorage;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.comoyo.capture.R;
import com.crashlytics.android.Crashlytics;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringBufferInputStream;
import java.util.Date;
import java.util.HashSet;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamResult;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * mServer, mApplication, mClientName, mNotificationId, USER_AGENT and the transfer notification
 * builders are not declared here and come from SLClientBase.
 */
public class SLClientService extends SLClientBase
{
	private static final String TAG = "SLClientService";

	/**
	 * Broadcast actions sent by the handlers. Receivers read the "status" extra, which is "OK" on
	 * success and a readable error otherwise, and many broadcasts also carry "errorcode" with the
	 * result code.
	 */
	public static final String GOT_JOBS         = "no.zenvefen.telenor.SLClientService.GOT_JOBS";
	public static final String GOT_ACCOUNT_INFO = "no.zenvefen.telenor.SLClientService.GOT_ACCOUNT_INFO";
	public static final String GOT_DEFAULT_JOB  = "no.zenvefen.telenor.SLClientService.GOT_DEFAULT_JOB";
	public static final String DELETED_FILE     = "no.zenvefen.telenor.SLClientService.DELETED_FILE";
	public static final String FOLDER_CREATED   = "no.zenvefen.telenor.SLClientService.FOLDER_CREATED";
	public static final String FILE_UPLOADED    = "no.zenvefen.telenor.SLClientService.FILE_UPLOADED";
	public static final String FILE_DOWNLOADED  = "no.zenvefen.telenor.SLClientService.FILE_DOWNLOADED";
	public static final String FILE_DELETED_FROM_STORY = "no.zenvefen.telenor.SLClientService.FILE_DELETED_FROM_STORY";
	public static final String GOT_METADATA     = "no.zenvefen.telenor.SLClientService.GOT_METADATA";
	public static final String JOB_DELETED      = "no.zenvefen.telenor.SLClientService.JOB_DELETED";
	public static final String STORY_DELETED    = "no.zenvefen.telenor.SLClientService.STORY_DELETED";
	public static final String STORY_LEFT       = "no.zenvefen.telenor.SLClientService.STORY_LEFT";
	/**
	 * Sent instead of running any handler when there is no connection. It carries the rejected
	 * Action back in the "Action" extra.
	 */
	public static final String NOT_CONNECTED_TO_INTERNET                          = "no.zenvefen.telenor.SLClientService.NOT_CONNECTED_TO_INTERNET";
	public static final String SMS_SHARE_DONE   = "no.zenvefen.telenor.SLClientService.SMS_SHARE_DONE";
	public static final String EMAIL_SHARE_DONE = "no.zenvefen.telenor.SLClientService.EMAIL_SHARE_DONE";
	public static final String PASSWORD_CHANGED = "no.zenvefen.telenor.SLClientService.PASSWORD_CHANGED";
	public static final String PASSWORD_STORED  = "no.zenvefen.telenor.SLClientService.PASSWORD_STORED";
	public static final String CREATE_STORY_FAILED = "no.zenvefen.telenor.SLClientService.CREATE_STORY_FAILED";
	public static final String CREATE_STORY_SUCCEEDED = "no.zenvefen.telenor.SLClientService.CREATE_STORY_SUCCEEDED";
	public static final String SUBSCRIBED_TO_STORY = "no.zenvefen.telenor.SLClientService.SUBSCRIBED_TO_STORY";
	public static final String NEW_STORY_CREATED = "no.zenvefen.telenor.SLClientService.NEW_STORY_CREATED";

	// option names
	public static final String OPTION_NAME_SWIPE_TUTORIAL = "swipe_tutorial_run";

	public SLClientService() {
		super("SLClientService");
	}

	/**
	 * Downloads the job list into the cache file returned by mApplication.getJob() and broadcasts
	 * GOT_JOBS. Any code other than 200 becomes a "server error N" status, and the raw code is
	 * always sent as errorcode.
	 */
	protected void getJobs()
	{
		Uri.Builder uri = mServer.getUriBuilder(null);
		uri.appendPath("jobs");
		Log.i("joblist uri", uri.build().toString());
		File file = mApplication.getJob();
		Intent i = new Intent();
		i.setAction(GOT_JOBS);

		int code = mServer.storeRequestToCache(uri.build().toString(), file);

		if (code != 200) {
			i.putExtra("status", "server error " + String.valueOf(code));
		}
		else {
			i.putExtra("status", "OK");
		}
		i.putExtra("errorcode", code);
		sendBroadcast(i);
	}

	/**
	 * Creates a private job with no message. When the server answers 200, 201 or 204, it refreshes
	 * the job list so GOT_JOBS reports the new job; on any other code nothing is broadcast.
	 */
	protected void createJob(String name)
	{
		int retCode = createJob(name, false, null);
		switch (retCode) {
		case 200:
		case 201:
		case 204:
			getJobs();
			break;
		default:
			break;
		}
	}
	/**
	 * Same as the four-argument form, with no message.
	 */
	protected int createJob(String name,
            boolean is_public, OutputStream out)
	{
		return createJob(name, null, is_public, out);
	}

	/**
	 * Builds a POST to jobs with the name, an optional message, the fixed type 7 and public as 1
	 * or 0. out is handed to postRequest; shareFiles passes a buffer here and parses the new job
	 * id from it.
	 */
	protected int createJob(String name, String message,
	                         boolean is_public, OutputStream out)
	{
		Uri.Builder uri = mServer.getUriBuilder(null);
		uri.appendPath("jobs");
		uri.appendQueryParameter("name", name);
		if (message != null) {
			uri.appendQueryParameter("message", message);
		}
		uri.appendQueryParameter("type", "7");
		uri.appendQueryParameter("public", is_public ? "1" : "0");
		String create_job_uri = uri.build().toString();
		Log.i("createjob uri", create_job_uri);

		return mServer.postRequest(create_job_uri, null, 0, out);
	}

	/**
	 * Only 200 counts as success. The jobid is echoed back so receivers can match the broadcast to
	 * the request.
	 */
	protected void deleteJob(String jobid)
	{
		int code = mServer.deleteJob(jobid);
		Intent i = new Intent(JOB_DELETED);
		i.putExtra("status", code == 200 ? "OK" : "Failed with code " + code);
		i.putExtra("jobid", jobid);
		sendBroadcast(i);
	}

	/**
	 * Reserves a notification id on the calling thread, then does the whole transfer on a new
	 * thread, so the dispatch returns at once and later intents are not held up by the download.
	 * newfile is the destination path. size is the expected byte count, used both to accept a
	 * cached copy and to compute progress.
	 */
	protected void downloadFile(final String jobid, final String fileid, final String newfile, final long size)
	{
		final int notificationId = ++mNotificationId;

		Thread thr = new Thread() {
			public void run() {
				String filename = SLFile.getFileName(newfile);

				NotificationCompat.Builder inputNotifBuilder = createTransferBuilder(
																									   getApplicationContext(),
																									   getResources().getString(R.string.notification_download_start_title),
																									   android.R.drawable.stat_sys_download,
																									   filename,
																									   new Intent()
				);

				NotificationManager notificationManager = (NotificationManager)getApplicationContext().getSystemService(NOTIFICATION_SERVICE);

				Log.i(TAG, "Starting forground for download notification " + notificationId);
				// Keeps the service in the foreground under the progress notification for the
				// length of the transfer; stopForeground at the end removes it.
				startForeground(notificationId, inputNotifBuilder.build());

				int code;
				File cached = mApplication.getCachedFile(filename);
				File file = new File(newfile);
				// A cached copy is reused only when it exists, has exactly the expected size and
				// is copied successfully. If any of these fails, the code falls through to a
				// network download, which opens the destination afresh and truncates whatever the
				// copy left there.
				if (cached.exists() && cached.length() == size && SMLib.copyFile(cached, file)) {
					code = 200;
					inputNotifBuilder.setTicker("100 %");
					notificationManager.notify(notificationId, inputNotifBuilder.build());
				} else {
					// Builds jobs/<jobid>/files_by_id/<fileid>?client=<client name>, appending
					// both ids without further encoding.
					Uri.Builder uri = mServer.getUriBuilder(jobid);
					uri.appendEncodedPath("jobs");
					uri.appendEncodedPath(jobid);
					uri.appendEncodedPath("files_by_id");
					uri.appendEncodedPath(fileid);
					uri.appendQueryParameter("client", mClientName);
					final Uri fileuri = uri.build();
					Log.i("Show file uri", fileuri.toString());
					try {
						// Wraps the destination stream to count bytes; only writes through
						// write(byte[], int, int) are counted. The ticker is refreshed at most
						// once a second, and also when the last expected byte arrives. For
						// example, with size 4000 and 1000 bytes written, progress is 1000 / 4000
						// * 100 = 25 %.
						OutputStream out = new FileOutputStream(file) {
							private long mWriteBytes = 0;
							private long mLastUpdateTime = 0;

							@Override
							public void write(byte[] buffer, int offset, int count) throws IOException
							{
								super.write(buffer, offset, count);
								mWriteBytes += count;
								long currentTime = System.currentTimeMillis();
								if (currentTime > mLastUpdateTime + 1000 || mWriteBytes == size) {
									mLastUpdateTime = currentTime;
									int progress = (int) (mWriteBytes * 1.0 / size * 100.0);
									inputNotifBuilder.setTicker(progress + " %");
									notificationManager.notify(notificationId, inputNotifBuilder.build());
								}
							}
						};
						// Posts the notification once before the request starts, so it shows even
						// if no bytes arrive.
						notificationManager.notify(notificationId, inputNotifBuilder.build());
						code = mServer.getRequest(fileuri.toString(), out);
					} catch (FileNotFoundException e) {
						e.printStackTrace();
						code = 404;
					}
				}

				// Removes the progress notification, then posts the result under a fresh id, so
				// the result stays visible after stopForeground(true) drops the foreground one.
				notificationManager.cancel(notificationId);

				Notification endNotification;
				if (code == 200) {
					// On success, tapping the notification opens the file in a viewer chosen by
					// its MIME type.
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.fromFile(file), SLFile.getMimeType(file.getName()));

					endNotification = makeEndTransferNotification(
										getResources().getString(R.string.notification_download_finished_title),
										android.R.drawable.stat_sys_download_done,
										filename,
										getResources().getString(R.string.notification_download_finished_message),
										intent
					);
				} else {
					Intent intent = new Intent();
					endNotification = makeEndTransferNotification(
										getResources().getString(R.string.notification_download_failed_title),
										android.R.drawable.ic_menu_upload,
										filename,
										String.format(getResources().getString(R.string.notification_download_failed_message), String.valueOf(code)),
										intent
					);
				}

				notificationManager.notify(++mNotificationId, endNotification);

				Intent i = new Intent();
				i.setAction(FILE_DOWNLOADED);
				i.putExtra("status", code == 200 ? "OK" : "Failed " + String.valueOf(code));
				i.putExtra("errorcode", code);
				i.putExtra("filename", file.getName());
				sendBroadcast(i);

				// The media scan request is sent whatever the result, so the destination is
				// rescanned even after a failed download.
				Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
				mediaScanIntent.setData(Uri.fromFile(file));
				sendBroadcast(mediaScanIntent);

				Log.i(TAG, "Stopping forground for download notification " + notificationId);
				stopForeground(true);
			}
		};
		thr.start();
	}

	/**
	 * Reads the Action enum from the extras and runs the matching handler. A missing Action is
	 * logged to Crashlytics and the intent is dropped.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		Bundle bundle = intent.getExtras();
		String intent_action = intent.getAction();
		Action action = (Action)bundle.get("Action");

		if (action == null) {
			Crashlytics.log(Log.ERROR, TAG, "action = null in intent " + intent);
			return;
		}

		Log.d(TAG, "Action: " + action.toString());

		// connection type 0: no network connection
		if (mApplication.connectionType() == SLApplication.CONNECT_OFF){
			Intent i = new Intent();
			i.setAction(NOT_CONNECTED_TO_INTERNET);
			i.putExtra("Action", action);
			sendBroadcast(i);
		}
		else
		{
			// Each case reads its own extras by key. A missing string extra arrives as null and a
			// missing long as 0, so callers must set the keys that match the Action.
			switch(action) {
			case AUTHENTICATE:
				authenticate(bundle.getString("username"), bundle.getString("password"));
				break;
			case GET_JOBS:
				getJobs();
				break;
			case DOWNLOAD_FILE:
				downloadFile(bundle.getString("jobid"), bundle.getString("fileid"), bundle.getString("destinationfile"), bundle.getLong("size"));
				break;
			case CREATE_FOLDER:
				createFolder(bundle.getString("jobid"), bundle.getString("parent"), bundle.getString("foldername"));
				break;
			case CREATE_JOB:
				createJob(bundle.getString("jobname"));
				break;
			case DELETE_FILE:
				deleteFile(bundle.getString("jobid"), bundle.getStringArray("fileid"));
				break;
			case INITIAL_AUTHENTICATE:
				initialAuthenticate(bundle.getString("username"), bundle.getString("password"));
				break;
			case GET_ACCOUNT_INFORMATION:
				getAccountInformation();
				break;
			case GET_DEFAULT_JOB:
				getDefaultJob(true);
				break;
			case SEND_STATISTICS:
				sendStatistics();
				break;
			case RESET_METADATA:
				resetMetadataDatabaseCache();
				// Both metadata actions refresh the cached options afterwards, so the
				// swipe-tutorial flag follows each resync.
				updateOptions();
				break;
			case UPDATE_METADATA:
				updateMetadataDatabaseCache();
				updateOptions();
				break;
			case SHARE_FILES_EMAIL:
				shareFilesEmail(bundle.getString("jobid"), bundle.getLongArray("fileid"),
						      bundle.getStringArray("receivers"), bundle.getString("subject"),
						      bundle.getString("message"));
				break;
			case SHARE_FILES_SMS:
				shareFilesSMS(bundle.getString("jobid"), bundle.getLongArray("fileid"),
						      bundle.getString("subject"), bundle.getString("message"));
				break;
			case SEND_FEEDBACK:
				sendFeedBack(bundle.getString("message"));
				break;
			case SUBSCRIBE_TO_STORY:
				subscribeToStory(bundle.getString("story_uid"));
				break;
			case SET_NAME:
				setName(bundle.getString("username"));
				break;
			case UPLOAD_FILES_TO_STORY:
				uploadFilesToStory(bundle.getLong("story_id"), bundle.getLongArray("fileid"));
				break;
			case CACHE_PASSWORD_ON_STORY:
			    // Passing a null cache makes cachePassword open its own cache and send
			    // PASSWORD_STORED.
			    cachePassword(bundle.getString("jobid"), bundle.getString("password"), null);
				break;
			case LEAVE_STORY:
			    leaveStory(bundle.getLong("story_id"));
				break;
			case DELETE_JOB:
				deleteJob(bundle.getString("jobid"));
				break;
			case DELETE_STORY:
				deleteStory(bundle.getLong("story_id"));
				break;
			case DELETE_FILE_FROM_STORY:
				deleteFileFromStory(bundle.getLong("story_id"), bundle.getLong("fileid"));
				break;
			case SET_OPTION:
				setOption(bundle.getString("option_name"), bundle.getString("option_value"));
				break;
			default:
				break;
			}
		}
	}



	// Option functions

	protected void setOption(String name, String value)
	{
		// Stores the option on the server; the result code is not reported to anyone.
		mServer.storeOption(name, value);
	}

	/**
	 * Queues a SET_OPTION request. The value travels as a string extra and is stored by the
	 * instance method of the same name.
	 */
	public static void setOption(Context context, String name, String value)
	{
		context.startService(new Intent(context, SLClientService.class)
					.putExtra("Action", Action.SET_OPTION)
					.putExtra("option_name", name)
					.putExtra("option_value", value));
	}

	/**
	 * Reads the swipe-tutorial option from the server and caches it in the stories manager as a
	 * boolean. A non-200 reply or a non-numeric value caches false. A numeric value is true unless
	 * it is zero, so "0" gives false and "1" or "5" give true.
	 */
	private void updateOptions()
	{
		// Skipped without auth data, so nothing is cached before login.
		if (!mApplication.hasAuthData()) {
			Log.v(TAG, "Ignoring options update because we're not logged in.");
			return;
		}

		StoriesManager sm = mApplication.getStoriesManager();
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		int code = mServer.getOption(OPTION_NAME_SWIPE_TUTORIAL, data);
		boolean bval = false;

		if (code == 200) {
			String value = data.toString();
			try {
				bval = Long.parseLong(value) == 0 ? false : true;
			}
			catch (NumberFormatException nfe) {
				bval = false;
			}
		}

		sm.cacheHasRunSwipeTutorial(bval);
	}



	// account settings functions

	protected void setName(String newName) {
		// Refreshes account information only on 200, which also broadcasts GOT_ACCOUNT_INFO.
		if (200 == mServer.setName(newName))
			getAccountInformation();
	}

	// stories functions

	protected int uploadFilesToStory(MetadataDatabaseCache dc, long storyId, long[] internalFileIds, boolean breakOnFail)
	{
		// Uploads each local file into the story under a name unique within this batch and returns
		// how many uploads got 200 or 201. With breakOnFail it stops at the first failure and
		// returns the count so far; otherwise it logs and continues. storyId and every file id are
		// expected to exist in dc.
		Story story = dc.getStory(storyId);
		HashSet<String> seenFileNames = new HashSet<String>();
		int successFileCount = 0;

		for (long f : internalFileIds) {
			SLFile file = dc.get(f);

			int copyCounter = 0;
			String filename = file.getName();
			int dot = filename.lastIndexOf('.');
			String base = (dot == -1) ? filename : filename.substring(0, dot);
			String extension = (dot == -1) ? null : filename.substring(dot);

			// Renames duplicates within the batch: three files named photo.jpg upload as
			// photo.jpg, photo (1).jpg and photo (2).jpg, and a name with no dot such as notes
			// becomes notes (1). The counter restarts for each file, so the loop walks past every
			// name already taken.
			while (seenFileNames.contains(filename))
				filename = base + " (" + ++copyCounter + ")" + (extension != null ? extension : "");
			seenFileNames.add(filename);

			// Passes the story uid, the chosen name, the mtime as a decimal string, the checksum
			// and the size.
			int code = mServer.uploadFile(story.getUid(), filename, "" + file.getMtime(), file.getChecksum(), null, file.getSize());
			if (code != 200 && code != 201) {
				Log.e(TAG, "Share-uploading of " + file.getPath() + " failed with " + code);
				if (breakOnFail)
					return successFileCount;
			} else {
				successFileCount++;
			}
		}
		return successFileCount;
	}

	/**
	 * Uploads every file without stopping at failures and logs when fewer than all succeeded. It
	 * resyncs metadata when at least one upload got through, so the story shows the new files.
	 */
	protected void uploadFilesToStory(long storyId, long[] internalFileIds)
	{
		int fc;
		MetadataDatabaseCache dc = new MetadataDatabaseCache(this);

		fc = uploadFilesToStory(dc, storyId, internalFileIds, false);

		if (fc < internalFileIds.length) {
			Log.e(TAG, "uploadFilesToStory could not upload all files (" + fc + "/" + internalFileIds.length + ")");
		}

		if (fc > 0) {
			updateMetadataDatabaseCache();
		}
	}

	/**
	 * Subscribes by story uid and broadcasts SUBSCRIBED_TO_STORY. A 404 becomes the localized
	 * not-found text and other failures a message with the code. No errorcode extra is sent.
	 */
	protected void subscribeToStory(String jobuid)
	{
		Log.i(TAG, "subscribing to story with uuid: " + jobuid);
		int code = mServer.subscribeToStory(jobuid, null);
		Intent i = new Intent();
		i.setAction(SUBSCRIBED_TO_STORY);
		if (code == 200) {
			i.putExtra("status", "OK");
		} else if (code == 404) {
			i.putExtra("status", getString(R.string.subscribe_to_story_not_found));
		} else {
			i.putExtra("status", "Subscribe to story failed with " + code);
		}
		sendBroadcast(i);
	}

	/**
	 * Looks up the story's job uid in the local cache and deletes that job on the server. Only 200
	 * counts as success, and the local story id is echoed back.
	 */
	protected void deleteStory(long storyId)
	{
		MetadataDatabaseCache dc = new MetadataDatabaseCache(this);
		int code = mServer.deleteJob(dc.getJobUid(storyId));
		Intent i = new Intent(STORY_DELETED);
		i.putExtra("status", code == 200 ? "OK" : "Deleting story failed with code " + code);
		i.putExtra("story_id", storyId);
		sendBroadcast(i);
	}

	/**
	 * Resolves the job uid from the local story id the same way deleteStory does. Only 200 counts
	 * as success.
	 */
	protected void leaveStory(long storyId)
	{
		MetadataDatabaseCache dc = new MetadataDatabaseCache(this);
		int code = mServer.leaveStory(dc.getJobUid(storyId));
		Intent i = new Intent(STORY_LEFT);
		i.putExtra("status", code == 200 ? "OK" : "Leaving story failed with code " + code);
		i.putExtra("story_id", storyId);
		sendBroadcast(i);
	}

	/**
	 * Posts the comment and resyncs metadata only on 200; nothing is broadcast.
	 */
	protected void commentOnImage(long fileid, String comment)
	{
		MetadataDatabaseCache dc = new MetadataDatabaseCache(this);
		if (200 == mServer.commentOnFile(fileid, comment, dc))
			updateMetadataDatabaseCache();
	}

	// share functions

	protected String shareFiles(String jobid, long[] internalFileIds, String newJobName, String message)
										      throws Exception
	{
		// create new job
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		// Creates a public job named after the share with the message attached, then reads the new
		// job id from the JSON reply; a reply without an id leaves newJobid null. Any code other
		// than 200 or 201 throws before any file is touched.
		int code = createJob(newJobName, message, true, data);
		String newJobid = null;
		if (code == 200 || code == 201) {
			// A malformed reply throws JSONException, which the callers report with their own
			// status text.
			JSONObject job_info = new JSONObject(data.toString());
			if (!job_info.isNull("id"))
				newJobid = job_info.getString("id");
		} else {
			throw new Exception("Creating share job failed with code " + code);
		}

		Log.i(TAG, "Share job id: " + newJobid);
		Log.d(TAG, "Sharing " + internalFileIds.length + " files");

		// upload files
		MetadataDatabaseCache dc = new MetadataDatabaseCache(this);
		HashSet<String> seenFileNames = new HashSet<String>();
		// Uploads use the same per-batch renaming as uploadFilesToStory; for example, a second
		// a.png becomes a (1).png.
		for (long f : internalFileIds) {
			SLFile file = dc.get(f);

			int copyCounter = 0;
			String filename = file.getName();
			int dot = filename.lastIndexOf('.');
			String base = (dot == -1) ? filename : filename.substring(0, dot);
			String extension = (dot == -1) ? null : filename.substring(dot);

			while (seenFileNames.contains(filename))
				filename = base + " (" + ++copyCounter + ")" + (extension != null ? extension : "");
			seenFileNames.add(filename);

			code = mServer.uploadFile(newJobid, filename, "" + file.getMtime(), file.getChecksum(), null, file.getSize());
			// Files uploaded before the failure go with the deleted job. A 404 gets a message
			// saying the file could not be shared yet; other codes get a message with the code.
			if (code != 200 && code != 201) {
				// if upload failed: delete job and throw
				mServer.deleteJob(newJobid);
				Log.e(TAG, "Share-uploading of " + file.getPath() + " failed with " + code);
				if (code == 404) {
					throw new Exception(file.getPath() + " could not be shared(yet). "
									  + "Sharing was canceled.");
				} else {
					throw new Exception("Share-uploading of " + file.getPath() + " failed with " + code);
				}
			}
		}
		// Reached only when every file uploaded.
		return newJobid;
	}

	/**
	 * Creates and fills the share job, then publishes it and broadcasts SMS_SHARE_DONE with the
	 * public link in share_url. status starts as OK and is overwritten by whichever step fails.
	 * When the share job cannot be created, no publish is tried and neither share_url nor
	 * errorcode is set.
	 */
	protected void shareFilesSMS(String jobid, long[] fileIds, String shareName, String shareMessage)
	{
		String shareJobId = null;

		Intent i = new Intent();
		i.setAction(SMS_SHARE_DONE);
		i.putExtra("status", "OK");

		try {
			shareJobId = shareFiles(jobid, fileIds, shareName, shareMessage);
		}
		catch (JSONException e) {
			i.putExtra("status", "Reading response from creating shared job failed");
			e.printStackTrace();
		}
		catch (Exception e) {
			i.putExtra("status", e.getMessage());
			e.printStackTrace();
		}

		if (shareJobId != null) {
			// publish job
			Uri.Builder uri = mServer.getUriBuilder(null);
			uri.appendEncodedPath("jobs");
			uri.appendEncodedPath(shareJobId);
			uri.appendEncodedPath("publish");

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// The publish reply is parsed for a url field. A 200 or 201 without one still
			// broadcasts OK, with a null share_url.
			int code = mServer.postRequest(uri.toString(), null, 0, out);
			String shareUrl = null;
			if (code == 200 || code == 201) {
				try {
					JSONObject share_info = new JSONObject(out.toString());
					if (!share_info.isNull("url"))
						shareUrl = share_info.getString("url");
				}
				catch (JSONException e) {
					i.putExtra("status", "Reading response from publishing share failed");
					e.printStackTrace();
				}
				Log.i(TAG, "Share url: " + shareUrl);
				i.putExtra("share_url", shareUrl);
			} else {
				i.putExtra("status", "Publishing share failed with " + code);
			}
			i.putExtra("errorcode", code);
		}
		sendBroadcast(i);
	}

	/**
	 * Builds the same kind of share job as the SMS path, but publishes it once per receiver with
	 * to_email set. status keeps the last receiver that failed, and errorcode holds the code of
	 * the last receiver tried. So with receivers a and b where only a fails, status names a while
	 * errorcode is b's success code. An empty receiver list publishes nothing and reports OK.
	 */
	protected void shareFilesEmail(String jobid, long[] fileIds, String[] receivers,
						     String subject, String message)
	{
		String shareJobId = null;

		Intent i = new Intent();
		i.setAction(EMAIL_SHARE_DONE);
		i.putExtra("status", "OK");

		try {
			shareJobId = shareFiles(jobid, fileIds, subject, message);
		}
		catch (JSONException e) {
			i.putExtra("status", "Reading response from creating shared job failed");
			e.printStackTrace();
		}
		catch (Exception e) {
			i.putExtra("status", e.getMessage());
			e.printStackTrace();
		}

		if (shareJobId != null) {
			for (String receiver : receivers) {
				// publish job
				Uri.Builder uri = mServer.getUriBuilder(null);
				uri.appendEncodedPath("jobs");
				uri.appendEncodedPath(shareJobId);
				uri.appendEncodedPath("publish");
				uri.appendQueryParameter("to_email", receiver);
				int code = mServer.postRequest(uri.toString(), null, 0);
				if (code != 200 && code != 201) {
					i.putExtra("status", "Sharing to " + receiver + " failed with code " + code);
				}
				i.putExtra("errorcode", code);
			}
		}
		sendBroadcast(i);
	}

	/**
	 * Collects usage counters, storage totals, the auto-upload setting, device and OS identity,
	 * the app version and foreground time into one JSON object and posts it to client_stats. A 200
	 * records a successful send in mApplication; any other code records only an attempt. A JSON or
	 * package lookup error returns without posting or recording anything.
	 */
	protected void sendStatistics()
	{
		// Indexed by the auto-upload preference, so 0, 1 and 2 map to off, always and wifi; the
		// preference must stay in that range.
		final String[] auto_upload_values = {
			"off",
			"always",
			"wifi"
		};

		JSONObject stats = new JSONObject();
		try {
			stats.put("event_started_count",            mApplication.getStartedCount());
			stats.put("event_started_timestamp",        mApplication.getStartedTimestamp());
			stats.put("event_opened_settings_count",    mApplication.getOpenedSettingsCount());
			stats.put("event_opened_settings_timestamp",mApplication.getSettingsOpenedTimestamp());

			// Space is summed over the internal data partition plus external storage when mounted.
			// For example, 8 GB internal plus a mounted 16 GB card reports 24 GB total.
			File root = Environment.getDataDirectory();
			long totalSpace = SMLib.getTotalSpace(root);
			long freeSpace = SMLib.getFreeSpace(root);
			String externalState = Environment.getExternalStorageState();
			if (externalState.equals(Environment.MEDIA_MOUNTED)) {
				File sdcard = Environment.getExternalStorageDirectory();
				totalSpace += SMLib.getTotalSpace(sdcard);
				freeSpace += SMLib.getFreeSpace(sdcard);
			}

			stats.put("total_space", totalSpace);
			stats.put("free_space", freeSpace);

			stats.put("auto_upload", auto_upload_values[mApplication.getAutoUploadPreference()]);

			// uname is a three-entry array: the platform, a colon-joined device identity and the
			// OS release.
			JSONArray unameArray = new JSONArray();
			unameArray.put("Android");
			unameArray.put(android.os.Build.PRODUCT + ":" + android.os.Build.MODEL + ":" + android.os.Build.HARDWARE + ":" + android.os.Build.HOST);
			unameArray.put(android.os.Build.VERSION.RELEASE);
			stats.put("uname", unameArray);

			stats.put("client_version", getPackageManager().getPackageInfo(getPackageName(), 0).versionName);

			// Foreground time is sent in whole seconds; for example, 90500 ms becomes 90.
			stats.put("foreground_time", mApplication.getVisibleTimeMillis() / 1000);
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return;
		}

		Uri.Builder uri = mServer.getUriBuilder(null);
		uri.appendPath("client_stats");

		String jsonData = stats.toString();
		Log.i("SLClientService", jsonData);
		// The length passed below is the string's char count. It matches the bytes the stream
		// yields, because StringBufferInputStream takes only the low eight bits of each char.
		StringBufferInputStream data = new StringBufferInputStream(jsonData);

		int code = mServer.postRequest(uri.build().toString(), data, jsonData.length());
		Log.i(TAG, "Client stats returned with " + code);
		if (code == 200) {
			mApplication.registerLastSendt();
		}
		else {
			mApplication.registerLastTry();
		}
	}

	/**
	 * Asks the server for the default job, broadcasts GOT_DEFAULT_JOB when asked to, and returns
	 * mApplication.getDefaultJobId(), read after the request whatever its outcome.
	 */
	protected String getDefaultJob(boolean sendBroadcast)
	{
		Intent i = new Intent();
		i.setAction(GOT_DEFAULT_JOB);
		// 900 is the code left when the request throws. Because it is not 200, the status set in
		// the catch blocks is then replaced by "server error 900", and errorcode carries 900.
		int code = 900;
		try {
			code = mServer.getDefaultJob();
		}
		catch (NullPointerException npe) {
			i.putExtra("status", "Default job: Empty reply from server");
			npe.printStackTrace();
		}
		catch (IllegalArgumentException iae) {
			i.putExtra("status", "Default job: Malformed reply from server");
			iae.printStackTrace();
		}
		catch (JSONException e) {
			i.putExtra("status", "Default job: Malformed reply from server");
			e.printStackTrace();
		}
		if (code != 200) {
			i.putExtra("status", "server error " + String.valueOf(code));
		}
		else {
			i.putExtra("status", "OK");
		}
		i.putExtra("errorcode", code);

		if (sendBroadcast) {
			sendBroadcast(i);
		}

		return mApplication.getDefaultJobId();
	}

	/**
	 * Broadcasts GOT_ACCOUNT_INFO and returns the code, so resetMetadataDatabaseCache can stop
	 * when account information fails.
	 */
	protected int  getAccountInformation()
	{
		Intent i = new Intent();
		i.setAction(GOT_ACCOUNT_INFO);
		int code = mServer.getAccountInformation(false);
		if (code != 200) {
			i.putExtra("status", "server error " + String.valueOf(code));
		} else {
			i.putExtra("status", "OK");
		}
		i.putExtra("errorcode", code);
		sendBroadcast(i);
		return code;
	}

	/**
	 * When the authprovider resource is EPMS, first exchanges the typed credentials for server
	 * credentials through a basic-auth GET, then logs in with those. With any other provider the
	 * typed credentials go straight to authenticate. Failures in the EPMS step broadcast the
	 * AUTHENTICATION action string and return without calling authenticate.
	 */
	protected void initialAuthenticate(String username, String password)
	{
		if (getResources().getString(R.string.authprovider).equals("EPMS")) {
			// EPMS authentication
			Intent i = new Intent();
			i.setAction("no.zenvefen.telenor.SLClientBase.AUTHENTICATION");

			String url = getResources().getString(R.string.ext_epms_auth_url);    	// url for server
			HttpClient httpclient = new DefaultHttpClient();
			HttpGet httpget = new HttpGet(url);
			httpget.addHeader("Accept", "*/*");
			httpget.addHeader("User-Agent", USER_AGENT);
			httpget.addHeader("Connection", "Keep-alive");

			// BasicScheme builds the Authorization header from the credentials. If it refuses, the
			// attempt ends with a wrong-credentials status and no errorcode.
			BasicScheme bs = new BasicScheme();
			Header authHeader = null;
			try {
				authHeader = bs.authenticate(new UsernamePasswordCredentials(username, password), httpget);
			} catch (AuthenticationException e1) {
				e1.printStackTrace();
				i.putExtra("status", "Wrong username or password");
				sendBroadcast(i);
				return;
			}
			httpget.addHeader(authHeader);

			ByteArrayOutputStream data = new ByteArrayOutputStream();
			// code starts at 200 and is replaced by the response status. Transport errors and a
			// failed close of the buffer set it to 500.
			int code = 200;
			String output = null;

			try {
				HttpResponse response = httpclient.execute(httpget);
				code = response.getStatusLine().getStatusCode();
				if (code == 200) {
					HttpEntity entity = response.getEntity();
					if (entity != null) {
						entity.writeTo(data);
						output = data.toString();
					} else {
						// A 200 without a body broadcasts a failure and ends the login attempt.
						i.putExtra("status", "Wrong username or password");
						i.putExtra("errorcode", code);
						sendBroadcast(i);
						return;
					}
				} else {
					Log.i(TAG, "Response: " + response.getStatusLine().toString());
				}

			} catch (ClientProtocolException e) {
				e.printStackTrace();
				code = 500;
			} catch (IOException e) {
				e.printStackTrace();
				code = 500;
			} finally {
				try {
					data.close();
				} catch (IOException e) {
					e.printStackTrace();
					code = 500;
				}
			}
			// 401 maps to wrong credentials and every other non-200 code to a generic failure,
			// both sent with errorcode.
			if (code != 200) {
				if (code == 401) {
					i.putExtra("status", "Wrong username or password");
				} else {
					i.putExtra("status", "Authentication failed");
				}
				i.putExtra("errorcode", code);
				sendBroadcast(i);
				return;
			}

			// code is 200 (OK)
			mApplication.setVisibleUsername(username);
			// The reply body is read as lines: the first is a user uid and the second replaces the
			// password. The uid loses its dashes, is hex-decoded, Base64 encoded and trimmed,
			// because Base64.DEFAULT ends its output with a newline. The portal id from resources
			// is appended after an underscore to form the login name.
			TextUtils.SimpleStringSplitter splitter = new TextUtils.SimpleStringSplitter('\n');
			splitter.setString(output);
			String useruid = splitter.next();
			password = splitter.next();
			useruid = useruid.replace("-", "");
			username = Base64.encodeToString(SMLib.hex_decode(useruid), Base64.DEFAULT).trim() + "_" +
					 getResources().getString(R.string.epms_portal_id);
		}

		// On the EPMS path this overwrites the visible name set just above with the derived login
		// name, which sendFeedBack later reports as the email.
		mApplication.setVisibleUsername(username);
		authenticate(username, password);
	}

	/**
	 * Creates the folder with the broadcast turned on, so FOLDER_CREATED is always sent.
	 */
	protected void createFolder(String jobid, String folderparent, String foldername)
	{
		createFolder(jobid, folderparent, foldername, true);
	}

	/**
	 * Posts a directory entry to jobs/<jobid>/files with dir=1 and mtime as the current time in
	 * whole seconds. path is folderparent and foldername joined with no separator, so the parent
	 * must end with one: "/trips/" and "summer" give "/trips/summer".
	 */
	protected int  createFolder(String jobid, String folderparent, String foldername, boolean broadcast)
	{
		Uri.Builder uri = mServer.getUriBuilder(jobid);
		uri.appendEncodedPath("jobs");
		uri.appendEncodedPath(jobid);
		uri.appendEncodedPath("files");
		uri.appendQueryParameter("dir", "1");
		uri.appendQueryParameter("path", folderparent + foldername);
		uri.appendQueryParameter("mtime", String.valueOf(System.currentTimeMillis() / 1000));
		uri.appendQueryParameter("client", mClientName);
		final String url = uri.toString();
		Log.i("Create folder uri", url);
		// 200, 201 and 204 all count as created. The code is returned either way, so callers that
		// skip the broadcast can check it.
		int retCode = mServer.postRequest(url, null, 0);
		if (broadcast) {
			Intent i = new Intent();
			i.setAction(FOLDER_CREATED);
			switch (retCode) {
			case 200:
			case 201:
			case 204:
				i.putExtra("status", "OK");
				break;

			default:
				i.putExtra("status", "FAILED " + String.valueOf(retCode));
				break;
			}
			i.putExtra("errorcode", retCode);
			sendBroadcast(i);
		}
		return retCode;
	}

	/**
	 * Deletes the files one by one and stops at the first failure. 200, 202, 204 and 404 all count
	 * as deleted, 404 because the file is already gone, and each counted result sends a
	 * file_deleted instrumentation event. For example, with codes 200 then 500 for three ids, the
	 * third id is never tried, ok_count is 1 and status is FAILED 500.
	 */
	protected void deleteFile(String jobid, String[] fileids)
	{
		if (jobid == null)
			throw new NullPointerException("deleteFile called with jobid = null!");

		int count = 0;
		// returnCode stays at 404 when fileids is empty, which then reports status OK, ok_count 0
		// and errorcode 404.
		int returnCode = 404;
		boolean success = true;
		for (String fileid: fileids) {
			int i = mServer.deleteFile(jobid, fileid, true);
			returnCode = i;
			switch (i) {
			case 200:
			case 202:
			case 204:
			case 404: // file does not exist
				mApplication.getInstrumentation().sendActionEvent("file_deleted");
				++count;
				break;
			default:
				success = false;
				break;
			}

			if (!success) break;
		}

		Intent i = new Intent();
		i.setAction(DELETED_FILE);
		i.putExtra("ok_count", count);
		if (success) {
			i.putExtra("status", "OK");
		} else {
			i.putExtra("status", "FAILED " + String.valueOf(returnCode));
		}
		i.putExtra("errorcode", returnCode);

		sendBroadcast(i);
	}

	/**
	 * Resolves the story uid and the server file id from local ids and deletes the file. Unlike
	 * deleteFile, only 200 counts as success here, and the third argument is false where
	 * deleteFile passes true.
	 */
	protected void deleteFileFromStory(long storyId, long fileId) {
		MetadataDatabaseCache dc = new MetadataDatabaseCache(this);
		Story story = dc.getStory(storyId);
		SLFile file = dc.get(fileId);

		int code = mServer.deleteFile(story.getUid(), file.getId(), false);
		Intent i = new Intent(FILE_DELETED_FROM_STORY);
		i.putExtra("status", code == 200 ? "OK" : "Delete file from story failed with code " + code);
		i.putExtra("story_id", storyId);
		sendBroadcast(i);
	}

	/**
	 * Sends the story password to the server, with null sent as the empty string, and always
	 * records it locally, where null stays null. Whether a broadcast goes out depends on the
	 * caller. With dc null, as from CACHE_PASSWORD_ON_STORY, a local cache is opened and
	 * PASSWORD_STORED is sent with the local story id. With a cache passed in, as from
	 * resetMetadataDatabaseCache after a 403, nothing is broadcast.
	 */
	protected void cachePassword(String jobuid, String password, MetadataDatabaseCache dc)
	{
		int code = mServer.cacheStoryPassword(jobuid, (password != null ? password : ""));

		if (dc == null) {
			dc = new MetadataDatabaseCache(this);

			Intent i = new Intent(PASSWORD_STORED);
			i.putExtra("status", code == 200 ? "OK" : "Failed with code " + code);
			i.putExtra("story_id", dc.getJobId(jobuid));
			sendBroadcast(i);
		}

		dc.setStoryPassword(jobuid, password);
		Log.v(TAG, "Storing of password for " + jobuid + " returned " + code);
	}

	/**
	 * Rebuilds the metadata cache from scratch. It purges the cache, refreshes account information
	 * and reloads the job list, then fetches every normal job in full and, for each story with a
	 * password, its changes and user list. If account information or the job list does not return
	 * 200, it stops early with a GOT_METADATA failure.
	 */
	protected void resetMetadataDatabaseCache()
	{
		Intent i = new Intent();
		i.setAction(GOT_METADATA);
		MetadataDatabaseCache cacheDB = new MetadataDatabaseCache(this);
		// The purge happens before any request, so a failed refresh leaves the cache empty until
		// the next successful sync.
		cacheDB.purge();
		int code = getAccountInformation();
		if (code != 200) {
			i.putExtra("errorcode", code);
			i.putExtra("status", "account information failed with " + String.valueOf(code));
		} else {
			code = mServer.updateJobList(cacheDB);
			// The same one-element counter array is handed to every job sync in the loop.
			int[] rowCounter = new int[1];
			if (code == 200) {
				int fails = 0;
				for (String jobid: cacheDB.getJobs()) {
					int jobType = cacheDB.getJobType(jobid);

					if (jobType == MetadataDatabaseCache.JOB_TYPE_NORMAL) {
						code = mServer.cacheFullList(jobid, cacheDB, rowCounter);
					} else if (MetadataDatabaseCache.JOB_TYPE_STORY == jobType) {
						Story s = cacheDB.getStory(cacheDB.getJobId(jobid));
						if (!s.missingPassword()) {
							code = mServer.cacheChanges(jobid, cacheDB, rowCounter);
							mServer.updateUserList(jobid, cacheDB);
							// After a 403, cachePassword sends an empty password to the server and
							// stores null locally, with no broadcast because cacheDB is passed in.
							if (code == 403)
								cachePassword(jobid, null, cacheDB);
						} else {
							Log.v(TAG, "Skipping story because of missing password.");
						}
					}
					// A 403 is not counted as a failure. A story skipped for a missing password
					// keeps the code from the previous step, so it counts only if that code did.
					if (code != 200 && code != 403) ++fails;
				}
				// errorcode is the code of the last job handled, not a summary of all jobs.
				i.putExtra("errorcode", code);
				if (fails != 0) {
					i.putExtra("status", "failed update for " + fails + " jobs");
				} else {
					i.putExtra("status", "OK");
					// The thumbnail position is reset only when every job synced.
					mApplication.setLastCachedThumbRowId(0);
				}
				// Notifications are cleared and marked dismissed after any successful job list,
				// even when some jobs failed.
				mApplication.getStoriesManager().clearNotifications();

				cacheDB.setNotificationsDismissed();
			}
			else {
				i.putExtra("errorcode", code);
				i.putExtra("status", "joblist update failed with " + String.valueOf(code));
			}
		}
		sendBroadcast(i);
	}

	/**
	 * Runs an incremental sync: refreshes the job list, then fetches only what changed for each
	 * job, and broadcasts GOT_METADATA. Unlike resetMetadataDatabaseCache, it keeps existing cache
	 * contents and skips account information. Without auth data it does nothing at all.
	 */
	protected void updateMetadataDatabaseCache()
	{
		if (!mApplication.hasAuthData()) {
			Log.v(TAG, "Ignoring metadata update because we're not logged in.");
			return;
		}

		Intent i = new Intent();
		i.setAction(GOT_METADATA);
		MetadataDatabaseCache cacheDB = new MetadataDatabaseCache(this);
		int code = mServer.updateJobList(cacheDB);
		int[] rowCounter = new int[1];
		if (code == 200) {
			String[] jobids = cacheDB.getJobs();
			Log.i(TAG, jobids.toString());
			int fails = 0;

			// The analytics context is entered before the loop. Afterwards it is completed when a
			// story count attribute was recorded, and discarded otherwise.
			LocalyticsContext received = LocalyticsContext.getPhotosCommentsReceived();
			received.enter();

			for (String jobid: jobids) {
				int jobType = cacheDB.getJobType(jobid);
				if (jobType == MetadataDatabaseCache.JOB_TYPE_NORMAL) {
					// A local mtime of -1 skips the job, 0 fetches the full file list, and a newer
					// server mtime fetches changes. For example, local 100 with server 120 fetches
					// changes, while server 100 makes no request. When no request is made, code
					// keeps its earlier value, and that value is what the failure test sees.
					int oldMtime = cacheDB.getJobDBMtime(jobid);

					if (oldMtime != -1) {
						if (oldMtime == 0) {
							code = mServer.cacheFullList(jobid, cacheDB, rowCounter);
						} else if (cacheDB.getJobServerMtime(jobid) > oldMtime) {
							code = mServer.cacheChanges(jobid, cacheDB, rowCounter);
						}

						if (code != 200) ++fails;
					}
				} else if (MetadataDatabaseCache.JOB_TYPE_STORY == jobType) {
					Story s = cacheDB.getStory(cacheDB.getJobId(jobid));
					if (s.missingPassword()) {
						Log.v(TAG, "Skipping story because of missing password.");
					} else {
						// A story syncs only when its last serial is ahead of the last synced one:
						// synced 5 and last 7 triggers cacheChanges, while equal values skip it.
						// The user list is refreshed only when the cache flags it.
						long last_sync_serial = cacheDB.getJobLastSyncedSerial(jobid);
						long last_serial      = cacheDB.getJobLastSerial(jobid);

						if (last_serial > last_sync_serial && !s.missingPassword()) {
							Log.i(TAG, "Syncing story " + s.getTitle() + "\" (" + last_sync_serial + " < " + last_serial + ")");
							code = mServer.cacheChanges(jobid, cacheDB, rowCounter);
							if (cacheDB.getUserListNeedsUpdate(jobid)) {
								mServer.updateUserList(jobid, cacheDB);
							}
							// 403 is not counted as a failure
							if (code != 403 && code != 200)
								++fails;
						} else {
							Log.i(TAG, "Not syncing story " + s.getTitle() + "\" (" + last_sync_serial + " == " + last_serial + ")");
						}
					}
				}
			}

			if (received.getAttrCount(LocalyticsContext.AttrName.STORY_COUNT) > 0)
				received.leave();
			else
				received.abort();

			// errorcode carries the code of the last job processed.
			i.putExtra("errorcode", code);
			if (fails != 0) {
				i.putExtra("status", "failed update for " + fails + " jobs");
			} else {
				i.putExtra("status", "OK");
				// On a run with no failures, receivers learn whether notifications changed, and
				// the flag is reset straight after, so each change is reported once. Profile
				// attributes are also refreshed from the cache.
				i.putExtra("notifications_dirty", cacheDB.getNoficationsDirty());
				cacheDB.setNotificationsClean();

				LocalyticsHelper.getInstance().updateProfileAttributes(cacheDB);
			}
		}
		else {
			i.putExtra("errorcode", code);
			i.putExtra("status", "joblist update failed with " + String.valueOf(code));
		}
		sendBroadcast(i);
	}

	/**
	 * Builds an XML report with the visible username, the time, the app version, device identity
	 * and the message, posts it to feedback, and shows a notification with the result. code stays
	 * -1 when building the report fails, and the failure text then shows -1.
	 */
	protected void sendFeedBack(String message)
	{
		int code  = -1;
		String errorMessage = null;

		try {
			FlatXmlDocument doc = new FlatXmlDocument("report");

			doc.addTextElement("email", mApplication.getVisibleUsername());
			// The report carries the time twice: as a readable date and as Unix seconds.
			doc.addTextElement("date", (new Date()).toString());
			doc.addTextElement("timestamp", Long.toString(System.currentTimeMillis()/1000));
			doc.addTextElement("version", getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
			doc.addTextElement("platform", "Android");

			JSONArray unameArray = new JSONArray();
			String sysName = android.os.Build.PRODUCT + ":" + android.os.Build.MODEL + ":" + android.os.Build.HARDWARE + ":" + android.os.Build.HOST;
			unameArray.put("Android");
			unameArray.put(sysName);
			unameArray.put(android.os.Build.VERSION.RELEASE);
			// uname_json has five entries, the last two empty, unlike the three-entry array in
			// sendStatistics.
			unameArray.put("");
			unameArray.put("");
			doc.addCDATAElement("uname_json", unameArray.toString());

			doc.addTextElement("os_sysname", sysName);
			doc.addTextElement("os_username", "");
			doc.addTextElement("os_version", android.os.Build.VERSION.RELEASE);
			doc.addTextElement("os_build", "");
			doc.addTextElement("os_version_info", "");

			Log.i(TAG, "Sending feedback with message: " + message);
			doc.addTextElement("message", message);

			// The log, thread and config fields are sent empty or as empty JSON.
			doc.addCDATAElement("frontend_log", "");
			doc.addCDATAElement("backend_log", "");
			doc.addCDATAElement("threads_json", "[]");
			doc.addCDATAElement("backend_treads_json", "[]");
			doc.addCDATAElement("config_json", "{}");

			Uri.Builder uri = mServer.getUriBuilder(null);
			uri.appendPath("feedback");

			ByteArrayOutputStream outStream = new ByteArrayOutputStream();

			StreamResult result = new StreamResult(outStream);
			doc.print(result);

			// The XML is buffered in full so its exact byte length can be passed to postRequest.
			byte buffer[] = outStream.toByteArray();

			Log.i(TAG, new String(buffer));

			ByteArrayInputStream data = new ByteArrayInputStream(buffer);
			code = mServer.postRequest(uri.build().toString(), data, buffer.length);
		}
		catch (ParserConfigurationException e) {
			errorMessage = e.getLocalizedMessage();
			e.printStackTrace();
		}
		catch (PackageManager.NameNotFoundException e) {
			errorMessage = e.getLocalizedMessage();
			e.printStackTrace();
		}
		catch (TransformerException e) {
			errorMessage = e.getLocalizedMessage();
			e.printStackTrace();
		}

		String codestring = errorMessage == null ? Integer.toString(code) : errorMessage;

		//Prepare ticker and text
		Context context = this.getApplicationContext();

		NotificationCompat.Builder nBuilder = new NotificationCompat.Builder(context)
										.setOnlyAlertOnce(true)
										.setOngoing(false)
										.setAutoCancel(true)
										.setSmallIcon(R.drawable.icon)
										.setContentTitle(getString(R.string.left_menu_feedback));
		// Only 200 shows the sent text; the failure text embeds the numeric code.
		if (code == 200) {
			nBuilder.setTicker(getString(R.string.feedback_notification_ticker_sendt))
						      .setContentText(getString(R.string.feedback_notification_content_text_sendt));
		} else {
			nBuilder.setTicker(getString(R.string.feedback_notification_ticker_not_sendt))
						      .setContentText(String.format(getString(R.string.feedback_notification_content_text_failed), code));
		}

		Intent btnIntent = new Intent();
		nBuilder.setContentIntent(PendingIntent.getActivity(context, 0, btnIntent, 0));

		NotificationManager notificationManager = (NotificationManager)getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
		// A fresh id each time keeps earlier feedback notifications visible.
		notificationManager.notify(++mNotificationId, nBuilder.build());
	}

	/**
	 * Queues GET_ACCOUNT_INFORMATION on the service; the result arrives later as a
	 * GOT_ACCOUNT_INFO broadcast.
	 */
	public static void getAccountInformation(Context context)
	{
		context.startService(new Intent(context, SLClientService.class)
					.putExtra("Action", Action.GET_ACCOUNT_INFORMATION));
	}
}
