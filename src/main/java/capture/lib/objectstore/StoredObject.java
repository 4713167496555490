package capture.lib.objectstore;

import capture.lib.objectstore.objects.AlbumObject;
import capture.lib.objectstore.objects.BackendCardObject;
import capture.lib.objectstore.objects.CardObject;
import capture.lib.objectstore.objects.CardSectionObject;
import capture.lib.objectstore.objects.CommentObject;
import capture.lib.objectstore.objects.DeviceFolderObject;
import capture.lib.objectstore.objects.EventObject;
import capture.lib.objectstore.objects.FileCollectionObject;
import capture.lib.objectstore.objects.FileObject;
import capture.lib.objectstore.objects.ReactionObject;
import capture.lib.objectstore.objects.RootObject;
import capture.lib.objectstore.objects.ServiceMessageObject;
import capture.lib.objectstore.objects.SettingObject;
import capture.lib.objectstore.objects.SubscriptionObject;
import capture.lib.objectstore.objects.SyncLogObject;
import capture.lib.objectstore.objects.SyncObject;
import capture.lib.objectstore.objects.TripObject;
import capture.lib.objectstore.objects.UserObject;
import capture.lib.util.Identifiable;
import capture.lib.util.MathUtil;
import capture.lib.util.TimeUtil;
import capture.lib.util.serialize.Serializer;
import capture.lib.util.serialize.Unserializer;

import com.google.common.base.Objects;

import java.util.UUID;

/**
 * Immutable database object. All changes go through a Builder, and the constructor validates it.
 */
public abstract class StoredObject implements Identifiable {

	public static final int OBJ_ROOT = 1;
	public static final int OBJ_FILE_COLLECTION = 2;
	public static final int OBJ_ALBUM = 3;
	public static final int OBJ_FILE = 4;
	public static final int OBJ_COMMENT = 5;

	public static final int OBJ_USER = 7;
	public static final int OBJ_SYNC = 8;
	public static final int OBJ_SETTING = 9;
	public static final int OBJ_CARD = 10;
	public static final int OBJ_REACTION = 11;
	public static final int OBJ_SUBSCRIPTION = 12;
	public static final int OBJ_SYNC_LOG = 14;
	public static final int OBJ_SERVICE_MESSAGE = 15;
	public static final int OBJ_TRIP = 16;
	public static final int OBJ_DEVICE_FOLDER = 17;
	public static final int OBJ_EVENT = 18;
	public static final int OBJ_IMPORTED_FAVORITE = 19;
	public static final int OBJ_CARD_SECTION = 20;
	public static final int OBJ_BACKEND_CARD = 21;

	/**
	 * Owner value that marks objects created on this device, used by isMine.
	 */
	public static final long OBJECT_OWNER_LOCAL = 3;

	// Object flags
	public static final int OBJFLAG_MASK_DIRTY                   = 0x74000000;

	public static final int OBJFLAG_PENDING_DELETION             = 0x40000000; // Object is due to be deleted, but we still use it until deletion can complete.
	public static final int OBJFLAG_PENDING_CREATION             = 0x20000000; // Object has no remote id but should have, publish it
	public static final int OBJFLAG_MODIFIED                     = 0x10000000; // Object has been modified, needs to be published back to remote.
	public static final int OBJFLAG_REMOTELY_DELETED             = 0x08000000; // Remote object was deleted.
	public static final int OBJFLAG_PENDING_DOWNLOAD             = 0x04000000; // The filesystem file for this object has to be downloaded from backend.

