/*
 * Platform-side hooks that the shared analytics service calls to start the SDK and forward state,
 * identity, user attributes and events. ObjectiveCName fixes the selector each method receives
 * when translated with j2objc.
 */
package capture.lib.analytics;

import com.google.j2objc.annotations.ObjectiveCName;

import java.util.Map;

public interface LeanplumAnalyticsDelegate {

    boolean hasStarted();

    void initSdk();

    @ObjectiveCName("moveToAnalyticsState:")
    void moveToAnalyticsState(String v);

    @ObjectiveCName("setAnalyticsId:")
    void setAnalyticsId(String analyticsId);

    @ObjectiveCName("setAnalyticsUserAttributes:")
    void setAnalyticsUserAttributes(Map<String, Object> userAttributes);

    @ObjectiveCName("trackEvent:withParameters:")
    void trackEvent(String eventName, Map<String, Object> params);

    void onLogout();
}
