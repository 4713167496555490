/*
 * Holds one card received from the backend as an immutable stored object, built through its nested
 * Builder and persisted under numbered tags by serializeData and Builder.unserializeData. New
 * cards enter the store through addBackendCardObject. Later backend responses go through
 * updateFromApi, which rebuilds the card from the stored one plus fresh API values and inserts it
 * only when the data changed. correspondsToApiObject matches a stored card to an API card while
 * ignoring local-only state such as lastSeenTime and the auth parameters appended to thumb-host
 * image URLs. withLastSeenNow returns a copy marked as seen locally, which hasBeenSeen then
 * reports.
 */
package capture.lib.objectstore.objects;

import capture.lib.logger.Logger;
import capture.lib.objectstore.ObjectStore;
import capture.lib.objectstore.StoredObject;
import capture.lib.serverapi.BackendCard;
import capture.lib.serverapi.ServiceInfo;
import capture.lib.serverapi.UrlBuilder;
import capture.lib.util.TimeUtil;
import capture.lib.util.serialize.Serializer;
import capture.lib.util.serialize.Unserializer;

import com.google.common.base.Strings;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

/**
 * An object representing a card that has been returned from the backend.
 */
public class BackendCardObject extends StoredObject {
    public final String title;
    public final String bodyText;
    public final String actionText;
    public final String actionUrl;
    public final String imageUrl;
    /**
     * Seen flag as the backend sent it; hasBeenSeen also considers lastSeenTime.
     */
    public final Boolean seen;
    public final String seenEventName;
    public final String actionEventName;
    public final String theme;
    public final int type;
    /**
     * Seconds from TimeUtil.currentTimeSeconds when the card was last marked seen locally, 0.0 if
     * never. Being private, it is set only through Builder.reset, Builder.unserializeData or
     * withLastSeenNow.
     */
    private final double lastSeenTime;
    /**
     * Position from the backend; it is copied from the API card but is not part of
     * correspondsToApiObject.
     */
    public final int orderingIndex;
    /**
     * Set to true when the action URL contains the collections link at creation or update;
     * updateFromApi never clears it once set.
     */
    public final boolean prioritized;
    public final Integer coverColor;
    public final String emoji;
    public final String coverImageUrl;
    public final String secondaryEmoji;

    /**
     * Copies every Builder field as is; no value is checked here, and Builder.doEnsureValid
     * performs no checks either.
     */
    public BackendCardObject(Builder builder) {
        super(builder);
        this.title = builder.title;
        this.bodyText = builder.bodyText;
        this.actionText = builder.actionText;
        this.actionUrl = builder.actionUrl;
        this.imageUrl = builder.imageUrl;
        this.seen = builder.seen;
        this.seenEventName = builder.seenEventName;
        this.actionEventName = builder.actionEventName;
        this.theme = builder.theme;
        this.type = builder.type;
        this.lastSeenTime = builder.lastSeenTime;
        this.orderingIndex = builder.orderingIndex;
        this.prioritized = builder.prioritized;
        this.coverColor = builder.coverColor;
        this.emoji = builder.emoji;
        this.coverImageUrl = builder.coverImageUrl;
        this.secondaryEmoji = builder.secondaryEmoji;
    }

    @Override
    public String toString() {
        // The title leads without a label, and lastSeenTime appears here although it has no public
        // accessor.
        return title + " bodyText=" + bodyText + " actionText=" + actionText + " actionUrl=" + actionUrl + " imageUrl=" + imageUrl +
                " seen=" + seen + " seenEventName=" + seenEventName + " actionEventName=" + actionEventName + " theme=" + theme + " type=" +
                type + " lastSeenTime=" + lastSeenTime + " orderingIndex=" + orderingIndex + " prioritized=" + prioritized +
                " coverColor=" + coverColor + " emoji=" + emoji + " coverImageUrl=" + coverImageUrl + " secondaryEmoji=" + secondaryEmoji;
    }

    @Override
    public int getObjectType() {
        // Fixed type code for this class; CardObject returns 10 and CardSectionObject 20.
        return 21;
    }

