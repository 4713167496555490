/*
 * A runtime exception that errorFromThrowable maps to ERROR_IGNORABLE; maybeLog writes its message
 * at info level only when shouldLog is set.
 */
package capture.lib.sync;

import capture.lib.logger.Logger;

public class IgnorableSyncException extends RuntimeException {

	private final boolean shouldLog;

	public IgnorableSyncException(String message, boolean shouldLog) {
		super(message);
		this.shouldLog = shouldLog;
	}

	public void maybeLog() {
		if (!shouldLog)
			return;

		Logger.info("IgnorableSyncException: " + getMessage());
	}

}
