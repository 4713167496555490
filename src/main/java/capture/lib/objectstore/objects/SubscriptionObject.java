/*
 * Defines a stored object type that holds only the base fields, so its builder accepts any state
 * and any two instances count as equal in data.
 */
package capture.lib.objectstore.objects;

import capture.lib.objectstore.StoredObject;

/**
 * Subscription object; carries no data of its own.
 */
public class SubscriptionObject extends StoredObject
{
    @Override
    public int getObjectType()
    {
        // Type code 12 identifies this kind of object in the store.
        return 12;
    }

    public SubscriptionObject(Builder builder)
    {
        super(builder);
    }

    @Override
    protected boolean dataEquals(StoredObject otherObj)
    {
        return true;
    }

    /**
     * Builder for {@link SubscriptionObject}.
     */
    public static class Builder extends StoredObject.Builder
    {
        @Override
        protected void doEnsureValid()
        {
        }

        @Override
        public StoredObject createObject()
        {
            return new SubscriptionObject(this);
        }
    }
}
