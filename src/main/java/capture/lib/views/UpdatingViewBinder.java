/*
 * An UpdateCoordinator updater that can register and unregister itself.
 */
package capture.lib.views;

import capture.lib.redux.UpdateCoordinator;

public interface UpdatingViewBinder extends UpdateCoordinator.Updater {
    void startListeningForUpdates();

    void stopListeningForUpdates();
}
