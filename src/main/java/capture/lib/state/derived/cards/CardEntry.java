/*
 * Holds one immutable card for a deck and the builder that produces it. A Builder starts from a
 * raw id, type and timestamp, from another CardEntry, from a server or backend card object, from a
 * service message, or from the fixed upload and download templates. Optional fields are then set
 * through chained calls. build() hands the builder to the private constructor, which copies the
 * fields and merges the card's own id into compositeCardId. equals and hashCode compare by
 * content, with Arrays helpers for the arrays, getAutomationId maps the type to a label, and the
 * nested annotation types hold the int constants for types, actions, illustrations and icons.
 */
package capture.lib.state.derived.cards;

import capture.lib.objectstore.objects.BackendCardObject;
import capture.lib.objectstore.objects.CardObject;
import capture.lib.objectstore.objects.ServiceMessageObject;
import capture.lib.util.Identifiable;
import capture.lib.util.MapWrapper;
import capture.lib.util.MathUtil;
import capture.lib.util.MiscUtil;

import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;
import com.google.common.primitives.Longs;
import com.google.j2objc.annotations.ObjectiveCName;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Instances are only created through Builder.build(), because the constructor is private; every
 * field is final, but the arrays and wrappers are shared with the builder rather than copied.
 */
public class CardEntry implements Identifiable {

    /**
     * Kept private and exposed through getId for Identifiable; for remote cards it is derived from
     * remoteCardId, and for upload and download cards it is a fixed number.
     */
    private final long id;

    @CardType
    public final int type;

    public final String headerText;
    public final String secondaryText;
    public final String actionText;
    public final String secondaryActionText;

    /** Optional action to be taken when the card is tapped (no tap => no action) */
    @CardAction
    public final int action;

    /** data required to perform the action */
    public final Object[] actionData;

    /**
     * Starts as the builder's shared empty array unless withImageId or withImageIds replaced it.
     */
    public final long[] imageIds;

    /** Optional action to be taken when the card is tapped on the optional secondary action button */
    @CardAction
    public final int secondaryAction;

    /** data required to perform the action */
    public final Object[] secondaryActionData;

    /** from 0 to 1 (1 - 100%) */
    public final double progress;

    /**
     * Boxed so that "no icon" is null rather than a valid constant; the same holds for
     * illustration and coverColor.
     */
    @CardIcon
    public final Integer icon;
    @CardIllustration
    public final Integer illustration;

    /** Any other IDs (not image IDs) which needs to be counted when updating this card in the deck */
    public final long[] compositeCardId;

    public final double timestamp;
    public final String imageUri;

    /**
     * Only set by Builder.remote or copied from another entry; for remote cards the numeric id is
     * derived from this string's hashCode.
     */
    public final String remoteCardId;

    /**
     * Set by upload(), asPersistent() and fromBackendCardObject; download() explicitly clears it.
     */
    public final boolean persistent;

    public final boolean showUnreadIndicator;

    public final boolean whiteText;
    public final boolean onceOnly;

    public final String backgroundColor;
    public final MapWrapper optionsWrapper;
    public final MapWrapper contentWrapper;
    public final String theme;
    public final String seenEventName;
    public final String actionEventName;
    public final Integer coverColor;
    /**
     * When filled by withEmoji it is already trimmed; for decorated collection cards it may hold
     * the backend's secondary emoji rather than its emoji.
     */
    public final String emoji;
    public final String coverImageUrl;
    public final String secondaryEmoji;

