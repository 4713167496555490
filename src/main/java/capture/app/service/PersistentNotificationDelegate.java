/*
 * Connects PersistentNotificationService to Android by showing ongoing notifications from one of
 * two foreground services. To show one, an intent carrying the serialized NotificationInfo starts
 * the service chosen by serviceClassForNotificationId; to remove it, a stop intent goes to that
 * same service. The same id mapping routes the notification's tap and button intents back to that
 * service's onStartCommand, which starts or stops the foreground state, cancels downloads or opens
 * Free Up Space. updateNotification and showOneShotNotification post directly through
 * NotificationManager. Posts and stops are reported to the analytics helper using the identifier
 * mapped from the id.
 */
package capture.app.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import capture.app.App;
import capture.app.R;
import capture.app.TabsActivity;
import capture.app.deeplink.AndroidNavigator;
import capture.app.libimpl.ServiceProviderImpl;
import capture.lib.deeplink.DeeplinkRequest;
import capture.lib.deeplink.Destination;
import capture.lib.logger.Logger;
import capture.lib.services.PersistentNotificationService;
import capture.lib.services.TimelineService;
import capture.lib.util.serialize.Serializer;
import capture.lib.util.serialize.Unserializer;

public class PersistentNotificationDelegate implements PersistentNotificationService.Delegate {
  /**
   * The two actions ForegroundService.onStartCommand handles for showing and removing the
   * foreground notification.
   */
  private final static String ACTION_START = "capture.app.START";
  private final static String ACTION_STOP = "capture.app.STOP";

  private final static String EXTRA_NOTIFICATION_INFO = "NOTIFICATION_INFO";

  private final Context context;

  /**
   * Reused on each start call to encode NotificationInfo into the intent extra; ForegroundService
   * decodes it with its Unserializer.
   */
  private final Serializer serializer = new Serializer(256);

  public PersistentNotificationDelegate(Context context) {
    this.context = context;
  }

  /**
   * startForegroundService obliges the service to call startForeground soon after starting, which
   * the ACTION_START branch does. Exceptions from starting are logged and swallowed. An id with no
   * mapped service throws inside serviceClassForNotificationId before the try, so that exception
   * reaches the caller.
   */
  @Override
  public void maybeStartShowingNotification(PersistentNotificationService.NotificationInfo info) {
    Logger.debug("maybeStartShowingNotification: " + info.id);
    Intent startIntent = new Intent(context, serviceClassForNotificationId(info.id));
    startIntent.setAction(ACTION_START);
    startIntent.putExtra(EXTRA_NOTIFICATION_INFO, info.serialize(serializer));
    try {
      ContextCompat.startForegroundService(context, startIntent);
    } catch (Exception e) {
      Logger.warning("Failed to start showing notification " + info.id + ": " + e.getMessage());
    }
  }

  /**
   * Removal is tagged for analytics only if startService did not throw.
   */
  @Override
  public void maybeStopShowingNotification(int id) {
    Logger.debug("maybeStopShowingNotification: " + id);
    Intent stopIntent = new Intent(context, serviceClassForNotificationId(id));
    stopIntent.setAction(ACTION_STOP);
    try {
      context.startService(stopIntent);
      App.getServiceProvider(context).getNotificationAnalyticsHelper().maybeTagNotificationRemove(PersistentNotificationService.getIdentifierForId(id).identifier);
    } catch (Exception e) {
      Logger.warning("Failed to stop showing notification " + id + ": " + e.getMessage());
    }
  }

  /**
   * Reposts an ongoing notification under the same id, replacing the one shown through
   * startForeground without restarting the service.
   */
  @Override
  public void updateNotification(PersistentNotificationService.NotificationInfo info) {
    Logger.debug("updateNotification: " + info.id);
    Notification notification = makeNotification(info, context);
    notifyWithAnalytics(info.id, notification);
  }

  /**
   * Unlike updateNotification, the one-shot notification is not made ongoing or no-clear, so the
   * user can dismiss it.
   */
  @Override
  public void showOneShotNotification(PersistentNotificationService.NotificationInfo info) {
    Logger.debug("showOneShotNotification: " + info.id);
    NotificationCompat.Builder builder = makeNotificationBuilder(info, context);
    Notification notification = builder.build();
    notifyWithAnalytics(info.id, notification);
  }

