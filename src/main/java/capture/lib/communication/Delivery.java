/*
 * Ways a message can be delivered, each carrying its lowercase text identifier.
 */
package capture.lib.communication;

enum Delivery {
	IN_APP("in_app"),
	NOTIFICATION("notification");

	public final String method;

	Delivery(String method) {
		this.method = method;
	}
}
