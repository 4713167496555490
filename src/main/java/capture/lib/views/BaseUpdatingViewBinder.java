/*
 * Base for view binders that register with an UpdateCoordinator and track whether they are
 * registered; subclasses supply the Updater callback.
 */
package capture.lib.views;

import capture.lib.redux.UpdateCoordinator;

public abstract class BaseUpdatingViewBinder implements UpdatingViewBinder {
    protected final UpdateCoordinator updateCoordinator;
    private boolean isListening;

    public BaseUpdatingViewBinder(UpdateCoordinator updateCoordinator) {
        this.updateCoordinator = updateCoordinator;
    }

    public boolean isListeningForUpdates() {
        return isListening;
    }

    public void startListeningForUpdates() {
        updateCoordinator.addUpdater(this);
        isListening = true;
    }

    public void stopListeningForUpdates() {
        // Cleared before unregistering and set only after registering, so a throwing addUpdater
        // leaves the flag false.
        isListening = false;
        updateCoordinator.removeUpdater(this);
    }
}
