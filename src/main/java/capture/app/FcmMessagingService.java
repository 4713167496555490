/*
 * Handles Firebase Cloud Messaging token refreshes and incoming messages. A new token is stored in
 * app settings and, when the account client is authenticated and the push_notification feature
 * flag is on, sent to the backend. Braze gets each message first. Otherwise the service waits for
 * the app's service provider and records the message. It then dispatches on keys in the data
 * payload to start timeline syncs, a logout check, server feedback, or a locally built
 * notification. The JSON helper is static and receives its reader factory as a parameter.
 */
package capture.app;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import capture.lib.ServiceProvider;
import capture.lib.json.JsonParseException;
import capture.lib.json.JsonReader;
import capture.lib.json.JsonReaderFactory;
import capture.lib.json.JsonUtil;
import capture.lib.logger.Logger;
import capture.lib.media.ImageFetcher;
import capture.lib.platform.AppSettingsService;
import capture.lib.serverapi.ApiClient;
import capture.lib.serverapi.HttpStatusException;
import capture.lib.state.SettingsState;
import capture.lib.state.State;
import capture.lib.util.ExceptionUtil;
import capture.lib.util.async.CancellationToken;

import com.braze.push.BrazeFirebaseMessagingService;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FcmMessagingService extends FirebaseMessagingService {

    public static final String PUSH_TYPE = "push_type";

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        Logger.info("Refreshed token: " + token);

        ServiceProvider serviceProvider = App.getServiceProvider(getApplicationContext());

        AppSettingsService settingsService = serviceProvider.getAppSettingsService();

        // Saved before any backend call, so the token is kept locally even when the device is not
        // logged in or the upload fails.
        settingsService.edit().setString("firebaseToken", token).apply();

        ApiClient accountApiClient = serviceProvider.createAccountApiClient();
        // Upload failures from IO or HTTP status are only logged; the token stays in settings and
        // nothing is retried here.
        if (accountApiClient.isAuthenticated()) {
            try {
                State state = serviceProvider.getStateStore().getState();

                if (state.settings.featureFlags.hasFeature("push_notification")) {
                    accountApiClient.updatePushToken(token);
                }
            } catch (IOException e) {
                Logger.warning("Failed to send new push token to backend: " + e.getMessage());
            } catch (HttpStatusException e) {
                Logger.warning("Unexpected HTTP error code when reporting updated push token: " + e.statusCode + " " + e.statusMessage + " " + e.getMessage());
            }
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Braze consumes its own pushes; only messages it does not handle reach the app logic
        // below.
        if (BrazeFirebaseMessagingService.handleBrazeRemoteMessage(this, remoteMessage)) {
            return; // Push event from Braze
        }

        ServiceProvider serviceProvider;
        try {
            // Blocks for up to 5000 ms for app initialization; on interrupt or timeout the message
            // is dropped after a warning.
            serviceProvider = App.getApp(getApplicationContext()).waitForInitializedServiceProvider(5000);
        } catch (InterruptedException e) {
            Logger.warning("Interrupted while waiting for initialized ServiceProvider");
            return;
        } catch (TimeoutException te) {
            Logger.warning("Timed out while waiting for initialized ServiceProvider");
            return;
        }

        String from = remoteMessage.getFrom();
        Map<String, String> data = remoteMessage.getData();
        RemoteMessage.Notification notification = remoteMessage.getNotification();

        // These bookkeeping calls run for every non-Braze message, including ones with an empty
        // data payload that return just below.
        serviceProvider.getSyncService().pushMessageReceived();

        logReceivedMessage(from, data, notification);

        serviceProvider.getAnalytics().tagNotificationReceived();
        AppLaunchedHelper.notifyAppLaunched(serviceProvider, "push notification");

        State state = serviceProvider.getStateStore().getState();

        SettingsState settingsState = state.settings;

        if (data.isEmpty()) {
            return;
        }

        // Messages carrying lp_version go to the base Firebase handling, gated by setting 1220
        // read with true as the default.
        if (data.containsKey("lp_version")) {
            if (settingsState.getSettingAsBoolean(1220L, true)) {
                super.onMessageReceived(remoteMessage);
            }
        }  else {
            // A message value is either the literal text wake up, which starts an asynchronous
            // timeline and stories refresh, or a JSON array holding one object whose type and
            // change-type fields choose the action.
            String message = data.get("message");
            if (message != null) {
                if ("wake up".equals(message)) {
                    serviceProvider.getBackendChangeDownloader().updateTimelineAndStoriesAsync(false, 0).logException("Wake up failed!");
                } else {
                    // The service provider serves as the JSON reader factory. For a payload array
                    // with one object whose change-type is changes, a timeline refresh starts.
                    // Unparseable text, or an array of two objects, yields null and returns before
                    // any feedback is sent.
                    Map<String, String> messageData = maybeParseJson(message, serviceProvider);
                    if (messageData == null) {
                        Logger.error("No message data in push notification message " + message);
                        return;
                    }
                    String type = messageData.get("type");
                    if (type != null && type.equals("logout")) {
                        serviceProvider.getInitService().maybeLogout().logException("Maybe logout failed");
                    } else {
                        String changeType = messageData.get("change-type");
                        if (changeType != null && changeType.equals("changes")) {
                            serviceProvider.getBackendChangeDownloader().updateTimelineAndStories(false, 0);
                        }
                    }
                }

                // Feedback with a null push type is sent for wake up and for any successfully
                // parsed message, whatever its type.
                sendPushNotificationFeedback(serviceProvider, null);
            } else if (data.containsKey(PUSH_TYPE)) {
                String pushType = data.get(PUSH_TYPE);

                // Sent before the thumbnail handling, so feedback goes out even when the thumbnail
                // fields are missing.
                sendPushNotificationFeedback(serviceProvider, pushType);

                final ApiClient accountApiClient = serviceProvider.createAccountApiClient();
                if (data.containsKey("thumbnails")) {
                    final String thumbnailIds = data.get("thumbnails");
                    final String jobUuid = data.get("job_uuid");
                    final String deeplink = data.get("NotificationService.Deeplink");

                    // A thumbnail notification needs all three fields; if any is missing there is
                    // neither a notification nor a client event.
                    if (thumbnailIds != null
                            && jobUuid != null
                            && deeplink != null) {
                        // Takes the first run of letters, digits and hyphens as the thumbnail id;
                        // for thumbnails abc-1,def-2 only abc-1 is used. Both it and job_uuid must
                        // parse as UUIDs.
                        Pattern p = Pattern.compile("[a-zA-Z0-9-]+");
                        Matcher m = p.matcher(thumbnailIds);
                        if (m.find()) {
                            String thumbnailId = m.group(0);
                            String thumbUrl = accountApiClient.getThumbUrl(
                                    UUID.fromString(jobUuid),
                                    UUID.fromString(thumbnailId),
                                    1280);

                            showNotificationWithThumbnail(
                                    data.get("message_title"),
                                    data.get("message_body"),
                                    thumbUrl,
                                    deeplink);

                            // A single event holding the raw thumbnails string and the job UUID,
                            // built with anonymous-subclass initializers.
                            ArrayList<Map<String, String>> events = new ArrayList<Map<String, String>>() {{
                                add(new HashMap<String, String>() {{
                                    put("thumbnails", thumbnailIds);
                                    put("job_uuid", jobUuid);
                                }});
                            }};

                            // Posted after the notification was requested, so a failure here does
                            // not affect it. Intermittent network failures get a short error line;
                            // other errors get a full exception log.
                            try {
                                accountApiClient.postClientEvents("shown_memory_notification", events);
                            } catch (Exception e) {
                                if (ExceptionUtil.isIntermittentNetworkFailure(e)) {
                                    Logger.error("network error posting client-events: " + e.getMessage());
                                } else {
                                    Logger.exception(e, "error posting client-events");
                                }
                            }
                        }
                    }
                }
            } else if (data.containsKey("ping")) {
                // Plain notification titled ping, with the ping value as its text.
                showNotification("ping", data.get("ping"));
            }
        }
    }

    /**
     * Reports receipt of a push to the backend when the push_notification flag is on; pushType is
     * null for message pushes. Any exception, including one from reading state, is logged and
     * swallowed so message handling carries on.
     */
    private void sendPushNotificationFeedback(ServiceProvider serviceProvider, String pushType) {
        ApiClient accountApiClient = serviceProvider.createAccountApiClient();
        try {
            State state = serviceProvider.getStateStore().getState();

            if (state.settings.featureFlags.hasFeature("push_notification")) {
                accountApiClient.trySendPushNotificationFeedback(pushType);
            }
        } catch (Exception e) {
            Logger.error("Unexpected error when sending feedback on received push message: "
                    + e.getMessage());
        }
    }

    /**
     * Logs the sender, the data payload when it is non-empty, and the notification body when a
     * notification part exists.
     */
    private void logReceivedMessage(String from, Map<String, String> data, RemoteMessage.Notification notification) {
        Logger.info("From: " + from);

        // Check if message contains a data payload.
        if (data != null && !data.isEmpty()) {
            Logger.info("Message data payload: " + data);
        }

        // Check if message contains a notification payload.
        if (notification != null) {
            Logger.info("Message Notification Body: " + notification.getBody());
        }
    }

    /**
     * Builds a notification that opens TabsActivity on the deeplink URI. It is posted only after
     * the thumbnail has been fetched asynchronously, so a failed fetch means no notification.
     */
    private void showNotificationWithThumbnail(
            String title,
            String text,
            String imageUrl,
            String deeplink) {
        Intent intent = new Intent(this, TabsActivity.class);
        // CLEAR_TOP brings an existing TabsActivity in the task forward and clears activities
        // above it instead of stacking another.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(deeplink));

        // FLAG_ONE_SHOT lets the intent fire once; FLAG_IMMUTABLE keeps others from filling in the
        // intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        final NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        style.setSummaryText(text);

        ImageFetcher imageFetcher = App.getServiceProvider(getApplicationContext())
                .getImageFetcher();

        try {
            imageFetcher.fetchThumbnail(
                    new ImageFetcher.ImageKey(3L, new URL(imageUrl), 3),
                    0,
                    new CancellationToken()
            )
                    .then(thumbImg -> {
                        // The fetched image wraps a platform Bitmap, which becomes the large icon.
                        Bitmap thumbnail = (Bitmap) thumbImg.getNativeObject();

                        NotificationCompat.Builder notificationBuilder =
                                new NotificationCompat.Builder(FcmMessagingService.this)
                                        .setSmallIcon(R.drawable.ic_notification)
                                        .setColor(ContextCompat.getColor(getApplicationContext(), R.color.CaptureBlue500))
                                        .setContentTitle(title)
                                        .setContentText(text)
                                        .setAutoCancel(true)
                                        .setPriority(NotificationCompat.PRIORITY_MAX)
                                        .setContentIntent(pendingIntent)
                                        .setStyle(style)
                                        .setChannelId("capture.default")
                                        .setLargeIcon(thumbnail);


                        NotificationManager notificationManager = (NotificationManager)
                                getSystemService(Context.NOTIFICATION_SERVICE);

                        // Id 0 is shared with showNotification, so a newer notification from
                        // either method replaces the one shown.
                        notificationManager.notify(0, notificationBuilder.build());

                        return null;
                    })
                    .logException("error handling push notification with thumbnail");
        } catch (MalformedURLException e) {
            // A malformed thumbnail URL only prints the stack trace; no notification is shown.
            e.printStackTrace();
        }
    }

    /**
     * Plain notification with no image, deeplink or accent color that opens TabsActivity on the
     * same capture.default channel.
     */
    private void showNotification(String title, String text) {
        Intent intent = new Intent(this, TabsActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        final NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        style.setSummaryText(text);

        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.ic_notification)
                        .setContentTitle(title)
                        .setContentText(text)
                        .setAutoCancel(true)
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .setContentIntent(pendingIntent)
                        .setStyle(style)
                        .setChannelId("capture.default");

        NotificationManager notificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }

    /**
     * Reads json as UTF-8 into a JSON array and returns the single object's fields as strings, or
     * null unless the array holds exactly one element. Values pass through String.valueOf, so a
     * JSON null becomes the text null. Parse, class cast and IO errors also return null.
     */
    static Map<String, String> maybeParseJson(String json, JsonReaderFactory jsonReaderFactory) {
        Logger.debug("content " + json);
        // Nested try-with-resources closes both the reader and the stream.
        try (InputStream inputStream = new ByteArrayInputStream(json.getBytes(Charset.forName("UTF-8")))) {
            try (JsonReader jsonReader = jsonReaderFactory.createJsonReader(inputStream)) {
                ArrayList<HashMap<String, Object>> messages = JsonUtil.parseArray(jsonReader);
                if (messages != null && messages.size() == 1) {
                    Map<String, Object> message = messages.get(0);

                    Map<String, String> result = new HashMap<>();
                    for (Map.Entry<String, Object> entry : message.entrySet()) {
                        result.put(entry.getKey(), String.valueOf(entry.getValue()));
                    }

                    return result;
                } else {
                    return null;
                }
            }
        } catch (JsonParseException | ClassCastException | IOException e) {
            return null;
        }
    }
}
