/*
 * Main-thread task that calls onBackgroundRemovalToggle on the panel it holds; initCall queues it
 * for a REMOVE_BACKGROUND init call.
 */
package ly.img.android.pesdk.ui.panels;

import ly.img.android.pesdk.utils.ThreadUtils;

class $StickerOptionToolPanel_EventAccessor$2 extends ThreadUtils.MainThreadRunnable {
    final StickerOptionToolPanel panel;

    $StickerOptionToolPanel_EventAccessor$2(StickerOptionToolPanel panel) {
        this.panel = panel;
    }

    public void run() {
        panel.onBackgroundRemovalToggle();
    }
}
