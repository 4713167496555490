/*
 * Records a sync event as a stored object holding the event time, an event type code, the id of
 * the affected object and a message. logEvent builds such an entry with fixed id, parent and owner
 * and the current time. It returns the entry without inserting it, so storing it is left to the
 * caller.
 */
package capture.lib.objectstore.objects;

import capture.lib.objectstore.StoredObject;
import capture.lib.util.TimeUtil;
import capture.lib.util.serialize.Serializer;
import capture.lib.util.serialize.Unserializer;

import com.google.common.base.Objects;

/**
 * Sync log entry
 */
public class SyncLogObject extends StoredObject
{
    public SyncLogObject(Builder builder)
    {
        super(builder);
        this.eventTime = builder.eventTime;
        this.eventType = builder.eventType;
        this.affectedObject = builder.affectedObject;
        this.message = builder.message;
    }

    @Override
    public int getObjectType()
    {
        return 14;
    }

    public final double eventTime;
    public final int eventType;
    public final long affectedObject;
    public final String message;

    @Override
    public void serializeData(Serializer serializer)
    {
        super.serializeData(serializer);
        serializer.putDouble(EVENT_TIME, eventTime);
        serializer.putInt(EVENT_TYPE, eventType);
        serializer.putLong(AFFECTED_OBJECT, affectedObject);
        serializer.putString(MESSAGE, message);
    }

    @Override
    protected boolean dataEquals(StoredObject otherObj)
    {
        if (!(otherObj instanceof SyncLogObject)) {
            return false;
        }

        SyncLogObject otherObject = (SyncLogObject) otherObj;

        // eventTime is compared with ==, so entries match only at exactly the same time.
        return eventTime == otherObject.eventTime &&
                eventType == otherObject.eventType &&
                affectedObject == otherObject.affectedObject &&
                Objects.equal(message, otherObject.message);
    }

    /**
     * Every call uses id 1, parent 1 and owner 3, so entries differ only in their data; message is
     * left null.
     */
    public static SyncLogObject logEvent(int eventType, long affectedObject) {
        SyncLogObject.Builder builder = new SyncLogObject.Builder();
        builder.id = 1L;
        builder.eventTime = TimeUtil.currentTimeSeconds();
        builder.eventType = eventType;
        builder.affectedObject = affectedObject;
        builder.parent = 1L;
        builder.owner = 3L;
        return new SyncLogObject(builder);
    }

    /**
     * Uses 0 as the affected object when an event concerns no particular object.
     */
    public static SyncLogObject logEvent(int eventType) {
        return logEvent(eventType, 0L);
    }

    /**
     * Builder for {@link SyncLogObject}.
     */
    public static class Builder extends StoredObject.Builder
    {
        // Builder-only fields:
        public double eventTime;
        public int eventType;
        public long affectedObject;
        public String message;

        /**
         * No field is checked, so any combination of values builds.
         */
        @Override
        protected void doEnsureValid()
        {
        }

        @Override
        public StoredObject createObject() {
            return new SyncLogObject(this);
        }

        @Override
        public void reset(StoredObject obj)
        {
            super.reset(obj);
            SyncLogObject copyFrom = (SyncLogObject) obj;
            eventTime = copyFrom.eventTime;
            eventType = copyFrom.eventType;
            affectedObject = copyFrom.affectedObject;
            message = copyFrom.message;
        }

        @Override
        public void unserializeData(Unserializer unserializer, int versionToRead)
        {
            super.unserializeData(unserializer, versionToRead);
            // Missing fields read back as time 0, event type -1, affected object -1 and an empty
            // message.
            eventTime = unserializer.getDouble(EVENT_TIME, 0);
            eventType = unserializer.getInt(EVENT_TYPE, -1);
            affectedObject = unserializer.getLong(AFFECTED_OBJECT, -1);
            message = unserializer.getString(MESSAGE, "");
        }
    }

    // Tags for serialization
    private static final int MESSAGE = 50;
    private static final int EVENT_TIME = 20;
    private static final int EVENT_TYPE = 30;
    private static final int AFFECTED_OBJECT = 40;
}
