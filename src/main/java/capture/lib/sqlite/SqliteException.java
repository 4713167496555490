package capture.lib.sqlite;

/**
 * An exception thrown from sqlite.
 */
public class SqliteException extends RuntimeException {
    /** Error code reported by sqlite. */
    public final int code;
    /** Error message reported by sqlite. */
    public final String message;

    public SqliteException(int code, String message) {
        super(message);
        this.code = code;
        // Kept as a field so callers can read the message directly, alongside getMessage() from
        // the superclass.
        this.message = message;
    }
}
