/*
 * Applies the clarity adjustment to each tile. At zero clarity the source tile is returned
 * unchanged; otherwise it is drawn through GlProgramClarity into frameBufferTexture, using a
 * per-pixel step and a color matrix that both scale with the clarity value.
 */
package ly.img.android.pesdk.backend.operator.rox

import android.graphics.ColorMatrix
import android.opengl.GLES20.GL_LINEAR
import ly.img.android.opengl.textures.GlFrameBufferTexture
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.annotations.OnEvent
import ly.img.android.pesdk.backend.model.state.ColorAdjustmentSettings
import ly.img.android.pesdk.backend.opengl.programs.GlProgramClarity
import ly.img.android.pesdk.backend.operator.rox.models.Request
import ly.img.android.pesdk.backend.operator.rox.models.Requested
import ly.img.android.pesdk.utils.ColorMatrixUtils

class RoxClarityOperation : RoxGlOperation() {
  override val estimatedMemoryConsumptionFactor: Float = 1.0f

  private val clarityProgram by SetupInit { GlProgramClarity() }
  private val frameBufferTexture by SetupInit {
    GlFrameBufferTexture().apply {
      setBehave(GL_LINEAR)
    }
  }

  private val adjustmentSettings by stateHandlerResolve<ColorAdjustmentSettings>()

  private val colorMatrix = ColorMatrix()

  @OnEvent("ColorAdjustmentSettings.CLARITY")
  override fun flagAsDirty() {
    super.flagAsDirty()
  }

  override fun doOperation(requested: Requested): GlTexture {
    val sourceRequest = Request.generateSourceRequest(requested)
    val sourceTile = requestSourceAsTexture(sourceRequest)
    sourceRequest.recycle()
    val clarity = adjustmentSettings.clarity
    if (clarity == 0f) {
      return sourceTile
    }

    frameBufferTexture.apply {
      changeSize(sourceTile)
      try {
        startRecord(true, 0)
        clarityProgram.apply {
          use()
          setUniformImage(sourceTile)
          // The step is the reciprocal of the requested tile size; for example, a tile 512 pixels
          // wide gives 1/512.
          setUniformPixelDimension(1f / requested.width, 1f / requested.height)
          setUniformClarity(clarity)

          // colorMatrix is a reused field, so without the reset the matrices from earlier calls
          // would pile up.
          colorMatrix.reset()

          // Saturation is applied first, then contrast; clarity 0.5 gives saturation -0.15 and
          // contrast +0.05.
          colorMatrix.postConcat(ColorMatrixUtils.generateSaturationMatrix(-0.3f * clarity))
          colorMatrix.postConcat(ColorMatrixUtils.generateContrastMatrix(0.1f * clarity))

          setAndroidColorMatrix(colorMatrix)
          blitToViewPort()
        }
      } catch (e: Exception) {
        e.printStackTrace()
      } finally {
        // Recording always ends, even if drawing throws; the exception is only printed, and
        // frameBufferTexture is still returned.
        stopRecord()
      }
    }
    return frameBufferTexture
  }
}
