/*
 * Represents a user in the object store: a local name, the latest remote name, a profile photo
 * URL, and a remote id from the base class. Object id 3L is the main user, the only one allowed a
 * local name; Builder.doEnsureValid enforces that split and derives the modified flag from it.
 * changeUser and createRemoteUser build a user through a Builder and insert it. The static
 * cache-key helpers map a user id and a size index to image cache keys.
 */
package capture.lib.objectstore.objects;

import capture.lib.ServiceProvider;
import capture.lib.objectstore.ObjectNotFoundException;
import capture.lib.objectstore.ObjectStore;
import capture.lib.objectstore.StoredObject;
import capture.lib.util.serialize.Serializer;
import capture.lib.util.serialize.Unserializer;

import com.google.common.base.Objects;

import java.util.UUID;

public class UserObject extends StoredObject {
    // This is the user-set name, overriding the remoteName.  Only allowed on the main user object.
    public final String localName;

    // This is the name that came from the server most recently.
    public final String remoteName;

    // The profile photo url that came from the server.
    public final String profilePhotoUrl;

    /**
     * An empty localName is still non-null, so it wins over remoteName here.
     */
    public String getName() {
        if (localName != null) {
            return localName;
        } else {
            return remoteName;
        }
    }

    public UserObject(Builder builder) {
        super(builder);
        localName = builder.localName;
        remoteName = builder.remoteName;
        profilePhotoUrl = builder.profilePhotoUrl;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("{user id:").append(id);

        if (hasRemoteId()) {
            builder.append(" remoteId:").append(getRemoteId());
        }

        // Names are only logged in debug builds, since logs may be readable by other apps.
        if (ServiceProvider.isDebugBuild()) {
            builder.append(" name:").append(getName());
        }

        builder.append("}");
        return builder.toString();
    }

    @Override
    public int getObjectType() {
        return 7;
    }

    /**
     * The object id itself is the base key.
     */
    @Override
    public long getBaseCacheKey() {
        return id;
    }

    /**
     * Profile photo keys serve as the default key for this type.
     */
    @Override
    public long getDefaultCacheKey(int sizeIndex) {
        return getProfilePhotoCacheKey(sizeIndex);
    }

    public long getProfilePhotoCacheKey(int sizeIndex) {
        return getProfilePhotoCacheKey(id, sizeIndex);
    }
    public long getCoverPhotoCacheKey(int sizeIndex) {
        return getCoverPhotoCacheKey(id, sizeIndex);
    }

    @Override
    public void serializeData(Serializer writer) {
        super.serializeData(writer);
        // unserializeData reads these tags back.
        writer.putString(10, localName);
        writer.putString(20, remoteName);
        writer.putString(30, profilePhotoUrl);
    }

    @Override
    protected boolean dataEquals(StoredObject genericOther) {
        if (!(genericOther instanceof UserObject)) {
            return false;
        }
        UserObject other = (UserObject) genericOther;

        // Guava's Objects.equal compares strings by value and treats two nulls as equal.
        return Objects.equal(localName, other.localName) &&
               Objects.equal(remoteName, other.remoteName) &&
               Objects.equal(profilePhotoUrl, other.profilePhotoUrl);
    }

    public static class Builder extends StoredObject.Builder {
        public String localName;
        public String remoteName;
        public String profilePhotoUrl;

        public Builder() {
        }

        @Override
        public StoredObject createObject() {
            return new UserObject(this);
        }

        @Override
        public void reset(StoredObject obj) {
            super.reset(obj);
            UserObject uObj = (UserObject) obj;
            localName = uObj.localName;
            remoteName = uObj.remoteName;
            profilePhotoUrl = uObj.profilePhotoUrl;
        }

        @Override
        protected void doEnsureValid() {
            // Names are trimmed first so the comparisons below ignore surrounding whitespace.
            // Example for the main user: localName " Ann " and remoteName "Ann" become equal, so
            // localName is dropped, getName returns "Ann" and modified is false.
            if (localName != null) {
                localName = localName.trim();
            }
            if (remoteName != null) {
                remoteName = remoteName.trim();
            }

            if (id == 3L) {
                if (Objects.equal(localName, remoteName)) {
                    localName = null; // Don't need to record a local name when it matches the remote name.
                }
                if (localName != null && localName.length() == 0) {
                    localName = null;
                }
                if (localName == null && remoteName == null) {
                    throw new IllegalArgumentException("both localName and remoteName are null");
                }
                // Modified is set when the effective name differs from remoteName, which after the
                // steps above is exactly when a local name remains.
                setModified(!Objects.equal(getName(), remoteName));
            } else {
                // Other users take names only from the server: a local name is rejected, a remote
                // name is required, and modified is cleared.
                if (localName != null) {
                    throw new IllegalArgumentException("localName present for non-main user");
                }
                if (remoteName == null) {
                    throw new IllegalArgumentException("remoteName can't be null for non-main user");
                }
                setModified(false);
            }
            // Every user, main or not, leaves validation with both pending flags cleared.
            setPendingDeletion(false);
            setPendingCreation(false);
        }