	/**
	 * Creates the correct object builder depending on object type.
	 *
	 * @param objectType the object type value (OBJ_... constant) to get builder for
	 * @return the builder
	 */
	public static Builder createBuilder(int objectType) {
		switch (objectType) {
			case (OBJ_ROOT):
				return new RootObject.Builder();
			case (OBJ_FILE_COLLECTION):
				return new FileCollectionObject.Builder();
			case (OBJ_ALBUM):
				return new AlbumObject.Builder();
			case (OBJ_FILE):
				return new FileObject.Builder();
			case (OBJ_COMMENT):
				return new CommentObject.Builder();
			case (OBJ_SETTING):
				return new SettingObject.Builder();
			case (OBJ_REACTION):
				return new ReactionObject.Builder();
			case (OBJ_SYNC):
				return new SyncObject.Builder();
			case (OBJ_SUBSCRIPTION):
				return new SubscriptionObject.Builder();
			case (OBJ_SERVICE_MESSAGE):
				return new ServiceMessageObject.Builder();
			case (OBJ_USER):
				return new UserObject.Builder();
			case (OBJ_CARD):
				return new CardObject.Builder();
			case (OBJ_CARD_SECTION):
				return new CardSectionObject.Builder();
			case (OBJ_BACKEND_CARD):
				return new BackendCardObject.Builder();
			case (OBJ_SYNC_LOG):
				return new SyncLogObject.Builder();
			case (OBJ_TRIP):
				return new TripObject.Builder();
			case (OBJ_DEVICE_FOLDER):
				return new DeviceFolderObject.Builder();
			case (OBJ_EVENT):
				return new EventObject.Builder();
			case (OBJ_IMPORTED_FAVORITE):
				return new ImportedFavoriteObject.Builder();
			// Type 6 and 13 have no builder, and neither does OBJ_FILE_COLLECTION's neighbor gap.
			// Any value without a case throws here, including a stored row of such a type.
			default: throw new RuntimeException("unknown object type: " + objectType);
		}
	}
	
	/**
	 * The local ID of this object's parent. The root object is its own parent.
	 */
	public final long parent;

	/**
	 * Identifier of who owns this object.
	 */
	public final long owner;
	
	/**
	 * Local object ID for this object. This will be locally generated.
	 */
	public final long id;
	
	/**
	 * Remote identifier of this object, if known.
	 * If hasRemoteId is false, ignore these values and treat object as having null as its remote id.
	 */
	public final long remoteIdHi, remoteIdLo;

	public final int flags;

	public final double objectInsertionTime;

	public static abstract class Builder {
		public long parent;
		public long owner;
		public long id;
		public int flags;
		public long remoteIdHi, remoteIdLo;

		private double objectInsertionTime;

		public Builder() {
			objectInsertionTime = TimeUtil.currentTimeSeconds();
		}

		public boolean hasRemoteId() {
			return remoteIdHi != 0 || remoteIdLo != 0;
		}

		public double getObjectInsertionTime() {
			return objectInsertionTime;
		}

		public void setRemoteId(UUID remoteId) {
			if (remoteId == null) {
				remoteIdHi = remoteIdLo = 0;
			}
			else {
				remoteIdHi = remoteId.getMostSignificantBits();
				remoteIdLo = remoteId.getLeastSignificantBits();
			}
		}

		public void setPendingDeletion(boolean value) {
			if (value) flags |= OBJFLAG_PENDING_DELETION;
			else flags &= ~OBJFLAG_PENDING_DELETION;
		}

		public void setPendingCreation(boolean value) {
			if (value) flags |= OBJFLAG_PENDING_CREATION;
			else flags &= ~OBJFLAG_PENDING_CREATION;
		}

		public void setModified(boolean value) {
			if (value) flags |= OBJFLAG_MODIFIED;
			else flags &= ~OBJFLAG_MODIFIED;
		}

		public void setRemotelyDeleted(boolean value) {
			if (value) flags |= OBJFLAG_REMOTELY_DELETED;
			else flags &= ~OBJFLAG_REMOTELY_DELETED;
		}

		public void setPendingDownload(boolean value) {
			if (value) flags |= OBJFLAG_PENDING_DOWNLOAD;
			else flags &= ~OBJFLAG_PENDING_DOWNLOAD;
		}

		/**
		 * Lets the object subclass check its own data, then performs some generic checks. Pending creation is
		 * cleared on objects pending deletion.
		 *
		 * @throws IllegalArgumentException - if some data in the package is invalid (see details)
		 */
		public final void ensureValid() {
			doEnsureValid();

			// Ids must be positive, and a child's id must be above its parent's. The only
			// exception is the root, id 1, which is its own parent.
			if (id <= 0) throw new IllegalArgumentException("id must be higher than 0");
			if (parent <= 0) throw new IllegalArgumentException("parent must be higher than 0");
			if (id <= parent) {
				if (id != 1) throw new IllegalArgumentException("id must be higher than parent id");
				if (parent != id) throw new IllegalArgumentException("root object must be its own parent");
			}

			// An object being deleted is never also published as new.
			if ((flags & OBJFLAG_PENDING_DELETION) != 0) {
				setPendingCreation(false);
			}
		}
		protected abstract void doEnsureValid();

