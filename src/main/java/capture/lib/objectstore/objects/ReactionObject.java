/*
 * Stores one user's reaction to a file as a child object of that file, with a locally chosen type
 * and a type received from the remote side kept in separate fields. The static helpers look up the
 * reaction an owner has under a file. They then insert a new object, replace the existing one with
 * a copy holding the new type, or delete the object or flag it for deletion. Every change builds a
 * fresh object through Builder and inserts it into the ObjectStore, so existing objects are first
 * copied with reset before a field changes. Builder.doEnsureValid derives the pending-creation and
 * modified flags from which of the two types is set.
 */
package capture.lib.objectstore.objects;

import capture.lib.logger.Logger;
import capture.lib.objectstore.ObjectNotFoundException;
import capture.lib.objectstore.ObjectStore;
import capture.lib.objectstore.StoredObject;
import capture.lib.state.StateUtil;
import capture.lib.util.SparseArray;
import capture.lib.util.serialize.Serializer;
import capture.lib.util.serialize.Unserializer;

import com.google.common.base.Objects;

import java.util.Calendar;

/**
 * User reaction to file in the file backend
 */
public class ReactionObject extends StoredObject
{
    public final String localType;
    public final String remoteType;
    public final double creationTime;

    /**
     * A local type, when set, takes precedence over the remote one; the result is null only when
     * both are null.
     */
    public String getType()
    {
        return localType != null ? localType : remoteType;
    }

    @Override
    public int getObjectType()
    {
        // Type code 11 is also what findReactionToFile passes to select the reactions under a
        // file.
        return 11;
    }

    public ReactionObject(Builder builder)
    {
        super(builder);
        this.localType = builder.localType;
        this.remoteType = builder.remoteType;
        this.creationTime = builder.creationTime;
    }

    @Override
    public void serializeData(Serializer serializer)
    {
        super.serializeData(serializer);
        serializer.putString(LOCAL_TYPE, localType);
        serializer.putString(REMOTE_TYPE, remoteType);
        serializer.putDouble(CREATION_TIME, creationTime);
    }

    /**
     * Always acts for owner 3 and stamps the current wall-clock time as fractional seconds, e.g.
     * 1500 ms past a whole second adds .5.
     */
    public static ReactionObject addReactionToFileLocally(ObjectStore objectStore, long fileId,
            String reaction) {
        return addReactionToFile(objectStore, fileId, reaction, 3L, true,
                Calendar.getInstance().getTimeInMillis() / 1000.0);
    }

    /**
     * Keeps at most one reaction per owner per file on this path: an existing one is replaced, not
     * duplicated. On a new object only the field chosen by isLocal is set and the other stays
     * null. If the file is missing, findReactionToFile logs and returns null, so a new reaction is
     * still inserted under fileId.
     */
    public static ReactionObject addReactionToFile(ObjectStore objectStore, long fileId,
            String reaction, long userId, boolean isLocal,
            double creationTimeInSeconds) {
        ReactionObject reactionObject = findReactionToFile(objectStore, fileId, userId);

        if (reactionObject != null) {
            return replaceReaction(objectStore, reactionObject, reaction, isLocal);
        }

        ReactionObject.Builder builder = new ReactionObject.Builder();
        builder.parent = fileId;
        builder.owner = userId;
        // A fresh id comes from the store, so each new reaction gets its own id rather than one
        // derived from the file or owner.
        builder.id = objectStore.allocateObjectId();
        if (isLocal) {
            builder.localType = reaction;
        } else {
            builder.remoteType = reaction;
        }
        builder.creationTime = creationTimeInSeconds;
        reactionObject = new ReactionObject(builder);
        objectStore.insertObject(reactionObject);
        return reactionObject;
    }

    /**
     * Returns the id of the reaction that was deleted or flagged, or -1 when userId has none on
     * the file. An ObjectNotFoundException from either path is swallowed, so the id is returned
     * even if the object vanished after the lookup.
     */
    public static long removeReactionFromFile(ObjectStore objectStore, long fileId, long userId,
            boolean setPendingDeletion) {
        ReactionObject reactionObject = findReactionToFile(objectStore, fileId, userId);
        if (reactionObject != null) {
            long id = reactionObject.id;
            try {
                if (setPendingDeletion) {
                    // Flagging leaves the object in the store with its pending-deletion bit set
                    // instead of removing it.
                    setReactionPendingDelete(objectStore, id);
                } else {
                    objectStore.deleteObject(id);
                }
            } catch (ObjectNotFoundException ignored) {
            }
            return id;
        }
        return -1;
    }

    /**
     * Throws ObjectNotFoundException for an unknown id; an object already flagged is only logged
     * and left as it is. Works for any stored type, because the copier is created from the
     * object's own type code.
     */
    public static void setReactionPendingDelete(ObjectStore objectStore, long id) {
        StoredObject obj = objectStore.getObject(id);
        if (obj == null) {
            throw new ObjectNotFoundException(id);
        }

        if (obj.isPendingDeletion()) {
            Logger.warning("object already pending deletion: " + id);
        } else {
            // Stored objects are immutable, so the flag is set on a builder copied from obj, and
            // the result is inserted again under the same id.
            StoredObject.Builder copier = StoredObject.createBuilder(obj.getObjectType());
            copier.reset(obj);
            copier.setPendingDeletion(true);
            objectStore.insertObject(copier.createObject());
        }
    }

