/*
 * Main-thread task that calls onMenuStateEnter on the stored ImgLyTitleBar, needing no event set
 * or state model.
 */
package ly.img.android.pesdk.ui.widgets;

import ly.img.android.pesdk.utils.ThreadUtils;

class ImgLyTitleBarMenuEnterRunnable extends ThreadUtils.MainThreadRunnable {
    final ImgLyTitleBar object;

    ImgLyTitleBarMenuEnterRunnable(ImgLyTitleBar object) {
        this.object = object;
    }

    @Override
    public void run() {
        object.onMenuStateEnter();
    }
}
