/*
 * Lets the init path schedule the legacy text design panel's quick-option update from the main
 * thread. run passes 30, the panel and the accessor's shared changeQuickOptionVisibility callback
 * to the caller's setTimeOut, instead of calling the panel directly.
 */
package ly.img.android.pesdk.ui.panels;

import ly.img.android.pesdk.backend.model.EventSetInterface;
import ly.img.android.pesdk.utils.ThreadUtils;

/**
 * MainThreadRunnable for event subscriber method
 */
class LegacyTextDesignTimeOutRunnable extends ThreadUtils.MainThreadRunnable {
    final EventSetInterface caller;
    final LegacyTextDesignOptionToolPanel panel;

    LegacyTextDesignTimeOutRunnable(EventSetInterface caller, LegacyTextDesignOptionToolPanel panel) {
        this.caller = caller;
        this.panel = panel;
    }

    @Override
    public void run() {
        caller.setTimeOut(30, panel, $LegacyTextDesignOptionToolPanel_EventAccessor.changeQuickOptionVisibility);
    }
}
