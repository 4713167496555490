/*
 * Holds one trip: its name, start and end times in seconds, photo count, coordinates and whether
 * it is home. Objects are immutable and built through Builder, which serializes and restores the
 * fields by numeric tag. addTripToTimeline copies a search API trip into a builder, allocates an
 * id and inserts the result.
 */
package capture.lib.objectstore.objects;

import capture.lib.objectstore.ObjectStore;
import capture.lib.objectstore.StoredObject;
import capture.lib.serverapi.SearchApiClient;
import capture.lib.util.serialize.Serializer;
import capture.lib.util.serialize.Unserializer;

import java.text.DateFormat;
import java.util.Date;
import java.util.Objects;

public class TripObject extends StoredObject {
    public final String name;
    public final double startTime;
    public final double endTime;
    public final int photoCount;
    public final float latitude;
    public final float longitude;
    public final boolean isHome;

    /**
     * Plain average of the two times, e.g. start 100 and end 300 give 200.
     */
    public double getMidTime() {
        return (startTime + endTime) * 0.5;
    }

    public TripObject(Builder builder) {
        super(builder);
        name = builder.name;
        startTime = builder.startTime;
        endTime = builder.endTime;
        photoCount = builder.photoCount;
        latitude = builder.latitude;
        longitude = builder.longitude;
        isHome = builder.isHome;
    }

    @Override
    public String toString() {
        DateFormat tripDateFormat = DateFormat.getDateInstance(DateFormat.SHORT);
        // Times are in seconds, so they are scaled by 1000 to milliseconds for Date. The cast
        // truncates any fraction, and the date uses the default locale's short format.
        String output = "" + name + " " + tripDateFormat.format(new Date((long)(startTime*1000))) + " " + tripDateFormat.format(new Date((long)(endTime*1000))) + " " + photoCount + " photos";
        return output;
    }

    @Override
    public int getObjectType() {
        return 16;
    }

    @Override
    public void serializeData(Serializer writer) {
        // Tags 10 to 70 must match those read in Builder.unserializeData.
        super.serializeData(writer);
        writer.putString(10, name);
        writer.putDouble(20, startTime);
        writer.putDouble(30, endTime);
        writer.putInt(40, photoCount);
        writer.putFloat(50, latitude);
        writer.putFloat(60, longitude);
        writer.putBoolean(70, isHome);
    }

    @Override
    protected boolean dataEquals(StoredObject genericOther) {
        if (!(genericOther instanceof TripObject)) {
            return false;
        }

        TripObject other = (TripObject)genericOther;
        // Objects.equals lets two null names compare equal; the coordinates are compared as exact
        // float values.
        return Objects.equals(name, other.name) &&
               startTime == other.startTime &&
               endTime == other.endTime &&
               photoCount == other.photoCount &&
               latitude == other.latitude &&
               longitude == other.longitude &&
               isHome == other.isHome;
    }


    public static class Builder extends StoredObject.Builder {
        /**
         * Starts as an empty string, and unserializeData uses the same default when tag 10 is
         * absent.
         */
        public String name = "";
        public double startTime;
        public double endTime;
        public int photoCount;
        public float latitude;
        public float longitude;
        public boolean isHome;

        @Override
        public void reset(StoredObject obj) {
            super.reset(obj);
            TripObject tripObj = (TripObject)obj;
            name = tripObj.name;
            startTime = tripObj.startTime;
            endTime = tripObj.endTime;
            photoCount = tripObj.photoCount;
            latitude = tripObj.latitude;
            longitude = tripObj.longitude;
            isHome = tripObj.isHome;
        }

        @Override
        public StoredObject createObject() {
            return new TripObject(this);
        }

        /**
         * No normalization or checks: builder values pass to the object as they were set.
         */
        @Override
        protected void doEnsureValid() {
        }

        @Override
        public void unserializeData(Unserializer reader, int dataVersion) {
            super.unserializeData(reader, dataVersion);
            name = reader.getString(10, "");
            startTime = reader.getDouble(20, 0);
            endTime = reader.getDouble(30, 0);
            photoCount = reader.getInt(40, 0);
            latitude = reader.getFloat(50, 0.f);
            longitude = reader.getFloat(60, 0.f);
            isHome = reader.getBoolean(70, false);
        }
    }

    public static TripObject addTripToTimeline(ObjectStore objects, SearchApiClient.Trip trip) {
        Builder bTrip = new TripObject.Builder();
        // parent 2L and owner 3L are fixed, and the id is new on each call, so adding the same
        // trip twice stores two objects.
        bTrip.parent = 2L;
        bTrip.owner = 3L;
        bTrip.id = objects.allocateObjectId();
        bTrip.name = trip.name;
        bTrip.startTime = trip.startTime;
        bTrip.endTime = trip.endTime;
        bTrip.photoCount = trip.photoCount;
        bTrip.latitude = trip.latitude;
        bTrip.longitude = trip.longitude;
        bTrip.isHome = trip.isHome;
        TripObject ret = new TripObject(bTrip);
        objects.insertObject(ret);
        return ret;
    }
}
