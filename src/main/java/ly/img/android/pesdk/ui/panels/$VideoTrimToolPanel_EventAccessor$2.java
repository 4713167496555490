/*
 * Main-thread task that calls updateTimeViews on the VideoTrimToolPanel captured when it was
 * constructed.
 */
package ly.img.android.pesdk.ui.panels;

import ly.img.android.pesdk.utils.ThreadUtils;

class $VideoTrimToolPanel_EventAccessor$2 extends ThreadUtils.MainThreadRunnable {
    final VideoTrimToolPanel panel;

    $VideoTrimToolPanel_EventAccessor$2(VideoTrimToolPanel panel) {
        this.panel = panel;
    }

    @Override
    public void run() {
        panel.updateTimeViews();
    }
}
