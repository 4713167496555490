/*
 * Cuts the background out of the image by multiplying each rendered tile with a segmentation mask.
 * doOperation fetches the source tile and, while segmentation is pending, gives SegmentationHelper
 * a lambda that renders the whole image at a reduced sample size. The helper's callback uploads
 * the mask into maskTexture and sets BackgroundRemovalState to YES or NO, which in turn marks the
 * operation dirty. Once removal is enabled and the state is YES, tiles are drawn through
 * GlProgramMask into frameBufferTexture. Otherwise the source tile passes through, and
 * sourceUpdated resets both the state and the pending flag when a new source is preloaded.
 */
package ly.img.android.pesdk.backend.operator.rox

import android.graphics.Bitmap
import android.opengl.GLES20.GL_LINEAR
import ly.img.android.opengl.canvas.GlLayerRect
import ly.img.android.opengl.textures.GlFrameBufferTexture
import ly.img.android.opengl.textures.GlImageTexture
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.annotations.OnEvent
import ly.img.android.pesdk.backend.ai.SegmentationHelper
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.RecyclerMark
import ly.img.android.pesdk.backend.model.state.BackgroundRemovalSettings
import ly.img.android.pesdk.backend.model.state.BackgroundRemovalState
import ly.img.android.pesdk.backend.model.state.BackgroundRemovalState.Supported
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.LoadState
import ly.img.android.pesdk.backend.opengl.programs.GlProgramMask
import ly.img.android.pesdk.backend.operator.rox.models.Request
import ly.img.android.pesdk.backend.operator.rox.models.Requested
import ly.img.android.pesdk.kotlin_extension.butMin

class RoxBackgroundRemoveOperation : RoxGlOperation() {
  override val estimatedMemoryConsumptionFactor: Float = 1.0f

  private val loadState by stateHandlerResolve<LoadState>()
  private val showState by stateHandlerResolve<EditorShowState>()
  private val backgroundRemovalState by stateHandlerResolve<BackgroundRemovalState>()

  private val backgroundRemovalSettings by stateHandlerResolve<BackgroundRemovalSettings>()

  private val maskProgram by SetupInit { GlProgramMask() }
  private val maskTexture by SetupInit { GlImageTexture() }
  private val maskRectangle by SetupInit { GlLayerRect() }

  /**
   * Starts true so the first doOperation requests segmentation; it is cleared only inside the
   * lambda once a source texture is produced, and set again by sourceUpdated.
   */
  private var segmentationNeedUpdate = true

  private val frameBufferTexture by SetupInit {
    GlFrameBufferTexture().apply {
      setBehave(GL_LINEAR)
    }
  }

  private val segmentationHelper = SegmentationHelper().apply {
    // The mask bitmap is uploaded only when segmentation is supported; on NO, maskTexture is not
    // touched and only the state changes.
    onSegmentationDone = { bitmap: Bitmap, supported: Boolean ->
      backgroundRemovalState.state = if (supported) {
        maskTexture.setBitmapFromWorker(bitmap)
        Supported.YES
      } else {
        Supported.NO
      }
    }
  }

  override fun setup() {
    super.setup()
    // Each setup resets support to UNKNOWN, so export renders are flagged incomplete until a new
    // segmentation result arrives.
    backgroundRemovalState.state = Supported.UNKNOWN
  }

  /**
   * Also listens to IS_SUPPORTED, so the segmentation callback changing the state triggers a
   * re-render that can apply the fresh mask.
   */
  @OnEvent("BackgroundRemovalSettings.REMOVE_BACKGROUND", "TransformSettings.CROP_RECT", "BackgroundRemovalState.IS_SUPPORTED")
  override fun flagAsDirty() {
    super.flagAsDirty()
  }

