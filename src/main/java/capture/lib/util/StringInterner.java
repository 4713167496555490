package capture.lib.util;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Shares one instance among equal strings, so many objects holding the same text keep one copy.
 */
public final class StringInterner {
    private static final ConcurrentHashMap<String, String> strings = new ConcurrentHashMap<>();

    private StringInterner() {
    }

    public static String intern(String value) {
        if (value == null) {
            return null;
        }
        // The first copy stored is the one kept, and entries are never removed, so the map grows
        // with every distinct string.
        String existing = strings.putIfAbsent(value, value);
        return existing != null ? existing : value;
    }
}
