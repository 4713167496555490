// Stand-in for the editor SDK's missing part (backend.ai.SegmentationHelper): the background-removal
// model is an engine that is not in the tree and no registry serves it; this one never segments.
package ly.img.android.pesdk.backend.ai

import android.graphics.Bitmap

class SegmentationHelper {
  private var onSegmentationDone: (Bitmap, Boolean) -> Unit = { _, _ -> }

  fun setOnSegmentationDone(callback: (bitmap: Bitmap, hasMask: Boolean) -> Unit) {
    onSegmentationDone = callback
  }

  /** Would segment the bitmap given by [input]; without the model it does nothing and returns false. */
  fun lazyProcessFromBitmap(release: Boolean, input: () -> Bitmap?): Boolean = false

  fun release() {}
}
