/*
 * Decides whether a service should run from a settings selector observed through an
 * UpdateCoordinator, and calls the subclass's maybeInit each time the selected value changes to
 * true. The work happens inside selectDerivedState, which always returns the coordinator's noop
 * runnable. stopService removes the updater, and from then on isEnabled reports false.
 */
package capture.lib.analytics;

import capture.lib.logger.Logger;
import capture.lib.redux.Selector;
import capture.lib.redux.SelectorContext;
import capture.lib.redux.UpdateCoordinator;
import capture.lib.state.SettingsState;
import capture.lib.util.async.AsyncResult;

import com.google.common.base.Objects;

public abstract class EnableableService implements UpdateCoordinator.Updater {
    private final UpdateCoordinator updateCoordinator;
    private final Selector enabledSelector;

    private boolean enabled;
    private boolean stopped;

    /**
     * The maker adds the built service to the coordinator: added here, the coordinator's worker
     * could select it, and call maybeInit, before the subclass's constructor has set its fields.
     */
    public EnableableService(UpdateCoordinator updateCoordinator, Selector enabledSelector) {
        this.updateCoordinator = updateCoordinator;
        this.enabledSelector = enabledSelector;
    }

    public AsyncResult<Void> stopService() {
        // Idempotent: the updater is removed only on the first call, and later calls just return a
        // result.
        if (!stopped) {
            stopped = true;
            updateCoordinator.removeUpdater(this);
        }
        return AsyncResult.of(null);
    }

    public abstract void maybeInit();

    // UpdateCoordinator.Updater
    @Override
    public Runnable selectDerivedState(SelectorContext selectorContext) {
        // Nothing is read until settings are initialized, so the enabled flag stays false until
        // then.
        if (selectorContext.select(SettingsState.isInitializedSelector)) {
            Boolean enabled = (Boolean) selectorContext.select(enabledSelector);
            // A null-safe comparison with the previous selection; only a change reaches
            // updateEnabled.
            if (!Objects.equal(enabled, selectorContext.selectPrev(enabledSelector))) {
                updateEnabled(enabled);
            }
        }
        return UpdateCoordinator.noop;
    }

    private void updateEnabled(boolean enabled) {
        this.enabled = enabled;
        if (enabled) {
            Logger.debug(this.getClass().getSimpleName() + " enabled");
            maybeInit();
        } else {
            Logger.debug(this.getClass().getSimpleName() + " disabled");
        }
    }

    public boolean isEnabled() {
        return enabled && !stopped;
    }
}
