/*
 * Main-thread task that reads HistoryState from the event set it was given and passes it to the
 * panel's onHistoryChanged.
 */
package ly.img.android.pesdk.ui.panels;

import ly.img.android.pesdk.backend.model.EventSetInterface;
import ly.img.android.pesdk.backend.model.state.HistoryState;
import ly.img.android.pesdk.utils.ThreadUtils;

class $StickerOptionToolPanel_EventAccessor$3 extends ThreadUtils.MainThreadRunnable {
    final StickerOptionToolPanel panel;
    final EventSetInterface esi;

    $StickerOptionToolPanel_EventAccessor$3(StickerOptionToolPanel panel, EventSetInterface esi) {
        this.panel = panel;
        this.esi = esi;
    }

    /**
     * The model is looked up when the task runs, not when it is built, so it comes from the event
     * set at that moment.
     */
    public void run() {
        panel.onHistoryChanged(esi.getStateModel(HistoryState.class));
    }
}
