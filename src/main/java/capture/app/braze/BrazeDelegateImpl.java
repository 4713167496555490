/*
 * Wraps the Braze SDK for two roles: analytics (custom events, user id, user attributes) and
 * content cards exposed as RemoteCard objects. A map from card id to Braze Card is rebuilt from
 * scratch at construction, on each content-card update while a listener is set, and when a
 * listener is registered. The create, activate and remove methods look cards up in that map.
 * initSdk enables the SDK if needed and subscribes to card updates, and onLogout unsubscribes and
 * wipes Braze data.
 */
package capture.app.braze;

import android.content.Context;

import capture.lib.analytics.BrazeAnalyticsDelegate;
import capture.lib.logger.Logger;
import capture.lib.services.RemoteCardProvider;
import capture.lib.state.RemoteCard;

import com.braze.Braze;
import com.braze.events.ContentCardsUpdatedEvent;
import com.braze.events.IEventSubscriber;
import com.braze.models.cards.CaptionedImageCard;
import com.braze.models.cards.Card;
import com.braze.models.cards.ImageOnlyCard;
import com.braze.models.cards.ShortNewsCard;
import com.braze.models.cards.TextAnnouncementCard;
import com.braze.models.outgoing.BrazeProperties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class BrazeDelegateImpl
        implements BrazeAnalyticsDelegate, RemoteCardProvider {

    /**
     * Package-private so AndroidRemoteVariablesService can use the same Braze instance.
     */
    final Braze braze;
    /**
     * Never mutated in place; each rebuild assigns a new map.
     */
    private HashMap<String, Card> cardsById;
    private OnCardsChangedListener cardsChangedListener;
    private final Context context;
    private final IEventSubscriber<ContentCardsUpdatedEvent> contentCardsSubscriber =
            this::onContentCardsUpdated;

    public BrazeDelegateImpl(Context context) {
        this.context = context;
        braze = Braze.getInstance(context);
        // Filling the map from the cache here lets create and activate resolve ids before any
        // listener is registered.
        updateCardsById(braze.getCachedContentCards());
    }

    @Override
    public void initSdk() {
        if (Braze.isDisabled()) {
            Braze.enableSdk(context);
        }
        // The SDK is enabled first if it was disabled, then the subscription is added before the
        // cache refresh is requested, so the refreshed cards reach onContentCardsUpdated.
        braze.subscribeToContentCardsUpdates(contentCardsSubscriber);
        braze.requestContentCardsRefreshFromCache();
    }

    private void onContentCardsUpdated(ContentCardsUpdatedEvent event) {
        Logger.warning("Are content cards stale: " + braze.areCachedContentCardsStale());
        // Without a listener the update is ignored entirely and the map keeps its previous cards.
        if (cardsChangedListener != null) {
            List<String> cardIds = updateCardsById(event.getAllCards());
            cardsChangedListener.onCardsChanged(cardIds);
        }
    }

    /**
     * Returns ids in card order. A repeated id appears twice in the list, while the later card
     * wins in the map. A null or empty list gives an empty map and list.
     */
    private List<String> updateCardsById(List<Card> cards) {
        var result = new ArrayList<String>();
        var map = new HashMap<String, Card>();
        if (cards != null && !cards.isEmpty()) {
            for (var card : cards) {
                result.add(card.getId());
                map.put(card.getId(), card);
            }
        }
        cardsById = map;
        return result;
    }

    @Override
    public boolean hasStarted() {
        return !Braze.isDisabled();
    }

    @Override
    public void trackEvent(String actionName, Map<String, Object> argsMap) {
        braze.logCustomEvent(actionName, new BrazeProperties(argsMap));
    }

    @Override
    public void setAnalyticsId(String analyticsId) {
        // The user is switched only when the id actually differs; Objects.equals also covers a
        // null current id.
        if (!Objects.equals(braze.getCurrentUser().getUserId(), analyticsId)) {
            braze.changeUser(analyticsId);
        }
    }

    @Override
    public void setAnalyticsUserAttributes(Map<String, Object> userAttributes) {
        // The current user is delivered through a callback, and each attribute is set on it in the
        // map's iteration order.
        braze.getCurrentUser(user -> {
            for (var entry : userAttributes.entrySet()) {
                user.setCustomAttribute(entry.getKey(), entry.getValue());
            }
        });
    }

    @Override
    public void onLogout() {
        // The subscription is removed before the data is wiped.
        braze.removeSingleSubscription(contentCardsSubscriber, ContentCardsUpdatedEvent.class);
        Braze.wipeData(context);
    }

    @Override
    public RemoteCard create(String remoteId) {
        Card from = cardsById.get(remoteId);
        RemoteCard.Builder to = new RemoteCard.Builder();
        to.remoteId = from.getId();
        to.isRead = from.getViewed();
        // The created value is divided by 1000 as a double, e.g. 1500 becomes 1.5.
        to.deliveryTime = ((double) from.getCreated()) / 1000;
        // Card types not listed here leave the image, title and subtitle unset on the builder.
        switch (from.getCardType()) {
            case IMAGE -> {
                ImageOnlyCard typed = (ImageOnlyCard) from;
                to.imageUri = typed.getImageUrl();
            }
            case CAPTIONED_IMAGE -> {
                CaptionedImageCard typed = (CaptionedImageCard) from;
                to.imageUri = typed.getImageUrl();
                to.title = typed.getTitle();
                to.subtitle = typed.getDescription();
            }
            case SHORT_NEWS -> {
                ShortNewsCard typed = (ShortNewsCard) from;
                to.imageUri = typed.getImageUrl();
                to.title = typed.getTitle();
                to.subtitle = typed.getDescription();
            }
            case TEXT_ANNOUNCEMENT -> {
                TextAnnouncementCard typed = (TextAnnouncementCard) from;
                to.title = typed.getTitle();
                to.subtitle = typed.getDescription();
            }
        }
        // The extras map is wrapped as JSON so the helpers below can read optional keys; absent or
        // unreadable keys fall back to null, false or 0.
        JSONObject extras = (JSONObject) JSONObject.wrap(from.getExtras());
        to.actionText = maybeGetString(extras, "CTA");
        // A card the user cannot dismiss is marked persistent.
        to.persistent = !from.isDismissibleByUser();
        to.whiteText = maybeGetBoolean(extras, "WHITE_TEXT");
        to.onceOnly = maybeGetBoolean(extras, "ONCE_ONLY");
        to.backgroundColor = maybeGetString(extras, "BACKGROUND_COLOR");
        to.layout = maybeGetInteger(extras, "LAYOUT");
        return to.createObject();
    }

    @Override
    public void setOnCardsChangedListener(OnCardsChangedListener listener) {
        cardsChangedListener = listener;
        // Registering reports the cached ids at once, then requests a refresh whose result later
        // arrives through onContentCardsUpdated.
        List<String> cardIds = updateCardsById(braze.getCachedContentCards());
        cardsChangedListener.onCardsChanged(cardIds);
        braze.requestContentCardsRefresh();
    }

    @Override
    public void activate(String remoteId) {
        // Unknown ids are ignored here and in remove.
        Card card = cardsById.get(remoteId);
        if (card != null) {
            card.logClick();
        }
    }

    @Override
    public void remove(String remoteId) {
        Card card = cardsById.get(remoteId);
        if (card != null) {
            card.setDismissed(true);
        }
    }

    /**
     * A value wrapped in double quotes is unwrapped, e.g. "Buy" with its quotes becomes Buy; a
     * JSONException leaves the result null.
     */
    static String maybeGetString(JSONObject object, String key) {
        String result = null;
        if (object != null && object.has(key)) {
            try {
                result = object.getString(key);
                // Strip surrounding quotes from the value
                if (result.startsWith("\"") && result.endsWith("\"")) {
                    result = result.substring(1, result.length() - 1);
                }
            }
            catch (JSONException e) {
                // swallow
            }
        }
        return result;
    }

    /**
     * A missing key or a JSONException yields false.
     */
    static boolean maybeGetBoolean(JSONObject object, String key) {
        boolean result = false;
        if (object != null && object.has(key)) {
            try {
                result = object.getBoolean(key);
            }
            catch (JSONException e) {
                // swallow
            }
        }
        return result;
    }

    /**
     * A missing key or a JSONException yields 0.
     */
    static int maybeGetInteger(JSONObject object, String key) {
        int result = 0;
        if (object != null && object.has(key)) {
            try {
                result = object.getInt(key);
            }
            catch (JSONException e) {
                // swallow
            }
        }
        return result;
    }
}
