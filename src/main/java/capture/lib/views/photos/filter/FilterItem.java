/*
 * Immutable row model for one filter chip, built in one of three shapes: a quick media-type
 * filter, a face filter keyed by its center face UUID, or a location filter with a sample image
 * UUID. Fields that don't apply to a shape stay null, zero or -1.
 */
package capture.lib.views.photos.filter;

import capture.lib.util.Identifiable;

import java.util.UUID;

public class FilterItem implements Identifiable {
    public final String name;
    public final int count;
    public final UUID centerFaceId;
    public final Long locationId;
    public final UUID locationSampleId;
    public final boolean active;
    public final int assetType;

    /**
     * Quick filters carry no count, face or location.
     */
    public FilterItem(String name, int assetType, boolean active) {
        this.name = name;
        this.count = 0;
        this.centerFaceId = null;
        this.locationId = null;
        this.locationSampleId = null;
        this.assetType = assetType;
        this.active = active;
    }

    public FilterItem(String name, int count, UUID centerFaceId, boolean active) {
        this.name = name;
        this.count = count;
        this.centerFaceId = centerFaceId;
        this.locationId = null;
        this.locationSampleId = null;
        this.active = active;
        this.assetType = -1;
    }

    public FilterItem(String name, int count, long locationId, UUID locationSampleId, boolean active) {
        this.name = name;
        this.count = count;
        this.centerFaceId = null;
        this.locationId = locationId;
        this.locationSampleId = locationSampleId;
        this.active = active;
        this.assetType = -1;
    }

    @Override
    public long getId() {
        if (locationId != null) {
            return locationId;
        }
        if (centerFaceId != null) {
            return centerFaceId.getMostSignificantBits();
        }
        return 0;
    }
}
