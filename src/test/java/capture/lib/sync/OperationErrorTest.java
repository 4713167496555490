/*
 * Checks how OperationError.errorFromThrowable maps exceptions to error codes: HTTP 413 to its own
 * code and other statuses to unknown, ExecutionExceptions by their cause, and
 * FileNotFoundException by whether its message is a URL or a local path.
 */
package capture.lib.sync;

import static org.junit.Assert.assertEquals;

import capture.lib.serverapi.ApiClient;
import capture.lib.serverapi.HttpStatusException;

import org.junit.Test;

import java.io.FileNotFoundException;
import java.net.SocketTimeoutException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

public class OperationErrorTest {

    @Test
    public void httpStatusesAreOutOfSpaceOrUnknown() {
        // Only 413 has its own code here; 500 falls back to ERROR_UNKNOWN.
        assertEquals(OperationError.ERROR_HTTP_413, OperationError.errorFromThrowable(new HttpStatusException(413, "too large")));
        assertEquals(OperationError.ERROR_UNKNOWN, OperationError.errorFromThrowable(new HttpStatusException(500, "oops")));
    }

    @Test
    public void wrappedCausesAreClassifiedByTheCause() {
        // A cancellation wrapped in an ExecutionException counts as no error, while a wrapped
        // socket timeout counts as a network failure.
        assertEquals(OperationError.ERROR_NONE,
                OperationError.errorFromThrowable(new ExecutionException(new CancellationException())));
        assertEquals(OperationError.ERROR_NETWORK_FAILURE,
                OperationError.errorFromThrowable(new ExecutionException(new SocketTimeoutException())));
        assertEquals(8, OperationError.errorFromThrowable(new ApiClient.RateLimitedException()));
        assertEquals(OperationError.ERROR_IGNORABLE,
                OperationError.errorFromThrowable(new IgnorableSyncException("skip", false)));
    }

    @Test
    public void missingUrlIsUnknownButMissingLocalFileIsFileNotFound() {
        // The same exception class maps differently by message: an https URL gives ERROR_UNKNOWN,
        // a filesystem path ERROR_FILE_NOT_FOUND.
        assertEquals(OperationError.ERROR_UNKNOWN,
                OperationError.errorFromThrowable(new FileNotFoundException("https://a/st/4/jobs/j/files_by_id/f")));
        assertEquals(OperationError.ERROR_FILE_NOT_FOUND,
                OperationError.errorFromThrowable(new FileNotFoundException("/sdcard/DCIM/a.jpg")));
    }
}
