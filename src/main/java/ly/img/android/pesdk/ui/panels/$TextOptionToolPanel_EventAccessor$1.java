/*
 * Main-thread task that, when run, looks up HistoryState from the event set it holds and passes it
 * to onHistoryChanged on a TextOptionToolPanel.
 */
package ly.img.android.pesdk.ui.panels;

import ly.img.android.pesdk.backend.model.EventSetInterface;
import ly.img.android.pesdk.backend.model.state.HistoryState;
import ly.img.android.pesdk.utils.ThreadUtils;

class $TextOptionToolPanel_EventAccessor$1 extends ThreadUtils.MainThreadRunnable {
    final TextOptionToolPanel panel;
    final EventSetInterface esi;

    $TextOptionToolPanel_EventAccessor$1(TextOptionToolPanel panel, EventSetInterface esi) {
        this.panel = panel;
        this.esi = esi;
    }

    public void run() {
        panel.onHistoryChanged(esi.getStateModel(HistoryState.class));
    }
}
