/*
 * Turns a card-info map, keyed by strings such as "photos" and "updates_card", into a snapshot of
 * a photo collection. Callers create a Builder, call reset with the map, then pass the Builder to
 * the CollectionObject constructor, which copies its fields without checking them. Optional text
 * fields become empty strings, colors are parsed from hex with fixed fallbacks, and photo lists
 * become ImmutableLists of UUIDs. photosDetail weights each photo by its place in the updates
 * card.
 */
package capture.lib.objectstore.objects;

import capture.lib.logger.Logger;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class CollectionObject {
    public final String title;
    public final String subtitle;
    public final String updateCardTitle;
    public final String updateCardBody;
    public final String collectionType;
    public final String emoji;
    public final int themeColor;
    public final int coverColor;
    /**
     * These are raw Guava collections; after reset the lists hold UUID elements and photosDetail
     * maps UUID to Double.
     */
    public ImmutableList photos;
    public ImmutableList seenPhotos;
    public ImmutableList highlights;
    public ImmutableMap photosDetail;
    public UUID uuid;
    public final int initIdx;

    public static class Builder {
        public String title;
        public String subtitle;
        public String updateCardTitle;
        public String updateCardBody;
        public String collectionType;
        public String emoji;
        public int themeColor;
        public int coverColor;
        public ImmutableList photos;
        public ImmutableList seenPhotos;
        public ImmutableList highlights;
        public ImmutableMap photosDetail;
        public int initIdx;
        public UUID uuid;

        /**
         * Overwrites every field from cardInfo, so nothing from an earlier reset survives. The
         * keys collection_uuid, unseen_photo_index, photos and updates_card have no null guard, so
         * a map lacking any of them makes this method throw part-way and leaves the Builder partly
         * updated.
         */
        public void reset(HashMap cardInfo) {
            title = (String) cardInfo.get("title");
            subtitle = (String) cardInfo.get("subtitle");
            updateCardTitle = (String) cardInfo.get("updates_card_title");
            updateCardBody = (String) cardInfo.get("updates_card_body");
            collectionType = (String) cardInfo.get("collection_type");

            // title and subtitle stay null when absent; only these later strings are replaced by
            // an empty string.
            if (Strings.isNullOrEmpty(updateCardTitle)) {
                updateCardTitle = "";
            }

            if (Strings.isNullOrEmpty(updateCardBody)) {
                updateCardBody = "";
            }

            if (Strings.isNullOrEmpty(collectionType)) {
                collectionType = "";
            }

            emoji = (String) cardInfo.get("emoji");

            if (Strings.isNullOrEmpty(emoji)) {
                emoji = "";
            }

            // Colors arrive as bare hex text: "1a2b3c" parses to 0x1a2b3c, while "#1a2b3c" throws
            // NumberFormatException, which is logged before the default is used.
            String themeColorStr = (String) cardInfo.get("theme_color");
            if (Strings.isNullOrEmpty(themeColorStr)) {
                themeColor = 0xffffff;
            } else {
                try {
                    themeColor = Integer.parseInt(themeColorStr, 16);
                } catch (NumberFormatException e) {
                    Logger.error("wrong theme_color format from backend");
                    themeColor = 0xffffff;
                }
            }

            String coverColorStr = (String) cardInfo.get("cover_color");
            if (Strings.isNullOrEmpty(coverColorStr)) {
                coverColor = 0x8a0b0b;
            } else {
                try {
                    coverColor = Integer.parseInt(coverColorStr, 16);
                } catch (NumberFormatException e) {
                    Logger.error("wrong cover_color format from backend");
                    coverColor = 0x8a0b0b;
                }
            }

            uuid = UUID.fromString((String) cardInfo.get("collection_uuid"));
            // unseen_photo_index must be a Long in the map; the value is narrowed to int.
            initIdx = ((Long) cardInfo.get("unseen_photo_index")).intValue();

            ArrayList<String> photosList = (ArrayList<String>) cardInfo.get("photos");
            ImmutableList.Builder photos = new ImmutableList.Builder();
            for (String uuidStr : photosList) {
                photos.add(UUID.fromString(uuidStr));
            }
            this.photos = photos.build();

            // seen_photos and highlights are optional: unlike photos, a missing key yields an
            // empty list.
            ArrayList<String> seenPhotosList = (ArrayList<String>) cardInfo.get("seen_photos");
            ImmutableList.Builder seenPhotos = new ImmutableList.Builder();
            if (seenPhotosList != null) {
                for (String uuidStr : seenPhotosList) {
                    seenPhotos.add(UUID.fromString(uuidStr));
                }
            }
            this.seenPhotos = seenPhotos.build();


            ArrayList<String> highlights_list = (ArrayList<String>) cardInfo.get("highlights");
            ImmutableList.Builder highlights_builder = new ImmutableList.Builder();
            if (highlights_list != null) {
                for (String uuidStr : highlights_list) {
                    highlights_builder.add(UUID.fromString(uuidStr));
                }
            }
            this.highlights = highlights_builder.build();

            // Each photo starts at weight 0.1, then updates_card entries are numbered downward
            // from the list size, overwriting the 0.1 for the photos they name. With photos
            // [a,b,c,d] and updates_card [c,a], the result is c=2.0, a=1.0, b=0.1, d=0.1. An
            // updates_card UUID absent from photos is still added, and a repeated UUID keeps its
            // later, smaller weight.
            ArrayList updatesCard = (ArrayList) cardInfo.get("updates_card");
            Map map = new HashMap();
            for (Object photoObj : this.photos) {
                UUID photo = (UUID) photoObj;
                map.put(photo, .1);
            }

            double v = updatesCard.size();
            for (Object uuidObj : updatesCard) {
                String uuidStr = (String) uuidObj;
                // Post-decrement gives the first entry the full size and the last entry 1.0.
                map.put(UUID.fromString(uuidStr), v--);
            }
            this.photosDetail = ImmutableMap.copyOf(map);
        }
    }

    /**
     * Copies the Builder's fields as they stand; if reset was never called, every field is null or
     * zero.
     */
    public CollectionObject(Builder builder) {
        title = builder.title;
        subtitle = builder.subtitle;
        updateCardTitle = builder.updateCardTitle;
        updateCardBody = builder.updateCardBody;
        collectionType = builder.collectionType;
        initIdx = builder.initIdx;

        themeColor = builder.themeColor;
        coverColor = builder.coverColor;
        emoji = builder.emoji;

        photos = builder.photos;
        seenPhotos = builder.seenPhotos;
        highlights = builder.highlights;

        photosDetail = builder.photosDetail;
        uuid = builder.uuid;
    }

}
