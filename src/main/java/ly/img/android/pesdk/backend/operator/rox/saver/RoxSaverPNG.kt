package ly.img.android.pesdk.backend.operator.rox.saver

import android.graphics.Bitmap
import android.opengl.GLES20
import java.io.OutputStream
import kotlin.math.roundToInt
import ly.img.android.opengl.programs.GlProgramPreparePNGData
import ly.img.android.opengl.textures.GlFrameBufferTexture
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.encoder.Encoder
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.state.EditorSaveState
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.model.state.manager.stateHandlerResolve
import ly.img.android.pesdk.backend.operator.rox.RoxSaveOperation
import ly.img.android.pesdk.kotlin_extension.butMax

/**
 * Saver that exports the edited image as a PNG.
 */
class RoxSaverPNG(
  saveOperation: RoxSaveOperation
) : AbstractRoxSaver(saveOperation) {

  private val showState: EditorShowState by stateHandlerResolve()
  private val transformSettings: TransformSettings by stateHandlerResolve()
  private val saveState: EditorSaveState by stateHandlerResolve()

  // The target width of the exported image.
  private var exportWidth: Int = 0

  // The target height of the exported image.
  private var exportHeight: Int = 0

  // Framebuffer the export is rendered into.
  private val prepareTexture by SetupInit(glContextBound = true) {
    // Nearest filtering avoids interpolated colors in the exported pixels.
    GlFrameBufferTexture().apply { setBehave(GLES20.GL_NEAREST) }
  }
  private val colorShiftGlProgram by SetupInit(true) { GlProgramPreparePNGData() }

  // The Stream to write the PNG to.
  private var outputStream: OutputStream? = null

  override fun startChunkBench() {
    //nothing to do here
  }

  override fun startExport() {
    // get the current viewport, as it is showed on the gui
    val in_ = showState.obtainCropRegion()
    val width: Double = in_.width.toDouble()
    val height: Double = in_.height.toDouble()
    // limit crop region export size
    val out = MultiRect.generateCenteredRect(
      width, height,
      width butMax GlTexture.maxFrameBufferSize.toDouble(),
      in_.height.toDouble() butMax GlTexture.maxFrameBufferSize.toDouble()
    )

    // A fixed-size aspect overrides the computed size, so it is not limited by the framebuffer
    // maximum.
    if (transformSettings.aspectConfig.isHasFixedSize) {
      exportWidth = transformSettings.aspectConfig.cropWidth
      exportHeight = transformSettings.aspectConfig.cropHeight
    } else {
      // Each side is limited separately to GlTexture.maxFrameBufferSize; for example, with a 4096
      // limit, a crop of 5000x3000 gives 4096x3000 before rounding.
      exportWidth = out.width.roundToInt()
      exportHeight = out.height.roundToInt()
    }
    out.recycle()
    in_.recycle()

    // Create the OutputStream to save the image into
    val outputUri = saveState.outputUri ?: return

    this.outputStream = Encoder.createOutputStream(outputUri)
  }

  override fun processChunk(step: Int): AbstractRoxSaver.ProcessResult {

    // Request the cropped region of the image.
    val rect = MultiRect.obtain()
    val cropRect = transformSettings.getCropRect(rect)
    val texture = requestTile(cropRect)
    // The tile request has already used the rect, so it can be returned to the pool here.
    cropRect.recycle()

    // No tile to process available, wait for the next call of this method.
    if (texture == null) return ProcessResult.INIT_PHASE

    // Make the image visible in the gui
    updatePreviewTexture(texture)

    // The size must be set before recording, because the bitmap below expects exportWidth x
    // exportHeight pixels.
    prepareTexture.changeSize(exportWidth, exportHeight)
    try {
      prepareTexture.startRecord(true, 0)
      // Render the tile with the program that prepares the PNG data
      colorShiftGlProgram.apply {
        use()
        setUniformImage(texture)
        blitToViewPort()
      }
    } catch (e: Exception) {
      e.printStackTrace()
    } finally {
      // Recording is always stopped, even if the render fails, so the framebuffer is not left
      // bound.
      prepareTexture.stopRecord()
    }

    // Use a OutputStream from the output model.
    // This is optional, without a stream only the preview is updated.
    outputStream?.use { stream ->
      // Download the result (Yes, the pixels are coming from the GPU)
      val rawData = prepareTexture.copyToRaw()

      // For Android we need to create a bitmap (Other SDK use opengl bitmaps directly)
      val bitmap = Bitmap.createBitmap(rawData.data, exportWidth, exportHeight, Bitmap.Config.ARGB_8888)
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
      // Release the device Bitmap
      bitmap.recycle()
    }

    // The image is done
    return ProcessResult.DONE
  }

  override fun finishingExport() {
    outputStream = null
  }

  override fun interruptChunkBench() {
    //nothing to do here
  }
}
