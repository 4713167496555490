/*
 * Lets a caller hand a view a callback that receives a Navigator.
 */
package capture.lib.views.misc;

import capture.lib.deeplink.Navigator;
import capture.lib.util.async.Consumer;

public interface NavigatableView {
    void performNavigation(Consumer<Navigator> navigationRunnable);
}
