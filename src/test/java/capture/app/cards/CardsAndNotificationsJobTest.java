/*
 * Checks that server cards reach the Me tab and that a push message becomes a system notification.
 * Each test starts a SignedInApp, prepares server data or app state through it, and only then
 * opens the tabs or the messaging service. Checks go through the view tree (shows) or
 * Robolectric's notification shadow (posted), polled by Timeline.await.
 */
package capture.app.cards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;

import androidx.core.app.NotificationCompat;
import androidx.recyclerview.widget.RecyclerView;

import capture.app.FcmMessagingService;
import capture.app.R;
import capture.app.SignedInApp;
import capture.app.slideshow.Timeline;
import capture.lib.state.RemoteCardState;
import capture.lib.util.async.AsyncResult;

import com.google.common.collect.ImmutableMap;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/**
 * The cards and notifications job: a card section the server holds shows on the Me tab, and a
 * memory push message posts a notification with the photo's thumbnail.
 */
@RunWith(RobolectricTestRunner.class)
public class CardsAndNotificationsJobTest {

    /**
     * Sets up the server-side data first and opens the tabs afterwards, so the Me tab is built
     * against it.
     */
    @Test
    public void cardSectionFromTheServerShowsOnTheMeTab() throws Exception {
        try (SignedInApp app = SignedInApp.start()) {
            app.server.setRemoteVariable("me.backend_cards", true);
            app.server.addCardSection(SignedInApp.USER, Map.of("section_title", "For you", "show_as_swimlane", false,
                    "cards", List.of(Map.of("id", 7, "theme", "business_card", "action_url", "capture-app://photos",
                            "seen", false, "title", "Your first backup is done", "body_text", "All photos are safe"))));
            try (Timeline tabs = Timeline.open()) {

                tabs.tabs.get().findViewById(R.id.tab_me).performClick();

                View screen = tabs.tabs.get().getWindow().getDecorView();
                // Waits for the card title and the section title together, which shows that the
                // section header and its card are both on screen.
                Timeline.await("the server's card on the Me tab", () -> shows(screen, "Your first backup is done") && shows(screen, "For you"));
            }
        }
    }

    @Test
    public void serviceMessageCardThatIsNotDismissibleCannotBeSwiped() throws Exception {
        try (SignedInApp app = SignedInApp.start()) {
            // The card's options mark it not dismissible, and the test later checks that the list
            // gives its row no swipe.
            app.server.addServiceMessage(SignedInApp.USER, Map.of("uuid", "6f1c2b9e-0d4a-4c2e-9a51-3b7d8e2f4a10", "generation", 1,
                    "type", "card", "timestamp", 1_700_000_000L, "options", Map.of("dismissible", false),
                    "content", Map.of("title_text", "Maintenance tonight")));
            // the content-card SDK (not here) has reported its cards, as it does at start: none
            app.serviceProvider.getStateStore().dispatch(new RemoteCardState.Actions.SetCards(ImmutableMap.of()));
            // the service turns service messages on; the app reads its flags again as on coming to the foreground
            app.server.setFeatureFlag("service_message", 1);
            // Feature flags are fetched and awaited before the service messages are downloaded, so
            // the download runs with the service_message flag already read.
            AsyncResult<?> flags = app.serviceProvider.getInitService().fetchFeatureFlags(false, false);
            Timeline.await("the feature flags", flags::isDone);
            AsyncResult<?> messages = app.serviceProvider.getBackendChangeDownloader().updateServiceMessagesAsync();
            Timeline.await("the service messages", messages::isDone);
            try (Timeline tabs = Timeline.open()) {

                tabs.tabs.get().findViewById(R.id.tab_me).performClick();

                View screen = tabs.tabs.get().getWindow().getDecorView();
                Timeline.await("the service message on the Me tab", () -> shows(screen, "Maintenance tonight"));
                // Finds the text view for the message and climbs its parents to the direct child
                // of the RecyclerView, since getChildViewHolder needs that row view and not a
                // nested one.
                ArrayList<View> found = new ArrayList<>();
                screen.findViewsWithText(found, "Maintenance tonight", View.FIND_VIEWS_WITH_TEXT);
                View row = found.get(0);
                while (!(row.getParent() instanceof RecyclerView)) {
                    row = (View) row.getParent();
                }
                RecyclerView list = (RecyclerView) row.getParent();
                // the swipe handler of the card list gives the card no swipe directions
                assertEquals(0, new CardSwipeCallback(null).getMovementFlags(list, list.getChildViewHolder(row)));
            }
        }
    }

    /**
     * Covers the whole push path: the server holds a photo, the message names it as a thumbnail,
     * and the notification must carry a large icon.
     */
    @Test
    public void memoryPushPostsANotificationWithThePhotosThumbnail() throws Exception {
        try (SignedInApp app = SignedInApp.start()) {
            // The id putPhoto returns is placed in a one-element JSON array string, which is the
            // form the thumbnails field takes here.
            String photo = app.server.putPhoto(SignedInApp.USER, "IMG_0003.jpg", Timeline.jpeg(64, 48), 1_700_000_000L);
            // The remote id of stored object 2 is sent as job_uuid, so the message refers to a job
            // the app already knows.
            String job = app.serviceProvider.getObjectStore().getObjectAsync(2L).getValue().getRemoteId().toString();
            RemoteMessage message = new RemoteMessage.Builder("sender@fcm.googleapis.com")
                    .addData(FcmMessagingService.PUSH_TYPE, "instant_memories")
                    .addData("thumbnails", "[\"" + photo + "\"]")
                    .addData("job_uuid", job)
                    .addData("NotificationService.Deeplink", "capture-app://photos")
                    .addData("message_title", "One year ago")
                    .addData("message_body", "Have a look back")
                    .build();
            // setupService creates the service through its Android lifecycle, so onMessageReceived
            // runs on an initialised instance.
            FcmMessagingService service = Robolectric.setupService(FcmMessagingService.class);

            // Firebase hands messages to the service on a worker thread.
            CompletableFuture<Void> handled = CompletableFuture.runAsync(() -> service.onMessageReceived(message));
            ShadowNotificationManager notifications = shadowOf((NotificationManager)
                    RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
            // Waits until the handler has returned and the notification is posted; join then
            // rethrows any exception the handler threw on the worker thread.
            Timeline.await("the notification", () -> handled.isDone() && posted(notifications, "One year ago") != null);
            handled.join();
            Notification posted = posted(notifications, "One year ago");
            // A large icon on the posted notification is how the test tells that the thumbnail was
            // fetched and attached.
            assertNotNull(posted.getLargeIcon());
        }
    }

    /**
     * Returns the first posted notification whose title equals the given text, or null;
     * String.valueOf turns a missing title into "null" rather than throwing.
     */
    private static Notification posted(ShadowNotificationManager notifications, String title) {
        for (Notification notification : notifications.getAllNotifications()) {
            if (title.equals(String.valueOf(notification.extras.getCharSequence(NotificationCompat.EXTRA_TITLE)))) {
                return notification;
            }
        }
        return null;
    }

    /**
     * Returns true only when at least one view found by findViewsWithText is shown, meaning it and
     * every ancestor are visible, so matching text on hidden screens does not count.
     */
    private static boolean shows(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            if (view.isShown()) {
                return true;
            }
        }
        return false;
    }
}