    /**
     * The theme field holds a plain string, not this enum, so any value the backend sends is kept;
     * the enum only supplies BACKGROUND_IMAGE as the default name used by Builder and
     * unserializeData.
     */
    public enum BaseTheme {
        BACKGROUND_IMAGE("background_image"),
        BUSINESS_CARD("business_card");

        public final String themeName;

        BaseTheme(String themeName) {
            this.themeName = themeName;
        }
    }

    // Tags on Builder
    private static final int TAG_TITLE = 10;
    /**
     * Tags step by ten, with SEEN placed at 55 between IMAGE_URL at 50 and SEEN_EVENT_NAME at 60.
     * Renumbering a tag makes values already stored under the old number read back as the
     * Builder.unserializeData default.
     */
    private static final int TAG_BODY_TEXT = 20;
    private static final int TAG_ACTION_TEXT = 30;
    private static final int TAG_ACTION_URL =  40;
    private static final int TAG_IMAGE_URL =  50;
    private static final int TAG_SEEN = 55;
    private static final int TAG_SEEN_EVENT_NAME = 60;
    private static final int TAG_ACTION_EVENT_NAME= 70;
    private static final int TAG_THEME = 80;
    private static final int TAG_TYPE = 90;
    private static final int TAG_LAST_SEEN_TIME = 100;
    private static final int TAG_ORDERING_INDEX = 110;
    private static final int TAG_PRIORITIZED = 120;
    private static final int TAG_COVER_COLOR = 130;
    private static final int TAG_EMOJI = 140;
    private static final int TAG_COVER_IMAGE_URL = 150;
    private static final int TAG_SECONDARY_EMOJI = 160;

    @Override
    public void serializeData(Serializer serializer) {
        // Base fields go first through super, then each field under its own tag; the set of tags
        // written here must match what Builder.unserializeData reads, or a field silently falls
        // back to its default.
        super.serializeData(serializer);
        serializer.putString(TAG_TITLE, title);
        serializer.putString(TAG_BODY_TEXT, bodyText);
        serializer.putString(TAG_ACTION_TEXT, actionText);
        serializer.putString(TAG_ACTION_URL, actionUrl);
        serializer.putString(TAG_IMAGE_URL, imageUrl);
        serializer.putBoolean(TAG_SEEN, seen);
        serializer.putString(TAG_SEEN_EVENT_NAME, seenEventName);
        serializer.putString(TAG_ACTION_EVENT_NAME, actionEventName);
        serializer.putString(TAG_THEME, theme);
        serializer.putInt(TAG_TYPE, type);
        // lastSeenTime is persisted, so a card returned by withLastSeenNow keeps its seen state
        // across reloads once it is inserted.
        serializer.putDouble(TAG_LAST_SEEN_TIME, lastSeenTime);
        serializer.putInt(TAG_ORDERING_INDEX, orderingIndex);
        serializer.putBoolean(TAG_PRIORITIZED, prioritized);
        serializer.putInt(TAG_COVER_COLOR, coverColor);
        serializer.putString(TAG_EMOJI, emoji);
        serializer.putString(TAG_COVER_IMAGE_URL, coverImageUrl);
        serializer.putString(TAG_SECONDARY_EMOJI, secondaryEmoji);
    }

    @Override
    protected boolean dataEquals(StoredObject other) {
        // Unlike correspondsToApiObject, this compares every field, including the local
        // lastSeenTime, orderingIndex and prioritized, and compares imageUrl with any appended
        // auth parameters still in place.
        if (!(other instanceof BackendCardObject)) {
            return false;
        }
        BackendCardObject b = (BackendCardObject) other;
        // Double.valueOf(...).equals follows Double.equals semantics, so two NaN times count as
        // equal while 0.0 and -0.0 do not.
        return this.type == b.type &&
                Objects.equals(this.title, b.title) &&
                Objects.equals(this.bodyText, b.bodyText) &&
                Objects.equals(this.actionText, b.actionText) &&
                Objects.equals(this.actionUrl, b.actionUrl) &&
                Objects.equals(this.imageUrl, b.imageUrl) &&
                Objects.equals(this.seen, b.seen) &&
                Objects.equals(this.seenEventName, b.seenEventName) &&
                Objects.equals(this.actionEventName, b.actionEventName) &&
                Objects.equals(this.theme, b.theme) &&
                Double.valueOf(this.lastSeenTime).equals(b.lastSeenTime) &&
                Integer.valueOf(this.orderingIndex).equals(b.orderingIndex) &&
                Boolean.valueOf(this.prioritized).equals(b.prioritized) &&
                Objects.equals(this.coverColor, b.coverColor) &&
                Objects.equals(this.emoji, b.emoji) &&
                Objects.equals(this.coverImageUrl, b.coverImageUrl) &&
                Objects.equals(this.secondaryEmoji, b.secondaryEmoji)
        ;
    }

