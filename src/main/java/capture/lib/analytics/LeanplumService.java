/*
 * Forwards analytics calls to a platform delegate and drops them while the analytics-enabled
 * setting is off; the superclass reads that setting through
 * SettingsState.isAnalyticsEnabledSelector. maybeInit starts the SDK at most once until onLogout
 * clears a static flag. The forwarding methods do not consult that flag.
 */
package capture.lib.analytics;

import capture.lib.logger.Logger;
import capture.lib.redux.UpdateCoordinator;
import capture.lib.state.SettingsState;
import capture.lib.state.State;

import java.util.Map;

public class LeanplumService extends EnableableService {

    private final LeanplumAnalyticsDelegate delegate;
    /**
     * Static, so the flag is shared by every instance, and a second service object will not call
     * initSdk again.
     */
    private static boolean inited = false;

    public LeanplumService(
        UpdateCoordinator<State> updateCoordinator,
        LeanplumAnalyticsDelegate delegate) {

        super(updateCoordinator, SettingsState.isAnalyticsEnabledSelector);

        this.delegate = delegate;
    }

    public boolean hasStarted() {
        return delegate.hasStarted();
    }

    @Override
    public void maybeInit() {
        if (!isEnabled()) {
            return;
        }

        if (inited) {
            return;
        }

        Logger.debug("Leanplum initializing");
        // The flag is set before initSdk runs, so if initSdk throws, the flag stays set and later
        // maybeInit calls will not retry.
        inited = true;
        delegate.initSdk();
    }

    public void moveToAnalyticsState(String v) {
        if (!isEnabled()) {
            return;
        }

        delegate.moveToAnalyticsState(v);
    }

    public void setAnalyticsId(String analyticsId) {
        if (!isEnabled()) {
            return;
        }

        delegate.setAnalyticsId(analyticsId);
    }

    public void setAnalyticsUserAttributes(Map<String, Object> userAttributes) {
        if (!isEnabled()) {
            return;
        }

        delegate.setAnalyticsUserAttributes(userAttributes);
    }

    public void trackEvent(String eventName, Map<String, Object> params) {
        if (!isEnabled()) {
            return;
        }

        delegate.trackEvent(eventName, params);
    }

    public void onLogout() {
        // Not gated by isEnabled, so logout reaches the delegate even with analytics off and lets
        // the next maybeInit start the SDK again.
        delegate.onLogout();
        inited = false;
    }

}
