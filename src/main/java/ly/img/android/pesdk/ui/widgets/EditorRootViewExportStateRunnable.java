/*
 * Main-thread task that calls onExportStateChanged on an EditorRootView; the ProgressState model
 * is fetched from the event set only when run executes, so it reflects the state at that time.
 */
package ly.img.android.pesdk.ui.widgets;

import ly.img.android.pesdk.backend.model.EventSetInterface;
import ly.img.android.pesdk.backend.model.state.ProgressState;
import ly.img.android.pesdk.utils.ThreadUtils;

class EditorRootViewExportStateRunnable extends ThreadUtils.MainThreadRunnable {
    final EditorRootView object;
    final EventSetInterface caller;

    EditorRootViewExportStateRunnable(EditorRootView object, EventSetInterface caller) {
        this.object = object;
        this.caller = caller;
    }

    @Override
    public void run() {
        object.onExportStateChanged(caller.getStateModel(ProgressState.class));
    }
}
