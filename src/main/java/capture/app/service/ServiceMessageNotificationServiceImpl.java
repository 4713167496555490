/*
 * Keeps the status bar in step with a set of service messages. ensurePosted drops messages whose
 * delivery time is still ahead. It then cancels active notifications whose tag has the
 * "ServiceMessageNotification" prefix but no longer match a kept message. Finally it posts each
 * kept message that has no notification, or whose notification id differs from its generation.
 * Each posted notification carries its tag in both its open and dismiss intents, and onOpened and
 * onDismissed read that tag back for the base class. The NotificationManager is looked up lazily
 * and cached; with no context nothing is posted and ensurePosted returns false.
 */
package capture.app.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.service.notification.StatusBarNotification;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import capture.app.R;
import capture.lib.analytics.NotificationAnalyticsHelper;
import capture.lib.logger.Logger;
import capture.lib.media.Image;
import capture.lib.media.ImageFetcher;
import capture.lib.objectstore.ObjectStore;
import capture.lib.objectstore.objects.ServiceMessageObject;
import capture.lib.services.ServiceMessageNotificationService;
import capture.lib.util.MathUtil;
import capture.lib.util.SparseArray;
import capture.lib.util.TimeUtil;
import capture.lib.util.async.AsyncResult;

/**
 * Displays service messages as notifications with Capture as message source.
 */
public class ServiceMessageNotificationServiceImpl extends ServiceMessageNotificationService {

    private static final String channelPrefix = "capture.serviceMessage.";

    // The following are the intent extras used to pass metadata to the notification receiver.
    private static final String EXTRA_TAG = "capture.app.service.TAG";

    /**
     * Action set on the delete intent sent to NotificationDismissedReceiver when the user swipes a
     * notification away.
     */
    private static final String ACTION_DISMISS = "capture.serviceMessage.ACTION_DISMISS";

    /**
     * May be null; getNotificationManager then returns null, so ensurePosted stops before any
     * builder or intent uses it.
     */
    @Nullable
    private final Context context;
    private final NotificationAnalyticsHelper analyticsHelper;

    /**
     * Cached on first successful lookup and reused by every later call.
     */
    @Nullable private NotificationManager nm;

    public ServiceMessageNotificationServiceImpl(
        @Nullable Context context,
        ObjectStore objectStore,
        ImageFetcher imageFetcher,
        NotificationAnalyticsHelper analyticsHelper
    ) {
        super(objectStore, imageFetcher);
        this.context = context;
        this.analyticsHelper = analyticsHelper;
    }

    @Nullable
    private NotificationManager getNotificationManager() {
        // With a null context nothing is cached, so the lookup is tried again on each call.
        if (nm == null) {
            if (context == null) {
                return null;
            }

            nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }

        return nm;
    }

    @Override
    protected boolean ensurePosted(SparseArray<ServiceMessageObject> serviceMessageObjects) {
        NotificationManager nm = getNotificationManager();
        if (nm == null) {
            return false;
        }

        // Filtering comes before removeMissing, so a message whose delivery time lies ahead counts
        // as absent, and any notification already shown for it is cancelled.
        SparseArray<ServiceMessageObject> messagesToPost = filterFuture(serviceMessageObjects);
        // The returned map holds only surviving notifications keyed by message id; postOrUpdate
        // compares these against the messages to decide what to repost.
        SparseArray<StatusBarNotification> notifications = removeMissing(messagesToPost, nm);
        postOrUpdate(nm, messagesToPost, notifications);

        return true;
    }

    private SparseArray<ServiceMessageObject> filterFuture(SparseArray<ServiceMessageObject> serviceMessageObjects) {
        long now = TimeUtil.currentTimeInSecondsAsLong();
        SparseArray<ServiceMessageObject> result = new SparseArray<>();
        for (SparseArray.Entry<ServiceMessageObject> entry : serviceMessageObjects.entries()) {
            ServiceMessageObject obj = entry.value;
            // The cast drops any fractional part. A message due at 1000 is kept when now is 1000,
            // because the test is inclusive.
            long when = (long) getDeliveryTime(obj);
            if (when <= now) {
                result.put(entry.key, obj);
            }
        }
        return result;
    }

    /**
     * Returns the notifications that will need updating.
     */
    private SparseArray<StatusBarNotification> removeMissing(
        SparseArray<ServiceMessageObject> serviceMessageObjects,
        NotificationManager nm
    ) {
        // Only this app's own notifications are returned, and only those with the service message
        // tag prefix are touched below; all others are left alone.
        StatusBarNotification[] currentNotifications = nm.getActiveNotifications();
        SparseArray<StatusBarNotification> latestPostedNotifications = new SparseArray<>();
        for (StatusBarNotification notification : currentNotifications) {
            String tag = notification.getTag();
            if (tag != null && tag.startsWith("ServiceMessageNotification")) {
                long soId = getNotificationIdFromTag(tag);
                ServiceMessageObject so = serviceMessageObjects.get(soId);
                if (so != null) {
                    latestPostedNotifications.put(soId, notification);
                } else {
                    // No longer an active service message.
                    nm.cancel(tag, notification.getId());
                    analyticsHelper.maybeTagNotificationRemove(tag);
                }
            }
        }
        return latestPostedNotifications;
    }