        @Override
        public void unserializeData(Unserializer reader, int dataVersion) {
            super.unserializeData(reader, dataVersion);
            // Missing names read back as empty strings, while a missing photo URL reads back as
            // null.
            localName = reader.getString(10, "");
            remoteName = reader.getString(20, "");
            profilePhotoUrl = reader.getString(30, null);
        }

        public String getName() {
            if (localName != null) {
                return localName;
            } else {
                return remoteName;
            }
        }
    }

    /**
     * Builds the main user, id 3L under parent 1L, with both names empty.
     */
    public static UserObject createDefaultUserObject() {
        // Does not save it to the object store.
        UserObject.Builder bUser = new UserObject.Builder();
        bUser.parent = 1L;
        bUser.id = 3L;
        bUser.localName = "";
        bUser.remoteName = "";
        return new UserObject(bUser);
    }

    /**
     * Updates the name, remote id and photo URL of an existing user. When nothing differs from the
     * stored values, the old object is returned and nothing is inserted. Otherwise a changed copy
     * is inserted with the second insertObject argument set to true and is returned. Throws
     * ObjectNotFoundException when userId has no object.
     */
    public static UserObject changeUser(ObjectStore objects, long userId, String changeToName, java.util.UUID remoteId, String profilePhotoUrl, boolean isLocalName) {
        // A null argument indicates no change to that value.
        UserObject oldUser = (UserObject)objects.getObject(userId);
        if (oldUser == null) {
            throw new ObjectNotFoundException(userId);
        }

        boolean changeName = false;
        if (changeToName != null) {
            // isLocalName picks which stored name the new value is compared against. For example,
            // changing to "Bo" with isLocalName true and a null localName counts as a change.
            String oldName = isLocalName ? oldUser.localName : oldUser.remoteName;
            if (!Objects.equal(changeToName, oldName)) {
                changeName = true;
            }
        }
        boolean idChanged = remoteId != null && !Objects.equal(remoteId, oldUser.getRemoteId());
        boolean usernameChanged = profilePhotoUrl != null && !Objects.equal(profilePhotoUrl, oldUser.profilePhotoUrl);
        if (!changeName && !idChanged && !usernameChanged) {
            return oldUser;
        }

        UserObject.Builder newUser = new UserObject.Builder();
        newUser.reset(oldUser);

        // Once any change is found, a non-null remoteId or photo URL is written even when it
        // matches the old value.
        if (remoteId != null) {
            newUser.setRemoteId(remoteId);
        }
        
        if(profilePhotoUrl != null) {
        	newUser.profilePhotoUrl = profilePhotoUrl;
        }

        if (changeName) {
            // isLocalName selects whether the local or the remote name is changed.
            if (isLocalName) {
                newUser.localName = changeToName;
            } else {
                newUser.remoteName = changeToName;
            }
        }

        UserObject lastNewUser = new UserObject(newUser);
        objects.insertObject(lastNewUser, true);
        return lastNewUser;
    }

    /**
     * Creates a non-main user with a new id under parent 1L, only a remote name and the given
     * photo URL, and inserts it immediately.
     */
    public static UserObject createRemoteUser(ObjectStore objects, String name, UUID remoteId, String profilePhotoUrl) {
        UserObject.Builder user = new UserObject.Builder();
        user.parent = 1L;
        user.id = objects.allocateObjectId();
        user.setRemoteId(remoteId);
        user.remoteName = name;
        user.profilePhotoUrl = profilePhotoUrl;
        UserObject result = new UserObject(user);
        objects.insertObject(result);
        return result;
    }

    // Cache keys are built from the photo kind, the size index and the user id.
    public static long getCoverPhotoCacheKey(long userId, int sizeIndex) {
        // Users other than the main user only get the smaller sizes.
        if (userId != 3L && sizeIndex > 2) {
            return 0L;
        }
        // Example: user 3 at size 4 gives 200000000000 + 40000000000 + 3 = 240000000003. Profile
        // and cover keys stay apart only while sizeIndex is below 10 and the user id below
        // 10000000000.
        return 200000000000L + (10000000000L * (long) sizeIndex) + userId;
    }

    public static long getProfilePhotoCacheKey(long userId, int sizeIndex) {
        // Users other than the main user only get the smaller sizes.
        if (userId != 3L && sizeIndex > 1) {
            return 0L;
        }
        // Example: user 42 at size 1 gives 100000000000 + 10000000000 + 42 = 110000000042, while
        // size 2 for that user returns 0.
        return 100000000000L + (10000000000L * (long) sizeIndex) + userId;
    }
}
