/*
 * Main-thread task that hands the brush panel the HistoryState fetched from the event set when
 * run, so the history buttons follow current data; it is posted at init for undo, redo or history
 * creation.
 */
package ly.img.android.pesdk.ui.panels;

import ly.img.android.pesdk.backend.model.EventSetInterface;
import ly.img.android.pesdk.backend.model.state.HistoryState;
import ly.img.android.pesdk.utils.ThreadUtils;

class $BrushToolPanel_EventAccessor$2 extends ThreadUtils.MainThreadRunnable {
    final BrushToolPanel panel;

    final EventSetInterface caller;

    $BrushToolPanel_EventAccessor$2(BrushToolPanel panel,
            EventSetInterface caller) {
        super();

        this.panel = panel;
        this.caller = caller;
    }

    @Override()
    public void run() {
        panel.onHistoryButtonStateChanged(caller.getStateModel(HistoryState.class));
    }
}
