// Stand-in for the editor SDK's missing part (backend.operator.rox: RoxLoadOperation,
// RoxFilterOperation, RoxSaverVideo's place): operations of the render chain that need the missing GL
// engine and decoders. They pass sizes on and draw nothing.
package ly.img.android.pesdk.backend.operator.rox

import ly.img.android.opengl.textures.GlFrameBufferTexture
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.operator.rox.models.Requested

/** The first operation: the loaded image (or video frame) of the requested region. */
open class RoxLoadOperation : RoxGlOperation() {
  override val estimatedMemoryConsumptionFactor = 1f

  private val texture = GlFrameBufferTexture()

  override fun doOperation(requested: Requested): GlTexture {
    texture.changeSize(requested.width, requested.height)
    previewTexture = texture
    return texture
  }

  companion object {
    /** The last texture loaded (the thumbnail views show it). */
    @JvmStatic
    var previewTexture: GlTexture? = null
      private set
  }
}

/** Applies the selected filter (without the engine the source is passed on). */
open class RoxFilterOperation : RoxGlOperation() {
  override val estimatedMemoryConsumptionFactor = 1f

  override fun doOperation(requested: Requested): GlTexture = requestSourceAsTexture(requested)
}
