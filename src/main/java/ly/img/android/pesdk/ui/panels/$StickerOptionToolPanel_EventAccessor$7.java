/*
 * Main-thread task that calls onConfigChange on its panel, queued by initCall for the image
 * sticker CONFIG event.
 */
package ly.img.android.pesdk.ui.panels;

import ly.img.android.pesdk.utils.ThreadUtils;

class $StickerOptionToolPanel_EventAccessor$7 extends ThreadUtils.MainThreadRunnable {
    final StickerOptionToolPanel panel;

    $StickerOptionToolPanel_EventAccessor$7(StickerOptionToolPanel panel) {
        this.panel = panel;
    }

    public void run() {
        panel.onConfigChange();
    }
}
