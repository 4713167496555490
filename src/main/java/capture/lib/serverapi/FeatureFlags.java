package capture.lib.serverapi;

import com.google.common.collect.ImmutableMap;

import java.util.HashMap;

public class FeatureFlags {
    private final ImmutableMap flags;
    private final String flagsJson;

    /**
     * defaultFlags must not be null; putAll would throw on it.
     */
    public FeatureFlags(ImmutableMap defaultFlags, String flagsJson) {
        this.flagsJson = flagsJson;
        final ImmutableMap DEFAULT_ENABLED_FLAGS = ImmutableMap.of(
                "push_notification", 1
        );
        final ImmutableMap OVERRIDE_FLAGS = ImmutableMap.of(
                // Note for client devs: Add new feature flags here for temporarily
                // enabling or disabling a feature on client only (no backend change).
                // You can easily remove those overrides again by deleting them from this list.
        );
        // Later entries win: OVERRIDE_FLAGS over the given flags over DEFAULT_ENABLED_FLAGS.
        HashMap flagsWithDefaults = new HashMap();
        flagsWithDefaults.putAll(DEFAULT_ENABLED_FLAGS);
        flagsWithDefaults.putAll(defaultFlags);
        flagsWithDefaults.putAll(OVERRIDE_FLAGS);
        this.flags = ImmutableMap.copyOf(flagsWithDefaults);
    }

    /**
     * A flag counts as enabled only when present with a value above zero; values must be Integers
     * or the cast throws.
     */
    public boolean hasFeature(String key) {
        Integer flagVal = (Integer)this.flags.get(key);
        return flagVal != null && flagVal > 0;
    }

    /**
     * Returns the raw flag value as a version, or -1 when the flag is absent.
     */
    public int hasFeatureVersion(String key) {
        Integer flagVal = (Integer)this.flags.get(key);
        if (flagVal != null)
            return flagVal;
        return -1;
    }

}
