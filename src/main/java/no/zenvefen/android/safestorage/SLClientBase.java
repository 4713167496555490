/*
 * Base for IntentServices that talk to the server: onCreate sets the application and an SLServer
 * for subclasses to use and records the server's user agent. It names the intent extras and the
 * Action values shared with clients, builds transfer notifications, and reports authentication
 * results by broadcast. Subclasses handle the intents themselves.
 */
package no.zenvefen.android.safestorage;

import android.app.IntentService;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

/**
 * Base class for services that talks to the SL
 *
 */
public abstract class SLClientBase extends IntentService {
    private static final String TAG = "SLClientBase";

    /**
     * Distincts among files that will be uploaded.
     */
    protected static int mNotificationId = 0;

    /**
     * Action of the broadcast sent by authenticate.
     */
    public static final String AUTHENTICATED = "no.zenvefen.telenor.SLClientBase.AUTHENTICATION";
    /**
     * Status value placed under EXTRA_STATUS when the server answers 909.
     */
    public static final String EXTRA_AUTHENTICATION_FAILED = "AUTHENTICACTION FAILED";
    public static final String EXTRA_STATUS = "status";
    public static final String EXTRA_ACTION = "Action";
    public static final String EXTRA_USERNAME = "username";
    public static final String EXTRA_PASSWORD= "password";
    public static final String EXTRA_JOBID= "jobid";
    public static final String EXTRA_STORY_ID = "story_id";
    public static final String EXTRA_JOBNAME= "jobname";
    public static final String EXTRA_FOLDERNAME= "foldername";
    public static final String EXTRA_FILENAME= "filename";
    public static final String EXTRA_FILEPATH= "filepath";
    public static final String EXTRA_SIZE = "size";
    public static final String EXTRA_FOLDER= "folder";
    public static final String EXTRA_PARENT= "parent";
    public static final String EXTRA_SOURCEFILE = "sourcefile";
    public static final String EXTRA_DESTINATIONFILE = "destinationfile";
    public static final String EXTRA_FILEID = "fileid";
    public static final String EXTRA_FILE_INTERNAL_ID = "fileinternalid";
    /**
     * Carries the raw code returned by the server, whatever the outcome.
     */
    public static final String EXTRA_ERROR_CODE = "errorcode";
    public static final String EXTRA_MEDIASTORE_IDS = "mediastore_ids";

    // Story specific
    public static final String EXTRA_SUBJECT ="subject";
    public static final String EXTRA_MESSAGE="message";
    public static final String EXTRA_RECEIVERS="receivers";
    public static final String EXTRA_SHARE_URL="share_url";

    // Upload file specific
    public static final String EXTRA_NOTIFICATIONS_DIRTY="notifications_dirty";
    public static final String EXTRA_OK_COUNT="ok_count";

    public static final String EXTRA_STORY_UID = "story_uid";


    // ---- Extras for setoptions
    protected static final String EXTRA_OPTION_NAME = "option_name";
    protected static final String EXTRA_OPTION_VALUE = "option_value";

    public static final String STATUS_OK = "OK";
    public static final int PROGRESS_UPDATE = 1000;

    /**
     * Kind of action a client can ask the service to perform.
     *
     */
    // Maybe this should be in a static initialized constants class, but I want to keep the constants close to where they are used?
    public enum Action {
        AUTHENTICATE,
        GET_JOBS,
        UPLOAD_FILE,
        DOWNLOAD_FILE,
        CREATE_FOLDER,
        CREATE_JOB,
        DELETE_FILE,
        AUTO_UPLOAD_FILE,
        START_UPLOAD,
        INITIAL_AUTHENTICATE,
        GET_ACCOUNT_INFORMATION,
        GET_DEFAULT_JOB,
        SEND_STATISTICS,
        RESET_METADATA,
        UPDATE_METADATA,
        SHARE_FILES_EMAIL,
        SHARE_FILES_SMS,
        SEND_FEEDBACK,
        SUBSCRIBE_TO_STORY,
        SET_NAME,
        UPLOAD_FILES_TO_STORY,
        CACHE_PASSWORD_ON_STORY,
        LEAVE_STORY,
        DELETE_JOB,
        DELETE_STORY,
        DELETE_FILE_FROM_STORY,
        SET_OPTION,
    }

