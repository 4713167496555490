/*
 * Holds a server-sent message of type "card" or "notification" with its options and content maps.
 * Generation counters record which version was shown, seen remotely, dismissed and acknowledged as
 * received. Readers query options through MapWrapper helpers for the unread indicator, image cache
 * keys and notification fallback. Changes go through builder(): copy the object, call a setter
 * such as setHasBeenShown or setRemoteSeenGeneration, and build a new object.
 * Builder.doEnsureValid checks the keys each type requires and marks the object modified while the
 * seen counters disagree or the received generation lags.
 */
package capture.lib.objectstore.objects;

import capture.lib.objectstore.StoredObject;
import capture.lib.util.MapWrapper;
import capture.lib.util.serialize.Serializer;
import capture.lib.util.serialize.Unserializer;

import com.google.common.collect.ImmutableMap;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;

public class ServiceMessageObject extends StoredObject
{
    public ServiceMessageObject(Builder builder) {
        super(builder);
        type = builder.type;
        timestamp = builder.timestamp;
        generation = builder.generation;
        options = builder.options;
        content = builder.content;

        // The wrappers are made once at construction; callers read options and content through
        // them, since the raw maps are private.
        optionsWrapper = new MapWrapper(options);
        contentWrapper = new MapWrapper(content);

        seenGeneration = builder.seenGeneration;
        remoteSeenGeneration = builder.remoteSeenGeneration;
        dismissedGeneration = builder.dismissedGeneration;
        receiptGeneration = builder.receiptGeneration;
        fallbackHandled = builder.fallbackHandled;
    }

    @Override
    public int getObjectType()
    {
        return 15;
    }

    public final String type;
    public final double timestamp;

    /**
     * The generation of this service_message.
     */
    public final long generation;
    private final Map options;
    private final Map content;
    public final MapWrapper optionsWrapper;
    public final MapWrapper contentWrapper;

    /**
     * The generation of this service_message that we "seen" on any device including this one.
     *
     */
    public final long seenGeneration;

    /**
     * The generation of this service_message that the remote device has "seen". This will always
     * be less than or equal to seenGeneration.
     */
    public final long remoteSeenGeneration;

    /**
     * The generation of this service_message that was "dismissed", set when the message is marked
     * pending deletion.
     */
    public final long dismissedGeneration;

    /**
     * The most recent generation of the service_message that has been acknowledged as
     * "received" by the device.
     */
    public final long receiptGeneration;
    /**
     * Set once the card's notification fallback has been opened or dismissed; after that
     * hasNotificationFallback returns false.
     */
    private final boolean fallbackHandled;

    /**
     * Returns a builder preloaded with every field of this object; this is the starting point for
     * any change.
     */
    public Builder builder() {
        Builder builder = new Builder();
        builder.reset(this);
        return builder;
    }

    @Override
    public void serializeData(Serializer serializer)
    {
        super.serializeData(serializer);
        serializer.putString(TYPE_TEXT, type);
        serializer.putDouble(TIMESTAMP, timestamp);
        serializer.putLong(GENERATION, generation);
        serializer.putMap(OPTIONS, options);
        serializer.putMap(CONTENT, content);
        serializer.putLong(SEEN_GENERATION, seenGeneration);
        serializer.putLong(REMOTE_SEEN_GENERATION, remoteSeenGeneration);
        serializer.putLong(DISMISSED_GENERATION, dismissedGeneration);
        serializer.putLong(RECEIPT_GENERATION, receiptGeneration);
        serializer.putBoolean(FALLBACK_HANDLED, fallbackHandled);
    }

    @Override
    protected boolean dataEquals(StoredObject otherObj)
    {
        // Casts without a type check, so another object type throws ClassCastException. type must
        // be non-null here. fallbackHandled takes no part in the comparison.
        ServiceMessageObject otherObject = (ServiceMessageObject) otherObj;

        return Double.compare(timestamp, otherObject.timestamp) == 0 &&
                type.equals(otherObject.type) &&
                generation == otherObject.generation &&
                seenGeneration == otherObject.seenGeneration &&
                remoteSeenGeneration == otherObject.remoteSeenGeneration &&
                dismissedGeneration == otherObject.dismissedGeneration &&
                receiptGeneration == otherObject.receiptGeneration &&
                options.equals(otherObject.options) &&
                content.equals(otherObject.content);
    }

