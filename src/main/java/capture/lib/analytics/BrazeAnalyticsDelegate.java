package capture.lib.analytics;

import java.util.Map;

public interface BrazeAnalyticsDelegate {
    /** Performs any Braze SDK initialization necessary. */
    void initSdk();

    /**
     * True once the SDK is ready for calls; the tracker caches events until then.
     */
    boolean hasStarted();

    /**
     * Identifies this user to the Braze SDK.
     *
     * @param id The user id
     */
    void setAnalyticsId(String id);

    /**
     * Sets user attributes for the current user.
     */
    void setAnalyticsUserAttributes(Map<String, Object> attr);

    /**
     * Tracks a custom event with the given name and parameters.
     */
    void trackEvent(String event, Map<String, Object> eventParams);

    /** Called when the current user logs out. */
    void onLogout();
}