    private CardEntry(Builder builder) {
        id = builder.id;
        type = builder.type;
        headerText = builder.headerText;
        secondaryText = builder.secondaryText;
        secondaryActionText = builder.secondaryActionText;
        action = builder.action;
        actionText = builder.actionText;
        actionData = builder.actionData;
        imageIds = builder.imageIds;
        secondaryAction = builder.secondaryAction;
        secondaryActionData = builder.secondaryActionData;
        progress = builder.progress;
        icon = builder.icon;
        illustration = builder.illustration;

        // The set removes duplicates before the card's own id is added. For example, compositeId
        // {7, 42} with id 42 yields two elements, not three. The resulting array follows HashSet
        // iteration order, not the order the ids were supplied in.
        Set<Long> ids = new HashSet<>(Longs.asList(builder.compositeId));
        ids.add(id); // add card's own ID as well
        compositeCardId = Longs.toArray(ids);

        timestamp = builder.timestamp;
        imageUri = builder.imageUri;
        remoteCardId = builder.remoteCardId;
        persistent = builder.persistent;
        showUnreadIndicator = builder.showUnreadIndicator;
        whiteText = builder.whiteText;
        onceOnly = builder.onceOnly;
        backgroundColor = builder.backgroundColor;
        optionsWrapper = builder.optionsWrapper;
        contentWrapper = builder.contentWrapper;
        theme = builder.theme;
        seenEventName = builder.seenEventName;
        actionEventName = builder.actionEventName;
        coverColor = builder.coverColor;
        emoji = builder.emoji;
        coverImageUrl = builder.coverImageUrl;
        secondaryEmoji = builder.secondaryEmoji;
    }

    /**
     * A null other yields the fixed string "everything"; any other comparison is delegated to
     * MiscUtil.diff.
     */
    @ObjectiveCName("diff:")
    public String diff(CardEntry other) {
        if (other == null) {
            return "everything";
        }

        return MiscUtil.diff(this, other);
    }

    @Override
    public long getId() {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null) return false;
        // Uses exact class comparison instead of instanceof, so an instance of a subclass never
        // equals a plain CardEntry.
        if (o.getClass() != getClass()) return false;

