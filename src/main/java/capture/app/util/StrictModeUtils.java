/*
 * Two static methods with empty bodies; calling either changes nothing.
 */
package capture.app.util;

public class StrictModeUtils {

    public static void ensureStrictModeDisabled() {}

    public static void ensureStrictModeEnabled() {}
}
