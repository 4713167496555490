package capture.lib.json;

/**
 * JSON that is well-formed but not of the shape the reader expects (wrong token, early end).
 */
public class JsonParseException extends Exception {
    public JsonParseException(String message) {
        super(message);
    }
}
