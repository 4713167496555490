/*
 * Main-thread task that calls onToolStackChanged on a ToolContainer with the UiStateMenu model
 * read from the stored event set at run time; unlike the event handler, it checks no sync flag.
 */
package ly.img.android.pesdk.ui.widgets;

import ly.img.android.pesdk.backend.model.EventSetInterface;
import ly.img.android.pesdk.ui.model.state.UiStateMenu;
import ly.img.android.pesdk.utils.ThreadUtils;

class ToolContainerStackChangedRunnable extends ThreadUtils.MainThreadRunnable {
    final ToolContainer object;
    final EventSetInterface caller;

    ToolContainerStackChangedRunnable(ToolContainer object, EventSetInterface caller) {
        this.object = object;
        this.caller = caller;
    }

    @Override
    public void run() {
        object.onToolStackChanged(caller.getStateModel(UiStateMenu.class));
    }
}
