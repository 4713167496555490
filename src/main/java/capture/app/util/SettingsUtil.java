/*
 * Reads on/off values from the system settings table and falls back to a caller-given default.
 */
package capture.app.util;

import android.content.Context;
import android.provider.Settings;

import capture.lib.logger.Logger;

public class SettingsUtil {

    public static boolean isSettingEnabled(Context context, String name, boolean def) {
        if(context != null) {
            try {
                // Only a stored 1 counts as enabled; a missing setting throws, is logged, and
                // yields def.
                return Settings.System.getInt(context.getContentResolver(), name) == 1;
            } catch(Exception e) {
                Logger.exception(e, "Failed to get read setting \"" + name + "\"!");
            }
        }
        return def;
    }

    public static boolean isAutoRotateEnabled(Context context) {
        return isSettingEnabled(context, Settings.System.ACCELEROMETER_ROTATION, false);
    }
}
