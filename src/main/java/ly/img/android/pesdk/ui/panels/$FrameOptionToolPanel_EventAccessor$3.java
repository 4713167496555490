package ly.img.android.pesdk.ui.panels;

import ly.img.android.pesdk.utils.ThreadUtils;

/**
 * Main-thread task holding only the frame option panel and calling its refresh method when run.
 */
class $FrameOptionToolPanel_EventAccessor$3 extends ThreadUtils.MainThreadRunnable {
    final FrameOptionToolPanel panel;

    $FrameOptionToolPanel_EventAccessor$3(FrameOptionToolPanel panel) {
        super();

        this.panel = panel;
    }

    @Override()
    public void run() {
        panel.refresh();
    }
}
