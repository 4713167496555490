package capture.lib.platform;

import java.util.HashSet;
import java.util.Set;

/**
 * Static helpers only; abstract so it is not instantiated.
 */
public abstract class AppSettingsUtil {

    /** Adds a value to the string set stored under the key, if it is not already present. */
    public static void addToSet(AppSettingsService appSettings, String key, String value) {
        // The set read here is written back as is, so it may be the stored instance; with no
        // entry, a fresh HashSet is used.
        Set<String> values = appSettings.getSettings().getStringSet(key, null);
        // Returns early so no edit is applied when the value is already present.
        if( values != null && values.contains(value) ) return;
        if( values == null ) values = new HashSet<>();
        values.add(value);
        appSettings.edit().setStringSet(key, values).apply();
    }

}
