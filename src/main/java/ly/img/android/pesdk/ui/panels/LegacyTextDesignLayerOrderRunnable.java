/*
 * Wraps a LegacyTextDesignOptionToolPanel so its onLayerOrderChange can be posted to the main
 * thread. It keeps no caller because the handler takes no state.
 */
package ly.img.android.pesdk.ui.panels;

import ly.img.android.pesdk.utils.ThreadUtils;

/**
 * MainThreadRunnable for event subscriber method
 */
class LegacyTextDesignLayerOrderRunnable extends ThreadUtils.MainThreadRunnable {
    final LegacyTextDesignOptionToolPanel panel;

    LegacyTextDesignLayerOrderRunnable(LegacyTextDesignOptionToolPanel panel) {
        this.panel = panel;
    }

    @Override
    public void run() {
        panel.onLayerOrderChange();
    }
}
