/*
 * Main-thread task that calls onExportStateChanged on a ProgressView; the init call uses it for
 * all four export and loading start and finish keys, with the model read at run time.
 */
package ly.img.android.pesdk.ui.widgets;

import ly.img.android.pesdk.backend.model.EventSetInterface;
import ly.img.android.pesdk.backend.model.state.ProgressState;
import ly.img.android.pesdk.utils.ThreadUtils;

class ProgressViewExportStateRunnable extends ThreadUtils.MainThreadRunnable {
    final ProgressView object;
    final EventSetInterface caller;

    ProgressViewExportStateRunnable(ProgressView object, EventSetInterface caller) {
        this.object = object;
        this.caller = caller;
    }

    @Override
    public void run() {
        object.onExportStateChanged(caller.getStateModel(ProgressState.class));
    }
}
