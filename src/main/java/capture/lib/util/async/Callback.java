package capture.lib.util.async;

/**
 * Receives the outcome of an AsyncResult: the value and a null error, or a null value and the
 * error.
 */
public interface Callback<T> {
    /**
     * Exactly one of the two describes the outcome; the other is null.
     */
    void invoke(T value, Throwable error);
}
