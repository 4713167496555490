/*
 * Main-thread task that reads the HistoryState from the stored event set at run time and passes it
 * to onMenuChanged of the captured VideoCompositionTrimToolPanel.
 */
package ly.img.android.pesdk.ui.panels;

import ly.img.android.pesdk.backend.model.EventSetInterface;
import ly.img.android.pesdk.backend.model.state.HistoryState;
import ly.img.android.pesdk.utils.ThreadUtils;

class $VideoCompositionTrimToolPanel_EventAccessor$1 extends ThreadUtils.MainThreadRunnable {
    final VideoCompositionTrimToolPanel panel;
    final EventSetInterface esi;

    $VideoCompositionTrimToolPanel_EventAccessor$1(VideoCompositionTrimToolPanel panel, EventSetInterface esi) {
        this.panel = panel;
        this.esi = esi;
    }

    @Override
    public void run() {
        panel.onMenuChanged(esi.getStateModel(HistoryState.class));
    }
}
