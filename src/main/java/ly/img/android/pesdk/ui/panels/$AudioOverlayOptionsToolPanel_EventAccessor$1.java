/*
 * Main-thread task that passes the HistoryState to the audio overlay options panel's
 * onMenuChanged; the state is looked up when run, so it reflects the event set at that moment
 * rather than when posted.
 */
package ly.img.android.pesdk.ui.panels;

import ly.img.android.pesdk.backend.model.EventSetInterface;
import ly.img.android.pesdk.backend.model.state.HistoryState;
import ly.img.android.pesdk.utils.ThreadUtils;

class $AudioOverlayOptionsToolPanel_EventAccessor$1 extends ThreadUtils.MainThreadRunnable {
    final AudioOverlayOptionsToolPanel panel;

    final EventSetInterface caller;

    $AudioOverlayOptionsToolPanel_EventAccessor$1(AudioOverlayOptionsToolPanel panel,
            EventSetInterface caller) {
        super();

        this.panel = panel;
        this.caller = caller;
    }

    @Override()
    public void run() {
        panel.onMenuChanged(caller.getStateModel(HistoryState.class));
    }
}
