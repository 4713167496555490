package capture.lib.util;

import java.util.ArrayDeque;

/**
 * Stack holding at most maxSize items; pushing onto a full stack drops the oldest item.
 */
public class SizedStack<T> {
    private final ArrayDeque<T> items = new ArrayDeque<>();
    private final int maxSize;

    public SizedStack(int maxSize) {
        this.maxSize = maxSize;
    }

    public void push(T item) {
        // A size of 0 or less keeps nothing.
        if (maxSize <= 0) {
            return;
        }
        // Newest at the head, oldest at the tail; e.g. with max 3, pushing a, b, c, d leaves d, c,
        // b.
        if (items.size() == maxSize) {
            items.removeLast();
        }
        items.addFirst(item);
    }

    /**
     * Takes the newest item; throws NoSuchElementException when empty.
     */
    public T pop() {
        return items.removeFirst();
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }
}
