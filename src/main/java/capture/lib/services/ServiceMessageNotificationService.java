/*
 * Turns service messages from the state store into platform notifications and records how the user
 * handled them. A filtered selector picks the messages that should notify, and selectDerivedState
 * hands a new, non-empty selection to the subclass's ensurePosted. Each notification carries a tag
 * built by tag; getNotificationIdFromTag recovers the object id from it, so opening or dismissing
 * a notification updates that object asynchronously. The other helpers derive title, description,
 * deeplink, delivery time, channel and images, and treat messages with a notification fallback
 * differently from plain notification messages.
 */
package capture.lib.services;

import capture.lib.deeplink.DeeplinkRequest;
import capture.lib.deeplink.Destination;
import capture.lib.logger.Logger;
import capture.lib.media.ImageFetcher;
import capture.lib.objectstore.ObjectStore;
import capture.lib.objectstore.objects.ServiceMessageObject;
import capture.lib.redux.CollectionSelectors;
import capture.lib.redux.Selector;
import capture.lib.redux.SelectorContext;
import capture.lib.redux.UpdateCoordinator;
import capture.lib.state.RemoteCardState;
import capture.lib.state.SettingsState;
import capture.lib.util.SparseArray;
import capture.lib.util.async.AsyncResult;
import capture.lib.util.async.CancellationToken;

import com.google.j2objc.annotations.ObjectiveCName;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

/**
 * Service to show notifications for service messages. Can be configured with remote options
 * (e.g. channel, action when tapped).
 */
public abstract class ServiceMessageNotificationService implements UpdateCoordinator.Updater {
    protected static final String TAG_PREFIX = "ServiceMessageNotification";

    /**
     * Keeps a message if it is a notification, or if it has a fallback and its timestamp is not
     * before the lastForegroundTime app setting (default 0). In both cases it must also not be
     * pending deletion and its major view must not have been shown. For example, a fallback
     * message with timestamp 100 is dropped once lastForegroundTime reaches 150.
     */
    private static final Selector serviceMessageNotificationsByIdSelector = CollectionSelectors.filter(
            RemoteCardState.serviceMessagesByIdSelector,
            SettingsState.appSetting("lastForegroundTime", 0L),
            (id, item, lastForegroundTime) -> {
                ServiceMessageObject obj = (ServiceMessageObject) item;
                if (obj.isNotification() || (obj.hasNotificationFallback() && obj.timestamp >= (Long) lastForegroundTime)) {
                    return !obj.isPendingDeletion() && !obj.hasMajorBeenShown();
                } else {
                    return false;
                }
            });

    private final ObjectStore objectStore;
    protected final ImageFetcher imageFetcher;

    protected ServiceMessageNotificationService(ObjectStore objectStore, ImageFetcher imageFetcher) {
        this.objectStore = objectStore;
        this.imageFetcher = imageFetcher;
    }

    /**
     * Posts notifications to the platform for the specified service messages.
     * @param serviceMessages service messages to show notifications for
     * @return true if the notification was posted, false otherwise
     */
    protected abstract boolean ensurePosted(SparseArray<ServiceMessageObject> serviceMessages);

    @Override
    public Runnable selectDerivedState(SelectorContext select) {
        SparseArray<ServiceMessageObject> serviceMessagesToPost = (SparseArray<ServiceMessageObject>) select.select(serviceMessageNotificationsByIdSelector);
        if (serviceMessagesToPost.isEmpty()) {
            return UpdateCoordinator.noop;
        }

        // avoid posting again if the selected value is referentially unchanged
        Object prev = select.selectPrev(this);
        if (prev != null && serviceMessagesToPost == select.selectPrev(serviceMessageNotificationsByIdSelector)) {
            return UpdateCoordinator.noop;
        }

        // The lambda captures this pass's selection, so later state changes do not alter what it
        // posts; ensurePosted's boolean result is discarded.
        return () -> ensurePosted(serviceMessagesToPost);
    }

    @ObjectiveCName("tag:")
    protected static String tag(ServiceMessageObject object) {
        // Builds tags such as ServiceMessageNotification[id=5, remote_id=r1]; Locale.ENGLISH keeps
        // the id digits in ASCII so that getNotificationIdFromTag can parse them back.
        return String.format(Locale.ENGLISH, TAG_PREFIX + "[id=%d, remote_id=%s]", object.id, object.getRemoteId());
    }

    @ObjectiveCName("getNotificationIdFromTag:")
    protected static long getNotificationIdFromTag(String tag) {
        // Takes the text between the first '=' and the first ", ", which is the id in tags built
        // by tag; for ServiceMessageNotification[id=5, remote_id=r1] that text is "5". A tag
        // without ", " makes substring throw, and the id must fit in an int.
        return Integer.parseInt(tag.substring(tag.indexOf('=') + 1, tag.indexOf(", ")));
    }

    public static boolean isServiceMessageIdentifier(String identifier) {
        // This is only a prefix check: null gives false, and any string starting with the prefix
        // counts.
        return identifier != null && identifier.startsWith(TAG_PREFIX);
    }

