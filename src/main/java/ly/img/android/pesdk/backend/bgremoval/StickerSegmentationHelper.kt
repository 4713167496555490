/*
 * Wraps an optional SegmentationHelper so that sticker background removal does nothing when that
 * class cannot load, because each call casts the untyped field and ignores NoClassDefFoundError.
 */
package ly.img.android.pesdk.backend.bgremoval

import android.graphics.Bitmap
import ly.img.android.pesdk.backend.ai.SegmentationHelper

class StickerSegmentationHelper {

    // Kept untyped so this class still loads when the segmentation module is absent.
    private var segmentationHelper: Any? = try {
        SegmentationHelper()
    } catch (e: NoClassDefFoundError) {
        null
    }

    var onSegmentationDone: (bitmap: Bitmap, hasMask: Boolean) -> Unit = { _, _ -> }
        set(value) {
            try {
                (segmentationHelper as? SegmentationHelper)
                    ?.setOnSegmentationDone(value)
            } catch (e: NoClassDefFoundError) {
            }
            // The callback is stored even without a helper, so reading it returns the last value
            // set.
            field = value
        }

    fun release() {
        try {
            (segmentationHelper as? SegmentationHelper)
                ?.release()
        } catch (e: NoClassDefFoundError) {
        }
    }

    /**
     * Returns false without calling input when no helper exists.
     */
    fun lazyProcessFromBitmap(
        release: Boolean,
        input: () -> Bitmap?,
    ): Boolean = (segmentationHelper as? SegmentationHelper)?.lazyProcessFromBitmap(
        release, input
    ) ?: false
}
