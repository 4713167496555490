/*
 * Main-thread task that looks up the HistoryState from the stored event set when it runs, not when
 * it is posted, and hands it to onMenuChanged; the init call posts it for history, mute and play
 * events.
 */
package ly.img.android.pesdk.ui.panels;

import ly.img.android.pesdk.backend.model.EventSetInterface;
import ly.img.android.pesdk.backend.model.state.HistoryState;
import ly.img.android.pesdk.utils.ThreadUtils;

class $VideoCompositionToolPanel_EventAccessor$1 extends ThreadUtils.MainThreadRunnable {
    final VideoCompositionToolPanel panel;
    final EventSetInterface esi;

    $VideoCompositionToolPanel_EventAccessor$1(VideoCompositionToolPanel panel, EventSetInterface esi) {
        this.panel = panel;
        this.esi = esi;
    }

    @Override
    public void run() {
        panel.onMenuChanged(esi.getStateModel(HistoryState.class));
    }
}
