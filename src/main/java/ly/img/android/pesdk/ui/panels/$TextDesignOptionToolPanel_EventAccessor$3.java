/*
 * Main-thread task that schedules changeQuickOptionVisibility with timeout 30 for its panel;
 * initCall relies on it because the live TOOL_STACK_CHANGED entry returns early during init.
 */
package ly.img.android.pesdk.ui.panels;

import ly.img.android.pesdk.backend.model.EventSetInterface;
import ly.img.android.pesdk.utils.ThreadUtils;

class $TextDesignOptionToolPanel_EventAccessor$3 extends ThreadUtils.MainThreadRunnable {
    final EventSetInterface esi;
    final TextDesignOptionToolPanel panel;

    $TextDesignOptionToolPanel_EventAccessor$3(EventSetInterface esi, TextDesignOptionToolPanel panel) {
        this.esi = esi;
        this.panel = panel;
    }

    public void run() {
        esi.setTimeOut(30, panel, $TextDesignOptionToolPanel_EventAccessor.changeQuickOptionVisibility);
    }
}
