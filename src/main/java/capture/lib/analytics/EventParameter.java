/*
 * Defines typed keys for analytics event parameters, built only through the s, b and i factories,
 * each of which tags a type code and stores the name sent with the event. Equality covers the
 * type, the name and the default value. The hash uses only the type and the name, which stays
 * consistent because equal keys share both.
 */
package capture.lib.analytics;

import java.util.Objects;

public final class EventParameter<T> {
    private final int type;
    final String name;
    private final Object defaultValue;

    private EventParameter(String name, Object defaultValue, int type) {
        this.name = name;
        this.defaultValue = defaultValue;
        this.type = type;
    }

    // Type codes: 1 = string, 2 = boolean, 3 = integer (stored as long)
    static EventParameter<String> s(String name, String defaultValue) {
        return new EventParameter<>(name, defaultValue, 1);
    }

    static EventParameter<Boolean> b(String name, boolean defaultValue) {
        return new EventParameter<>(name, defaultValue, 2);
    }

    static EventParameter<Long> i(String name, int defaultValue) {
        // The int default is widened and boxed, so i("count", 3) stores a Long 3.
        return new EventParameter<>(name, (long) defaultValue, 3);
    }

    @Override
    public int hashCode() {
        return Objects.hash(EventParameter.class, type, name);
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof EventParameter)) {
            return false;
        }
        if (other == this) {
            return true;
        }
        EventParameter otherParam = (EventParameter) other;
        return type == otherParam.type
                && Objects.equals(defaultValue, otherParam.defaultValue)
                && name.equals(otherParam.name);
    }
}