    protected SLServer mServer;
    /**
     * Static and reassigned by every onCreate, so it holds the user agent of the most recently
     * created service and is null before any is created.
     */
    protected static String USER_AGENT = null;
    protected String mClientName = android.os.Build.MODEL;

    protected SLApplication mApplication;

    public SLClientBase(String name) {
        super(name);
    }

    @Override
    public void onCreate() {
        // mServer is set here, so authenticate and subclass calls depend on onCreate having run,
        // which the framework does before delivering intents.
        super.onCreate();
        mApplication = (SLApplication) getApplication();
        mServer = new SLServer(this, false);
        USER_AGENT = mServer.getUserAgent();
    }

    /**
     * Create builder for sticky transfer notifications
     */
    public static NotificationCompat.Builder createTransferBuilder(Context parent,
                                                String title,
                                                int content_icon,
                                                String content_text,
                                                Intent intent) {
        // The small icon is always the system download icon. With request code 0 and no flags,
        // Android returns an existing PendingIntent for an equal intent, keeping its earlier
        // extras.
        NotificationCompat.Builder nBuilder =
                new NotificationCompat.Builder(parent)
                .setContentTitle(title)
                .setContentText(content_text)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentIntent(PendingIntent.getActivity(parent, 0, intent, 0))
                .setOngoing(true);
        return nBuilder;
    }

    protected Notification makeEndTransferNotification(String notification_text,
                                                       int content_icon,
                                                       String content_text1,
                                                       String content_text2,
                                                       Intent intent) {
        Context parent = getApplicationContext();
        // A dismissible notification that cancels itself when tapped and alerts only once when
        // reposted.
        NotificationCompat.Builder nBuilder =
                new NotificationCompat.Builder(parent)
                .setOnlyAlertOnce(true)
                .setOngoing(false)
                .setAutoCancel(true)
                .setSmallIcon(content_icon)
                .setTicker(notification_text)
                .setContentTitle(content_text1)
                .setContentText(content_text2)
                .setContentIntent(PendingIntent.getActivity(parent, 0, intent, 0));
        return nBuilder.build();
    }

    /**
     * Publishes a broadcast with status after authentication. Status will be EXTRA_AUTHENTICATION_FAILED,
     * a server error message or STATUS_OK.
     *
     * @param username
     * @param password
     */
    protected void authenticate(String username, String password) {
        Intent i = new Intent();
        i.setAction(SLClientBase.AUTHENTICATED);
        // Maps the server code to a status: 909 gives EXTRA_AUTHENTICATION_FAILED, 500 gives
        // "server error 500", and 200 gives STATUS_OK; the raw code is always added too.
        int code = mServer.authenticate(username, password);
        if (code == 909)
            i.putExtra(EXTRA_STATUS, EXTRA_AUTHENTICATION_FAILED);
        else if (code != 200)
            i.putExtra(EXTRA_STATUS, "server error " + String.valueOf(code));
        else {
            i.putExtra(EXTRA_STATUS, STATUS_OK);
        }
        i.putExtra(EXTRA_ERROR_CODE, code);
        sendBroadcast(i);
    }

    /**
     * Builder for an ongoing transfer notification; the caller must build and post it again after
     * updateProgress for the new text to appear.
     */
    protected class TransferNotificationBuilder extends NotificationCompat.Builder {
        public TransferNotificationBuilder(Context context,
                                    String notification_text,
                                    int content_icon,
                                    String content_text1,
                                    Intent intent) {
            super(context);

            setOngoing(true);
            setTicker(notification_text);
            setSmallIcon(content_icon);
            setContentTitle(content_text1);
            setContentIntent(PendingIntent.getActivity(context, 0, intent, 0));
        }
        public void updateProgress(int progress) {
            // For example a progress of 42 sets the text "42 %".
            setContentText(new StringBuilder()
                           .append(progress)
                           .append(" %")
                           .toString());
        }
    };
}
