/*
 * Main-thread task that calls updateSeekBarView on its panel; initCall queues it only for UNDO or
 * REDO init calls, after the history task.
 */
package ly.img.android.pesdk.ui.panels;

import ly.img.android.pesdk.utils.ThreadUtils;

class $StickerOptionToolPanel_EventAccessor$6 extends ThreadUtils.MainThreadRunnable {
    final StickerOptionToolPanel panel;

    $StickerOptionToolPanel_EventAccessor$6(StickerOptionToolPanel panel) {
        this.panel = panel;
    }

    public void run() {
        panel.updateSeekBarView();
    }
}
