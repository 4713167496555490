package capture.lib.util;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Runs work for each item of a list on the common fork-join pool.
 */
public final class ParallelUtil {
    private ParallelUtil() {
    }

    /**
     * Maps each item; the results are in the order of the items.
     */
    public static <A, B> List<B> parallelMap(List<A> items, Function<? super A, ? extends B> function) {
        // The function may run on several threads at once; an empty list gives an empty list.
        return items.parallelStream().map(function).collect(Collectors.toList());
    }

    public static <A> void parallelForEach(List<A> items, Consumer<? super A> consumer) {
        // No order is kept and the consumer may run on several threads at once; the call returns
        // once all items are done.
        items.parallelStream().forEach(consumer);
    }
}
