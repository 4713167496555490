/*
 * Main-thread task that calls the brush panel's updateColorItem, posted at init when a brush color
 * event is pending.
 */
package ly.img.android.pesdk.ui.panels;

import ly.img.android.pesdk.utils.ThreadUtils;

class $BrushToolPanel_EventAccessor$3 extends ThreadUtils.MainThreadRunnable {
    final BrushToolPanel panel;

    $BrushToolPanel_EventAccessor$3(BrushToolPanel panel) {
        super();

        this.panel = panel;
    }

    @Override()
    public void run() {
        panel.updateColorItem();
    }
}
