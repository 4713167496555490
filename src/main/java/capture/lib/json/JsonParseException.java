package capture.lib.json;

/**
 * JSON that is well-formed but not of the shape the reader expects (wrong token, early end).
 * Unchecked: ApiClientHelper rethrows parse failures undeclared, and its callers catch this.
 */
public class JsonParseException extends RuntimeException {
    /**
     * Takes a message only; no cause is chained.
     */
    public JsonParseException(String message) {
        super(message);
    }
}
