// Stand-in for the editor SDK's missing part (backend.ai.SegmentationHelper): the background-removal
// model is an engine that is not in the tree and no registry serves it; this one never segments.
package ly.img.android.pesdk.backend.ai

import android.graphics.Bitmap
import ly.img.android.opengl.textures.GlFrameBufferTexture

class SegmentationHelper {
  /** Called with the mask when a segmentation is done (never here). */
  @JvmField
  var onSegmentationDone: (bitmap: Bitmap, hasMask: Boolean) -> Unit = { _, _ -> }

  fun setOnSegmentationDone(callback: (bitmap: Bitmap, hasMask: Boolean) -> Unit) {
    onSegmentationDone = callback
  }

  /** Would segment the bitmap given by [input]; without the model it does nothing and returns false. */
  fun lazyProcessFromBitmap(release: Boolean, input: () -> Bitmap?): Boolean = false

  /** Would segment the texture given by [input]; without the model it does nothing and returns false. */
  fun lazyProcessFromTexture(isPreview: Boolean, input: () -> GlFrameBufferTexture?): Boolean = false

  fun release() {}
}