    /**
     * Returns null when the file is absent, has no reactions, or has none owned by userId; with
     * several matches the first in the map's iteration order wins. An id naming a non-file object
     * makes the cast throw ClassCastException.
     */
    private static ReactionObject findReactionToFile(ObjectStore objectStore, long fileId, long userId) {
        FileObject fileObject = (FileObject) objectStore.getObject(fileId);
        if (fileObject == null) {
            Logger.error("could not find file to add reaction to");
            return null;
        }

        SparseArray reactions = StateUtil.loadObjectMap(objectStore, objectStore.getDatabase()
                .selectObjectsOfTypeUnderParent(11, fileObject.id), false);

        if (reactions.size() == 0) {
            return null;
        }

        for (StoredObject object : (Iterable<StoredObject>) reactions.values()) {
            if (object.owner == userId) {
                return (ReactionObject) object;
            }
        }
        return null;
    }

    /**
     * Only the field chosen by isLocal is compared and changed; id, owner, the other type and the
     * creation time carry over from old through reset. An equal type returns old without
     * inserting, and Objects.equal treats two nulls as equal.
     */
    private static ReactionObject replaceReaction(ObjectStore objectStore,
            ReactionObject old, String newReaction, boolean isLocal) {
        String currentReaction = isLocal ? old.localType : old.remoteType;
        if (Objects.equal(currentReaction, newReaction)) {
            return old;
        } else {
            Builder builder = new Builder();
            builder.reset(old);
            if (isLocal) {
                builder.localType = newReaction;
            } else {
                builder.remoteType = newReaction;
            }
            ReactionObject reactionObject = new ReactionObject(builder);
            objectStore.insertObject(reactionObject);
            return reactionObject;
        }
    }

    @Override
    protected boolean dataEquals(StoredObject otherObj)
    {
        if (!(otherObj instanceof ReactionObject)) {
            return false;
        }

        ReactionObject otherObject = (ReactionObject) otherObj;
        // Only the reaction's own fields are compared here; creationTime uses ==, so it must match
        // exactly.
        return Objects.equal(localType, otherObject.localType)
                && Objects.equal(remoteType, otherObject.remoteType)
                && creationTime == otherObject.creationTime;
    }

    /**
     * Builder for {@link ReactionObject}.
     */
    public static class Builder extends StoredObject.Builder
    {
        // Builder-only fields:
        public String localType;
        public String remoteType;
        public double creationTime;

        public String getType()
        {
            return localType != null ? localType : remoteType;
        }

        /**
         * Owner 0 is rejected outright, and owner 3 and all other owners follow different rules
         * below.
         */
        @Override
        protected void doEnsureValid()
        {
            if (owner == 0) {
                throw new IllegalArgumentException("owner can't be 0");
            } else if (owner == 3L) {
                // A local type equal to the remote one is dropped. For example, local "like" with
                // remote "like" becomes local null, so getType() gives "like", which equals
                // remote, and the object is not modified.
                if (Objects.equal(localType, remoteType)) {
                    localType = null;
                }
                if (localType == null && remoteType == null) {
                    throw new IllegalArgumentException("both localType and remoteType are null");
                }
                // Pending creation lasts while there is no remote type; modified is true whenever
                // the effective type differs from the remote one.
                setPendingCreation(remoteType == null); // Not sent yet
                setModified(!Objects.equal(getType(), remoteType));
            } else {
                // Reactions of any other owner must carry only a remote type, and they are never
                // pending creation or modified.
                if (localType != null) {
                    throw new IllegalArgumentException("localType present for not-owned reaction");
                }
                if (remoteType == null) {
                    throw new IllegalArgumentException("remoteType can't be null for not-owned reaction");
                }
                setPendingCreation(false);
                setModified(false);
            }
        }

        @Override
        public StoredObject createObject() {
            return new ReactionObject(this);
        }

        @Override
        public void reset(StoredObject obj)
        {
            // Base fields are copied first; obj must be a ReactionObject or the cast throws.
            super.reset(obj);
            ReactionObject reactionObject = (ReactionObject) obj;
            localType = reactionObject.localType;
            remoteType = reactionObject.remoteType;
            creationTime = reactionObject.creationTime;
        }

        @Override
        public void unserializeData(Unserializer unserializer, int versionToRead)
        {
            super.unserializeData(unserializer, versionToRead);
            // A missing tag reads back as null, so a stored null type stays null after a round
            // trip.
            localType = unserializer.getString(LOCAL_TYPE, null);
            remoteType = unserializer.getString(REMOTE_TYPE, null);
            creationTime = unserializer.getDouble(CREATION_TIME, 0);
        }
    }

    // Tags for serialization
    private static final int LOCAL_TYPE = 10;
    private static final int REMOTE_TYPE = 20;
    private static final int CREATION_TIME = 30;
}
