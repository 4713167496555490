/*
 * Posts the menu panel's quick-option scheduling to the main thread. run passes 30, the panel and
 * the accessor's shared changeQuickOptionVisibility callback to setTimeOut, so the panel itself is
 * called only when that callback runs.
 */
package ly.img.android.pesdk.ui.panels;

import ly.img.android.pesdk.backend.model.EventSetInterface;
import ly.img.android.pesdk.utils.ThreadUtils;

/**
 * MainThreadRunnable for event subscriber method
 */
class MenuToolPanelTimeOutRunnable extends ThreadUtils.MainThreadRunnable {
    final EventSetInterface caller;
    final MenuToolPanel panel;

    MenuToolPanelTimeOutRunnable(EventSetInterface caller, MenuToolPanel panel) {
        this.caller = caller;
        this.panel = panel;
    }

    @Override
    public void run() {
        caller.setTimeOut(30, panel, $MenuToolPanel_EventAccessor.changeQuickOptionVisibility);
    }
}
