/*
 * Main-thread task that, when run, calls setTimeOut with 30 on the stored event set, which later
 * invokes the accessor's changeQuickOptionVisibility callback for the panel.
 */
package ly.img.android.pesdk.ui.panels;

import ly.img.android.pesdk.backend.model.EventSetInterface;
import ly.img.android.pesdk.utils.ThreadUtils;

class $FrameOptionToolPanel_EventAccessor$4 extends ThreadUtils.MainThreadRunnable {
    final FrameOptionToolPanel panel;

    final EventSetInterface caller;

    /**
     * Unlike its siblings, this constructor takes the event set before the panel.
     */
    $FrameOptionToolPanel_EventAccessor$4(EventSetInterface caller,
            FrameOptionToolPanel panel) {
        super();

        this.caller = caller;
        this.panel = panel;
    }

    @Override()
    public void run() {
        caller.setTimeOut(30, panel, $FrameOptionToolPanel_EventAccessor.changeQuickOptionVisibility);
    }
}
