package capture.lib.util;

import capture.lib.CaptureStrings;
import capture.lib.DisplayableException;
import capture.lib.util.async.MultiException;

import java.io.EOFException;
import java.io.IOException;
import java.net.ConnectException;
import java.net.ProtocolException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.concurrent.ExecutionException;

import javax.net.ssl.SSLException;

/**
 * Things to help us when dealing with Exceptions.
 */
public abstract class ExceptionUtil {

	/**
	 * Determines if this exception was a connectivity or other intermittent error.
	 * Also unwraps the cause exceptions for ExecutionException.
	 * @param throwable Exception that has been generated in a try catch block.
	 * @return true if this appears to be a generic network issue.
	 */
	public static boolean isIntermittentNetworkFailure(Throwable throwable) {
		// unwrap execution exceptions which hide the real exceptions
		throwable = unwrapThrowableMainCause(throwable);

		// Unwrapping first means an ExecutionException wrapping, e.g., a SocketTimeoutException
		// counts as a network failure.
		if (throwable instanceof ConnectException ||
			throwable instanceof UnknownHostException ||
			throwable instanceof SSLException ||
			throwable instanceof SocketTimeoutException ||
			throwable instanceof SocketException ||
			throwable instanceof ProtocolException) {
			return true;
		}
		if (throwable instanceof IOException) {
			final Throwable cause = throwable.getCause();
			final String message = throwable.getMessage();
			// Matched by class name, so this works without that class on the classpath.
			if (cause != null && cause.getClass().getName().equals("com.google.j2objc.net.NSErrorException")) {
				return true;
			}
			// Only an EOFException thrown from inside the okhttp HttpEngine counts; other
			// end-of-stream errors do not.
			if (throwable instanceof EOFException) {
				// an end of stream raised from inside the okhttp engine
				for (StackTraceElement stackTraceElement : throwable.getStackTrace()) {
					if (stackTraceElement.getClassName().equals("com.android.okhttp.internal.http.HttpEngine")) {
						return true;
					}
				}
			}
			// Message prefixes catch okhttp end-of-stream errors that arrive as plain
			// IOExceptions.
			if (message != null &&
				(message.startsWith("unexpected end of stream on Connection") ||
				message.startsWith("unexpected end of stream on com.android.okhttp"))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Generates a displayable title for a dialog based on the exception.
	 * @param throwable Exception to show in a dialog.
	 * @return An appropriate title for a dialog when displaying the exception.
	 */
	public static String getErrorTitle(Throwable throwable) {
		if (ExceptionUtil.isIntermittentNetworkFailure(throwable)) {
			return CaptureStrings.getString("Error_Connection");
		}
		else {
			return CaptureStrings.getString("Error_Unexpected");
		}
	}

	/**
	 * Generates a displayable error message based on the exception.
	 * @param throwable Exception to show in a dialog.
	 * @return The error message to display.
	 */
	public static String getErrorMessage(Throwable throwable) {
		if (throwable instanceof DisplayableException) {
			return ((DisplayableException)throwable).getDisplayMessage();
		}
		// May return null when the exception has no message.
		return throwable.getMessage();
	}

	/**
	 * Generates a displayable maybeValue that we will show to the user by the error code and server message.
	 * @param errorCode The error code reported by the server.
	 * @param errorMessage The error message reported by the server.
	 * @return The maybeValue to display to the user to represent errors.
	 */
	public static String getUserErrorMessage(long errorCode, String errorMessage) {
		String result;
		// Zero or negative codes are omitted; with code 5 and message "x" the result is "Error
		// code: 5. x", with code 0 it is " x" with a leading space.
		if (errorCode > 0) {
			result = "Error code: " + errorCode + ".";
		} else {
			result = "";
		}
		if (errorMessage != null) {
			result = result + " " + errorMessage;
		}
		return result;
	}

	/**
	 * Get main cause exception if the exception was a execution/multiple exception.
	 * @param throwable Exception that was thrown during some operation.
	 * @return Returns the main exception that caused the issue, perhaps.
	 */
	public static Throwable unwrapThrowableMainCause(Throwable throwable) {
		// Stops at a wrapper with no cause, returning the wrapper itself rather than null.
		while ((throwable instanceof ExecutionException || throwable instanceof MultiException) &&
			   throwable.getCause() != null) {
			throwable = throwable.getCause();
		}
		return throwable;
	}
}
