/*
 * Keeps a setting as one string value, stored under a caller-chosen id directly beneath the root
 * object, with static helpers to write it and to read it as a boolean. updateSetting either copies
 * the existing object through its builder or starts a fresh one. It then sets the new value and
 * inserts the result, skipping the insert when the value is unchanged.
 */
package capture.lib.objectstore.objects;

import capture.lib.objectstore.ObjectStore;
import capture.lib.objectstore.StoredObject;
import capture.lib.util.serialize.Serializer;
import capture.lib.util.serialize.Unserializer;

import com.google.common.base.Objects;

/**
 * Stored setting value
 */
public class SettingObject extends StoredObject
{
    public SettingObject(Builder builder)
    {
        super(builder);
        this.value = builder.value;
    }

    @Override
    public int getObjectType()
    {
        return 9;
    }

    public final String value;

    @Override
    public void serializeData(Serializer serializer)
    {
        super.serializeData(serializer);
        serializer.putString(VALUE, value);
    }

    @Override
    protected boolean dataEquals(StoredObject otherObj)
    {
        if (!(otherObj instanceof SettingObject)) {
            return false;
        }

        SettingObject otherObject = (SettingObject) otherObj;

        return Objects.equal(value, otherObject.value);
    }

    public static String updateSetting(ObjectStore objectStore, long settingId, String value) {
        // The object under settingId must be a SettingObject or absent; any other type makes the
        // cast throw ClassCastException.
        SettingObject old = (SettingObject) objectStore.getObject(settingId);
        return updateSetting(objectStore, settingId, old, value);
    }

    /**
     * Returns the previous value, or null when the setting did not exist yet. A new setting gets
     * parent 1, owner 0, the given id and no remote id. An unchanged value returns early without
     * inserting anything.
     */
    public static String updateSetting(ObjectStore objectStore, long settingId, SettingObject old, String value) {
        SettingObject.Builder builder = new SettingObject.Builder();
        if (old != null) {
            if (old.value.equals(value)) {
                // We do not need to update anything...
                return old.value;
            }
            builder.reset(old);
        } else {
            builder.parent = 1L;
            builder.owner = 0L;
            builder.id = settingId;
            builder.setRemoteId(null);
        }
        builder.value = value;
        objectStore.insertObject(new SettingObject(builder));
        return old == null ? null : old.value;
    }

    public static boolean getBoolean(ObjectStore objectStore, long settingId, boolean defaultValue) {
        SettingObject old = (SettingObject) objectStore.getObject(settingId);
        return getBoolean(old, defaultValue);
    }

    /**
     * A missing setting yields defaultValue. Otherwise only the text "true", in any letter case,
     * parses as true, so an empty or unrecognized value reads as false rather than as the default.
     */
    public static boolean getBoolean(SettingObject setting, boolean defaultValue) {
        if (setting == null) {
            return defaultValue;
        } else {
            return Boolean.parseBoolean(setting.value);
        }
    }

    /**
     * Builder for {@link SettingObject}.
     */
    public static class Builder extends StoredObject.Builder
    {
        // Builder-only fields:
        public String value;

        @Override
        protected void doEnsureValid()
        {
            if (value == null) {
                throw new IllegalArgumentException("value can't be null");
            }
        }

        @Override
        public StoredObject createObject() {
            return new SettingObject(this);
        }

        @Override
        public void reset(StoredObject obj)
        {
            super.reset(obj);
            SettingObject settingObject = (SettingObject) obj;
            this.value = settingObject.value;
        }

        @Override
        public void unserializeData(Unserializer unserializer, int versionToRead)
        {
            super.unserializeData(unserializer, versionToRead);
            // A missing value reads as an empty string, so the non-null rule in doEnsureValid
            // still holds after loading.
            value = unserializer.getString(VALUE, "");
        }
    }

    // Tags for serialization
    private static final int VALUE = 10;
}
