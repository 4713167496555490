/*
 * Wraps a MenuToolPanel so that one onMenuChanged call can be posted to the main thread for any of
 * the seven menu keys at init.
 */
package ly.img.android.pesdk.ui.panels;

import ly.img.android.pesdk.utils.ThreadUtils;

/**
 * MainThreadRunnable for event subscriber method
 */
class MenuToolPanelMenuChangedRunnable extends ThreadUtils.MainThreadRunnable {
    final MenuToolPanel panel;

    MenuToolPanelMenuChangedRunnable(MenuToolPanel panel) {
        this.panel = panel;
    }

    @Override
    public void run() {
        panel.onMenuChanged();
    }
}
