/*
 * Reads values from an untyped map under per-type rules: a missing key returns the caller's
 * default, or null for the one-argument getString, and a present key with the wrong type throws
 * IllegalArgumentException. The number getters accept more than one boxed type, converting between
 * Integer and Long and widening to double. A key mapped to null reaches value.getClass() in the
 * error path and throws NullPointerException instead. The constructor keeps the given map itself,
 * and equality and hashing delegate to it.
 */
package capture.lib.util;

import java.util.Map;

// Wraps a map and provides typed accessors for its values
public class MapWrapper {
    private final Map backing;

    public MapWrapper(Map map) {
        backing = map;
    }

    /**
     * False both for a missing key and for a value that is not a String, null included.
     */
    public boolean containsKeyForString(String name) {
        return backing.containsKey(name) && backing.get(name) instanceof String;
    }

    public String getString(String name, String defaultValue) {
        if (!backing.containsKey(name))
            return defaultValue;

        Object value = backing.get(name);
        if (!(value instanceof String)) {
            throw new IllegalArgumentException("Value for key " + name + " is not of" +
                    " the correct type.\nExpected a String, but got " + value.getClass().getSimpleName());
        }

        return (String)value;
    }

    /**
     * Unlike the two-argument form, a missing key yields null.
     */
    public String getString(String name) {
        if (!backing.containsKey(name))
            return null;

        Object value = backing.get(name);
        if (!(value instanceof String)) {
            String err = "Value for key " + name + " is not of" +
                    " the correct type.\nExpected a String, but got " + value.getClass().getSimpleName();
            throw new IllegalArgumentException(err);
        }

        return (String)value;
    }

    /**
     * Boxed so that getInt's int default can pass through; the caller unboxes the result again.
     */
    private Integer getInteger(String name, Integer defaultValue) {
        if (!backing.containsKey(name))
            return defaultValue;

        Object value = backing.get(name);
        return getInt(value);
    }

    private int getInt(Object value) {
        if (value instanceof Integer) {
            return (Integer)value;
        }
        if (value instanceof Long) {
            // Narrowing keeps the low 32 bits, so 4294967297L becomes 1.
            return ((Long)value).intValue();
        }
        throw new IllegalArgumentException("Expected an Integer, but got " + value.getClass().getSimpleName());
    }

    public int getInt(String name, int defaultValue) {
        return getInteger(name, defaultValue);
    }

    private long getLong(Object value) {
        if (value instanceof Long) {
            return (Long)value;
        }
        if (value instanceof Integer) {
            // An Integer widens to long exactly.
            return ((Integer)value).intValue();
        }
        throw new IllegalArgumentException("Expected a Long, but got " + value.getClass().getSimpleName());
    }

    public long getLong(String name, long defaultValue) {
        if (!backing.containsKey(name))
            return defaultValue;

        Object value = backing.get(name);
        return getLong(value);
    }

    /**
     * Float widens exactly, but a Long beyond 2^53 may round when converted to double.
     */
    private double getDouble(Object value) {
        if (value instanceof Double) {
            return (Double)value;
        }
        if (value instanceof Float) {
            return ((Float)value).floatValue();
        }
        if (value instanceof Long) {
            return ((Long)value).longValue();
        }
        if (value instanceof Integer) {
            return ((Integer)value).intValue();
        }
        throw new IllegalArgumentException("Expected a Double, but got " + value.getClass().getSimpleName());
    }

    public double getDouble(String name, double defaultValue) {
        if (!backing.containsKey(name))
            return defaultValue;

        Object value = backing.get(name);
        return getDouble(value);
    }

    /**
     * Only a Boolean is accepted; a string such as "true" throws.
     */
    public boolean getBoolean(String name, boolean defaultValue) {
        if (!backing.containsKey(name))
            return defaultValue;

        Object value = backing.get(name);
        if (!(value instanceof Boolean)) {
            throw new IllegalArgumentException("Value for key " + name + " is not of" +
                    " the correct type.\nExpected a Boolean, but got " + value.getClass().getSimpleName());
        }

        return (Boolean)value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Requires exactly the same class, so a subclass instance never equals a plain MapWrapper.
        if (o == null || getClass() != o.getClass()) return false;

        MapWrapper that = (MapWrapper)o;
        return backing.equals(that.backing);
    }

    @Override
    public int hashCode() {
        return backing.hashCode();
    }
}
