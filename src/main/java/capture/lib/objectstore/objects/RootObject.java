/*
 * Models the root node of the storage tree, which has no fields beyond the base ones and whose
 * builder forces fixed values for those.
 */
package capture.lib.objectstore.objects;

import capture.lib.objectstore.StoredObject;
import capture.lib.util.serialize.Serializer;
import capture.lib.util.serialize.Unserializer;

/**
 * Root of the storage tree; contains no data by itself.
 */
public class RootObject extends StoredObject
{
    @Override
    public int getObjectType()
    {
        return 1;
    }

    public RootObject(Builder builder)
    {
        super(builder);
    }

    @Override
    public void serializeData(Serializer serializer)
    {
        super.serializeData(serializer);
    }

    @Override
    protected boolean dataEquals(StoredObject otherObj)
    {
        // With no data of its own, any two roots count as equal here.
        return true;
    }

    /**
     * Builder for {@link RootObject}.
     */
    public static class Builder extends StoredObject.Builder
    {
        public Builder()
        {
            // Running the rule in the constructor means a new builder already holds the root's
            // fixed values before any caller sets a field.
            doEnsureValid();
        }

        @Override
        protected void doEnsureValid()
        {
            // The root is its own parent and has id 1. Remote id and flags are cleared, so any
            // value set on the builder or read by unserializeData is replaced whenever this runs.
            parent = 1L;
            owner = -1L;
            id = 1L;
            remoteIdHi = 0;
            remoteIdLo = 0;
            flags = 0;
        }

        @Override
        public StoredObject createObject() {
            return new RootObject(this);
        }

        @Override
        public void unserializeData(Unserializer unserializer, int versionToRead)
        {
            super.unserializeData(unserializer, versionToRead);
        }
    }
}
