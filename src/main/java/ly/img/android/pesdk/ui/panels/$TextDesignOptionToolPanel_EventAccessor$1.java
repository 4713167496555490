/*
 * Main-thread task that fetches HistoryState from its event set and passes it to onHistoryChanged
 * on a TextDesignOptionToolPanel.
 */
package ly.img.android.pesdk.ui.panels;

import ly.img.android.pesdk.backend.model.EventSetInterface;
import ly.img.android.pesdk.backend.model.state.HistoryState;
import ly.img.android.pesdk.utils.ThreadUtils;

class $TextDesignOptionToolPanel_EventAccessor$1 extends ThreadUtils.MainThreadRunnable {
    final TextDesignOptionToolPanel panel;
    final EventSetInterface esi;

    $TextDesignOptionToolPanel_EventAccessor$1(TextDesignOptionToolPanel panel, EventSetInterface esi) {
        this.panel = panel;
        this.esi = esi;
    }

    /**
     * The lookup happens when the task runs, so the model comes from the event set at that moment
     * rather than when the task was queued.
     */
    public void run() {
        panel.onHistoryChanged(esi.getStateModel(HistoryState.class));
    }
}
