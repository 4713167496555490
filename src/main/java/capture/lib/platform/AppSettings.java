/*
 * Defines a read-only view of keyed app settings whose typed getters each take a fallback value,
 * plus a nested Editor for writing. EMPTY is a ready instance that holds no keys: containsKey is
 * always false, every getter hands back the caller's default, and asMap returns an empty immutable
 * map. Writes go through an Editor whose setters return the editor itself, so calls chain until
 * commit or apply ends them.
 */
package capture.lib.platform;

import com.google.common.collect.ImmutableMap;

import java.util.Map;
import java.util.Set;

public interface AppSettings {
    /**
     * Has no fields, so one shared instance serves every caller and its answers never change.
     */
    AppSettings EMPTY = new AppSettings() {

        @Override
        public boolean containsKey(String key) {
            return false;
        }

        @Override
        public String getString(String key, String defaultValue) {
            return defaultValue;
        }

        @Override
        public Set getStringSet(String key, Set defaultValue) {
            return defaultValue;
        }

        @Override
        public Map getMap(String key, Map defaultValue) {
            return defaultValue;
        }

        @Override
        public boolean getBoolean(String key, boolean defaultValue) {
            return defaultValue;
        }

        @Override
        public int getInt(String key, int defaultValue) {
            return defaultValue;
        }

        @Override
        public long getLong(String key, long defaultValue) {
            return defaultValue;
        }

        @Override
        public double getDouble(String key, double defaultValue) {
            return defaultValue;
        }

        @Override
        public Map asMap() {
            // ImmutableMap.of() gives an empty map that throws on any attempt to add entries.
            return ImmutableMap.of();
        }

    };

    /**
     * Each setter, remove and clear return the same Editor type so changes can be chained; commit
     * and apply return nothing and so end a chain.
     */
    interface Editor {
        Editor setString(String key, String value);

        Editor setStringSet(String key, Set<String> value);

        Editor remove(String key);

        Editor setBoolean(String key, boolean value);

        Editor setInt(String key, int value);

        Editor setLong(String key, long value);

        Editor setDouble(String key, double value);

        Editor clear();

        void commit();

        void apply();

        Editor setMap(String key, Map<String, Object> value);
    }

    /**
     * Tells an absent key apart from one stored with a value equal to the default, which the
     * getters alone cannot do.
     */
    boolean containsKey(String key);

    Map asMap();

    String getString(String key, String defaultValue);

    Set<String> getStringSet(String key, Set<String> defaultValue);

    Map<String, Object> getMap(String key, Map<String, Object> defaultValue);

    boolean getBoolean(String key, boolean defaultValue);

    int getInt(String key, int defaultValue);

    long getLong(String key, long defaultValue);

    double getDouble(String key, double defaultValue);
}
