/*
 * Main-thread task calling updateTimeViews on the captured VideoCompositionTrimToolPanel, posted
 * by its accessor's init call for time events.
 */
package ly.img.android.pesdk.ui.panels;

import ly.img.android.pesdk.utils.ThreadUtils;

class $VideoCompositionTrimToolPanel_EventAccessor$2 extends ThreadUtils.MainThreadRunnable {
    final VideoCompositionTrimToolPanel panel;

    $VideoCompositionTrimToolPanel_EventAccessor$2(VideoCompositionTrimToolPanel panel) {
        this.panel = panel;
    }

    @Override
    public void run() {
        panel.updateTimeViews();
    }
}
