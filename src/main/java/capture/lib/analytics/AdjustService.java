/*
 * Every method checks isEnabled, which the parent class derives from the analytics-enabled
 * settings selector passed to its constructor, and does nothing while analytics is off.
 */
package capture.lib.analytics;

import capture.lib.logger.Logger;
import capture.lib.redux.UpdateCoordinator;
import capture.lib.state.SettingsState;
import capture.lib.state.State;

import com.google.j2objc.annotations.ObjectiveCName;

/**
 * Forwards Adjust attribution calls to the delegate while Adjust is enabled in the settings.
 */
public class AdjustService extends EnableableService {
  // Use a static in order to defend against multiple inits.
  private static boolean inited;

  private final AdjustAttributionDelegate delegate;

  public AdjustService(UpdateCoordinator<State> updateCoordinator, AdjustAttributionDelegate delegate) {
    super(updateCoordinator, SettingsState.isAnalyticsEnabledSelector);
    this.delegate = delegate;
  }

  @ObjectiveCName("appWillOpenUrl:")
  public void appWillOpenUrl(String link) {
    if (isEnabled()) {
      delegate.appWillOpenUrl(link);
    }
  }

  public void onResume() {
    if (isEnabled()) {
      delegate.onResume();
    }
  }

  public void onPause() {
    if (isEnabled()) {
      delegate.onPause();
    }
  }

  @Override
  public void maybeInit() {
    // The flag is set before initSdk runs, so an exception inside initSdk still blocks any retry.
    if (isEnabled() && !inited) {
      Logger.debug("Adjust initializing");
      inited = true;
      delegate.initSdk();
    }
  }

  @ObjectiveCName("trackIfExists:")
  public void trackIfExists(String event) {
    if (isEnabled()) {
      delegate.trackIfExists(event);
    }
  }
}
