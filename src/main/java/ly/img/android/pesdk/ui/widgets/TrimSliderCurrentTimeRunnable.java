/*
 * Main-thread task that calls onUpdateCurrentTime on the stored TrimSlider, passing no state
 * model.
 */
package ly.img.android.pesdk.ui.widgets;

import ly.img.android.pesdk.utils.ThreadUtils;

class TrimSliderCurrentTimeRunnable extends ThreadUtils.MainThreadRunnable {
    final TrimSlider object;

    TrimSliderCurrentTimeRunnable(TrimSlider object) {
        this.object = object;
    }

    @Override
    public void run() {
        object.onUpdateCurrentTime();
    }
}
