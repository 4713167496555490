package capture.lib.util.async;

/**
 * Maps a value of type A to a value of type B; may throw.
 */
public interface Function<A, B> {
    /**
     * May throw checked exceptions, unlike java.util.function.Function.
     */
    B call(A value) throws Exception;
}
