/*
 * Main-thread task that calls updatePlayState on the VideoTrimToolPanel captured when it was
 * constructed.
 */
package ly.img.android.pesdk.ui.panels;

import ly.img.android.pesdk.utils.ThreadUtils;

class $VideoTrimToolPanel_EventAccessor$1 extends ThreadUtils.MainThreadRunnable {
    final VideoTrimToolPanel panel;

    $VideoTrimToolPanel_EventAccessor$1(VideoTrimToolPanel panel) {
        this.panel = panel;
    }

    @Override
    public void run() {
        panel.updatePlayState();
    }
}
