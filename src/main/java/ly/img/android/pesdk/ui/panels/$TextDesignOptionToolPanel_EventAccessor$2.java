/*
 * Main-thread task calling onLayerOrderChange on its panel, queued by initCall for LAYER_LIST or
 * SELECTED_LAYER init calls.
 */
package ly.img.android.pesdk.ui.panels;

import ly.img.android.pesdk.utils.ThreadUtils;

class $TextDesignOptionToolPanel_EventAccessor$2 extends ThreadUtils.MainThreadRunnable {
    final TextDesignOptionToolPanel panel;

    $TextDesignOptionToolPanel_EventAccessor$2(TextDesignOptionToolPanel panel) {
        this.panel = panel;
    }

    public void run() {
        panel.onLayerOrderChange();
    }
}
