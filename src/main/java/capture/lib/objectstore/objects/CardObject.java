/*
 * Holds a card to be displayed as an immutable stored object that can be built only through its
 * nested Builder, whose createObject calls the private constructor. serializeData writes each
 * field under a numbered tag, Builder.unserializeData reads the fields back with defaults for
 * missing tags, and dataEquals compares all seven fields.
 */
package capture.lib.objectstore.objects;

import capture.lib.objectstore.StoredObject;
import capture.lib.util.serialize.Serializer;
import capture.lib.util.serialize.Unserializer;

/**
 * An object representing a card that can be displayed to the user.
 *
 * If you add a member variable here, add it to the Builder too.
 */

public class CardObject extends StoredObject {
    public final int cardType;
    public final double modificationTime;
    public final long albumId, fileId;
    public final long userId;
    public final boolean showNotification, unread;


    /**
     * Private, so Builder.createObject is the only way to build one; fields are copied without
     * checks.
     */
    private CardObject(Builder builder) {
        super(builder);
        this.cardType = builder.cardType;
        this.modificationTime = builder.modificationTime;
        this.albumId = builder.albumId;
        this.fileId = builder.fileId;
        this.userId = builder.userId;
        this.showNotification = builder.showNotification;
        this.unread = builder.unread;
    }

    @Override
    public int getObjectType() {
        return 10;
    }

    // Tags on Builder
    private static final int TAG_CARD_TYPE = 10;
    // 20 missing
    private static final int TAG_MOD_TIME = 30;
    /**
     * Tag numbers are the storage keys, so renumbering a tag makes values stored under the old
     * number read back as defaults.
     */
    private static final int TAG_ALBUM_ID = 40;
    private static final int TAG_FILE_ID = 50;
    private static final int TAG_USER_ID = 60;
    private static final int TAG_SHOW_NOTIFICATION = 70;
    private static final int TAG_UNREAD = 80;


    public static class Builder extends StoredObject.Builder {
        /**
         * These defaults apply only to fields the caller leaves unset: cardType, modificationTime
         * and fileId start at -1, albumId and userId at 0, and unread at true.
         */
        public int cardType = -1;
        public double modificationTime = -1;
        public long albumId = 0, fileId = -1;
        public long userId = 0;
        public boolean showNotification = false;
        public boolean unread = true;

        public Builder() {

        }

        public void reset(StoredObject object) {
            super.reset(object);
            // The cast throws ClassCastException if the object is not a CardObject.
            CardObject c = (CardObject)object;
            this.cardType = c.cardType;
            this.modificationTime = c.modificationTime;
            this.albumId = c.albumId;
            this.fileId = c.fileId;
            this.userId = c.userId;
            this.showNotification = c.showNotification;
            this.unread = c.unread;
        }

        protected void doEnsureValid() {

        }

        public CardObject createObject() {
            return new CardObject(this);
        }

        public void unserializeData(Unserializer unserializer, final int nodeVersion) {
            super.unserializeData(unserializer, nodeVersion);
            this.cardType = unserializer.getInt(TAG_CARD_TYPE, -1);
            this.modificationTime = unserializer.getDouble(TAG_MOD_TIME, -1.0);
            this.albumId = unserializer.getLong(TAG_ALBUM_ID, 0);
            this.fileId = unserializer.getLong(TAG_FILE_ID, -1);
            this.userId = unserializer.getLong(TAG_USER_ID, 0);
            this.showNotification = unserializer.getBoolean(TAG_SHOW_NOTIFICATION, false);
            // A missing unread tag reads back as false, unlike the Builder default of true.
            this.unread = unserializer.getBoolean(TAG_UNREAD, false);
        }

    }


    @Override
    public void serializeData(Serializer serializer) {
        super.serializeData(serializer);
        serializer.putInt(TAG_CARD_TYPE, cardType);
        serializer.putDouble(TAG_MOD_TIME, modificationTime);
        serializer.putLong(TAG_ALBUM_ID, albumId);
        serializer.putLong(TAG_FILE_ID, fileId);
        serializer.putLong(TAG_USER_ID, userId);
        serializer.putBoolean(TAG_SHOW_NOTIFICATION, showNotification);
        serializer.putBoolean(TAG_UNREAD, unread);
    }


    @Override
    protected boolean dataEquals(StoredObject other) {
        if (!(other instanceof CardObject)) {
            return false;
        }
        CardObject c = (CardObject) other;
        // modificationTime is compared with ==, so a NaN time never equals itself; every other
        // field is compared by value as well.
        return c.cardType == this.cardType && c.modificationTime == this.modificationTime &&
                c.albumId == this.albumId && c.fileId == this.fileId &&
                c.userId == this.userId &&
                c.showNotification == this.showNotification && c.unread == this.unread;
    }


}
