package capture.lib.util;

/**
 * Told the result of an operation once it has finished.
 */
public interface OnResultListener<T> {
    void onResult(T value);
}