    /**
     * Matches on the backend-supplied fields only: lastSeenTime, orderingIndex and prioritized are
     * skipped, actionUrl goes through the date-range rule of correspondsToUrl, and imageUrl is
     * compared after stripping the locally added auth and key parameters. type is compared as an
     * int, the rest with Objects.equals, so null matches only null.
     */
    public boolean correspondsToApiObject(BackendCard b) {
        return (this.type == b.type &&
                Objects.equals(this.title, b.title) &&
                Objects.equals(this.bodyText, b.bodyText) &&
                Objects.equals(this.actionText, b.actionText) &&
                correspondsToUrl(this.actionUrl, b.actionUrl) &&
                Objects.equals(getImageUrlWithoutLocalSpecialHandling(), b.imageUrl) &&
                Objects.equals(this.seen, b.seen) &&
                Objects.equals(this.seenEventName, b.seenEventName) &&
                Objects.equals(this.actionEventName, b.actionEventName) &&
                Objects.equals(this.theme, b.theme) &&
                Objects.equals(this.coverColor, b.coverColor) &&
                Objects.equals(this.emoji, b.emoji) &&
                Objects.equals(this.coverImageUrl, b.coverImageUrl) &&
                Objects.equals(this.secondaryEmoji, b.secondaryEmoji)
        );
    }

