/*
 * Main-thread task that calls updateColor on its panel, queued by initCall when either the
 * colorize-color or solid-color sprite event has an init call.
 */
package ly.img.android.pesdk.ui.panels;

import ly.img.android.pesdk.utils.ThreadUtils;

class $StickerOptionToolPanel_EventAccessor$8 extends ThreadUtils.MainThreadRunnable {
    final StickerOptionToolPanel panel;

    $StickerOptionToolPanel_EventAccessor$8(StickerOptionToolPanel panel) {
        this.panel = panel;
    }

    public void run() {
        panel.updateColor();
    }
}
