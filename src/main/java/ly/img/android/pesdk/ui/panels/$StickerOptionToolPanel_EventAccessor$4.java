/*
 * Main-thread task that calls onLayerOrderChange on its panel; initCall queues it when LAYER_LIST
 * or SELECTED_LAYER has an init call.
 */
package ly.img.android.pesdk.ui.panels;

import ly.img.android.pesdk.utils.ThreadUtils;

class $StickerOptionToolPanel_EventAccessor$4 extends ThreadUtils.MainThreadRunnable {
    final StickerOptionToolPanel panel;

    $StickerOptionToolPanel_EventAccessor$4(StickerOptionToolPanel panel) {
        this.panel = panel;
    }

    public void run() {
        panel.onLayerOrderChange();
    }
}