		public void reset(StoredObject clear) {
			this.parent = clear.parent;
			this.owner = clear.owner;
			this.id = clear.id;
			this.remoteIdHi = clear.remoteIdHi;
			this.remoteIdLo = clear.remoteIdLo;
			this.flags = clear.flags;
			this.objectInsertionTime = clear.objectInsertionTime;
		}
		/**
		 * A missing insertion-time field reads as 0.0, replacing the time set in the constructor.
		 */
		public void unserializeData(Unserializer reader, int dataVersion) {
			objectInsertionTime = reader.getDouble(DF_OBJECT_INSERTION_TIME, 0.0);
		}
		public abstract StoredObject createObject();
	}

	/**
	 * Loads parameters from builder, performing some generic validation of all objects, and delegating subclasses to
	 * perform their own checks.
	 *
	 * @param builder the builder containing all data needed to construct the object
	 * @throws IllegalArgumentException - if some data in the package is invalid (see details)
	 */
	public StoredObject(Builder builder) {
		builder.ensureValid();

		int f = builder.flags;
		// Changes the caller's builder too, so a later reuse of that builder keeps the cleared
		// download bit.
		if ((f & (OBJFLAG_PENDING_DELETION | OBJFLAG_PENDING_CREATION)) != 0) {
			// Pending deletion or creation excludes pending download
			f &= ~OBJFLAG_PENDING_DOWNLOAD;
			builder.flags = f;
		}

		// Load data internally
		parent = builder.parent;
		owner = builder.owner;
		id = builder.id;
		remoteIdHi = builder.remoteIdHi;
		remoteIdLo = builder.remoteIdLo;

		flags = builder.flags;

		objectInsertionTime = builder.objectInsertionTime;
	}

	public void serializeData(Serializer writer) {
		writer.putDouble(StoredObject.DF_OBJECT_INSERTION_TIME, objectInsertionTime);
	}

	public abstract int getObjectType();
	public final long getParentId() { return parent; };
	public final long getId() { return id; };

	/**
	 * An all-zero pair means no remote id, so a UUID of all zeros can never be stored.
	 */
	public final UUID getRemoteId() {
		if (remoteIdHi == 0 && remoteIdLo == 0) {
			return null;
		}
		else {
			return new UUID(remoteIdHi, remoteIdLo);
		}
	}
	public final boolean hasRemoteId() {
		return remoteIdHi != 0 || remoteIdLo != 0;
	}

	public final boolean isMine() {
		return owner == OBJECT_OWNER_LOCAL;
	}

	public final boolean isPendingDeletion() {
		return (flags & OBJFLAG_PENDING_DELETION) != 0;
	}
	public final boolean isPendingCreation() {
		return (flags & OBJFLAG_PENDING_CREATION) != 0;
	}
	public final boolean isModified() {
		return (flags & OBJFLAG_MODIFIED) != 0;
	}
	public final boolean isRemotelyDeleted() {
		return (flags & OBJFLAG_REMOTELY_DELETED) != 0;
	}
	public final boolean isPendingDownload() {
		return (flags & OBJFLAG_PENDING_DOWNLOAD) != 0;
	}

	public final boolean isDirty() {
		return (flags & OBJFLAG_MASK_DIRTY) != 0;
	}

	/**
	 * Default serialization version.
	 *
	 * @return smallest possible data version for this object type
	 */
	public int getDataVersion() {
		return 0;
	}

	/**
	 * Base cache key for this object type.
	 *
	 * @return base of things in cache
	 */
	public long getBaseCacheKey() { return 0; }

	/**
	 * Default cache key for the object type and the given data version.
	 *
	 * @return default cache key for this object type and data version combination
	 */
	public long getDefaultCacheKey(int dataVersion) { return 0; }

	@Override
	public boolean equals(Object other) {
		if (other == this) return true;
		if (!(other instanceof StoredObject)) return false;

		StoredObject that = (StoredObject) other;
		return this.parent == that.parent && this.owner == that.owner && this.id == that.id
			&& this.remoteIdHi == that.remoteIdHi && this.remoteIdLo == that.remoteIdLo
			&& this.flags == that.flags && MathUtil.equals(this.objectInsertionTime, that.objectInsertionTime)
			&& dataEquals((StoredObject)other);
	}

	protected abstract boolean dataEquals(StoredObject other);

	@Override
	public int hashCode() {
		// Uses id alone, so two versions of the same object land in the same hash bucket.
		return Objects.hashCode(id);
	}

	// Database fields

	/**
	 * Database data field name for insertion time of object
	 */
	public static final int DF_OBJECT_INSERTION_TIME = 110;


}
