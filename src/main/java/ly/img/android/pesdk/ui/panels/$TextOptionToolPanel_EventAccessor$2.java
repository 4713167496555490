/*
 * Main-thread task that calls onLayerOrderChange on the TextOptionToolPanel it was built with.
 */
package ly.img.android.pesdk.ui.panels;

import ly.img.android.pesdk.utils.ThreadUtils;

class $TextOptionToolPanel_EventAccessor$2 extends ThreadUtils.MainThreadRunnable {
    final TextOptionToolPanel panel;

    $TextOptionToolPanel_EventAccessor$2(TextOptionToolPanel panel) {
        this.panel = panel;
    }

    public void run() {
        panel.onLayerOrderChange();
    }
}
