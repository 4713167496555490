package capture.lib.util;

import java.util.HashMap;

/**
 * It creates the missing value on-demand.
 *
 */
public class DefaultHashMap<K, V> extends HashMap<K, V> {
    private final Factory<V> factory;

    /**
     * Creates the default hash-map.
     * @param factory Creates the object on demand.
     */
    public DefaultHashMap(Factory<V> factory) {
        this.factory = factory;
    }

    /**
     * Gets or creates the missing maybeValue on-demand.
     * @param key The key in the map to get or create.
     * @return Returns the existing or created maybeValue.
     */
    public V getOrCreate(K key) {
        // A key stored with a null value counts as present and returns null without calling the
        // factory.
        if (containsKey(key)) {
            return get(key);
        } else {
            // The factory runs once per missing key; the map is not synchronized.
            V value = factory.create();
            put(key, value);
            return value;
        }
    }

    /**
     * Implement this to create the maybeValue when it does not exist in the map.
     */
    public interface Factory<V> {
        /**
         * Creates a missing maybeValue.
         * @return The created maybeValue.
         */
        V create();
    }
}
