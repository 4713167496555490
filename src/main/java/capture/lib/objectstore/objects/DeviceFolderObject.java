/*
 * Records a device folder path as a StoredObject, with flags for whether the folder is synced and
 * whether it is a camera folder. addCameraFolder and addDeviceFolder allocate a new id and insert
 * a folder under parent 2L with owner 3L. setShouldBeSynced copies an existing folder through
 * Builder.reset and inserts the changed copy. Each of the three returns the object that
 * insertObject hands back.
 */
package capture.lib.objectstore.objects;

import capture.lib.objectstore.ObjectStore;
import capture.lib.objectstore.StoredObject;
import capture.lib.util.serialize.Serializer;
import capture.lib.util.serialize.Unserializer;

import java.util.Objects;

public class DeviceFolderObject extends StoredObject
{
    public final String localPath;
    public final boolean shouldBeSynced;
    public final boolean isCameraFolder;

    public DeviceFolderObject(Builder b)
    {
        super(b);
        localPath = b.localPath;
        shouldBeSynced = b.shouldBeSynced;
        isCameraFolder = b.isCameraFolder;
    }

    @Override
    public String toString()
    {
        return id + ": " + localPath + ", shouldBeSynced: " + shouldBeSynced + ", isCameraFolder: " + isCameraFolder;
    }

    @Override
    public void serializeData(Serializer s)
    {
        super.serializeData(s);
        s.putString(10, localPath);
        s.putBoolean(20, shouldBeSynced);
        s.putBoolean(30, isCameraFolder);
    }

    @Override
    protected boolean dataEquals(StoredObject obj)
    {
        if (!(obj instanceof DeviceFolderObject)) return false;

        DeviceFolderObject o = (DeviceFolderObject) obj;
        return  Objects.equals(localPath, o.localPath) &&
                shouldBeSynced == o.shouldBeSynced &&
                isCameraFolder == o.isCameraFolder;
    }

    public static DeviceFolderObject addCameraFolder(ObjectStore s, String path)
    {
        Builder b = new Builder();
        b.id = s.allocateObjectId();
        // Parent 2L is the id that createDefaultFileCollectionObject gives the default file
        // collection.
        b.parent = 2L;
        b.owner = 3L;
        b.localPath = path;
        b.shouldBeSynced = true;
        // The two add methods differ only in this flag.
        b.isCameraFolder = true;
        return (DeviceFolderObject) s.insertObject(new DeviceFolderObject(b));
    }

    public static DeviceFolderObject addDeviceFolder(ObjectStore s, String path)
    {
        Builder b = new Builder();
        b.id = s.allocateObjectId();
        b.parent = 2L;
        b.owner = 3L;
        b.localPath = path;
        b.shouldBeSynced = true;
        b.isCameraFolder = false;
        return (DeviceFolderObject) s.insertObject(new DeviceFolderObject(b));
    }

    /**
     * Returns a new object and leaves obj unchanged, so callers must keep the returned value.
     */
    public static DeviceFolderObject setShouldBeSynced(ObjectStore s, DeviceFolderObject obj, boolean shouldBeSynced)
    {
        Builder b = new Builder();
        b.reset(obj);
        b.shouldBeSynced = shouldBeSynced;
        return (DeviceFolderObject) s.insertObject(new DeviceFolderObject(b));
    }

    @Override
    public int getObjectType() { return 17;  }

    public static class Builder extends StoredObject.Builder
    {
        /**
         * These defaults match the fallbacks in unserializeData, so a field missing from stored
         * data reads back the same as one that was never set.
         */
        public String localPath = "";
        public boolean shouldBeSynced = true;
        public boolean isCameraFolder = false;

        /**
         * No validation: an empty path or any owner is accepted.
         */
        @Override
        protected void doEnsureValid() { }

        @Override
        public StoredObject createObject() {  return new DeviceFolderObject(this); }

        @Override
        public void reset(StoredObject obj)
        {
            super.reset(obj);
            DeviceFolderObject o = (DeviceFolderObject) obj;
            localPath = o.localPath;
            shouldBeSynced = o.shouldBeSynced;
            isCameraFolder = o.isCameraFolder;
        }

        @Override
        public void unserializeData(Unserializer s, int version)
        {
            super.unserializeData(s, version);
            // Tags 10, 20 and 30 must stay in step with serializeData.
            localPath = s.getString(10, "");
            shouldBeSynced = s.getBoolean(20, true);
            isCameraFolder = s.getBoolean(30, false);
        }
    }
}
