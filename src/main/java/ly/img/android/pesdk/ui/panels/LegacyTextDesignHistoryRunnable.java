/*
 * Holds a LegacyTextDesignOptionToolPanel and its caller so onHistoryChanged can run on the main
 * thread at init. HistoryState is fetched from the caller at run time, so it reflects the state at
 * that moment rather than at construction.
 */
package ly.img.android.pesdk.ui.panels;

import ly.img.android.pesdk.backend.model.EventSetInterface;
import ly.img.android.pesdk.backend.model.state.HistoryState;
import ly.img.android.pesdk.utils.ThreadUtils;

/**
 * MainThreadRunnable for event subscriber method
 */
class LegacyTextDesignHistoryRunnable extends ThreadUtils.MainThreadRunnable {
    final LegacyTextDesignOptionToolPanel panel;
    final EventSetInterface caller;

    LegacyTextDesignHistoryRunnable(LegacyTextDesignOptionToolPanel panel, EventSetInterface caller) {
        this.panel = panel;
        this.caller = caller;
    }

    @Override
    public void run() {
        panel.onHistoryChanged(caller.getStateModel(HistoryState.class));
    }
}
