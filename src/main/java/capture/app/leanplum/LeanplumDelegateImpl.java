/*
 * Connects the app to the Leanplum SDK, both for analytics calls and as the source of remote inbox
 * cards. initSdk sets up the SDK, push styling and message templates once, then attaches the inbox
 * handlers and starts the SDK. Those handlers turn inbox changes and finished content syncs into a
 * list of message ids for the registered cards listener, and create builds a RemoteCard for one id
 * on demand. onLogout detaches the handlers, and the isLoggedOut flag keeps that to once per
 * setUpMessaging call.
 */
package capture.app.leanplum;

import android.app.Notification;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import capture.app.R;
import capture.lib.analytics.LeanplumAnalyticsDelegate;
import capture.lib.logger.Logger;
import capture.lib.platform.AppSettingsService;
import capture.lib.platform.PlatformDelegate;
import capture.lib.services.RemoteCardProvider;
import capture.lib.state.RemoteCard;
import capture.lib.util.TimeUtil;

import com.leanplum.Leanplum;
import com.leanplum.LeanplumDeviceIdMode;
import com.leanplum.LeanplumInboxMessage;
import com.leanplum.LeanplumPushNotificationCustomizer;
import com.leanplum.LeanplumPushService;
import com.leanplum.annotations.Parser;
import com.leanplum.callbacks.InboxChangedCallback;
import com.leanplum.callbacks.InboxSyncedCallback;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LeanplumDelegateImpl implements LeanplumAnalyticsDelegate, RemoteCardProvider {
  /**
   * App id plus one key per mode; initSdk passes APP_ID with exactly one of these keys to the SDK.
   */
  static final String PROD_KEY = "LEANPLUM_PROD_KEY_PLACEHOLDER";
  static final String DEV_KEY = "LEANPLUM_DEV_KEY_PLACEHOLDER";
  static final String APP_ID = "LEANPLUM_APP_ID_PLACEHOLDER";

  private final Context context;
  private final PlatformDelegate platformDelegate;
  private final AppSettingsService appSettingsService;
  private OnCardsChangedListener cardsChangedListener;
  private boolean isLoggedOut;
  /**
   * Read from resources in setUpPush and captured by both customizer callbacks, so it must be set
   * before any push is styled.
   */
  private int notificationColor;

  public LeanplumDelegateImpl(
      AppSettingsService settingsService,
      Context context,
      PlatformDelegate platformDelegate) {
    this.context = context;
    this.platformDelegate = platformDelegate;
    this.appSettingsService = settingsService;
  }

  /**
   * Does nothing until the SDK has started, so calling it early, for example from setAnalyticsId
   * before initSdk, is harmless; after start it triggers the content sync that inboxSyncedCallback
   * reports on.
   */
  public static void maybeForceContentUpdate() {
    if (!Leanplum.hasStarted()) {
      return;
    }
    Leanplum.forceContentUpdate();
  }

  /**
   * Off unless the stored setting "forceLeanplumDebug" is true, so production mode is the default.
   */
  static boolean shouldUseLeanplumInDeveloperMode(AppSettingsService appSettingsService) {
    return appSettingsService.getBoolean("forceLeanplumDebug", false);
  }

  @Override
  public void initSdk() {
    if (platformDelegate.isRunningTests()) {
      Leanplum.enableTestMode();
    }
    if (!Leanplum.hasStarted()) {
      Context appContext = context.getApplicationContext();
      Leanplum.setApplicationContext(appContext);
      Parser.parseVariables(appContext);
      if (shouldUseLeanplumInDeveloperMode(appSettingsService)) {
        Leanplum.setAppIdForDevelopmentMode(APP_ID, DEV_KEY);
      } else {
        Leanplum.setAppIdForProductionMode(APP_ID, PROD_KEY);
      }
      Leanplum.setDeviceIdMode(LeanplumDeviceIdMode.ADVERTISING_ID);

      setUpPush(appContext);
    }
    setUpMessaging();
    if (!Leanplum.hasStarted()) {
      Leanplum.start(context);
    }
  }

  @Override
  public boolean hasStarted() {
    return Leanplum.hasStarted();
  }

  private void setUpPush(final Context context) {
    // Stored in a field rather than passed in, because the customizer runs later for each incoming
    // push.
    notificationColor = ContextCompat.getColor(context, R.color.CaptureBlue500);
    LeanplumPushService.setCustomizer(
        new LeanplumPushNotificationCustomizer() {
          @Override
          public void customize(
              NotificationCompat.Builder builder, Bundle bundle) {
            builder.setSmallIcon(R.drawable.ic_notification);
            builder.setColor(notificationColor);
          }

          @Override
          public void customize(
              Notification.Builder builder, Bundle bundle, Notification.Style style) {
            builder.setSmallIcon(R.drawable.ic_notification);
            builder.setColor(notificationColor);
          }
        });
  }

  private void setUpMessaging() {
    // Templates are registered only before start, while the inbox handlers are added on every call
    // and re-added after onLogout removed them.
    if (!Leanplum.hasStarted()) {
      MessageTemplates.register(context);
    }
    Leanplum.getInbox().addChangedHandler(inboxChangedCallback);
    // Runs once forceContentUpdate is done
    Leanplum.getInbox().addSyncedHandler(inboxSyncedCallback);
    // Re-arms onLogout so the handlers just added can be removed again.
    isLoggedOut = false;
  }

  private final InboxChangedCallback inboxChangedCallback =
      new InboxChangedCallback() {
        @Override
        public void inboxChanged() {
          maybeUpdateRemoteCards();
        }
      };
  private final InboxSyncedCallback inboxSyncedCallback =
      new InboxSyncedCallback() {
        @Override
        public void onForceContentUpdate(boolean success) {
          if (success) {
            // With no listener registered this logs "Found -1 cards", because
            // maybeUpdateRemoteCards returns -1 in that case.
            int numberOfCards = maybeUpdateRemoteCards();
            Logger.debug("Leanplum forceContentUpdate succeeded");
            Logger.debug("Found " + numberOfCards + " cards");
          } else {
            Logger.debug("Leanplum forceContentUpdate failed");
          }
        }
      };

  /**
   * Sends the full current list of inbox message ids, not a diff, to the listener and returns its
   * size, for example 3 for three messages. It returns -1 when no listener is set, and then the
   * list is not read.
   */
  private int maybeUpdateRemoteCards() {
    if (cardsChangedListener != null) {
      List<String> cards = Leanplum.getInbox().messagesIds();
      cardsChangedListener.onCardsChanged(cards);
      return cards.size();
    }
    return -1;
  }

  @Override
  public RemoteCard create(String remoteId) {
    LeanplumInboxMessage message = Leanplum.getInbox().messageForId(remoteId);
    if (message == null) {
      Logger.error("No Leanplum message for " + remoteId);
      return null;
    }
    RemoteCard.Builder builder = new RemoteCard.Builder();
    builder.remoteId = message.getMessageId();
    builder.title = message.getTitle();
    builder.subtitle = message.getSubtitle();
    // The delivery timestamp is read as epoch milliseconds from the Date and passed through
    // TimeUtil.timeInSeconds.
    builder.deliveryTime = TimeUtil.timeInSeconds(message.getDeliveryTimestamp().getTime());
    builder.isRead = message.isRead();
    builder.imageUri = getImageUri(message);

    // Custom variables
    builder.actionText = maybeGetString(message, "CTA");
    builder.persistent = maybeGetBoolean(message, "PERSISTENT");
    builder.whiteText = maybeGetBoolean(message, "WHITE_TEXT");
    builder.onceOnly = maybeGetBoolean(message, "ONCE_ONLY");
    builder.backgroundColor = maybeGetString(message, "BACKGROUND_COLOR");
    builder.layout = maybeGetInteger(message, "LAYOUT");

    return builder.createObject();
  }

  private String getImageUri(LeanplumInboxMessage message) {
    Uri imageUri = message.getImageUrl();
    if (imageUri == null) {
      return null;
    }
    return imageUri.toString();
  }

  private static String maybeGetString(LeanplumInboxMessage message, String key) {
    JSONObject data = message.getData();
    if (data != null && data.has(key)) {
      try {
        // returns string in quotes, ugh
        String value = data.getString(key);
        // Strips exactly one pair of surrounding double quotes, so a stored value "Open" written
        // with its quotes comes back as Open, and inner quotes stay.
        if (value.startsWith("\"") && value.endsWith("\"")) {
          value = value.substring(1, value.length() - 1);
        }
        return value;
      } catch (JSONException e) {
        // Nothing to do about this
      }
    }
    return null;
  }

  /**
   * A key that is absent, or whose value JSONObject cannot read as a boolean, yields false, so a
   * failed lookup looks the same as an explicit false.
   */
  private static boolean maybeGetBoolean(LeanplumInboxMessage message, String key) {
    JSONObject data = message.getData();
    if (data != null && data.has(key)) {
      try {
        return data.getBoolean(key);
      } catch (JSONException e) {
        // Nothing to do about this
      }
    }
    return false;
  }

  private static int maybeGetInteger(LeanplumInboxMessage message, String key) {
    JSONObject data = message.getData();
    if (data != null && data.has(key)) {
      try {
        // getInt also converts numeric values such as 2.0 or "2"; an unreadable value falls
        // through to 0.
        return data.getInt(key);
      } catch (JSONException e) {
        // Nothing to do about this
      }
    }
    return 0;
  }

  @Override
  public void setOnCardsChangedListener(OnCardsChangedListener listener) {
    cardsChangedListener = listener;
    // Pushes the current ids at once, so a listener added after the inbox has loaded still
    // receives the existing cards.
    maybeUpdateRemoteCards();
  }

  @Override
  public void activate(String remoteId) {
    LeanplumInboxMessage message = Leanplum.getInbox().messageForId(remoteId);
    if (message != null) {
      message.read();
    }
  }

  @Override
  public void remove(String remoteId) {
    LeanplumInboxMessage message = Leanplum.getInbox().messageForId(remoteId);
    if (message != null) {
      message.remove();
    }
  }

  @Override
  public void trackEvent(String eventName, Map<String, Object> eventProperties) {
    Leanplum.track(eventName, eventProperties);
  }

  @Override
  public void moveToAnalyticsState(String stateName) {
    Leanplum.advanceTo(stateName);
  }

  @Override
  public void setAnalyticsId(String analyticsId) {
    Leanplum.setUserId(analyticsId);
    // A new user id needs fresh inbox content, so a sync is forced; the synced handler then
    // refreshes the cards.
    maybeForceContentUpdate();
  }

  @Override
  public void setAnalyticsUserAttributes(Map<String, Object> analyticsUserAttributes) {
    Leanplum.setUserAttributes(analyticsUserAttributes);
  }

  @Override
  public void onLogout() {
    // Handlers are removed only once per registration and only after start; setUpMessaging
    // resets isLoggedOut when it re-adds them.
    if (!Leanplum.hasStarted() || isLoggedOut) {
      return;
    }
    Leanplum.getInbox().removeChangedHandler(inboxChangedCallback);
    Leanplum.getInbox().removeSyncedHandler(inboxSyncedCallback);
    isLoggedOut = true;
  }
}