        CardEntry other = (CardEntry) o;
        // Arrays.equals on the Object[] action data compares elements with their own equals. A
        // null array differs from an empty one, so withCardAction called with no data (which
        // stores an empty array) makes a card unequal to one left at the default null.
        // coverImageUrl and secondaryEmoji are compared here but not hashed, which still keeps
        // equal cards on equal hashes.
        return other.id == id
                && other.type == type
                && Objects.equal(other.headerText, headerText)
                && Objects.equal(other.secondaryText, secondaryText)
                && Arrays.equals(other.imageIds, imageIds)
                && MathUtil.equals(other.progress, progress)
                && Arrays.equals(other.compositeCardId, compositeCardId)
                && Objects.equal(other.imageUri, imageUri)
                && Objects.equal(other.action, action)
                && Objects.equal(other.actionText, actionText)
                && Arrays.equals(other.actionData, actionData)
                && Objects.equal(other.secondaryAction, secondaryAction)
                && Objects.equal(other.secondaryActionText, secondaryActionText)
                && Arrays.equals(other.secondaryActionData, secondaryActionData)
                && Objects.equal(other.remoteCardId, remoteCardId)
                && other.persistent == persistent
                && other.showUnreadIndicator == showUnreadIndicator
                && other.whiteText == whiteText
                && other.onceOnly == onceOnly
                && Objects.equal(other.backgroundColor, backgroundColor)
                && Objects.equal(other.optionsWrapper, optionsWrapper)
                && Objects.equal(other.contentWrapper, contentWrapper)
                && Objects.equal(other.seenEventName, seenEventName)
                && Objects.equal(other.actionEventName, actionEventName)
                && Objects.equal(other.coverColor, coverColor)
                && Objects.equal(other.emoji, emoji)
                && Objects.equal(other.coverImageUrl, coverImageUrl)
                && Objects.equal(other.secondaryEmoji, secondaryEmoji);
    }

    @Override
    public int hashCode() {
        // The hash omits the timestamp, theme and cover image URL, and equals ignores them too, so
        // cards differing only in those fields compare equal. Arrays are hashed by their
        // contents, matching the Arrays.equals comparisons in equals.
        return Objects.hashCode(id,
                type,
                headerText,
                secondaryText,
                Arrays.hashCode(imageIds),
                progress,
                Arrays.hashCode(compositeCardId),
                imageUri,
                action,
                actionText,
                Arrays.hashCode(actionData),
                secondaryAction,
                secondaryActionText,
                Arrays.hashCode(secondaryActionData),
                remoteCardId,
                persistent,
                showUnreadIndicator,
                whiteText,
                onceOnly,
                backgroundColor,
                optionsWrapper,
                contentWrapper,
                seenEventName,
                actionEventName,
                coverColor,
                emoji);
    }

    public static class Builder {

        /**
         * One zero-length array instance serves as the default for both imageIds and compositeId;
         * with no elements it has nothing that could be changed.
         */
        private static final long[] NO_IDS = new long[0];

        /**
         * id, type and timestamp are final in the builder and fixed by whichever constructor or
         * factory created it; every other field can be changed before build().
         */
        private final long id;
        @CardType
        private final int type;
        private final double timestamp;

        @CardIcon
        private Integer icon;
        @CardIllustration
        private Integer illustration;
        private String headerText = null;
        private String secondaryText = null;
        private String actionText = null;
        private String secondaryActionText = null;
        private long imageIds[] = NO_IDS;

        /**
         * Defaults to NONE, so a card built without withAction or withCardAction has no tap action
         * and null action data.
         */
        @CardAction
        private int action = CardAction.NONE;

        /** data required to perform the action */
        private Object[] actionData = null;

        @CardAction
        private int secondaryAction = CardAction.NONE;

        /** data required to perform the action */
        private Object[] secondaryActionData = null;

        /**
         * Left at 0.0 unless withProgress sets it; the field comment on CardEntry gives the
         * intended 0 to 1 range.
         */
        private double progress;

        private long compositeId[] = NO_IDS;
        private String imageUri;

        private String remoteCardId;

        private boolean persistent;
        /**
         * Builders start with the unread indicator off unless a constructor or factory turns it
         * on.
         */
        private boolean showUnreadIndicator = false;

        private boolean whiteText;
        private boolean onceOnly;

        private String backgroundColor;
        private MapWrapper optionsWrapper;
        private MapWrapper contentWrapper;
        private String seenEventName;
        private String actionEventName;
        private String theme;
        private Integer coverColor;
        private String emoji;
        private String coverImageUrl;
        private String secondaryEmoji;

        /**
         * Minimal constructor: every optional field keeps its default (null texts, empty id
         * arrays, NONE actions, zero progress, null icon and illustration).
         */
        public Builder(long id, @CardType int type, double timestamp) {
            this.id = id;
            this.type = type;
            this.timestamp = timestamp;
        }

        /**
         * Only the id, card type, modification time and unread flag are taken from the server
         * object; all display fields stay at their defaults until with-methods fill them.
         */
        public Builder(CardObject serverCardObject, boolean showUnreadIndicator) {
            id = serverCardObject.id;
            type = serverCardObject.cardType;
            timestamp = serverCardObject.modificationTime;
            this.showUnreadIndicator = showUnreadIndicator;
        }

        /**
         * This copies another entry field by field, sharing its arrays and wrappers rather than
         * cloning them. compositeCardId already includes the entry's id, and the constructor's set
         * removes that duplicate again. The icon and illustration are copied as well.
         */
        public Builder(CardEntry entry) {
            id = entry.getId();
            type = entry.type;
            icon = entry.icon;
            illustration = entry.illustration;
            headerText = entry.headerText;
            secondaryText = entry.secondaryText;
            action = entry.action;
            actionText = entry.actionText;
            actionData = entry.actionData;

            secondaryAction = entry.secondaryAction;
            secondaryActionText = entry.secondaryActionText;
            secondaryActionData = entry.secondaryActionData;

            imageIds = entry.imageIds;
            progress = entry.progress;
            compositeId = entry.compositeCardId;
            timestamp = entry.timestamp;
            imageUri = entry.imageUri;
            remoteCardId = entry.remoteCardId;
            persistent = entry.persistent;
            showUnreadIndicator = entry.showUnreadIndicator;
            whiteText = entry.whiteText;
            onceOnly = entry.onceOnly;
            backgroundColor = entry.backgroundColor;
            optionsWrapper = entry.optionsWrapper;
            contentWrapper = entry.contentWrapper;
            seenEventName = entry.seenEventName;
            actionEventName = entry.actionEventName;
            theme = entry.theme;
            coverColor = entry.coverColor;
            emoji = entry.emoji;
            coverImageUrl = entry.coverImageUrl;
            secondaryEmoji = entry.secondaryEmoji;
        }

        /**
         * The index selects between the two remote card types: 0 gives OTHER_REMOTE_0, any other
         * value gives OTHER_REMOTE_1.
         */
        public static Builder remote(String remoteCardId,
                                     Double timestamp,
                                     String headerText,
                                     String secondaryText,
                                     String imageUrl,
                                     boolean persistent,
                                     boolean showUnreadIndicator,
                                     boolean whiteText,
                                     boolean onceOnly,
                                     String backgroundColor,
                                     int index) {

            // The string's int hashCode is widened to long and positive values are negated, so the
            // id is never positive. For example, a hash of 12345 becomes -12345, a negative hash
            // stays as it is, and 0 stays 0.
            long id = remoteCardId.hashCode();
            if (id > 0) {
                id = -id;
            }

            int type = CardType.OTHER_REMOTE_0;

            if (index != 0) { // only two remote cards allowed at this point
                type = CardType.OTHER_REMOTE_1;
            }

            // The Double timestamp is auto-unboxed into the double constructor parameter; the
            // with-calls ignore null text and URL arguments and keep the defaults.
            Builder result = new Builder(id, type, timestamp)
                    .withHeader(headerText)
                    .withSecondary(secondaryText)
                    .withImageUri(imageUrl);
            // These fields have no with-methods, so the factory assigns them directly on the new
            // builder.
            result.remoteCardId = remoteCardId;
            result.persistent = persistent;
            result.showUnreadIndicator = showUnreadIndicator;
            result.whiteText = whiteText;
            result.onceOnly = onceOnly;
            result.backgroundColor = backgroundColor;
            return result;
        }


        /**
         * Returns null for unsupported layouts, so callers must check the result before calling
         * build().
         */
        static Builder serviceMessage(ServiceMessageObject message) {
            Builder builder;

            @CardType
            int type;
            // layoutId is read from the message's content map with 0 as the fallback, so a message
            // without a layoutId is treated as layout 0.
            switch (message.contentWrapper.getInt("layoutId", 0)) {
                case 0:
                    type = CardType.OTHER_SERVICE_MESSAGE_0;
                    break;
                case 1:
                    type = CardType.OTHER_SERVICE_MESSAGE_1;
                    break;
                case 2:
                    type = CardType.OTHER_SERVICE_MESSAGE_2;
                    break;
                default:
                    return null;
            }

            // The message's own option and content wrappers are reused as they are, not copied.
            builder = new Builder(message.id, type, message.timestamp);
            builder.optionsWrapper = message.optionsWrapper;
            builder.contentWrapper = message.contentWrapper;
            builder.showUnreadIndicator = message.showUnreadIndicator();

            return builder;
        }
        /**
         * Upload status card
         *
         * @param cardType - Upload Type
         */

        static Builder upload(@UploadCardType int cardType) {
            // Every upload card shares this fixed id, so a newer upload card has the same id as an
            // older one and differs only in type and other fields.
            final long id = 5001;
            // A timestamp of 0 is passed instead of a real time.
            Builder result = new Builder(id, cardType,
                    0);
            result.persistent = true;
            // Calling withCardAction with no extra arguments stores an empty action data array,
            // not null.
            result.withCardAction(CardAction.GOTO_UPLOADS_VIEW);
            result.showUnreadIndicator = false;
            return result;
        }

        static Builder download(@DonwloadCardType int cardType) {
            // Download cards use their own fixed id, are not persistent, show the unread indicator
            // and have no tap action.
            final long id = 5018;
            Builder result = new Builder(id, cardType, 0);
            result.persistent = false;
            result.showUnreadIndicator = true;
            return result;
        }

        /**
         * A null argument leaves the current value in place instead of clearing it; withSecondary,
         * withImageUri and withCoverImageUrl follow the same rule.
         */
        Builder withHeader(String text) {
            if (text != null) {
                this.headerText = text;
            }
            return this;
        }

        Builder withSecondary(String text) {
            if (text != null) {
                this.secondaryText = text;
            }
            return this;
        }

        /**
         * Replaces the title, the action and its data all together; the varargs data becomes an
         * empty array when no data is given.
         */
        Builder withAction(String title, @CardAction int action, Object... data) {
            this.actionText = title;
            this.action = action;
            this.actionData = data;
            return this;
        }

        Builder withSecondaryAction(String title, @CardAction int action, Object... data) {
            this.secondaryActionText = title;
            this.secondaryAction = action;
            this.secondaryActionData = data;
            return this;
        }

        /**
         * Sets only the tap action and its data, leaving any earlier actionText untouched.
         */
        Builder withCardAction(@CardAction int action, Object... data) {
            this.action = action;
            this.actionData = data;
            return this;
        }

        /**
         * Replaces the whole array with a single-element array. The null check tests the current
         * field, not the argument.
         */
        Builder withImageId(long imageId) {
            if (imageIds != null) {
                imageIds = new long[]{imageId};
            }
            return this;
        }

        /**
         * Copies the set into a new array in the set's iteration order; a null set keeps the
         * previous ids.
         */
        Builder withImageIds(ImmutableSet<Long> imageIds) {
            if (imageIds != null) {
                this.imageIds = Longs.toArray(imageIds);
            }
            return this;
        }

        Builder withProgress(double progress) {
            this.progress = progress;
            return this;
        }

        /**
         * Fills compositeId despite the parameter name; the card's own id is added later by the
         * CardEntry constructor, so callers need not include it.
         */
        Builder withCompositeId(Set<Long> imageIds) {
            if (imageIds != null) {
                this.compositeId = Longs.toArray(imageIds);
            }
            return this;
        }

        Builder asPersistent() {
            persistent = true;
            return this;
        }

        Builder withImageUri(String imageUrl) {
            if (imageUrl != null) {
                this.imageUri = imageUrl;
            }
            return this;
        }

        /**
         * The int is boxed into the Integer field; no path through the builder sets the icon back
         * to null except copying from an entry without one.
         */
        Builder withIcon(@CardIcon int icon) {
            this.icon = icon;
            return this;
        }

        /**
         * Each call creates a new entry from the current field values, so one builder can be built
         * more than once; the resulting entries share the same arrays and wrappers.
         */
        public CardEntry build() {
            return new CardEntry(this);
        }

        Builder withUnreadIndicator() {
            this.showUnreadIndicator = true;
            return this;
        }

        Builder withoutUnreadIndicator() {
            this.showUnreadIndicator = false;
            return this;
        }

        /**
         * Wraps the given map in a new MapWrapper, replacing any content wrapper set earlier, such
         * as one taken from a service message.
         */
        Builder withContent(Map<String, Object> contentMap) {
            this.contentWrapper = new MapWrapper(contentMap);
            return this;
        }

        Builder withIllustration(@CardIllustration int illustration) {
            this.illustration = illustration;
            return this;
        }

        /**
         * Unlike most setters here, null is stored, which clears a previously set cover colour.
         */
        Builder withCoverColor(Integer coverColor) {
            this.coverColor = coverColor;
            return this;
        }


        /**
         * Surrounding whitespace is trimmed, so " x " is stored as "x"; null clears the field.
         */
        Builder withEmoji(String emoji) {
            this.emoji = emoji != null ? emoji.trim() : null;
            return this;
        }

        Builder withCoverImageUrl(String coverImageUrl) {
            if (coverImageUrl != null) {
                this.coverImageUrl = coverImageUrl;
            }
            return this;
        }

        /**
         * Builds from a backend card: an optional deep-link action, the texts and image, event
         * names and theme, and the unread state. Decorated collection cards also get cover
         * styling. The insertion time of the backend object is used as the card timestamp.
         */
        public static CardEntry.Builder fromBackendCardObject(BackendCardObject serverCardObject) {
            final CardEntry.Builder builder = new CardEntry.Builder(serverCardObject.id,
                                                                    serverCardObject.type,
                                                                    serverCardObject.objectInsertionTime);

            // An empty or null action URL leaves the card with no action. With a URL and a title,
            // withAction sets both; with a URL but no title, only the tap action is set, so
            // actionText stays null.
            if (!Strings.isNullOrEmpty(serverCardObject.actionUrl)) {
                if (!Strings.isNullOrEmpty(serverCardObject.actionText)) {
                    builder.withAction(serverCardObject.actionText, CardAction.DEEPLINK, serverCardObject.actionUrl);
                } else {
                    builder.withCardAction(CardAction.DEEPLINK, serverCardObject.actionUrl);
                }
            }

            // Null title, body or image URL keep the builder defaults, which are null.
            builder.withHeader(serverCardObject.title);
            builder.withSecondary(serverCardObject.bodyText);
            builder.withImageUri(serverCardObject.imageUrl);

            builder.seenEventName = serverCardObject.seenEventName;
            builder.actionEventName = serverCardObject.actionEventName;
            builder.theme = serverCardObject.theme;
            // Backend cards are always persistent, whatever their seen state.
            builder.asPersistent();
            // Exactly one of the two calls runs, so the unread indicator is the inverse of
            // hasBeenSeen.
            if (serverCardObject.hasBeenSeen()) {
                builder.withoutUnreadIndicator();
            } else {
                builder.withUnreadIndicator();
            }

            // Cover styling applies only when the card is both a collections card and decorated;
            // otherwise the cover fields and emoji stay null.
            if (serverCardObject.isCollectionsCard() && serverCardObject.isDecorated()) {

                // Cover images and cover colours are exclusive here. With image support the card
                // gets the image URL and the backend's secondary emoji, stored in the emoji field.
                // Without it, the card gets the colour and the primary emoji.
                if (serverCardObject.isCoverImageSupported()) {
                    builder.withCoverImageUrl(serverCardObject.coverImageUrl);
                    builder.withEmoji(serverCardObject.secondaryEmoji);
                } else {
                    builder.withCoverColor(serverCardObject.coverColor);
                    builder.withEmoji(serverCardObject.emoji);
                }
            }

            return builder;
        }
    }

    /**
     * Returns "me_card_" followed by a suffix chosen by type; any type not listed, for example the
     * service message types or UPLOAD_HELP, falls through to "me_card_other".
     */
    public String getAutomationId(){
        switch (type){
            case CardType.UPLOAD_PROGRESS:
                return "me_card_"+"upload_progress";
            case CardType.UPLOAD_FINISHED:
                return "me_card_"+"upload_finished";
            case CardType.UPLOAD_IMPEDIMENT_STORAGE:
                return "me_card_"+"upload_impediment_storage";
            case CardType.UPLOAD_IMPEDIMENT_BATTERY:
                return "me_card_"+"upload_impediment_battery";
            case CardType.UPLOAD_IMPEDIMENT_NO_WIFI:
                return "me_card_"+"upload_impediment_no_wifi";
            case CardType.UPLOAD_IMPEDIMENT_NO_CONNECTION:
                return "me_card_"+"upload_impediment_no_connection";
            case CardType.UPLOAD_IMPEDIMENT_AUTO_OFF:
                return "me_card_"+"upload_impediment_auto_off";
            case CardType.UPLOAD_PREPARING:
                return "me_card_"+"upload_preparing";
            case CardType.INFO_UPLOAD_FAILURE:
                return "me_card_"+"info_upload_failure";
            case CardType.INFO_UPLOAD_OLD:
                return "me_card_"+"info_upload_old";
            case CardType.ALBUM_JOINED:
                return "me_card_"+"album_joined";
            case CardType.ALBUM_COMMENT:
                return "me_card_"+"album_comment";
            case CardType.ALBUM_PHOTOS_ADDED:
                return "me_card_"+"ALBUM_PHOTOS_ADDED";
            case CardType.ALBUM_LOVE:
                return "me_card_"+"album_love";
            case CardType.OTHER_SHOW_AND_DISMISS:
                return "me_card_"+"other_show_and_dismiss";
            case CardType.OTHER_REMOTE_0:
                return "me_card_"+"other_remote_0";
            case CardType.OTHER_REMOTE_1:
                return "me_card_"+"other_remote_1";
            case CardType.SECTION_HEADER:
                return "me_card_"+"section_header";
            case CardType.NO_UPDATES:
                return "me_card_"+"no_updates";
            case CardType.UPLOAD_TIP:
                return "me_card_"+"upload_tip";
            case CardType.BACKEND_BACKGROUND_IMAGE:
                return "me_card_"+"backend_background_image";
            case CardType.BACKEND_BUSINESS_CARD:
                return "me_card_"+"backend_business_card";
            case CardType.REVISIONS_ENABLED:
                return "me_card_"+"revisions_enabled";
            case CardType.COLLECTIONS:
                return "me_card_"+"collections";
            case CardType.DOWNLOAD_PROGRESS:
                return "me_card_"+"download_progress";
            case CardType.DOWNLOAD_FINISHED:
                return "me_card_"+"download_finished";
            case CardType.DOWNLOAD_WITH_ERROR:
                return "me_card_"+"download_with_error";
            default:
                return "me_card_"+"other";
        }

    }

    /**
     * compositeCardId already contains the card's id from the constructor, so adding it again
     * changes nothing in the set; the builder keeps first-insertion order.
     */
    public static ImmutableSet<Long> cardObjectIds(CardEntry c) {
        return ImmutableSet.<Long>builder().addAll(Longs.asList(c.compositeCardId)).add(c.getId()).build();
    }

    /**
     * The constants are grouped by hundreds: 0 to 22 for uploads, 100 to 127 for information
     * cards, 300s for albums, 400s for other cards and 500s for downloads; each group also has a
     * BASE value.
     */
    public @interface CardType {
        int UPLOAD_BASE = 0;
        int UPLOAD_STATUS_OBJECT = 1;
        int UPLOAD_PROGRESS = 2;
        int UPLOAD_FINISHED = 4;
        int UPLOAD_IN_BACKGROUND = 5;
        int UPLOAD_IMPEDIMENT_STORAGE = 10;
        int UPLOAD_IMPEDIMENT_BATTERY = 12;
        int UPLOAD_IMPEDIMENT_NO_WIFI = 14;
        int UPLOAD_IMPEDIMENT_NO_CONNECTION = 16;
        int UPLOAD_IMPEDIMENT_AUTO_OFF = 18;
        int UPLOAD_PREPARING = 20;
        int UPLOAD_IMPEDIMENT_NO_PERMISSION = 22;


        /**
         * Values in this group are not declared in numeric order, so the next free number must be
         * checked across the whole group before adding one.
         */
        int INFO_BASE = 100;
        int INFO_UPGRADE = 102;
        int INFO_FREE_UP_SPACE = 104;
        int INFO_FIX_LIVE_AND_BURST = 112;
        int INFO_START_SHARING = 106;
        int INFO_ICLOUD_ISSUE = 113;
        int INFO_UPLOAD_FAILURE = 108;

        int INFO_ANDROID_BATTERY_OPTIMIZATIONS_WHITELIST = 116;

        int INFO_UPLOAD_OLD = 110;

        int INFO_BUY_STORAGE = 118;
        int INFO_SERVICE_STATUS = 117;
        int INFO_OPTIMIZE_UPLOAD_SPEED = 119;
        int INFO_CELEBRATE_LOCATION_BASED_UPLOADING = 120;
        int INFO_FIRST_FAVORITED_PHOTO = 121;
        int INFO_BACKGROUND_UPLOADING = 114;
        int INFO_ENABLE_IMPORT_FAVORITE_PHOTO = 122;
        int INFO_CELEBRATE_PHOTOS_PERMISSIONS = 123;
        int INFO_ANDROID_UNUSED_APP_RESTRICTION = 124;

        int INFO_DELETING_PHOTOS = 125;

        int INFO_FULL_RESOLUTION_BACKUP = 126;
        int TRY_FACIAL_GROUPING = 127;

        int ALBUM_BASE = 300;
        int ALBUM_JOINED = 302;
        int ALBUM_COMMENT = 304;
        int ALBUM_PHOTOS_ADDED = 306;
        int ALBUM_LOVE = 308;

        int OTHER_BASE = 400;
        int OTHER_SHOW_AND_DISMISS = 401;
        int OTHER_REMOTE_0 = 402;

        /**
         * These three are chosen by the layoutId value 0, 1 or 2 in Builder.serviceMessage.
         */
        int OTHER_SERVICE_MESSAGE_0 = 403;
        int OTHER_SERVICE_MESSAGE_1 = 404;
        int OTHER_SERVICE_MESSAGE_2 = 405;

        /**
         * Used by Builder.remote for any index other than 0.
         */
        int OTHER_REMOTE_1 = 406;

        int SECTION_HEADER = 407;
        int NO_UPDATES = 408;
        int UPLOAD_HELP = 409;
        int UPLOAD_TIP = 410;

        int BACKEND_BACKGROUND_IMAGE = 411;
        int BACKEND_BUSINESS_CARD = 412;
        int REVISIONS_ENABLED = 413;
        int COLLECTIONS = 414;

        int DOWNLOAD_BASE = 500;
        int DOWNLOAD_PROGRESS = 502;
        int DOWNLOAD_FINISHED = 504;
        int DOWNLOAD_WITH_ERROR = 506;
    }

    /**
     * Declares no constants; it is a bare marker annotation.
     */
    public @interface ServiceMessageCardType {
    }


    /**
     * Marks the parameter of Builder.upload; it declares no values, so the accepted numbers come
     * from the CardType constants the value is passed on as.
     */
    @interface UploadCardType {
    }

    /**
     * Marks the parameter of Builder.download in the same way, with no values of its own.
     */
    @interface DonwloadCardType {
    }

    /**
     * NONE (0) is the default for both the primary and the secondary action; no constant uses the
     * values 8 or 16.
     */
    public @interface CardAction {
        int NONE = 0;

        int GOTO_SETTINGS = 1;

        int GOTO_FREE_UP_SPACE = 2;
        int GOTO_MANAGE_STORAGE = 3;
        int GOTO_ALBUM = 4;

        int GOTO_ALBUM_ENTRY = 5;
        int CREATE_ALBUM = 6;

        /** Delete photos action */
        int DELETE_WITH_UNDO = 7;

        int CHANGE_SETTING = 9;

        int REMOTE_ACTION = 10;

        int SHOW_ALL = 11;
        int DISMISS_ALL = 12;

        /**
         * Set as the tap action of every upload card built by Builder.upload.
         */
        int GOTO_UPLOADS_VIEW = 13;

        int SHOW_SETTING_DIALOG = 14;

        int FIX_PHOTOS_ACCESS = 15;

        int IGNORE_BATTERY_OPTIMIZATION = 17;

        int REQUEST_LOCATION_PERMISSION = 18;


        int GOTO_FAILED_DOWNLOAD = 19;

        int CANCEL_DOWNLOAD = 20;

        int LEARN_MORE_LOCATION_BASED_UPLOADING = 21;

        int GOTO_PHOTOS_SEARCH_MODAL = 22;
        int ENABLE_IMPORT_FAVORITE_PHOTOS = 23;
        /**
         * fromBackendCardObject uses this with the backend action URL as the single element of the
         * action data.
         */
        int DEEPLINK = 24;
        int LEARN_MORE_REVISIONS = 25;
        int DISABLE_PERMISSION_AUTO_RESET = 26;
        int TRY_SEARCH = 27;
        int GOTO_COLLECTION = 28;
    }


    /**
     * Values start at 1 and are stored in the boxed illustration field, where null means no
     * illustration.
     */
    public @interface CardIllustration {
        int POWER_CONNECTED = 1;
        int LOCATION_BASED_UPLOADING = 2;
        int FAVORITE_PHOTOS = 3;
        int IMPORT_FAVORITE_PHOTOS = 4;
        int INFO = 5;
        int WARNING_SIGN = 6;
        int DELETE_PHOTOS = 7;
        int FULL_RESOLUTION_BACKUP = 8;
        int PHOTO_BACKUP = 9;
        int FACIAL_GROUPING = 10;
    }

    /**
     * Values start at 1 and are stored in the boxed icon field, where null means no icon.
     */
    public @interface CardIcon {
        int CHECKMARK = 1;
        int WIFI_OFF = 2;
        int LOW_POWER = 3;
        int FREE_UP_SPACE = 4;
        int CAPTURE_CLOUD = 5;
        int SETTING = 6;
    }
}
