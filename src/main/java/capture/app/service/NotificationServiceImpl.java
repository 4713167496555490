/*
 * Posts, updates and cancels tagged system notifications for the shared NotificationService, and
 * reports when one is swiped away. createOrUpdateNotification builds a notification whose tap
 * opens a deeplink and whose dismissal broadcasts to NotificationDismissedReceiver; both intents
 * carry the identifier and source ids. The receiver finds this service through App's service
 * provider and calls finishNotification, which reads those extras back and passes them to
 * onNotificationFinished. Every post and cancel uses the identifier as tag with id 0, so the
 * identifier alone selects a notification, and each post or cancel is reported to the analytics
 * helper.
 */
package capture.app.service;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.Html;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import capture.app.App;
import capture.app.R;
import capture.app.libimpl.ServiceProviderImpl;
import capture.lib.analytics.Analytics;
import capture.lib.analytics.NotificationAnalyticsHelper;
import capture.lib.deeplink.DeeplinkRequest;
import capture.lib.deeplink.Destination;
import capture.lib.media.Image;
import capture.lib.platform.AppSettingsService;
import capture.lib.platform.PlatformDelegate;
import capture.lib.services.CardService;
import capture.lib.services.NotificationService;
import capture.lib.util.TimeUtil;

import com.google.common.base.Strings;

import java.util.Objects;
import java.util.Set;

public class NotificationServiceImpl extends NotificationService {

  private final Context context;
  private final NotificationAnalyticsHelper analyticsHelper;

  /**
   * Written into both intents by createNotification and read back by finishNotification, so the
   * keys must stay identical on both sides.
   */
  private static final String EXTRA_NOTIFICATION_IDENTIFIER = "capture.app.service.EXTRA_NOTIFICATION_IDENTIFIER";
  private static final String EXTRA_NOTIFICATION_SOURCE_IDS = "capture.app.service.EXTRA_NOTIFICATION_SOURCE_IDS";
  public static final String EXTRA_NOTIFICATION_OPENED = "capture.app.service.EXTRA_NOTIFICATION_OPENED";
  private static final String ACTION_DISMISS = "capture.app.service.ACTION_DISMISS";
  /**
   * The receiver finishes a notification only when this extra is true, so dismiss intents built
   * without it are not finished.
   */
  static final String EXTRA_NOTIFICATION_DISMISSED = "capture.app.service.EXTRA_NOTIFICATION_DISMISSED";

  public NotificationServiceImpl(Context context, AppSettingsService appSettingsService, Analytics analytics, NotificationAnalyticsHelper analyticsHelper, PlatformDelegate platformDelegate) {
    super(appSettingsService, analytics, platformDelegate);
    this.context = context;
    this.analyticsHelper = analyticsHelper;
  }