    /**
     * Compares two action urls. Urls whose embedded "url" parameters share the same prefix and
     * have overlapping date ranges are treated as equal.
     */
    private boolean correspondsToUrl(String myUrl, String otherUrl) {
        if (Objects.equals(myUrl, otherUrl)) {
            return true;
        }
        // After the equality check, a single null means a mismatch; this also guards the
        // startsWith calls below.
        if (myUrl == null || otherUrl == null) {
            return false;
        }

        // Both URLs must be instants links, or both collections links; other unequal URLs fall
        // through to false.
        if ((myUrl.startsWith("capture-app://instants") && otherUrl.startsWith("capture-app://instants"))
                || (myUrl.startsWith("capture-app://collections") && otherUrl.startsWith("capture-app://collections"))) {
            // Only the embedded url query parameter is compared; any other parameters of the two
            // links may differ freely.
            UrlBuilder myBuilder = new UrlBuilder().init(myUrl);
            UrlBuilder otherBuilder = new UrlBuilder().init(otherUrl);
            String myCollectionsUrl = myBuilder.get("url");
            String otherCollectionsUrl = otherBuilder.get("url");

            // The same embedded url, or both links lacking one, counts as a match.
            if (Objects.equals(myCollectionsUrl, otherCollectionsUrl)) {
                return true;
            }
            if (myCollectionsUrl == null || otherCollectionsUrl == null) {
                return false;
            }

            // The last path segment holds a date range: yyyy-MM-dd--yyyy-MM-dd
            int lastSlashMine = myCollectionsUrl.lastIndexOf('/');
            int lastSlashOther = otherCollectionsUrl.lastIndexOf('/');

            // Make sure this matches
            if (lastSlashMine != lastSlashOther) {
                return false;
            }
            if (!myCollectionsUrl.substring(0, lastSlashMine).equals(
                    otherCollectionsUrl.substring(0, lastSlashOther))) {
                return false;
            }

            // A new instance is made on each call because SimpleDateFormat is not thread-safe; the
            // pattern has no time part, so every parsed date is midnight in the default time zone.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            try {
                // A segment without "--" yields a single element, so indexing [1] throws
                // ArrayIndexOutOfBoundsException, which is caught with ParseException below.
                String[] myDates = myCollectionsUrl.substring(lastSlashMine + 1).split("--");
                String[] otherDates = otherCollectionsUrl.substring(lastSlashOther + 1).split("--");

                // Only the first two pieces of each split are read, so any further pieces after
                // another "--" are ignored.
                Date myDateStart = format.parse(myDates[0]);
                Date myDateEnd = format.parse(myDates[1]);
                Date otherDateStart = format.parse(otherDates[0]);
                Date otherDateEnd = format.parse(otherDates[1]);

                // Their range starts after our range ends: the ranges don't overlap.
                if (otherDateStart.after(myDateEnd)) {
                    return false;
                }

                // Our range starts after their range ends: the ranges don't overlap.
                if (myDateStart.after(otherDateEnd)) {
                    return false;
                }

                // Otherwise the ranges overlap
                return true;

            } catch (ParseException | ArrayIndexOutOfBoundsException e) {
                // The failure is only logged and control falls to the final false, so a malformed
                // date segment never counts as a match.
                Logger.exception(e, "Failed to parse dates from instants url");
            }
        }
        // Reached when the two URLs are not both instants or both collections links, and after a
        // logged parse failure.
        return false;
    }


    /**
     * Reverses the suffix added by addBackendCardObject and updateFromApi. With
     * "...?id=1&auth=T&key=K" the last "&auth=" comes before the last "&key=", so everything from
     * "&auth=" on is cut, leaving "...?id=1". A URL without both markers in that order, or with
     * "&auth=" at index 0, is returned unchanged.
     */
    private String getImageUrlWithoutLocalSpecialHandling() {
        if (imageUrl == null) {
            return null;
        }
        int ampersandAuth = imageUrl.lastIndexOf("&auth=");
        int ampersandKey = imageUrl.lastIndexOf("&key=");

        // if we appended the auth token in addBackendCardObject, we need to remove it here
        if (ampersandAuth > 0 && ampersandKey > ampersandAuth) {
            return imageUrl.substring(0, ampersandAuth);
        }
        return imageUrl;
    }

    /**
     * Creates an instance of the object, adds it to the store and returns it
     * @param store ObjectStore to add the object to
     * @param c backend card data
     * @param parentId id of the parent object of this card
     * @return the newly created object
     */
    public static BackendCardObject addBackendCardObject(ObjectStore store, BackendCard c, long parentId, ServiceInfo serviceInfo) {
        // Starts from a fresh Builder, so fields left unset keep Builder defaults, and a new id is
        // allocated on each call; calling it twice for the same API card yields two stored
        // objects.
        Builder builder = new Builder();
        builder.parent = parentId;
        builder.owner = 3L;
        builder.id = store.allocateObjectId();
        builder.title = c.title;
        builder.bodyText = c.bodyText;
        builder.actionText = c.actionText;
        builder.actionUrl = c.actionUrl;

        // Backend returned us an imageUrl, let's add it to our builder
        if (!Strings.isNullOrEmpty(c.imageUrl)) {
            // new URL throws MalformedURLException for either the card URL or
            // serviceInfo.thumbHost; the error is only logged and imageUrl keeps the Builder
            // default empty string.
            try {
                URL backendCardUrl = new URL(c.imageUrl);
                URL thumbUrl = new URL(serviceInfo.thumbHost);
                // Only the thumb host's host+protocol gets the auth token appended
                if (backendCardUrl.getHost().equals(thumbUrl.getHost()) && backendCardUrl.getProtocol().equals(thumbUrl.getProtocol())) {
                    // The suffix begins with "&", the exact form that
                    // getImageUrlWithoutLocalSpecialHandling later strips for
                    // correspondsToApiObject.
                    builder.imageUrl = c.imageUrl + "&auth=" + serviceInfo.authToken + "&key=" + serviceInfo.apiKey;
                } else {
                    builder.imageUrl = c.imageUrl;
                }
            } catch (MalformedURLException e) {
                Logger.error("URL for backend-card is malformed " + e);
            }
        }

        builder.seen = c.seen;
        builder.seenEventName = c.seenEventName;
        builder.actionEventName = c.actionEventName;
        builder.theme = c.theme;
        builder.type = c.type;
        builder.orderingIndex = c.orderingIndex;
        // Uses contains, so the collections link anywhere in actionUrl sets prioritized, whereas
        // isCollectionsCard requires it at the start.
        if (c.actionUrl.contains("capture-app://collections")) {
            builder.prioritized = true;
        }
        builder.emoji = c.emoji;
        builder.coverColor = c.coverColor;
        // A null coverColor goes to putInt(int, Integer) in serializeData, which writes nothing, so
        // it reads back as -1.
        builder.coverImageUrl = c.coverImageUrl;
        builder.secondaryEmoji = c.secondaryEmoji;

        // Inserted into the store here, and the same instance is returned.
        BackendCardObject newObject = new BackendCardObject(builder);
        store.insertObject(newObject);
        return newObject;
    }

    /**
     * reset copies the stored object's state, including the private lastSeenTime, and then the
     * backend fields are overwritten. The cast assumes cardObjectId names a BackendCardObject; any
     * other stored type throws ClassCastException.
     */
    public static BackendCardObject updateFromApi(ObjectStore store, long cardObjectId, BackendCard c, ServiceInfo serviceInfo) {
        BackendCardObject cardObject = (BackendCardObject) store.getObject(cardObjectId);
        Builder builder = new Builder();
        builder.reset(cardObject);
        builder.title = c.title;
        builder.bodyText = c.bodyText;
        builder.actionText = c.actionText;
        builder.actionUrl = c.actionUrl;

        // Backend returned us an imageUrl, let's add it to our builder
        if (!Strings.isNullOrEmpty(c.imageUrl)) {
            try {
                URL backendCardUrl = new URL(c.imageUrl);
                URL thumbUrl = new URL(serviceInfo.thumbHost);
                // Only the thumb host's host+protocol gets the auth token appended
                if (backendCardUrl.getHost().equals(thumbUrl.getHost()) && backendCardUrl.getProtocol().equals(thumbUrl.getProtocol())) {
                    builder.imageUrl = c.imageUrl + "&auth=" + serviceInfo.authToken + "&key=" + serviceInfo.apiKey;
                } else {
                    builder.imageUrl = c.imageUrl;
                }
            } catch (MalformedURLException e) {
                Logger.error("URL for backend-card is malformed " + e);
            }
        }

        builder.seen = c.seen;
        builder.seenEventName = c.seenEventName;
        builder.actionEventName = c.actionEventName;
        builder.theme = c.theme;
        builder.type = c.type;
        builder.orderingIndex = c.orderingIndex;
        // This only ever sets prioritized to true, so a card copied by reset as prioritized stays
        // so even when the new actionUrl no longer contains the collections link.
        if (c.actionUrl.contains("capture-app://collections")) {
            builder.prioritized = true;
        }
        builder.coverColor = c.coverColor;
        builder.emoji = c.emoji;
        builder.coverImageUrl = c.coverImageUrl;
        builder.secondaryEmoji = c.secondaryEmoji;

        BackendCardObject newCardObject = new BackendCardObject(builder);
        // Because lastSeenTime was carried over by reset, an unchanged backend response compares
        // equal here, skips the store write and returns the existing instance.
        if (newCardObject.equals(cardObject)) {
            // nothing to update here :)
            return cardObject;
        } else {
            store.insertObject(newCardObject);
            return newCardObject;
        }
    }

    /**
     * Example: with objectInsertionTime 1000 and lastSeenTime 1005 this returns true even when
     * seen is false; the default lastSeenTime of 0.0 never exceeds a positive insertion time.
     */
    public boolean hasBeenSeen() {
        // Seen if the backend says so, or if it was seen locally after it was last inserted.
        return this.seen || this.lastSeenTime > objectInsertionTime;
    }

    /**
     * Null and empty emoji both mean undecorated, covering the null Builder default and the empty
     * default from unserializeData.
     */
    public boolean isDecorated() {
        return !Strings.isNullOrEmpty(emoji);
    }

    /**
     * Null and empty coverImageUrl are treated alike, as with emoji in isDecorated.
     */
    public boolean isCoverImageSupported() {
        return !Strings.isNullOrEmpty(coverImageUrl);
    }

    public boolean isCollectionsCard() {
        return actionUrl != null && actionUrl.startsWith("capture-app://collections");
    }

    /**
     * Returns a new object with lastSeenTime set to now and every other field copied via reset.
     * The store is not touched, so the caller must insert the result for the seen state to
     * persist.
     */
    public BackendCardObject withLastSeenNow() {
        Builder builder = new Builder();
        builder.reset(this);
        builder.lastSeenTime = TimeUtil.currentTimeSeconds();
        return builder.createObject();
    }

    /**
     * Mutable holder whose public defaults apply to any field the caller leaves unset; type starts
     * at 411 and theme at BACKGROUND_IMAGE, the same values unserializeData uses for missing tags.
     */
    public static class Builder extends StoredObject.Builder {

        /**
         * Private, so only code in this file can set it; it stays 0.0 until reset or
         * unserializeData copies a value.
         */
        private double lastSeenTime;

        public String title = "";
        public String bodyText = "";

        public String actionText = "", actionUrl = "";

        public String imageUrl = "";

        public Boolean seen = false;

        public String seenEventName = "", actionEventName = "";

        public int orderingIndex;

        public String theme = BaseTheme.BACKGROUND_IMAGE.themeName;
        public int type = 411;
        public boolean prioritized = false;
        public Integer coverColor = null;
        /**
         * Null here, but unserializeData substitutes an empty string for these three fields when
         * their tags are absent.
         */
        public String emoji = null;
        public String coverImageUrl = null;
        public String secondaryEmoji = null;

        public Builder() {

        }

        /**
         * Copies every field of the given object after super.reset; the cast throws
         * ClassCastException if the object is not a BackendCardObject.
         */
        public void reset(StoredObject object) {
            super.reset(object);
            BackendCardObject b = (BackendCardObject)object;
            this.title = b.title;
            this.bodyText = b.bodyText;
            this.actionText = b.actionText;
            this.actionUrl = b.actionUrl;
            this.imageUrl = b.imageUrl;
            this.seen = b.seen;
            this.seenEventName = b.seenEventName;
            this.actionEventName = b.actionEventName;
            this.theme = b.theme;
            this.type = b.type;
            this.lastSeenTime = b.lastSeenTime;
            this.orderingIndex = b.orderingIndex;
            this.prioritized = b.prioritized;
            this.coverColor = b.coverColor;
            this.emoji = b.emoji;
            this.coverImageUrl = b.coverImageUrl;
            this.secondaryEmoji = b.secondaryEmoji;
        }

        /**
         * Performs no checks, so any combination of field values, including nulls, is accepted.
         */
        protected void doEnsureValid() {

        }

        public BackendCardObject createObject() {
            return new BackendCardObject(this);
        }

        /**
         * Mirror of serializeData: the base fields are read by super, then each tag is read with a
         * default that applies when the tag is absent.
         */
        public void unserializeData(Unserializer unserializer, final int nodeVersion) {
            super.unserializeData(unserializer, nodeVersion);
            this.title = unserializer.getString(TAG_TITLE, "");
            this.bodyText = unserializer.getString(TAG_BODY_TEXT, "");
            this.actionText = unserializer.getString(TAG_ACTION_TEXT, "");
            this.actionUrl = unserializer.getString(TAG_ACTION_URL, "");
            this.imageUrl = unserializer.getString(TAG_IMAGE_URL, "");
            this.seen = unserializer.getBoolean(TAG_SEEN, false);
            this.seenEventName = unserializer.getString(TAG_SEEN_EVENT_NAME, "");
            this.actionEventName = unserializer.getString(TAG_ACTION_EVENT_NAME, "");
            this.theme = unserializer.getString(TAG_THEME, BaseTheme.BACKGROUND_IMAGE.themeName);
            this.type = unserializer.getInt(TAG_TYPE, 411);
            this.lastSeenTime = unserializer.getDouble(TAG_LAST_SEEN_TIME, 0.0);
            this.orderingIndex = unserializer.getInt(TAG_ORDERING_INDEX, 0);
            this.prioritized = unserializer.getBoolean(TAG_PRIORITIZED, false);
            this.coverColor = unserializer.getInt(TAG_COVER_COLOR, -1);
            this.emoji = unserializer.getString(TAG_EMOJI, "");
            this.coverImageUrl = unserializer.getString(TAG_COVER_IMAGE_URL, "");
            this.secondaryEmoji = unserializer.getString(TAG_SECONDARY_EMOJI, "");
        }

    }
}
