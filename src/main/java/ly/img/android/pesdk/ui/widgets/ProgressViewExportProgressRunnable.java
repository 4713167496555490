/*
 * Main-thread task that calls onExportProgressChanged on a ProgressView, fetching the
 * ProgressState model from the stored event set when run executes, so the view sees the progress
 * current at that moment.
 */
package ly.img.android.pesdk.ui.widgets;

import ly.img.android.pesdk.backend.model.EventSetInterface;
import ly.img.android.pesdk.backend.model.state.ProgressState;
import ly.img.android.pesdk.utils.ThreadUtils;

class ProgressViewExportProgressRunnable extends ThreadUtils.MainThreadRunnable {
    final ProgressView object;
    final EventSetInterface caller;

    ProgressViewExportProgressRunnable(ProgressView object, EventSetInterface caller) {
        this.object = object;
        this.caller = caller;
    }

    @Override
    public void run() {
        object.onExportProgressChanged(caller.getStateModel(ProgressState.class));
    }
}
