/*
 * Thrown when two stored objects share a remote id, and carries both of them.
 */
package capture.lib.objectstore;

public class RemoteIdConflictException extends RuntimeException {
	public final StoredObject oldObject, newObject;

	public RemoteIdConflictException(StoredObject oldObject, StoredObject newObject) {
		super(formatMessage(oldObject, newObject));

		this.oldObject = oldObject;
		this.newObject = newObject;
	}

	/**
	 * Runs inside the super call, before the fields are set. A null object therefore makes the
	 * constructor throw NullPointerException.
	 */
	private static String formatMessage(StoredObject oldObject, StoredObject newObject) {
		if (oldObject == null) throw new NullPointerException("oldObject is null");
		if (newObject == null) throw new NullPointerException("newObject is null");

		return "Remote id conflict: id: " + oldObject.getId() + " remoteId: " + oldObject.getRemoteId()
			+ " id: " + newObject.getId() + " remoteId: " + newObject.getRemoteId();
	}
}
