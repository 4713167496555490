/*
 * Holds a card section from the backend as an immutable stored object. addCardSectionObject builds
 * one from an API section and inserts it under a freshly allocated id, serializeData and
 * Builder.unserializeData persist it with numbered tags, and correspondsToApiObject matches it
 * against a later API section. sortOrder comes from the caller rather than the API section, so it
 * takes part in dataEquals but not in correspondsToApiObject.
 */
package capture.lib.objectstore.objects;

import capture.lib.objectstore.ObjectStore;
import capture.lib.objectstore.StoredObject;
import capture.lib.serverapi.BackendCard;
import capture.lib.util.serialize.Serializer;
import capture.lib.util.serialize.Unserializer;

import java.util.Objects;

/**
 * An object representing a card section that has been returned from the backend
 */
public class CardSectionObject extends StoredObject {
    public final String sectionTitle;
    public final boolean showAsSwimlane;
    public final String cardWidth;
    public final String cardMaxWidth;
    public final String cardHeight;
    public final int sortOrder;

    /**
     * Copies the Builder fields without checks; Builder.doEnsureValid performs no checks either.
     */
    public CardSectionObject(Builder builder) {
        super(builder);
        this.sectionTitle = builder.sectionTitle;
        this.showAsSwimlane = builder.showAsSwimlane;
        this.cardWidth = builder.cardWidth;
        this.cardMaxWidth = builder.cardMaxWidth;
        this.cardHeight = builder.cardHeight;
        this.sortOrder = builder.sortOrder;
    }

    @Override
    public String toString() {
        // The section title leads without a label, followed by labelled fields.
        return sectionTitle + " showAsSwimlane=" + showAsSwimlane + " cardWidth=" + cardWidth + " cardMaxWidth=" +
                cardMaxWidth + " cardHeight=" + cardHeight + " sortOrder=" + sortOrder;
    }

    @Override
    public int getObjectType() {
        return 20;
    }

    // Tags on Builder
    private static final int TAG_SECTION_TITLE = 10;
    /**
     * Renumbering a tag makes values stored under the old number read back as the unserializeData
     * default.
     */
    private static final int TAG_SHOW_AS_SWIMLANE = 20;
    private static final int TAG_CARD_WIDTH = 30;
    private static final int TAG_CARD_MAX_WIDTH = 40;
    private static final int TAG_CARD_HEIGHT = 50;
    private static final int TAG_SORT_ORDER= 60;

    @Override
    public void serializeData(Serializer serializer) {
        super.serializeData(serializer);
        serializer.putString(TAG_SECTION_TITLE, sectionTitle);
        serializer.putBoolean(TAG_SHOW_AS_SWIMLANE, showAsSwimlane);
        serializer.putString(TAG_CARD_WIDTH, cardWidth);
        serializer.putString(TAG_CARD_MAX_WIDTH, cardMaxWidth);
        serializer.putString(TAG_CARD_HEIGHT, cardHeight);
        serializer.putInt(TAG_SORT_ORDER, sortOrder);
    }

    @Override
    protected boolean dataEquals(StoredObject other) {
        // All six fields are compared, sortOrder included, so the same section at another position
        // differs here even when correspondsToApiObject still matches.
        if (!(other instanceof CardSectionObject)) {
            return false;
        }
        CardSectionObject b = (CardSectionObject) other;
        return
                Objects.equals(this.sectionTitle, b.sectionTitle) &&
                        this.showAsSwimlane == b.showAsSwimlane &&
                        Objects.equals(this.cardWidth, b.cardWidth) &&
                        Objects.equals(this.cardMaxWidth, b.cardMaxWidth) &&
                        Objects.equals(this.cardHeight, b.cardHeight) &&
                        this.sortOrder == b.sortOrder;
    }

    /**
     * sortOrder is excluded because it comes from the caller's position argument, so an API
     * section that moved to a new index still corresponds to its stored object.
     */
    public boolean correspondsToApiObject(BackendCard.Section b) {
        return
                Objects.equals(this.sectionTitle, b.sectionTitle) &&
                        this.showAsSwimlane == b.showAsSwimlane &&
                        Objects.equals(this.cardWidth, b.cardWidth) &&
                        Objects.equals(this.cardMaxWidth, b.cardMaxWidth) &&
                        Objects.equals(this.cardHeight, b.cardHeight)
                ;
    }

    /**
     * Creates an instance of the object, adds it to the store and returns it
     * @param store ObjectStore to add the object to
     * @param c section data
     * @param sortOrder used for sorting sections based on their order from the backend
     * @return the newly created object
     */
    public static CardSectionObject addCardSectionObject(ObjectStore store, BackendCard.Section c, int sortOrder) {
        // Each call allocates a new id and inserts a new object; parent and owner are fixed
        // constants, not taken from the API section.
        Builder builder = new Builder();
        builder.parent = 1L;
        builder.owner = 3L;
        builder.id = store.allocateObjectId();
        builder.sectionTitle = c.sectionTitle;
        builder.showAsSwimlane = c.showAsSwimlane;
        builder.cardWidth = c.cardWidth;
        builder.cardMaxWidth = c.cardMaxWidth;
        builder.cardHeight = c.cardHeight;
        builder.sortOrder = sortOrder;

        CardSectionObject s =new CardSectionObject(builder);
        store.insertObject(s);
        return s;
    }

    public static class Builder extends StoredObject.Builder {
        public String sectionTitle = "";
        /**
         * No explicit default, so it starts false like any boolean field, matching the
         * unserializeData default.
         */
        public boolean showAsSwimlane;
        public String cardWidth = "", cardMaxWidth = "", cardHeight = "";
        public int sortOrder = 0;

        public Builder() {

        }

        public void reset(StoredObject object) {
            super.reset(object);
            CardSectionObject b = (CardSectionObject)object;
            sectionTitle = b.sectionTitle;
            this.showAsSwimlane = b.showAsSwimlane;
            this.cardWidth = b.cardWidth;
            this.cardMaxWidth = b.cardMaxWidth;
            this.cardHeight = b.cardHeight;
            this.sortOrder = b.sortOrder;
        }

        protected void doEnsureValid() {

        }

        /**
         * Declared to return StoredObject, so callers needing the concrete type must cast, unlike
         * the createObject methods of the other two card builders.
         */
        public StoredObject createObject() {
            return new CardSectionObject(this);
        }

        /**
         * Each tag is read with the same default the Builder field starts with, so a missing tag
         * gives the same value as a freshly built section.
         */
        public void unserializeData(Unserializer unserializer, final int nodeVersion) {
            super.unserializeData(unserializer, nodeVersion);
            this.sectionTitle = unserializer.getString(TAG_SECTION_TITLE, "");
            this.showAsSwimlane = unserializer.getBoolean(TAG_SHOW_AS_SWIMLANE, false);
            this.cardWidth = unserializer.getString(TAG_CARD_WIDTH, "");
            this.cardMaxWidth = unserializer.getString(TAG_CARD_MAX_WIDTH, "");
            this.cardHeight = unserializer.getString(TAG_CARD_HEIGHT, "");
            this.sortOrder = unserializer.getInt(TAG_SORT_ORDER, 0);
        }

    }
}