  /**
   * Yields null for a null context; callers treat that as failure and post or cancel nothing.
   */
  @Nullable
  private static NotificationManager getNotificationManager(@Nullable Context context) {
    if (context == null) {
      return null;
    }
    return (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
  }

  /**
   * Returns false without posting when no NotificationManager is available. Otherwise it posts
   * under tag props.identifier and id 0, so a second call with the same identifier replaces the
   * earlier notification instead of adding another. The show is tagged for analytics only after
   * notify.
   */
  @Override
  protected boolean createOrUpdateNotification(NotificationProps props, @Nullable Image icon) {
    NotificationManager manager = getNotificationManager(context);
    if (manager == null) {
      return false;
    }
    NotificationCompat.Builder notificationProxy = createNotification(props, icon);
    manager.notify(props.identifier, 0, notificationProxy.build());
    analyticsHelper.maybeTagNotificationShow(props.identifier);
    return true;
  }

  /**
   * Builds but does not post; createOrUpdateNotification does the posting.
   */
  private NotificationCompat.Builder createNotification(NotificationProps props, @Nullable Image icon) {
    String deeplink = props.deeplink;
    // A null deeplink falls back to the ME destination, so a tap always has somewhere to go.
    if (deeplink == null) {
      deeplink = DeeplinkRequest.of(Destination.ME).getUri();
    }
    // NEW_TASK is needed because the activity is launched from a PendingIntent outside any
    // activity; SINGLE_TOP reuses an instance already on top. The OPENED extra marks the launch as
    // coming from a notification.
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(deeplink))
            .setAction(Intent.ACTION_VIEW)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP)
            .putExtra(EXTRA_NOTIFICATION_OPENED, true)
            .putExtra(EXTRA_NOTIFICATION_IDENTIFIER, props.identifier)
            .putExtra(EXTRA_NOTIFICATION_SOURCE_IDS, props.sourceIds);
    // Explicit to the receiver class; the receiver ignores any intent whose action is not
    // ACTION_DISMISS.
    Intent dismissIntent = new Intent(context, NotificationDismissedReceiver.class)
            .setAction(ACTION_DISMISS)
            .putExtra(EXTRA_NOTIFICATION_DISMISSED, true)
            .putExtra(EXTRA_NOTIFICATION_IDENTIFIER, props.identifier)
            .putExtra(EXTRA_NOTIFICATION_SOURCE_IDS, props.sourceIds);
    // Notifications are grouped by channel name; setOnlyAlertOnce keeps an update of the same
    // notification from alerting again, and auto-cancel removes it when tapped.
    NotificationCompat.Builder notificationProxy =
            new NotificationCompat.Builder(context, props.channel)
                    .setSmallIcon(R.drawable.ic_notification)
                    .setColor(ContextCompat.getColor(context, R.color.CaptureBlue500))
                    .setOnlyAlertOnce(true)
                    .setAutoCancel(true)
                    .setWhen(TimeUtil.timeInMillis(props.timestamp))
                    .setGroup(props.channel);
    // The content PendingIntent uses request code 0 with FLAG_UPDATE_CURRENT, so intents that match
    // under Intent.filterEquals share one PendingIntent and the latest extras (identifier, source
    // ids) overwrite earlier ones. The delete PendingIntent uses a request code derived from the
    // identifier so each notification keeps its own dismiss extras.
    notificationProxy.setContentIntent(PendingIntent.getActivity(context, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
    notificationProxy.setDeleteIntent(PendingIntent.getBroadcast(context,
            Objects.hashCode(props.identifier), dismissIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
    // Title and message are rendered as HTML; a null or empty field becomes null and so leaves
    // that part blank. BigTextStyle shows the whole message when expanded.
    CharSequence title = getTextAsHtml(props.title);
    CharSequence message = getTextAsHtml(props.message);
    notificationProxy.setContentTitle(title).setTicker(title).setContentText(message)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(message));
    // The image's native object is cast to Bitmap; with no image, no large icon is set.
    if (icon != null) {
      notificationProxy.setLargeIcon((Bitmap)icon.getNativeObject());
    }
    return notificationProxy;
  }

  @Nullable
  private static CharSequence getTextAsHtml(String text) {
    // Null and empty input both give null rather than empty styled text.
    if (Strings.isNullOrEmpty(text)) {
      return null;
    }
    return Html.fromHtml(text);
  }

  /**
   * Cancels with the same tag and id 0 used by notify. An empty set does nothing and still returns
   * true; false means no manager was available.
   */
  @Override
  protected boolean doClearNotifications(Set<String> identifiers) {
    NotificationManager manager = getNotificationManager(context);
    if (manager == null) {
      return false;
    }
    for (String identifier : identifiers) {
      manager.cancel(identifier, 0);
      analyticsHelper.maybeTagNotificationRemove(identifier);
    }
    return true;
  }

  /**
   * Called from {@link NotificationDismissedReceiver} when a notification has been dismissed.
   */
  public void finishNotification(CardService cardService, Intent intent) {
    // Missing extras reach onNotificationFinished as a null identifier or a null array.
    String identifier = intent.getStringExtra(EXTRA_NOTIFICATION_IDENTIFIER);
    long[] sourceIds = intent.getLongArrayExtra(EXTRA_NOTIFICATION_SOURCE_IDS);
    onNotificationFinished(cardService, identifier, sourceIds);
  }

  /**
   * Listens for dismissed notifications.
   */
  public static class NotificationDismissedReceiver extends BroadcastReceiver {
    /**
     * Only ACTION_DISMISS intents are handled. A service message notification is first passed to
     * that service's onDismissed, and the same intent can then also be finished here when its
     * dismissed flag is set.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      if (ACTION_DISMISS.equals(intent.getAction())) {
        ServiceProviderImpl serviceProvider = App.getServiceProvider(context);
        if (ServiceMessageNotificationServiceImpl.shouldHandle(intent)) {
          serviceProvider.getServiceMessageNotificationService().onDismissed(intent);
        }
        // Close down the notification, but only if it was from a dismiss intent.
        if (intent.getBooleanExtra(EXTRA_NOTIFICATION_DISMISSED, false)) {
          serviceProvider.getNotificationService().finishNotification(serviceProvider.getCardService(), intent);
        }
      }
    }
  }

}
