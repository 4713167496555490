/*
 * Turns a card-info map into a snapshot of an instants card: title, subtitle, photo UUID lists,
 * per-photo weights and start and end strings. Callers fill a Builder with reset and then pass it
 * to the constructor, which copies the fields without checking them.
 */
package capture.lib.objectstore.objects;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

public class InstantsObject {
    public final String title;
    public final String subtitle;
    public ImmutableList photos;
    public ImmutableList seenPhotos;
    public ImmutableMap photosDetail;
    public final String start;
    public final String end;

    public static class Builder {
        public String title;
        public String subtitle;
        public ImmutableList photos;
        public ImmutableList seenPhotos;
        public String start;
        public String end;
        public ImmutableMap photosDetail;

        /**
         * Overwrites every field. photos must be present, while a missing seen_photos or
         * photos_with_details gives an empty collection. start and end are kept as raw strings
         * with no parsing.
         */
        public void reset(HashMap cardInfo) {
            title = (String) cardInfo.get("title");
            subtitle = (String) cardInfo.get("subtitle");


            ArrayList<String> photosList = (ArrayList<String>) cardInfo.get("photos");
            ImmutableList.Builder photos = new ImmutableList.Builder();
            for (String uuidStr : photosList) {
                photos.add(UUID.fromString(uuidStr));
            }
            this.photos = photos.build();

            ArrayList<String> seenPhotosList = (ArrayList<String>) cardInfo.get("seen_photos");
            ImmutableList.Builder seenPhotos = new ImmutableList.Builder();
            if (seenPhotosList != null) {
                for (String uuidStr : seenPhotosList) {
                    seenPhotos.add(UUID.fromString(uuidStr));
                }
            }
            this.seenPhotos = seenPhotos.build();

            // Each entry of photos_with_details is a map with file_uuid and weight, and weight
            // must be a Double. Guava's ImmutableMap.Builder rejects a repeated file_uuid or a
            // null weight, so such input throws here instead of overwriting.
            ImmutableMap.Builder<UUID, Double> map = new ImmutableMap.Builder<UUID, Double>();
            ArrayList<HashMap> photoDetailArr = (ArrayList<HashMap>) cardInfo.get("photos_with_details");
            if (photoDetailArr != null) {
                for (HashMap detail : photoDetailArr) {
                    map.put(UUID.fromString((String) detail.get("file_uuid")),
                            (Double) detail.get("weight"));
                }
            }
            this.photosDetail = map.build();
            this.start = (String) cardInfo.get("start");
            this.end = (String) cardInfo.get("end");
        }
    }

    public InstantsObject(Builder builder) {
        title = builder.title;
        subtitle = builder.subtitle;

        photos = builder.photos;
        seenPhotos = builder.seenPhotos;
        photosDetail = builder.photosDetail;
        start = builder.start;
        end = builder.end;
    }

}
