/*
 * Wraps a MenuToolPanel so onBackgroundRemovalUnavailable can be posted to the main thread at
 * init. It needs no caller, since the handler takes no state.
 */
package ly.img.android.pesdk.ui.panels;

import ly.img.android.pesdk.utils.ThreadUtils;

/**
 * MainThreadRunnable for event subscriber method
 */
class MenuToolPanelBackgroundUnavailableRunnable extends ThreadUtils.MainThreadRunnable {
    final MenuToolPanel panel;

    MenuToolPanelBackgroundUnavailableRunnable(MenuToolPanel panel) {
        this.panel = panel;
    }

    @Override
    public void run() {
        panel.onBackgroundRemovalUnavailable();
    }
}
