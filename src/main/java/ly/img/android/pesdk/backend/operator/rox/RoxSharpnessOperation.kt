/*
 * Applies a sharpening pass to the texture from the previous operation in the chain. When the
 * sharpness setting is zero, the source texture is returned unchanged. Otherwise a shader draws it
 * into a framebuffer texture of the same size, and that framebuffer texture is returned. A
 * sharpness event from the color adjustment settings flags the operation dirty so it renders
 * again.
 */
package ly.img.android.pesdk.backend.operator.rox

import android.opengl.GLES20
import ly.img.android.opengl.textures.GlFrameBufferTexture
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.annotations.OnEvent
import ly.img.android.pesdk.backend.model.state.ColorAdjustmentSettings
import ly.img.android.pesdk.backend.opengl.programs.GlProgramSharpness
import ly.img.android.pesdk.backend.operator.rox.models.Request
import ly.img.android.pesdk.backend.operator.rox.models.Requested

class RoxSharpnessOperation : RoxGlOperation() {

  /**
   * A factor of one, for the single framebuffer texture sized like the source.
   */
  override val estimatedMemoryConsumptionFactor: Float = 1.0F

  private val sharpnessProgram by SetupInit { GlProgramSharpness() }

  private val frameBufferTexture by SetupInit {
    GlFrameBufferTexture().also { it.setBehave(GLES20.GL_LINEAR) }
  }

  private val adjustmentSettings by stateHandlerResolve<ColorAdjustmentSettings>()

  @OnEvent("ColorAdjustmentSettings.SHARPNESS")
  override fun flagAsDirty() {
    super.flagAsDirty()
  }

  override fun doOperation(requested: Requested): GlTexture? {
    val sourceRequest = Request.generateSourceRequest(requested)
    val sourceTexture = requestSourceAsTexture(sourceRequest)
    sourceRequest.recycle()

    // With zero sharpness, the source texture is returned as is, and no framebuffer is resized or
    // drawn.
    if (adjustmentSettings.sharpness == 0F) {
      return sourceTexture
    }

    frameBufferTexture.changeSize(sourceTexture)
    // Errors while drawing are only printed. stopRecord always runs, and the framebuffer is
    // returned either way.
    try {
      frameBufferTexture.startRecord(true, 0)
      val program = sharpnessProgram
      program.use()
      program.setUniformImage(sourceTexture)
      // The shader gets the size of one pixel in texture units. For example, a width of 1000 gives
      // 0.001.
      program.setUniformPixelDimension(1F / requested.width, 1F / requested.height)
      program.setUniformSharpness(adjustmentSettings.sharpness)
      program.blitToViewPort()
    } catch (ex: Exception) {
      ex.printStackTrace()
    } finally {
      frameBufferTexture.stopRecord()
    }

    return frameBufferTexture
  }
}
