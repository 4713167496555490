package capture.lib.util.async;

/**
 * Takes a value and returns nothing.
 */
public interface Consumer<T> {
    void call(T value);

    /**
     * A consumer that does nothing.
     */
    static <T> Consumer<T> noop() {
        return value -> { };
    }

    /**
     * Returns a consumer that calls this one and then the next, with the same value.
     */
    default Consumer<T> then(Consumer<? super T> next) {
        // The next consumer runs only if this one returns normally; an exception from call skips
        // it.
        return value -> {
            call(value);
            next.call(value);
        };
    }
}