    @ObjectiveCName("onNotificationOpened:")
    protected void onNotificationOpened(String tag) {
        // Fallback messages record that the fallback was opened; other messages are marked as
        // shown.
        objectStore.modifyObjectAsync(getNotificationIdFromTag(tag), obj -> {
            ServiceMessageObject.Builder builder = ((ServiceMessageObject) obj).builder();
            if (((ServiceMessageObject) obj).hasNotificationFallback()) {
                builder.setFallbackOpened();
            } else {
                builder.setHasBeenShown();
            }
            return builder.createObject();
        });
    }

    @ObjectiveCName("onNotificationDismissed:")
    protected void onNotificationDismissed(String tag) {
        // A fallback message records the dismissal, while a plain message is flagged pending
        // deletion, which also removes it from the notification selector.
        objectStore.modifyObjectAsync(getNotificationIdFromTag(tag), obj -> {
            ServiceMessageObject.Builder builder = ((ServiceMessageObject) obj).builder();
            if (((ServiceMessageObject) obj).hasNotificationFallback()) {
                builder.setFallbackDismissed();
            } else {
                // will never show visually, throw it away
                builder.setPendingDeletion(true);
            }
            return builder.createObject();
        });
    }

    @ObjectiveCName("getDeliveryTime:")
    protected double getDeliveryTime(ServiceMessageObject obj) {
        if (obj.hasNotificationFallback()) {
            // Fallback messages are delivered at their timestamp plus the
            // notification_fallback_delay_seconds option, which defaults to 259200 when absent;
            // other messages are delivered at their own timestamp.
            return obj.timestamp + obj.optionsWrapper.getLong("notification_fallback_delay_seconds", 259200L);
        } else {
            return obj.timestamp;
        }
    }

    @ObjectiveCName("getDeeplink:")
    protected String getDeeplink(ServiceMessageObject obj) {
        // A default_action option wins. Without one, fallback messages open the ME destination for
        // their card id and plain messages get null.
        String deeplink = obj.optionsWrapper.getString("default_action");
        if (deeplink == null && obj.hasNotificationFallback()) {
            return DeeplinkRequest.of(Destination.ME, Destination.Param.CARD_ID, obj.getId()).getUri();
        } else {
            return deeplink;
        }
    }

    @ObjectiveCName("getTitle:")
    protected String getTitle(ServiceMessageObject obj) {
        // Fallback messages prefer notification_title_text and use title_text only when that key
        // is missing; getDescription follows the same rule with the description keys.
        String title = obj.contentWrapper.getString("title_text");
        if (obj.hasNotificationFallback()) {
            return obj.contentWrapper.getString("notification_title_text", title);
        } else {
            return title;
        }
    }

    @ObjectiveCName("getDescription:")
    protected String getDescription(ServiceMessageObject obj) {
        String description = obj.contentWrapper.getString("description_text");
        if (obj.hasNotificationFallback()) {
            return obj.contentWrapper.getString("notification_description_text", description);
        } else {
            return description;
        }
    }

    @ObjectiveCName("maybeLoadImage:")
    protected AsyncResult maybeLoadImage(ServiceMessageObject obj) {
        return maybeLoadImage(obj, 2, "image_url");
    }

    @ObjectiveCName("maybeLoadIcon:")
    protected AsyncResult maybeLoadIcon(ServiceMessageObject obj) {
        if (obj.hasNotificationFallback() && !obj.contentWrapper.containsKeyForString("icon_url")) {
            // without an explicit icon, use the first image of the fallback content instead
            return maybeLoadImage(obj, 0, "image1_url");
        } else {
            return maybeLoadImage(obj, 3, "icon_url");
        }
    }

    private AsyncResult maybeLoadImage(ServiceMessageObject obj, int imageType, String specificImageJsonKey) {
        // A missing URL, a malformed URL or a fetch failure each resolve to null instead of
        // failing, so callers can treat null as no image.
        String imageUrl = obj.contentWrapper.getString(specificImageJsonKey);
        if (imageUrl == null) {
            return AsyncResult.of(null);
        }

        URL url;
        try {
            url = new URL(imageUrl);
        } catch (MalformedURLException e) {
            Logger.exception(e, "Failed to parse url for notification thumb: " + imageUrl);
            return AsyncResult.of(null);
        }

        // The message id, URL and image type number form the fetch key; the new cancellation token
        // is not kept, so nothing here cancels the fetch.
        ImageFetcher.ImageKey imageKey = new ImageFetcher.ImageKey(obj.id, url, imageType);
        return imageFetcher.fetchThumbnail(imageKey, 0, new CancellationToken())
                .except(e -> {
                    Logger.exception(e, "error loading image");
                    return null;
                });
    }

    @ObjectiveCName("channelIdFor:")
    protected String channelId(ServiceMessageObject obj) {
        // A missing channel_id falls back to capture.service for fallback messages and
        // capture.default otherwise. A listed id passes through unchanged, and any other value,
        // such as "foo", becomes capture.default.
        String channelIdRaw = obj.optionsWrapper.getString("channel_id");
        if (channelIdRaw == null) {
            return obj.hasNotificationFallback() ? "capture.service" : "capture.default";
        } else {
            switch (channelIdRaw) {
                case "capture.account":
                case "capture.albums.commentsAndReactions":
                case "capture.albums.photosAdded":
                case "capture.albums.subscribers":
                case "capture.default":
                case "promotional":
                case "capture.freeUpSpace":
                case "capture.service":
                case "capture.photoDownloads":
                    break;
                default:
                    channelIdRaw = "capture.default";
            }
            return channelIdRaw;
        }
    }
}
