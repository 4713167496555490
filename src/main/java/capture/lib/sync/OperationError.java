/*
 * Maps sync failures to integer error codes and codes to readable labels. errorFromThrowable
 * unwraps a throwable to its main cause, logs it, and picks a code by testing exception types in a
 * fixed order. HTTP status errors go through errorFromHttpStatusCode, where only 413 is told
 * apart. getErrorLabel turns a code back into a label for display or logging.
 */
package capture.lib.sync;

import capture.lib.AssetStore;
import capture.lib.logger.Logger;
import capture.lib.objectstore.RemoteIdConflictException;
import capture.lib.serverapi.ApiClient;
import capture.lib.serverapi.HttpStatusException;
import capture.lib.util.ExceptionUtil;

import java.io.FileNotFoundException;
import java.util.concurrent.CancellationException;

/**
 * Declared abstract and holding only static members, so it is used without creating instances.
 */
public abstract class OperationError {

	public static final int ERROR_NONE = 0;
	public static final int ERROR_UNKNOWN = 1;
	public static final int ERROR_NETWORK_FAILURE = 2;
	public static final int ERROR_FILE_NOT_FOUND = 3;
	public static final int ERROR_PERMISSION = 4;
	public static final int ERROR_DATA_UNAVAILABLE = 5;
	public static final int ERROR_BAD_CHECKSUM = 6;
	public static final int ERROR_SIZE_CHANGED = 7;
	/**
	 * Its value is the HTTP status itself, so 413 keeps the same number as an error code.
	 */
	public static final int ERROR_HTTP_413 = 413;
	public static final int ERROR_ALREADY_PROCESSING = 10;
	public static final int ERROR_IGNORABLE = 11;
	/**
	 * A cancelled operation counts as no error, as errorFromThrowable reports cancellation.
	 */
	public static final int CANCELED = ERROR_NONE;

	/**
	 * Codes without a case, such as ERROR_ALREADY_PROCESSING (10), ERROR_IGNORABLE (11) or the 8
	 * returned for rate limiting, fall to the default label.
	 */
	public static String getErrorLabel(int errorCode) {
		switch (errorCode) {
			case ERROR_UNKNOWN:
				return "Error_Unknown";
			case ERROR_NETWORK_FAILURE:
				return "Error_Network_Failure";
			case ERROR_FILE_NOT_FOUND:
				return "Error_File_Not_Found";
			case ERROR_PERMISSION:
				return "Error_Permission";
			case ERROR_DATA_UNAVAILABLE:
				return "Error_Data_Unavailable";
			case ERROR_BAD_CHECKSUM:
				return "Error_Bad_Checksum";
			case ERROR_SIZE_CHANGED:
				return "Error_Size_Changed";
			case ERROR_NONE:
				return "Error_None";
			case ERROR_HTTP_413:
				return "Error_Out_Of_Space";
			default:
				return "Error_Http";
		}
	}

	public static int errorFromHttpStatusCode(int statusCode) {
		// Every status other than 413 collapses to ERROR_UNKNOWN; for example, 500 and 404 both
		// return 1.
		switch (statusCode) {
			case 413:
				return ERROR_HTTP_413;
			default:
				return ERROR_UNKNOWN;
		}
	}

	/**
	 * Tries to determine a best-guess error constant for an operation that failed with the given {@link Throwable}.
	 */
	static int errorFromThrowable(Throwable t) {
		// The type tests run on the cause returned by the utility, not on t itself, so a wrapping
		// exception is classified by what it wraps.
		Throwable cause = ExceptionUtil.unwrapThrowableMainCause(t);
		if (cause instanceof CancellationException) {
			Logger.info("sync operation canceled");
			return ERROR_NONE;
		} else if (cause instanceof ApiClient.BadChecksumException) {
			Logger.error("Bad checksum: " + cause.getMessage());
			return ERROR_BAD_CHECKSUM;
		} else if (cause instanceof ApiClient.SizeChangedException) {
			Logger.error("Size changed: " + cause.getMessage());
			return ERROR_SIZE_CHANGED;
		} else if (cause instanceof ApiClient.AlreadyProcessingException) {
			Logger.error("Already processing file: " + cause.getMessage());
			return ERROR_ALREADY_PROCESSING;
		} else if (cause instanceof ApiClient.RateLimitedException) {
			Logger.error("Rate limited by backend");
			return 8;
		} else if (cause instanceof HttpStatusException) {
			Logger.error("HTTP status error while performing sync operation: " + cause.getMessage());
			return errorFromHttpStatusCode(((HttpStatusException) cause).statusCode);
		} else if (ExceptionUtil.isIntermittentNetworkFailure(cause)) {
			Logger.error(cause.getClass().getName() + " while performing sync operation: " + cause.getMessage());
			return ERROR_NETWORK_FAILURE;
		} else if (cause instanceof FileNotFoundException) {
			String msg = cause.getMessage();
			// A message beginning with "http", such as one starting "https:", gives ERROR_UNKNOWN;
			// any other message, or a null message, gives ERROR_FILE_NOT_FOUND.
			if (msg != null && msg.startsWith("http")) {
				Logger.error("File not found: " + msg);
				return ERROR_UNKNOWN;
			} else {
				Logger.error("File not found while performing sync operation: " + msg);
				return ERROR_FILE_NOT_FOUND;
			}
		} else if (cause instanceof AssetStore.AssetPermissionException) {
			Logger.error("Missing permissions to read asset id: " + cause.getMessage());
			return ERROR_PERMISSION;
		} else if (cause instanceof AssetStore.AssetDataUnavailableException) {
			Logger.error("Asset data unavailable: " + cause.getMessage());
			return ERROR_DATA_UNAVAILABLE;
		} else if (cause instanceof RemoteIdConflictException) {
			Logger.exception(cause, "Sync failed with remote id conflict: " + cause.getMessage());
			return ERROR_UNKNOWN;
		} else if (cause instanceof IgnorableSyncException) {
			// Nothing is logged here; whether the exception is logged is left to its own maybeLog.
			return ERROR_IGNORABLE;
		} else if (cause instanceof InterruptedException) {
			Logger.error("InterruptedException while performing sync operation");
			return ERROR_UNKNOWN;
		} else if (cause instanceof OutOfMemoryError) {
			Logger.error("Out of memory while performing sync operation: " + cause.getMessage());
			return ERROR_UNKNOWN;
		} else {
			Logger.exception(cause, "Unexpected error while performing sync operation");
			return ERROR_UNKNOWN;
		}
	}

}
