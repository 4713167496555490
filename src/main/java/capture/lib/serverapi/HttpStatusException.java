package capture.lib.serverapi;

/**
 * Carries the HTTP status of an unexpected response; statusMessage is "" when none was given.
 */
public class HttpStatusException extends Exception {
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
