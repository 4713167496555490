package capture.lib.util;

/**
 * Converts loosely typed values (from JSON or settings: Boolean, Number, String or null) to the
 * wanted type; a value that cannot be converted gives the default.
 */
public final class SafeTypeConverter {
    private SafeTypeConverter() {
    }

    /**
     * The value if it is of the default's type (or null), else the default.
     */
    public static Object defaultIfTypeMismatch(Object value, Object defaultValue) {
        // A null default accepts any value. The type check is by exact class, so an Integer value
        // with a Long default gives the default.
        if (value == null || defaultValue == null || defaultValue.getClass().isInstance(value)) {
            return value != null ? value : defaultValue;
        }
        return defaultValue;
    }

    public static boolean toBoolean(Object value) {
        return toBoolean(value, false);
    }

    /**
     * Booleans as they are, numbers true when not zero, strings "true"/"false" (any case) or
     * numbers.
     */
    public static boolean toBoolean(Object value, boolean defaultValue) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        } else if (value instanceof Number) {
            return ((Number) value).doubleValue() != 0;
        } else if (value instanceof String) {
            String s = ((String) value).trim();
            if (s.equalsIgnoreCase("true")) {
                return true;
            } else if (s.equalsIgnoreCase("false")) {
                return false;
            }
            Double number = parseDouble(s);
            // e.g. "0.0" gives false, "2" gives true, and "yes" gives the default.
            return number != null ? number != 0 : defaultValue;
        }
        return defaultValue;
    }

    public static int toInt(Object value) {
        return toInt(value, 0);
    }

    public static int toInt(Object value, int defaultValue) {
        Number number = toNumber(value);
        // Fractions are cut toward zero, e.g. "3.7" gives 3.
        return number != null ? number.intValue() : defaultValue;
    }

    public static long toLong(Object value) {
        return toLong(value, 0L);
    }

    public static long toLong(Object value, long defaultValue) {
        // Parsed as a long first to keep digits a double would lose above 2^53, e.g.
        // "9007199254740993".
        if (value instanceof String) {
            try {
                return Long.parseLong(((String) value).trim());
            } catch (NumberFormatException e) {
                // not a whole number: parsed as a double below
            }
        }
        Number number = toNumber(value);
        // Fallback for text like "1.9", which gives 1.
        return number != null ? number.longValue() : defaultValue;
    }

    public static float toFloat(Object value, float defaultValue) {
        Number number = toNumber(value);
        return number != null ? number.floatValue() : defaultValue;
    }

    public static double toDouble(Object value) {
        return toDouble(value, 0.0);
    }

    public static double toDouble(Object value, double defaultValue) {
        Number number = toNumber(value);
        return number != null ? number.doubleValue() : defaultValue;
    }

    private static Number toNumber(Object value) {
        if (value instanceof Number) {
            return (Number) value;
        } else if (value instanceof Boolean) {
            // true is 1, false is 0.
            return (Boolean) value ? 1 : 0;
        } else if (value instanceof String) {
            // Leading and trailing spaces are ignored.
            return parseDouble(((String) value).trim());
        }
        return null;
    }

    private static Double parseDouble(String s) {
        try {
            return Double.parseDouble(s);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
