/*
 * Forwards analytics calls to a BrazeAnalyticsDelegate, and drops id, attribute and event calls
 * while the service is disabled or stopped.
 */
package capture.lib.analytics;

import capture.lib.logger.Logger;
import capture.lib.redux.UpdateCoordinator;
import capture.lib.state.SettingsState;

import java.util.Map;

/**
 * Service for communicating with the Braze SDK.
 */
public class BrazeService extends EnableableService {

    /** Keeps track of whether we've called initSdk() on the delegate */
    private static boolean initialized;

    private final BrazeAnalyticsDelegate delegate;

    public BrazeService(UpdateCoordinator updateCoordinator, BrazeAnalyticsDelegate delegate) {
        super(updateCoordinator, SettingsState.isAnalyticsEnabledSelector);
        this.delegate = delegate;
    }

    /**
     * Answered by the delegate whether or not the service is enabled.
     */
    public boolean hasStarted() {
        return delegate.hasStarted();
    }

    @Override
    public void maybeInit() {
        // The flag is static, so initSdk runs at most once across every instance until onLogout
        // resets it.
        if (isEnabled() && !initialized) {
            Logger.debug("Braze initializing");
            initialized = true;
            delegate.initSdk();
        }
    }

    public void setAnalyticsId(String id) {
        if (isEnabled()) {
            delegate.setAnalyticsId(id);
        }
    }

    public void setAnalyticsUserAttributes(Map attr) {
        if (isEnabled()) {
            delegate.setAnalyticsUserAttributes(attr);
        }
    }

    public void trackEvent(String event, Map eventParams) {
        if (isEnabled()) {
            delegate.trackEvent(event, eventParams);
        }
    }

    public void onLogout() {
        // Runs even while disabled, and clears the shared flag so the next maybeInit after logout
        // initializes the SDK again.
        delegate.onLogout();
        initialized = false;
    }
}
