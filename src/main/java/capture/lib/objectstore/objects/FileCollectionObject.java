/*
 * Keeps the last synced serial and last synced user serial of a file collection as a StoredObject,
 * with -1 meaning the serial is not yet known. The static helpers build new instances from a
 * Builder but do not insert them into any store, so callers must do that themselves.
 */
package capture.lib.objectstore.objects;

import capture.lib.objectstore.StoredObject;
import capture.lib.util.serialize.Serializer;
import capture.lib.util.serialize.Unserializer;

import java.util.UUID;

public class FileCollectionObject extends StoredObject {
	public final long lastSyncedSerial;	
	public final long lastSyncedUserSerial;	

	public FileCollectionObject(Builder b)
	{
		super(b);
		this.lastSyncedSerial = b.lastSyncedSerial;
		this.lastSyncedUserSerial = b.lastSyncedUserSerial;
	}
	
	@Override
	public void serializeData(Serializer s) {
		super.serializeData(s);
		// Tags 127 and 126 must match the keys read in unserializeData.
		s.putLong(127, this.lastSyncedSerial);
		s.putLong(126, this.lastSyncedUserSerial);
	}
	
	@Override
	protected boolean dataEquals(StoredObject obj) {
		if (!(obj instanceof FileCollectionObject)) return false;
		
		FileCollectionObject o = (FileCollectionObject) obj;
		return lastSyncedSerial == o.lastSyncedSerial && lastSyncedUserSerial == o.lastSyncedUserSerial;
	}
	
	/**
	 * Fixed id 2L under parent 1L; DeviceFolderObject uses 2L as its parent. Both serials start at
	 * the Builder's -1.
	 */
	public static FileCollectionObject createDefaultFileCollectionObject()
	{
		Builder b = new Builder();	
		b.parent = 1L;	
		b.id = 2L;
		return new FileCollectionObject(b);
	}

	public static FileCollectionObject setRemoteId(FileCollectionObject obj, UUID remoteId)
	{
		Builder b = new Builder();
		// Copies obj so that only the remote id changes.
		b.reset(obj);
		b.setRemoteId(remoteId);
		return new FileCollectionObject(b);
	}

    @Override
	public int getObjectType() 
	{
		return 2;
	}


	public static class Builder extends StoredObject.Builder 
	{
		public long lastSyncedSerial = -1;
		public long lastSyncedUserSerial = -1;

		@Override
		public StoredObject createObject() {
			return new FileCollectionObject(this);
		}

		@Override
		public void reset(StoredObject obj) {
			super.reset(obj);
			FileCollectionObject c = (FileCollectionObject) obj;
			lastSyncedSerial = c.lastSyncedSerial;
			lastSyncedUserSerial = c.lastSyncedUserSerial;
		}
		
		
		@Override
		protected void doEnsureValid() {
		}

		@Override
		public void unserializeData(Unserializer s, int version) {
			super.unserializeData(s, version);
			lastSyncedSerial = s.getLong(127, -1); // sync serial is unknown
			lastSyncedUserSerial = s.getLong(126, -1); // user serial is unknown
		}
	}

}
