/*
 * Main-thread task that calls onLoadingDataStateChanged on an EditorRootView, reading the
 * ProgressState model from the stored event set at run time rather than at construction.
 */
package ly.img.android.pesdk.ui.widgets;

import ly.img.android.pesdk.backend.model.EventSetInterface;
import ly.img.android.pesdk.backend.model.state.ProgressState;
import ly.img.android.pesdk.utils.ThreadUtils;

class EditorRootViewLoadingStateRunnable extends ThreadUtils.MainThreadRunnable {
    final EditorRootView object;
    final EventSetInterface caller;

    EditorRootViewLoadingStateRunnable(EditorRootView object, EventSetInterface caller) {
        this.object = object;
        this.caller = caller;
    }

    @Override
    public void run() {
        object.onLoadingDataStateChanged(caller.getStateModel(ProgressState.class));
    }
}
