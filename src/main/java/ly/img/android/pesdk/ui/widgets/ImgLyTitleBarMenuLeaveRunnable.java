/*
 * Main-thread task that calls onMenuStateLeave on the stored ImgLyTitleBar, serving both plain
 * leave and leave-with-revert at init.
 */
package ly.img.android.pesdk.ui.widgets;

import ly.img.android.pesdk.utils.ThreadUtils;

class ImgLyTitleBarMenuLeaveRunnable extends ThreadUtils.MainThreadRunnable {
    final ImgLyTitleBar object;

    ImgLyTitleBarMenuLeaveRunnable(ImgLyTitleBar object) {
        this.object = object;
    }

    @Override
    public void run() {
        object.onMenuStateLeave();
    }
}
