package capture.lib.serverapi;

/**
 * Carries the HTTP status of an unexpected response; statusMessage is "" when none was given.
 * Unchecked: ApiClientHelper throws it past methods that don't declare it, and callers catch it
 * where they expect it.
 */
public class HttpStatusException extends RuntimeException {
    public final int statusCode;
    public final String statusMessage;

    public HttpStatusException(int statusCode) {
        super("status " + statusCode);
        this.statusCode = statusCode;
        this.statusMessage = "";
    }

    public HttpStatusException(int statusCode, String statusMessage) {
        super("status " + statusCode + ". message: " + statusMessage);
        this.statusCode = statusCode;
        this.statusMessage = statusMessage;
    }
}
