/*
 * Turns card data from a parsed JSON map into immutable card objects, filling defaults for missing
 * keys. Each card derives its type from its theme, turns a non-deeplink action URL into a webview
 * deeplink, and parses its cover color from hex. Section builds one group of such cards from a map
 * holding a cards list, with layout defaults that depend on whether the section is a swimlane, and
 * drops manual-collection cards unless asked to keep them.
 */
package capture.lib.serverapi;

import capture.lib.deeplink.DeeplinkParser;
import capture.lib.logger.Logger;
import capture.lib.objectstore.objects.BackendCardObject;
import capture.lib.util.UriHelper;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BackendCard {
    public final long id;
    public final String title;
    public final String bodyText;
    public final String actionText;
    public final String actionUrl;
    public final String imageUrl;
    public final Boolean seen;
    public final String seenEventName;
    public final String actionEventName;
    public final String theme;
    public final int type;
    public final int orderingIndex;
    public final String emoji;
    public final String coverImageUrl;
    public final String secondaryEmoji;
    public final int coverColor;
    /**
     * Only these two theme names have a type; the constructor looks the card's theme up here.
     */
    private static final ImmutableMap typeFromTheme = ImmutableMap.of(
            BackendCardObject.BaseTheme.BACKGROUND_IMAGE.themeName, 411,
            BackendCardObject.BaseTheme.BUSINESS_CARD.themeName, 412
    );

    // An action_url that is not a valid deeplink is wrapped into a webview deeplink:
    // "capture-app://webview?external-link=" + percent-encoded action_url.
    private static String maybeTurnIntoDeeplinkUrl(Object actionUrl) {
        // toString is called on actionUrl, so the card map must hold an action_url.
        if (DeeplinkParser.parse(actionUrl.toString()).isInvalid()) {
            String deeplinkUrl = "capture-app://webview?external-link=" + UriHelper.percentEncode(actionUrl.toString());
            Logger.info("Turning action_url, " + actionUrl.toString() + ", from backend card into a webview deeplink url: " + deeplinkUrl);
            return deeplinkUrl;
        }
        return actionUrl.toString();
    }

    public BackendCard(Map m, int orderingIndex, long defaultId) {
        // The cast unboxes through Long, so a present id must be a Long; a missing one takes
        // defaultId.
        this.id = (long) valueOr(m.get("id"), defaultId);
        this.title = (String) m.get("title");
        this.bodyText = (String) m.get("body_text");
        this.actionText = (String) m.get("action_text");
        this.actionUrl = maybeTurnIntoDeeplinkUrl((String) m.get("action_url"));
        this.imageUrl = (String) m.get("image_url");
        this.seen = (Boolean) m.get("seen");
        this.seenEventName = (String) m.get("seen_event_name");
        this.actionEventName = (String) m.get("action_event_name");
        // A missing theme falls back to the background-image theme name, which the next line maps
        // to type 411.
        this.theme = (String) valueOr(m.get("theme"), BackendCardObject.BaseTheme.BACKGROUND_IMAGE.themeName);
        this.type = (int) typeFromTheme.get(theme);
        this.orderingIndex = orderingIndex;
        this.emoji = (String) m.get("emoji");
        this.coverImageUrl = (String) m.get("cover_image_url");
        this.secondaryEmoji = (String) m.get("secondary_emoji");
        String coverColorStr = (String) m.get("cover_color");
        // cover_color is read as hex: "1A2B3C" gives 1715004. Missing or empty leaves -1, as does
        // a value that fails to parse, such as one above 7FFFFFFF, which also logs an error.
        int tempCoverColor = -1;
        if (!Strings.isNullOrEmpty(coverColorStr)) {
            try {
                tempCoverColor = Integer.parseInt(coverColorStr, 16);
            } catch (NumberFormatException e) {
                Logger.error("wrong cover_color format from backend");
            }
        }
        this.coverColor = tempCoverColor;
    }

    /**
     * Only null triggers the default; an empty string or false is kept.
     */
    private static Object valueOr(Object value, Object defaultValue) {
        if (value != null) {
            return value;
        } else {
            return defaultValue;
        }
    }

    public static class Section {
        public final long id;
        public final String sectionTitle;
        public final boolean showAsSwimlane;
        public final String cardWidth;
        public final String cardMaxWidth;
        public final String cardHeight;
        public final boolean showUnreadIndicators;
        public final List<BackendCard> cards;

        public Section(long defaultId, HashMap map, boolean showManualCollections) {
            this.id = defaultId;
            this.sectionTitle = (String) map.get("section_title");
            this.showAsSwimlane = (boolean) valueOr(map.get("show_as_swimlane"), false);
            // Swimlane sections default to 45% width, 300 max width and 80% height; others to 100%
            // width with empty max width and height.
            this.cardWidth = (String) valueOr(map.get("card_width"), showAsSwimlane ? "45%" : "100%");
            this.cardMaxWidth = (String) valueOr(map.get("card_max_width"), showAsSwimlane ? "300" : "");
            this.cardHeight = (String) valueOr(map.get("card_height"), showAsSwimlane ? "80%" : "");
            this.showUnreadIndicators = (boolean) valueOr(map.get("show_unread_indicators"), false);
            ImmutableList.Builder builder = ImmutableList.builder();
            List cards = (List) map.get("cards");
            // Each kept card gets its position i in the raw list as ordering index and defaultId +
            // i as fallback id, so dropped cards leave gaps; e.g. defaultId 100 and third card
            // give index 2 and id 102.
            for (int i = 0, n = cards.size(); i < n; i++) {
                Map card = ((Map)cards.get(i));
                // A card counts as a manual collection when its action_url contains the
                // collections deeplink prefix.
                boolean isManualCollection = ((String)card.get("action_url")).contains("capture-app://collections");
                if (showManualCollections || !isManualCollection) {
                    builder.add(new BackendCard(card, i, defaultId + i));
                }
            }
            this.cards = builder.build();
        }
    }
}
