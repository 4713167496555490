/*
 * Thrown when an object id has no stored row, and keeps that id.
 */
package capture.lib.objectstore;

public class ObjectNotFoundException extends RuntimeException {

	public final long objectId;

	public ObjectNotFoundException(long objectId) {
		super("Object not found: " + objectId);

		this.objectId = objectId;
	}
}