  override fun doOperation(requested: Requested): GlTexture {
    // Pass-through only when removal is off and the mask is already computed; with removal off but
    // segmentation pending, the path below still runs so preview can prepare the mask.
    if (!backgroundRemovalSettings.removeBackground && !segmentationNeedUpdate) {
      showState.transparencyChanged(false)
      val sourceRequest = Request.generateSourceRequest(requested)
      val sourceTile = requestSourceAsTexture(sourceRequest)
      sourceRequest.recycle()
      return sourceTile
    }

    val sourceRequest = Request.generateSourceRequest(requested)
    var sourceTile: GlTexture = requestSourceAsTexture(sourceRequest)
    sourceRequest.recycle()

    val imageSource = this@RoxBackgroundRemoveOperation.loadState.imageSource
    val imageSize = imageSource?.size
    if (imageSize != null) {
      val pool = RecyclerMark.obtain()
      // Covers the full image size and serves both as the segmentation region and as the shape the
      // mask is drawn into.
      val maskRect = MultiRect.obtain(0, 0, imageSize.width, imageSize.height)

      // In preview, segmentation starts even with removal off, so the mask is ready when the user
      // enables it; in export it runs only when removal is requested.
      if (segmentationNeedUpdate
        && (requested.isPreviewMode || backgroundRemovalSettings.removeBackground)
      ) {
        segmentationHelper.lazyProcessFromTexture(
          requested.isPreviewMode,
          {
            val request = Request.obtain()
            request.setRegion(maskRect)
            // Example: a 4000x3000 image gives a sample size of 3000/256, about 11.7.
            request.sourceSample = calculateSampleSize(
              maskRect.width,
              maskRect.height
            )
            request.setIsPreviewMode(requested.isPreviewMode)
            val texture = requestSourceAsTextureOrNull(request) as GlFrameBufferTexture?
            if (texture != null) {
              // A null texture leaves the flag set, so a later doOperation calls the helper again.
              segmentationNeedUpdate = false
              texture
            } else {
              null
            }
          },
        )
      }

      if (!requested.isPreviewMode
        && backgroundRemovalSettings.removeBackground
        && backgroundRemovalState.state == Supported.UNKNOWN
      ) {
        // An export render with unknown support is marked incomplete so it can be repeated once
        // the result arrives.
        flagAsIncomplete()
      }

      if (backgroundRemovalSettings.removeBackground
        && backgroundRemovalState.state == Supported.YES
        && maskTexture.width > 1
      ) {
        val requestedRegion = MultiRect.obtainIn(pool, requested.region).apply {
          // The requested region is flipped vertically before it is used as the source region for
          // both the shape and the background texture.
          flipVertical()
        }
        frameBufferTexture.apply {
          changeSize(sourceTile)
          try {
            startRecord(true, 0)
            maskRectangle.apply {
              setShape(maskRect, sourceRegion = requestedRegion)
              setBackgroundTexture(maskRect, sourceRegion = requestedRegion)
              enable(maskProgram)
              maskProgram.setUniformMaskTexture(maskTexture)
              maskProgram.setUniformImage(sourceTile)
              draw()
              disable()
            }
          } catch (e: Exception) {
            e.printStackTrace()
          } finally {
            stopRecord()
          }
        }
        showState.transparencyChanged(true)
        sourceTile = frameBufferTexture
      } else {
        // Covers UNKNOWN, and YES while maskTexture is still no wider than one pixel; with NO, the
        // source passes through without flagging.
        if (backgroundRemovalSettings.removeBackground && backgroundRemovalState.state != Supported.NO) {
          flagAsIncomplete()
        }
        showState.transparencyChanged(false)
      }
      // Releases the flipped region that was obtained into this pool.
      pool.recycle()
    }

    return sourceTile
  }

  // Sample size that scales the shorter side down to about MASK_SIZE_IN_PIXEL, at least 1.
  private fun calculateSampleSize(sizeX: Float, sizeY: Float): Float {
    // Example: 1000x500 has a ratio of 2, so 500/256 gives about 1.95; 200x100 gives 100/256,
    // about 0.39, which butMin raises to 1.
    var ratio = if (sizeX / sizeY < 1) sizeX / MASK_SIZE_IN_PIXEL else sizeY / MASK_SIZE_IN_PIXEL
    ratio = ratio.butMin(1f)
    return ratio
  }

  @OnEvent("LoadState.SOURCE_PRELOADED", triggerDelay = 100)
  fun sourceUpdated() {
    backgroundRemovalState.state = Supported.UNKNOWN
    segmentationNeedUpdate = true
  }

  companion object {
    const val MASK_SIZE_IN_PIXEL = 256
    const val OPAQUE_BYTE: Byte = 0xFF.toByte()
    var minOpaqueDiameter = 0.02f
  }
}