    /**
     * Posts new service messages or updates items that have changed since they were last posted.
     */
    private void postOrUpdate(NotificationManager nm,
                              SparseArray<ServiceMessageObject> serviceMessageObjects,
                              SparseArray<StatusBarNotification> latestPostedNotifications) {
        for (SparseArray.Entry<ServiceMessageObject> msgEntry : serviceMessageObjects.entries()) {
            int serviceMessageId = msgEntry.key;
            ServiceMessageObject so = msgEntry.value;
            String tag = ServiceMessageNotificationService.tag(so);
            StatusBarNotification notification = latestPostedNotifications.get(serviceMessageId);
            // Notifications are posted with the message generation as their id, so a differing id
            // means the message changed. For example, one shown with id 4 whose message is now at
            // generation 5 is cancelled and reposted with id 5.
            if (notification == null || notification.getId() != so.generation) {
                if (notification != null) {
                    nm.cancel(tag, notification.getId());
                }
                post(nm, so, tag);
            }
        }
    }

    private void post(NotificationManager nm, ServiceMessageObject so, final String tag) {
        // Make a pending intent for opening the activity.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getDeeplink(so)))
            .setAction(Intent.ACTION_VIEW)
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP|Intent.FLAG_ACTIVITY_NEW_TASK)
            .putExtra("capture.app.service.EXTRA_NOTIFICATION_OPENED", true)
            .putExtra(EXTRA_TAG, tag);

        // Make a pending intent for when the notification has been dismissed.
        Intent dismissIntent = new Intent(context, NotificationServiceImpl.NotificationDismissedReceiver.class)
            .setAction(ACTION_DISMISS)
            .putExtra("capture.app.service.EXTRA_NOTIFICATION_DISMISSED", true)
            .putExtra(EXTRA_TAG, tag);

        final String title = getTitle(so);
        final String description = getDescription(so);
        // Maps the 1–5 style channel priority onto the notification scale: the default 3 gives 0
        // (default priority), 5 gives 2, and 1 gives -2. Anything lower, such as 0 giving -3, is
        // clamped to PRIORITY_MIN.
        int iPrio = so.optionsWrapper.getInt("channel_priority", 3) - 3;
        if (iPrio < NotificationCompat.PRIORITY_MIN) {
            iPrio = NotificationCompat.PRIORITY_MIN;
        }

        // setOnlyAlertOnce keeps a repost of the same notification from alerting again, and
        // setWhen shows the message timestamp rather than the posting time.
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId(so))
            .setSmallIcon(R.drawable.ic_notification)
            .setColor(ContextCompat.getColor(context, R.color.CaptureBlue500))
            .setOnlyAlertOnce(true)
            .setAutoCancel(true)
            .setPriority(iPrio)
            .setWhen(TimeUtil.timeInMillis(so.timestamp))
            .setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
            .setDeleteIntent(PendingIntent.getBroadcast(context, MathUtil.toIntExact(so.id), dismissIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
            .setContentTitle(title)
            .setContentText(description)
            .setTicker(title);

        // The notification is posted only from the callback, after both the picture and the icon
        // loads have settled, because both of them modify this builder.
        AsyncResult bindThumbs = maybeBindImageThumb(so, builder);
        bindThumbs.setCallback((result, err) -> {
                if (err != null) {
                    Logger.exception(err, "Error binding thumbs for notification.");
                }
                // A false result means no big picture was bound, so the description becomes
                // expandable big text instead. After an error, big text also replaces any picture
                // already set.
                if (!(Boolean) result || err != null) {
                    builder.setStyle(new NotificationCompat.BigTextStyle().bigText(description));
                }
                // Posted under the message generation, which must fit in an int.
                nm.notify(tag, MathUtil.toIntExact(so.generation), builder.build());
                // Recorded only after notify, so analytics see only notifications that were
                // actually posted.
                analyticsHelper.maybeTagNotificationShow(tag);
            });
    }

    /**
     * Both loads run and set their parts on the shared builder. The returned value only says
     * whether the big picture style was applied, and the icon outcome is ignored.
     */
    private AsyncResult maybeBindImageThumb(ServiceMessageObject so, final NotificationCompat.Builder builder) {
        AsyncResult imgLoad = maybeLoadImage(so).then(image -> {
                Image img = (Image) image;
                if (img != null) {
                    // Passing a null big large icon hides the large icon while the notification is
                    // expanded, leaving the picture and summary text.
                    builder.setStyle(new NotificationCompat.BigPictureStyle()
                                     .bigLargeIcon((Bitmap)null)
                                     .bigPicture((Bitmap)img.getNativeObject())
                                     .setSummaryText(so.contentWrapper.getString("description_text")));
                    return true;
                } else {
                    return false;
                }
            });
        AsyncResult iconLoad = maybeLoadIcon(so).then(icon -> {
                Image img = (Image) icon;
                if (img != null) {
                    builder.setLargeIcon((Bitmap)img.getNativeObject());
                    return true;
                } else {
                    return false;
                }
            });

        return AsyncResult.waitFor(imgLoad, iconLoad).then(results -> {
                AsyncResult[] ars = (AsyncResult[])results;
                // Index 0 is read as the picture load's outcome, matching the order the two
                // results were passed to waitFor.
                return (Boolean) ars[0].getValue();
            });
    }

    /**
     * Lets a receiver claim only intents built by post; an intent without the tag extra returns
     * false.
     */
    public static boolean shouldHandle(Intent intent) {
        String tag = intent.getStringExtra(EXTRA_TAG);
        return tag != null && (tag.startsWith("ServiceMessageNotification"));
    }

    /**
     * The tag may be null when the extra is missing; it is forwarded as is.
     */
    public void onOpened(Intent intent) {
        String tag = intent.getStringExtra(EXTRA_TAG);
        super.onNotificationOpened(tag);
    }

    public void onDismissed(Intent intent) {
        String tag = intent.getStringExtra(EXTRA_TAG);
        super.onNotificationDismissed(tag);
    }
}