    /**
     * Hidden once the major generation has been seen; otherwise it follows the
     * show_unread_indicator option, which defaults to true when absent.
     */
    public boolean showUnreadIndicator() {
        if (hasMajorBeenShown()) {
            return false;
        }

        return optionsWrapper.getBoolean("show_unread_indicator", true);
    }

    public boolean hasMajorBeenShown() {
        // Without a major_generation option the message's own generation is used. For example,
        // with generation 7 a seenGeneration of 7 gives true and 6 gives false. With
        // major_generation 5, having seen generation 5 or later is enough.
        long majorGeneration = optionsWrapper.getLong("major_generation", generation);
        return seenGeneration >= majorGeneration;
    }

    /**
     * Checks option keys image0Url through image9Url in index order. It drops any index without a
     * URL, with a malformed URL, or whose hash happens to be 0.
     */
    public ArrayList getCacheKeys() {
        ArrayList cacheKeys = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            long key = getCacheKey(i);
            if (key != 0) {
                cacheKeys.add(key);
            }
        }
        return cacheKeys;
    }

    /**
     * Returns the cache key of the image at this index, or 0 if there is no image URL at that
     * index or the URL is malformed.
     */
    public long getCacheKey(int index) {
        // The option value is cast to String, so a non-string value under this key throws
        // ClassCastException.
        String url = (String) options.get("image" + index + "Url");
        if (url == null) {
            return 0;
        }

        long key = 0;
        try {
            // The key is the URL's int hash widened to long, so it always lies within the int
            // range.
            key = new URL(url).hashCode();
        } catch (MalformedURLException e) {
            // Do nothing
        }

        return key;
    }

    public boolean isCard() {
        return "card".equals(type);
    }

    public boolean isNotification() {
        return "notification".equals(type);
    }

    /**
     * True only for a card whose fallback is not yet handled and whose notification_fallback
     * option is true; an absent option counts as false.
     */
    public boolean hasNotificationFallback() {
        if (fallbackHandled) {
            return false;
        }
        if (!isCard()) {
            return false;
        }
        return optionsWrapper.getBoolean("notification_fallback", false);
    }

    /**
     * Builder for {@link ServiceMessageObject}.
     */
    public static class Builder extends StoredObject.Builder
    {
        public String type;
        public double timestamp;
        public long generation;
        public Map options;
        public Map content;
        long seenGeneration;
        long remoteSeenGeneration;
        long dismissedGeneration;
        public long receiptGeneration;
        private boolean fallbackHandled;

        /**
         * Requires non-null type, options and content, and the type must be "card" or
         * "notification"; otherwise IllegalStateException is thrown. Modified is recomputed on
         * every run. It is true when the seen and remote-seen generations differ, or when
         * receiptGeneration is below generation, e.g. generation 4 with receipt 3.
         */
        @Override
        protected void doEnsureValid()
        {
            if (type == null) {
                throw new IllegalStateException("Type must be non-null");
            }
            if (options == null) {
                throw new IllegalStateException("Options must be non-null");
            }
            if (content == null) {
                throw new IllegalStateException("Content must be non-null");
            }

            switch (type) {
                case "card":
                    ensureValidCardContent(options, content);
                    break;
                case "notification":
                    ensureValidNotificationContent(options, content);
                    break;
                default:
                    throw new IllegalStateException("Unknown service message type " + type);
            }

            boolean isModified = false;

            if (seenGeneration != remoteSeenGeneration) {
                isModified = true;
            }

            if (receiptGeneration < generation) {
                isModified = true;
            }

            setModified(isModified);
        }

        /**
         * Map.get returns null both for a missing key and for a key mapped to null, so either case
         * throws IllegalArgumentException.
         */
        private void throwIfNull(Map<String, String> options, String key) {
            if (options.get(key) == null) {
                String message = "Notifications must define " + key;
                throw new IllegalArgumentException(message);
            }
        }

        /**
         * Cards have no required keys, so any options and content pass.
         */
        private void ensureValidCardContent(Map<String, String> options, Map<String, String> content) {
        }

        /**
         * A notification needs title_text in content, and channel_id and channel_name in options.
         */
        private void ensureValidNotificationContent(Map<String, String> options, Map<String, String> content) {
            throwIfNull(content, "title_text");
            throwIfNull(options, "channel_id");
            throwIfNull(options, "channel_name");
        }


        @Override
        public ServiceMessageObject createObject() {
            return new ServiceMessageObject(this);
        }

        @Override
        public void unserializeData(Unserializer unserializer, int versionToRead)
        {
            super.unserializeData(unserializer, versionToRead);
            // A missing type reads as "unknown", which doEnsureValid rejects, so a record without
            // a type cannot pass validation.
            type = unserializer.getString(TYPE_TEXT, "unknown");
            timestamp = unserializer.getDouble(TIMESTAMP, 0.0);
            // Missing generation counters read as -1. Missing maps become empty immutable maps, so
            // the non-null checks pass after loading.
            generation = unserializer.getLong(GENERATION, -1);
            options = unserializer.getMap(OPTIONS, ImmutableMap.of());
            content = unserializer.getMap(CONTENT, ImmutableMap.of());
            seenGeneration = unserializer.getLong(SEEN_GENERATION, -1);
            remoteSeenGeneration = unserializer.getLong(REMOTE_SEEN_GENERATION, -1);
            dismissedGeneration = unserializer.getLong(DISMISSED_GENERATION, -1);
            receiptGeneration = unserializer.getLong(RECEIPT_GENERATION, -1);
            fallbackHandled = unserializer.getBoolean(FALLBACK_HANDLED, false);
        }

        @Override
        public void reset(StoredObject obj)
        {
            super.reset(obj);

            ServiceMessageObject serviceMessageObject = (ServiceMessageObject) obj;

            type = serviceMessageObject.type;
            timestamp = serviceMessageObject.timestamp;
            generation = serviceMessageObject.generation;
            options = serviceMessageObject.options;
            content = serviceMessageObject.content;
            seenGeneration = serviceMessageObject.seenGeneration;
            remoteSeenGeneration = serviceMessageObject.remoteSeenGeneration;
            dismissedGeneration = serviceMessageObject.dismissedGeneration;
            receiptGeneration = serviceMessageObject.receiptGeneration;
            fallbackHandled = serviceMessageObject.fallbackHandled;
        }

        @Override
        public void setPendingDeletion(boolean isPendingDeletion)
        {
            super.setPendingDeletion(isPendingDeletion);
            // Flagging for deletion records the current generation as dismissed; clearing the flag
            // resets it to -1, the same value a missing field reads as.
            dismissedGeneration = isPendingDeletion ? generation : -1;
        }

        public void setHasBeenShown() {
            seenGeneration = generation;
        }

        /**
         * seenGeneration only moves forward, while the remote value is taken as given. For
         * example, remote 5 with local 3 sets both to 5, and remote 2 with local 3 keeps 3 and
         * sets remote to 2, which leaves the object modified.
         */
        public void setRemoteSeenGeneration(long seenGeneration) {
            if (seenGeneration > this.seenGeneration) {
                this.seenGeneration = seenGeneration;
            }

            this.remoteSeenGeneration = seenGeneration;
        }

        /**
         * Opening and dismissing the fallback have the same effect: both only mark it handled.
         */
        public void setFallbackOpened() {
            fallbackHandled = true;
        }

        public void setFallbackDismissed() {
            fallbackHandled = true;
        }
    }

    // Tags for serialization
    static final int TYPE_TEXT = 0;
    static final int TIMESTAMP = 10;
    static final int GENERATION = 20;
    static final int OPTIONS = 30;
    static final int CONTENT = 40;
    /**
     * Each field is read back by its tag with a default, so changing a tag makes stored data for
     * that field load as the default.
     */
    private static final int SEEN_GENERATION = 50;
    private static final int REMOTE_SEEN_GENERATION = 55;
    private static final int DISMISSED_GENERATION = 60;
    private static final int RECEIPT_GENERATION = 70;
    private static final int FALLBACK_HANDLED = 80;
}
