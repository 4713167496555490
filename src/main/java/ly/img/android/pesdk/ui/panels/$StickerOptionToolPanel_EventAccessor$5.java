/*
 * Main-thread task that, once run, asks the event set to schedule changeQuickOptionVisibility for
 * its panel with the timeout value 30, so the visibility change itself happens later through the
 * callback.
 */
package ly.img.android.pesdk.ui.panels;

import ly.img.android.pesdk.backend.model.EventSetInterface;
import ly.img.android.pesdk.utils.ThreadUtils;

class $StickerOptionToolPanel_EventAccessor$5 extends ThreadUtils.MainThreadRunnable {
    final EventSetInterface esi;
    final StickerOptionToolPanel panel;

    $StickerOptionToolPanel_EventAccessor$5(EventSetInterface esi, StickerOptionToolPanel panel) {
        this.esi = esi;
        this.panel = panel;
    }

    public void run() {
        esi.setTimeOut(30, panel, $StickerOptionToolPanel_EventAccessor.changeQuickOptionVisibility);
    }
}