  /**
   * With no NotificationManager nothing is posted and no analytics tag is sent.
   */
  private void notifyWithAnalytics(int id, Notification notification) {
    NotificationManager manager =
            (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
    if (manager != null) {
      manager.notify(id, notification);
      App.getServiceProvider(context).getNotificationAnalyticsHelper().maybeTagNotificationShow(PersistentNotificationService.getIdentifierForId(id).identifier);
    }
  }

  /**
   * Flags are OR-ed onto the built notification so that, together with setOngoing, it cannot be
   * cleared by the user.
   */
  private static Notification makeNotification(PersistentNotificationService.NotificationInfo info, Context context) {
    NotificationCompat.Builder builder = makeNotificationBuilder(info, context);
    builder.setOngoing(true);
    Notification notification = builder.build();
    notification.flags |= Notification.FLAG_NO_CLEAR | Notification.FLAG_FOREGROUND_SERVICE;
    return notification;
  }

  /**
   * With no default action, a tap opens TabsActivity and clears activities above it; otherwise the
   * tap sends defaultAction to the service for this id. Request code 0 without an update flag
   * means an equal existing PendingIntent is reused as is.
   */
  private static NotificationCompat.Builder makeNotificationBuilder(PersistentNotificationService.NotificationInfo info, Context context) {
    PendingIntent pendingIntent;
    if (info.defaultAction == null) {
      Intent defaultIntent = new Intent(context, TabsActivity.class);
      defaultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
      pendingIntent = PendingIntent.getActivity(context, 0, defaultIntent, PendingIntent.FLAG_IMMUTABLE);
    } else {
      Intent defaultIntent = new Intent(context, serviceClassForNotificationId(info.id));
      defaultIntent.setAction(info.defaultAction);
      pendingIntent = PendingIntent.getService(context, 0, defaultIntent, PendingIntent.FLAG_IMMUTABLE);
    }
    String channel = info.channel;
    // A null channel falls back to a fixed default channel name.
    if (channel == null) {
      channel = "capture.default";
    }
    NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channel);
    builder.setContentTitle(info.title);
    builder.setTicker(info.title);
    // A null or empty message leaves both the content text and the big-text style unset.
    if (info.message != null && info.message.length() > 0) {
      builder.setContentText(info.message);
      builder.setStyle(new NotificationCompat.BigTextStyle().bigText(info.message));
    }
    builder.setSmallIcon(R.drawable.ic_notification);
    builder.setColor(ContextCompat.getColor(context, R.color.CaptureBlue500));
    builder.setContentIntent(pendingIntent);
    // A pattern holding only a zero delay has no vibrate segment.
    builder.setVibrate(new long[]{0});
    builder.setOnlyAlertOnce(true);
    // Progress is a fraction scaled to a maximum of 1000 and truncated: 0.3755 becomes 375.5, then
    // 375.
    if (info.progress != null) {
      builder.setProgress(1000, (int)(info.progress * 1000), false);
    }
    // The single button sends info.action to the same service as the tap; icon 0 means no icon.
    if (info.action != null) {
      Intent defaultIntent = new Intent(context, serviceClassForNotificationId(info.id));
      defaultIntent.setAction(info.action);
      pendingIntent = PendingIntent.getService(context, 0, defaultIntent, PendingIntent.FLAG_IMMUTABLE);
      builder.addAction(0, info.actionTitle, pendingIntent);
    }
    return builder;
  }

  /**
   * Two separate service classes let download and free-space notifications run as separate
   * services, each with its own foreground notification.
   */
  public static class DownloadForegroundService extends ForegroundService {}
  public static class FreeSpaceForegroundService extends ForegroundService {}

  private static class ForegroundService extends Service {
    private TimelineService timelineService;

    private final Unserializer unserializer = new Unserializer(256);

    @Override
    public void onCreate() {
      super.onCreate();
      Logger.debug("Creating foreground notification service");
      ServiceProviderImpl serviceProvider = App.getServiceProvider(this);
      this.timelineService = serviceProvider.getTimelineService();
    }

    /**
     * A null action goes straight to the default return. ACTION_START decodes the info and calls
     * startForeground with its id, meeting the startForegroundService obligation. Other known
     * actions arrive from notification taps and buttons; unknown ones are ignored. Any exception
     * is logged and stops both foreground state and service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
      try {
        String action = intent.getAction();
        if (action == null) {
          return super.onStartCommand(intent, flags, startId);
        }
        Logger.debug("onStartCommand: " + action);
        switch (action) {
          case ACTION_START:
            byte[] bytes = intent.getByteArrayExtra(EXTRA_NOTIFICATION_INFO);
            PersistentNotificationService.NotificationInfo info = new PersistentNotificationService.NotificationInfo(unserializer, bytes);
            Notification notification = makeNotification(info, this);
            startForeground(info.id, notification);
            break;
          case ACTION_STOP:
            // STOP_FOREGROUND_REMOVE also removes the notification from the shade.
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelf();
            break;
          case "CANCEL_DOWNLOADS":
            Logger.debug("Cancelling all active downloads");
            timelineService.cancelAllDownloads();
            break;
          case "GOTO_FREE_UP_SPACE":
            Logger.debug("Navigating to Free Up Space");
            Intent gotoIntent = AndroidNavigator.intentFrom(this, DeeplinkRequest.of(Destination.FREE_UP_SPACE));
            // NEW_TASK is required to start an activity from a service context.
            gotoIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(gotoIntent);
            break;
        }
      } catch (Exception e) {
        Logger.exception(e, "error in service handler");
        stopForeground(true);
        stopSelf();
      }
      return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
      super.onDestroy();
    }

    /**
     * Returns null, so the service cannot be bound and is driven only by start intents.
     */
    @Override
    public IBinder onBind(Intent intent) {
      return null;
    }
  }

  /**
   * Download ids and free-space ids each map to their own service class, and any other id throws.
   * Tap and button intents use this same mapping, so the ids must stay in step with it.
   */
  private static Class<?> serviceClassForNotificationId(int id) {
    switch (id) {
      case 1001:
      case 1002:
        return DownloadForegroundService.class;
      case 1101:
      case 1102:
        return FreeSpaceForegroundService.class;
      default:
        throw new RuntimeException("bad notification id: " + id);
    }
  }
}
