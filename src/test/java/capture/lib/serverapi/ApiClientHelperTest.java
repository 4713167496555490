/*
 * Checks how ApiClientHelper.verifyStatusCode turns an HTTP response into either the status code
 * or an exception, using an HttpURLConnection subclass that answers without any network. verify
 * builds a helper whose delegate counts unauthorized callbacks, runs the check with 200 and 201 as
 * accepted statuses, and returns whatever was thrown, or null when the status passed. The tests
 * then check which exception type a given URL, status and error body produce.
 */
package capture.lib.serverapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class ApiClientHelperTest {

    /** Answers with a fixed status and error body, without any network. */
    private static class FixedResponseConnection extends HttpURLConnection {
        private final int status;
        private final String body;

        FixedResponseConnection(String url, int status, String body) throws Exception {
            super(new URL(url));
            this.status = status;
            this.body = body;
        }

        @Override public int getResponseCode() { return status; }
        @Override public String getResponseMessage() { return "status " + status; }
        /**
         * Builds a new stream on every call, so repeated reads all see the full body.
         */
        @Override public InputStream getErrorStream() { return new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)); }
        @Override public void connect() {}
        @Override public void disconnect() {}
        @Override public boolean usingProxy() { return false; }
    }

    /**
     * Counts delegate callbacks within one test; JUnit creates a new instance per test method, so
     * it starts at 0 each time.
     */
    private int unauthorizedCalls;

    private Throwable verify(String url, int status, String body) throws Exception {
        // The two null arguments are passed as they stand; only the status check is exercised.
        ApiClientHelper helper = new ApiClientHelper(new ServiceInfo(), null, null);
        helper.setDelegate(() -> unauthorizedCalls++);
        try {
            // 200 and 201 are the accepted statuses; any other status is expected to throw.
            helper.verifyStatusCode(new FixedResponseConnection(url, status, body), 200, 201);
            return null;
        } catch (Exception e) {
            return e;
        }
    }

    @Test
    public void acceptedStatusPasses() throws Exception {
        ApiClientHelper helper = new ApiClientHelper(new ServiceInfo(), null, null);
        // An accepted status is returned unchanged: 201 in, 201 out.
        assertEquals(201, helper.verifyStatusCode(new FixedResponseConnection("https://a/st/4/jobs", 201, ""), 200, 201));
    }

    @Test
    public void badRequestBodiesMapToTheirExceptions() throws Exception {
        // Same files URL and status 400 each time, so the exception class is chosen from the error
        // body's text alone.
        assertTrue(verify("https://a/st/4/jobs/j/files", 400, "ChecksumMismatchError") instanceof ApiClient.BadChecksumException);
        assertTrue(verify("https://a/st/4/jobs/j/files", 400, "AlreadyQueuedError") instanceof ApiClient.AlreadyProcessingException);
        assertTrue(verify("https://a/st/4/jobs/j/files", 400, "Too many identical requests within the grace period")
                instanceof ApiClient.RateLimitedException);
    }

    @Test
    public void checksumWordOnAsyncUploadIsAPlainStatusError() throws Exception {
        // Although the body mentions a checksum, a 400 on an async_upload URL is expected to stay
        // a plain HttpStatusException carrying 400, so the body mapping depends on the URL as
        // well.
        Throwable thrown = verify("https://a/st/4/jobs/j/async_upload/abc", 400, "bad checksum parameter");
        assertTrue(thrown instanceof HttpStatusException);
        assertEquals(400, ((HttpStatusException) thrown).statusCode);
    }

    @Test
    public void unauthorizedAsksTheDelegateThenFails() throws Exception {
        Throwable thrown = verify("https://a/st/4/account_info", 401, "");
        // A 401 is expected to call the delegate exactly once and still throw with status 401.
        assertEquals(1, unauthorizedCalls);
        assertEquals(401, ((HttpStatusException) thrown).statusCode);
    }
}
