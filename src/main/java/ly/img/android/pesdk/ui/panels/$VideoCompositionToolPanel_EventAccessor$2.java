/*
 * Main-thread task calling updateTimeViews on the captured VideoCompositionToolPanel, posted by
 * the init call for time events.
 */
package ly.img.android.pesdk.ui.panels;

import ly.img.android.pesdk.utils.ThreadUtils;

class $VideoCompositionToolPanel_EventAccessor$2 extends ThreadUtils.MainThreadRunnable {
    final VideoCompositionToolPanel panel;

    $VideoCompositionToolPanel_EventAccessor$2(VideoCompositionToolPanel panel) {
        this.panel = panel;
    }

    @Override
    public void run() {
        panel.updateTimeViews();
    }
}
