/*
 * Main-thread runnable that calls onFitRectInvalidAfterRotation on the TransformUILayer passed in,
 * used when the rotation event is replayed at init.
 */
package ly.img.android.pesdk.backend.layer;

import ly.img.android.pesdk.utils.ThreadUtils;

/**
 * Private one time call class
 */
class $TransformUILayer_EventAccessor$2 extends ThreadUtils.MainThreadRunnable {
    final TransformUILayer val$object;

    $TransformUILayer_EventAccessor$2(TransformUILayer layer) {
        this.val$object = layer;
    }

    public void run() {
        this.val$object.onFitRectInvalidAfterRotation();
    }
}
