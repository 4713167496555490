/*
 * Wraps a StickerOptionToolPanel so onBackgroundRemovalStatusChanged can run on the main thread.
 * It keeps no caller, as the handler takes no state argument.
 */
package ly.img.android.pesdk.ui.panels;

import ly.img.android.pesdk.utils.ThreadUtils;

/**
 * MainThreadRunnable for event subscriber method
 */
class StickerOptionToolPanelBackgroundRemovalRunnable extends ThreadUtils.MainThreadRunnable {
    final StickerOptionToolPanel panel;

    StickerOptionToolPanelBackgroundRemovalRunnable(StickerOptionToolPanel panel) {
        this.panel = panel;
    }

    @Override
    public void run() {
        panel.onBackgroundRemovalStatusChanged();
    }
}
