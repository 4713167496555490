/*
 * Main-thread task that calls updateVideoList on the stored TrimSlider, shared by the list and
 * start-time init keys.
 */
package ly.img.android.pesdk.ui.widgets;

import ly.img.android.pesdk.utils.ThreadUtils;

class TrimSliderVideoListRunnable extends ThreadUtils.MainThreadRunnable {
    final TrimSlider object;

    TrimSliderVideoListRunnable(TrimSlider object) {
        this.object = object;
    }

    @Override
    public void run() {
        object.updateVideoList();
    }
}
