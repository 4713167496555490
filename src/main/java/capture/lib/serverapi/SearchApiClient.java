/*
 * Declares the search service calls: files matching face, location and timespan filters, the
 * filter options available for a scope, face images as bytes, human-readable names for a
 * coordinate, and trips for a fast scroller. The nested classes are the value types these calls
 * return. Most have package-private constructors, so only code in this package creates them, while
 * Trip can be built anywhere.
 */
package capture.lib.serverapi;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.exc.StreamConstraintsException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

public interface SearchApiClient {

    /**
     * equals compares all four fields and hashCode hashes the same four, so equal locations hash
     * alike and work as set or map keys.
     */
    class Location {
        public final String name;
        public final long osmid;
        public final int fileCount;
        public final UUID sampleImage;

        Location(String name, long osmid, int fileCount, UUID sampleImage) {
            this.name = name;
            this.osmid = osmid;
            this.fileCount = fileCount;
            this.sampleImage = sampleImage;
        }

        @Override public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Location location = (Location) o;
            return osmid == location.osmid && fileCount == location.fileCount && Objects.equals(name, location.name) && Objects.equals(sampleImage, location.sampleImage);
        }

        @Override public int hashCode() {
            return Objects.hash(name, osmid, fileCount, sampleImage);
        }
    }


    /**
     * Value equality over name, fileCount and centerFace, with hashCode built from the same
     * fields.
     */
    class Face {
        public final String name;
        public final int fileCount;
        public final UUID centerFace;

        Face(String name, int fileCount, UUID centerFace) {
            this.name = name;
            this.fileCount = fileCount;
            this.centerFace = centerFace;
        }

        @Override public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            Face face = (Face) o;
            return fileCount == face.fileCount && Objects.equals(name, face.name) && Objects.equals(centerFace, face.centerFace);
        }

        @Override public int hashCode() {
            return Objects.hash(name, fileCount, centerFace);
        }
    }
    /**
     * Has no equals override, so two trips compare equal only when they are the same object.
     */
    class Trip {
        public final String name;
        public final double startTime;
        public final double endTime;
        public final int photoCount;
        public final float latitude, longitude;
        public final boolean isHome;
        public Trip(String name, double startTime, double endTime, int photoCount, float latitude, float longitude, boolean isHome) {
            this.name = name;
            this.startTime = startTime;
            this.endTime = endTime;
            this.photoCount = photoCount;
            this.latitude = latitude;
            this.longitude = longitude;
            this.isHome = isHome;
        }
    }

    class TripResult {
        public final List<Trip> trips;
        public final boolean isComplete;
        /**
         * Stores the given list as is, without copying it.
         */
        TripResult(List trips, boolean isComplete){
            this.trips  = trips;
            this.isComplete = isComplete;
        }
    }

    class TimelineFilters {
        public final  ArrayList faces;
        public final ArrayList locations;
        public final boolean isComplete;
        /**
         * Keeps the caller's lists by reference; changes made to them later show through.
         */
        TimelineFilters(ArrayList faces, ArrayList locations, boolean isComplete){
            this.faces = faces;
            this.locations = locations;
            this.isComplete = isComplete;
        }
    }

    Set getFilteredFiles(UUID scopeDirId, List<String> faceIds, List<String> locationIds, long singleTimespan) throws IOException;

    SearchApiClient.TimelineFilters getFilters(final UUID scopeDirId, final List<String> faceIds, final List<String> locationIds, final long timespanY) throws java.io.IOException;

    /**
     * Declares no checked exception, unlike the other calls here.
     */
    byte[] getFace(UUID dirId, UUID face);

    class HumanReadableLocationInfo {
        public final String municipalityName;
        public final String countryName;
        HumanReadableLocationInfo(String municipalityName, String countryName) {
            this.municipalityName = municipalityName;
            this.countryName = countryName;
        }
    }

    HumanReadableLocationInfo getLocationName(double latitude, double longitude) throws java.io.IOException;

    /**
     * Declares only Jackson parse and stream-constraint exceptions, not IOException.
     */
    public TripResult getFastscrollerTrips(final UUID scopeDirId, long timespan) throws JsonParseException, com.fasterxml.jackson.core.exc.StreamConstraintsException;


}
