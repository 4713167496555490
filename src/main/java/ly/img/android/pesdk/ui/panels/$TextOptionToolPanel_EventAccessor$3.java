/*
 * Main-thread task that, once run, schedules
 * $TextOptionToolPanel_EventAccessor.changeQuickOptionVisibility for its panel through the event
 * set with timeout 30, so the change itself runs later.
 */
package ly.img.android.pesdk.ui.panels;

import ly.img.android.pesdk.backend.model.EventSetInterface;
import ly.img.android.pesdk.utils.ThreadUtils;

class $TextOptionToolPanel_EventAccessor$3 extends ThreadUtils.MainThreadRunnable {
    final EventSetInterface esi;
    final TextOptionToolPanel panel;

    $TextOptionToolPanel_EventAccessor$3(EventSetInterface esi, TextOptionToolPanel panel) {
        this.esi = esi;
        this.panel = panel;
    }

    public void run() {
        esi.setTimeOut(30, panel, $TextOptionToolPanel_EventAccessor.changeQuickOptionVisibility);
    }
}
