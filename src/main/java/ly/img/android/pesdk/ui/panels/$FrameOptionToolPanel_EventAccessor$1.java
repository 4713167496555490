/*
 * Main-thread task that looks up the HistoryState from the stored event set and passes it to the
 * frame option panel's onHistoryChanged.
 */
package ly.img.android.pesdk.ui.panels;

import ly.img.android.pesdk.backend.model.EventSetInterface;
import ly.img.android.pesdk.backend.model.state.HistoryState;
import ly.img.android.pesdk.utils.ThreadUtils;

class $FrameOptionToolPanel_EventAccessor$1 extends ThreadUtils.MainThreadRunnable {
    final FrameOptionToolPanel panel;

    final EventSetInterface caller;

    $FrameOptionToolPanel_EventAccessor$1(FrameOptionToolPanel panel,
            EventSetInterface caller) {
        super();

        this.panel = panel;
        this.caller = caller;
    }

    @Override()
    public void run() {
        // The lookup happens here, not in the constructor, so the value reflects the state at
        // execution.
        panel.onHistoryChanged(caller.getStateModel(HistoryState.class));
    }
}
