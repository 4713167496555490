/*
 * Blurs the source image outside a focus area set in FocusSettings, or passes the source through
 * unchanged when the mode is NO_FOCUS. doOperation first stores the current image rect, then
 * updateSourceAsMipMap fills sourceVirtualMipMapTexture with up to eight padded levels of the
 * source, each requested at a power-of-two sample size. The blur method for the mode then runs its
 * GL program twice: once per level into preStepVirtualMipMapTexture, then once from that texture
 * into frameBufferTexture, which doOperation returns. The image rect, the shared point array and
 * the GL textures are instance state reused across calls, so updateSourceAsMipMap must run before
 * any blur method in each pass.
 */
package ly.img.android.pesdk.backend.operator.rox

import android.opengl.GLES20
import kotlin.math.ceil
import kotlin.math.log2
import kotlin.math.max
import ly.img.android.opengl.textures.GlFrameBufferTexture
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.opengl.textures.GlVirtualMipMapTexture
import ly.img.android.pesdk.annotations.OnEvent
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.Transformation
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.FocusSettings
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.opengl.programs.GlProgramGaussianBlur
import ly.img.android.pesdk.backend.opengl.programs.GlProgramLinearBlur
import ly.img.android.pesdk.backend.opengl.programs.GlProgramMirroredBlur
import ly.img.android.pesdk.backend.opengl.programs.GlProgramRadialBlur
import ly.img.android.pesdk.backend.operator.rox.models.Request
import ly.img.android.pesdk.backend.operator.rox.models.Requested
import ly.img.android.pesdk.kotlin_extension.butMax
import ly.img.android.pesdk.kotlin_extension.butMin
import ly.img.android.pesdk.utils.TransformedVector

/**
 * Open for subclasses; the protected blur methods depend on imageRect and
 * sourceVirtualMipMapTexture having been filled earlier in the same doOperation call.
 */
open class RoxFocusOperation : RoxGlOperation() {
  override val estimatedMemoryConsumptionFactor: Float = 2f

  private var needSourceMapRecreation: Boolean = false

  /**
   * One program per blurring focus mode, created through SetupInit; doOperation picks one per call
   * from focusSettings.focusMode.
   */
  private val radialBlurProgram: GlProgramRadialBlur by SetupInit { GlProgramRadialBlur() }
  private val linearBlurProgram: GlProgramLinearBlur by SetupInit { GlProgramLinearBlur() }
  private val mirroredBlurProgram: GlProgramMirroredBlur by SetupInit { GlProgramMirroredBlur() }
  private val gaussianBlurProgram: GlProgramGaussianBlur by SetupInit { GlProgramGaussianBlur() }

  /**
   * The source texture holds the padded source levels from updateSourceAsMipMap; the pre-step
   * texture holds the first blur pass, and each blur method rebuilds its level layout from the
   * source texture.
   */
  private val sourceVirtualMipMapTexture: GlVirtualMipMapTexture by SetupInit { GlVirtualMipMapTexture() }
  private val preStepVirtualMipMapTexture: GlVirtualMipMapTexture by SetupInit { GlVirtualMipMapTexture() }

  /**
   * Target of the second blur pass and the texture doOperation returns, with linear filtering;
   * updateSourceAsMipMap resizes it to the source mip map's width and height.
   */
  private val frameBufferTexture: GlFrameBufferTexture by SetupInit {
    GlFrameBufferTexture().apply { setBehave(GLES20.GL_LINEAR) }
  }

  /**
   * Resolved from the state handler: showState supplies the image rect, focusSettings the mode,
   * position, radii, angle and intensity, transformSettings the image transformation.
   */
  private val showState: EditorShowState by stateHandlerResolve()
  private val focusSettings: FocusSettings by stateHandlerResolve()
  private val transformSettings: TransformSettings by stateHandlerResolve()

  /**
   * Scratch buffer for two points, x0, y0, x1, y1, written and rotated in place by blurLinear and
   * blurMirrored before being sent as start and end uniforms; as a field it is overwritten on
   * every call.
   */
  private val dualPositionDummy = FloatArray(4)
  /**
   * Pooled rect reused on every call; doOperation copies showState.imageRect into it, and
   * updateSourceAsMipMap and the blur methods read it, so it must be set first.
   */
  private val imageRect: MultiRect = MultiRect.obtain()
  /**
   * Fills sourceVirtualMipMapTexture with lodCount levels: level n is the requested chunk
   * downsampled by 2^n, padded on each side, and taken from a source request whose region is
   * widened by the same padding in region units. The unused slots up to 8 levels copy the last
   * level, and the output buffer is resized to match.
   */
  private fun updateSourceAsMipMap(requested: Requested): GlVirtualMipMapTexture {
    val request = Request.generateSourceRequest(requested)

    // Blur radius in source pixels at this sample size. Example: an image rect of 4000 by 3000 at
    // sourceSample 1 gives 3000 / 1 / 20 = 150.
    val blurRadius = (minOf(imageRect.width, imageRect.height) / requested.sourceSample / MAX_BLUR_RADIUS_DIVIDER)
    var offset = 5
    // One step per doubling of the radius beyond EXPORT_BLUR_STEPS: 150 / 5 = 30, log2 of 30 is
    // about 4.91, rounded up to 5.
    var lodSteps = ceil(log2(blurRadius / EXPORT_BLUR_STEPS)).toInt()
    val previousSampling = 1f
    sourceVirtualMipMapTexture.samplingX = previousSampling
    sourceVirtualMipMapTexture.samplingY = previousSampling

    val svmmTexture = sourceVirtualMipMapTexture
    val lastChunkWidth = requested.width
    val lastChunkHeight = requested.height
    val region = requested.region

    // Preview renders use one step and no padding, so each level is just the chunk divided by
    // 2^lod and onePixelSteps below reduces to the larger chunk side.
    if (requested.isPreviewMode) lodSteps = 1
    if (requested.isPreviewMode) offset = 0

    svmmTexture.offset = offset
    svmmTexture.lodSteps = lodSteps

    // calculate images to create for StepInfo array
    val onePixelSteps = (1 shl lodSteps) * offset + max(lastChunkWidth, lastChunkHeight)

    // onePixelSteps is the padding grown over all steps plus the larger chunk side; each doubling
    // of it beyond half the max texture size adds a level. Example with that half at 2048:
    // lodSteps 5, offset 5 and a 1000 by 800 chunk give 32 * 5 + 1000 = 1160, 1160 / 2048 raised
    // to 1.0, log2 0, so one level; a 3000 side in preview gives log2 of about 1.46, rounded up to
    // 1, so two levels.
    val lodCount = 8.butMax( // at most 8 levels
        ceil(
            log2(
                (onePixelSteps / (GlTexture.maxTextureSize / 2.0)).butMin(1.0)
            )
        ).toInt() + 1
    )
    svmmTexture.lodCount = lodCount

    // The virtual size is the requested chunk size in output pixels; every level size is derived
    // from it by dividing by 2^lod.
    val virtualXSize: Int = lastChunkWidth
    val virtualYSize: Int = lastChunkHeight

    svmmTexture.virtualWidth = virtualXSize
    svmmTexture.virtualHeight = virtualYSize

    // the last level takes the remaining padding when there are more steps than levels
    val lodStepsOverflow = lodSteps > lodCount

    // Region units per virtual pixel: a region 2000 wide requested at width 1000 gives samplingX
    // 2, which later scales the pixel padding into region margins.
    svmmTexture.samplingX = region.width() / virtualXSize
    svmmTexture.samplingY = region.height() / virtualYSize

    for (lod in 0 until lodCount) {
      val mipLevelSize = 1 shl lod // is also the sampleSize

      val specialHandling = lodStepsOverflow && lod == lodCount - 1

      // On the last level of an overflow the padding absorbs the steps no level represents:
      // lodSteps 5, lodCount 3 and offset 5 give (1 shl 3) * 5 = 40 on level 2 instead of 5; with
      // lodCount 1, level 0 gets 32 * 5 = 160.
      val xOffset = if (specialHandling) (1 shl (lodSteps - lod)) * offset else offset
      val yOffset = xOffset

      // Level size is the chunk divided by 2^lod plus padding on both sides, at least 1. Example:
      // 1000 wide, lod 1, offset 5 gives 10 + 500 = 510.
      val dx = (xOffset * 2 + virtualXSize / mipLevelSize).butMin(1)
      val dy = (yOffset * 2 + virtualYSize / mipLevelSize).butMin(1)

      // Four values per level in lodRectValues: width, height, one-sided padding and two-sided
      // padding.
      svmmTexture.lodRectValues[lod * 4] = dx
      svmmTexture.lodRectValues[lod * 4 + 1] = dy
      svmmTexture.lodRectValues[lod * 4 + 2] = xOffset
      svmmTexture.lodRectValues[lod * 4 + 3] = yOffset * 2

      // choose the scale filter for this level
      svmmTexture.frameBuffers[lod].let {
        // A single level gets mipmap-linear filtering, the overflow level mipmap-nearest, every
        // other level plain linear; the first matching branch wins, so with one level the overflow
        // filter is not used.
        when {
          lodCount == 1 -> it.setBehave(GLES20.GL_LINEAR_MIPMAP_LINEAR)
          specialHandling -> it.setBehave(GLES20.GL_LINEAR_MIPMAP_NEAREST)
          else -> it.setBehave(GLES20.GL_LINEAR)
        }
      }

      // Resized before recording so the draw below fills a buffer of exactly dx by dy.
      svmmTexture.frameBuffers[lod].changeSize(dx, dy)

      // An error in one level is printed and the loop goes on to the next level; stopRecord sits
      // in finally, so the framebuffer is not left recording after an error.
      try {
        svmmTexture.frameBuffers[lod].startRecord(true, 0)

        // A pooled StepInfo collects the level's size and padding; here its region drives the
        // source request, and it is recycled once the level is drawn.
        val stepInfo = GlVirtualMipMapTexture.StepInfo.obtain()

        stepInfo.xRes = dx
        stepInfo.yRes = dy
        // Padding in source-sample units: offset 5 on level 2, sample 4, is 20 source pixels per
        // side; the relative offsets below are the padding as a fraction of the level size, e.g. 5
        // / 510.
        stepInfo.offsetLeft = xOffset * mipLevelSize
        stepInfo.offsetTop = yOffset * mipLevelSize
        stepInfo.offsetRight = xOffset * mipLevelSize
        stepInfo.offsetBottom = yOffset * mipLevelSize
        stepInfo.sourceSample = mipLevelSize
        stepInfo.relativeOffsetTop = yOffset.toFloat() / dy
        stepInfo.relativeOffsetLeft = xOffset.toFloat() / dx
        stepInfo.relativeOffsetRight = stepInfo.relativeOffsetLeft
        stepInfo.relativeOffsetBottom = stepInfo.relativeOffsetTop

        // The region is grown by that padding in region units, e.g. 20 pixels at samplingX 2 adds
        // 40 left and right, so the padded border holds image content from outside the chunk.
        stepInfo.region.set(region)
        stepInfo.region.addMargin(
          stepInfo.offsetLeft * svmmTexture.samplingX,
          stepInfo.offsetTop * svmmTexture.samplingY,
          stepInfo.offsetRight * svmmTexture.samplingX,
          stepInfo.offsetBottom * svmmTexture.samplingY
        )

        // One request object is reused for every level; its region and sampling are overwritten
        // each time, and it is recycled only after the loop.
        val result = requestSourceAsTexture(
          request.setRegion(stepInfo.region)
            .setSourceSampling(stepInfo.sourceSample)
        )

        // Copies the returned source texture into this level's framebuffer while it records.
        svmmTexture.mipMapShape.enable(svmmTexture.copyProgram)
        svmmTexture.copyProgram.setUniformImage(result)
        svmmTexture.mipMapShape.draw()
        svmmTexture.mipMapShape.disable()

        stepInfo.recycle()

      } catch (e: Exception) {
        e.printStackTrace()
      } finally {
        svmmTexture.frameBuffers[lod].stopRecord()
      }
    }

    // Slots for levels lodCount to 7 repeat the last built level, so all 8 entries of
    // lodRectValues hold sizes whatever lodCount is; with lodCount 8 this loop does nothing.
    for (lod in lodCount until 8) {
      svmmTexture.lodRectValues[lod * 4] = svmmTexture.lodRectValues[(lodCount - 1) * 4]
      svmmTexture.lodRectValues[lod * 4 + 1] = svmmTexture.lodRectValues[(lodCount - 1) * 4 + 1]
      svmmTexture.lodRectValues[lod * 4 + 2] = svmmTexture.lodRectValues[(lodCount - 1) * 4 + 2]
      svmmTexture.lodRectValues[lod * 4 + 3] = svmmTexture.lodRectValues[(lodCount - 1) * 4 + 3]
    }

    request.recycle()

    // The output buffer takes the mip map texture's width and height, so the second blur pass of
    // every mode renders into that size.
    frameBufferTexture.changeSize(sourceVirtualMipMapTexture.width, sourceVirtualMipMapTexture.height)

    return sourceVirtualMipMapTexture
  }

  /**
   * Returns the source unchanged for NO_FOCUS; otherwise builds the mip map, maps the relative
   * focus settings into image coordinates and lets the blur method for the mode draw into
   * frameBufferTexture, which is returned.
   */
  override fun doOperation(requested: Requested): GlTexture {
    val focusMode = focusSettings.focusMode

    // NO_FOCUS touches none of this class's textures or programs and returns the texture of a
    // plain source request.
    if (focusMode == FocusSettings.MODE.NO_FOCUS) {
      val request = Request.generateSourceRequest(
        requested
      )

      val sourceTexture = requestSourceAsTexture(request)
      request.recycle()
      return sourceTexture
    }

    // imageRect is refreshed from showState before the mip map levels are built, so
    // updateSourceAsMipMap sizes its blur from the current image rect.
    imageRect.set(showState.imageRect)
    updateSourceAsMipMap(requested)

    val transformedVector = TransformedVector.obtain()
    // The image transformation is needed only to set up transformedVector against the image rect
    // size and is recycled right after.
    val imageTransformation = transformSettings.obtainImageTransformation()
    transformedVector.updateTransformation(
      imageTransformation,
      imageRect.width(),
      imageRect.height()
    )
    imageTransformation.recycle()

    // Position, radii and angle go in as relative values; the blur methods later read
    // sourcePositionX/Y, sourceRotation, sourceWidth and sourceHeight from this vector.
    transformedVector.setRelativeSource(
      focusSettings.focusX,
      focusSettings.focusY,
      focusSettings.focusInnerRadius,
      focusSettings.focusOuterRadius,
      focusSettings.focusAngle
    )

    // The maximum radius is a twentieth of the shorter image side, scaled by intensity, plus 1: a
    // 4000 by 3000 image at intensity 0.5 gives 1 + 0.5 * 150 = 76. Unlike updateSourceAsMipMap,
    // this ignores the source sample.
    val blurR = (minOf(
      imageRect.width(),
      imageRect.height()
    ) / MAX_BLUR_RADIUS_DIVIDER.toFloat())
    val blurRadius = 1 + focusSettings.intensity * blurR

    when (focusMode) {
      FocusSettings.MODE.RADIAL -> blurRadial(blurRadius, requested.region, transformedVector)
      FocusSettings.MODE.LINEAR -> blurLinear(blurRadius, requested.region, transformedVector)
      FocusSettings.MODE.MIRRORED -> blurMirrored(blurRadius, requested.region, transformedVector)
      FocusSettings.MODE.GAUSSIAN -> blurGaussian(blurRadius, requested.region)
      // NO_FOCUS already returned above, so this branch is not reached.
      FocusSettings.MODE.NO_FOCUS -> throw IllegalStateException()
    }

    // Recycled after the blur call, since the blur methods read from it only during the call.
    transformedVector.recycle()

    return frameBufferTexture
  }


  /**
   * Two-pass blur without a focus shape: pass one renders each level of the source mip map through
   * the program into preStepVirtualMipMapTexture with delta (0.5, 0.5), pass two renders the
   * pre-step texture into frameBufferTexture with delta (-0.5, 0.5) and zero offsets. Needs
   * updateSourceAsMipMap to have run in the same doOperation call.
   */
  protected fun blurGaussian(blurRadius: Float, regionRect: MultiRect) {
    val texture = sourceVirtualMipMapTexture

    // The program is configured to choose among lodCount textures of the source mip map before
    // use() binds it.
    gaussianBlurProgram.setProgramConfig(
      virtualTextureType = GlVirtualMipMapTexture.VirtualTextureType.TEXTURE_CHOICE,
      textureCount = texture.lodCount
    )
    val localProgram = gaussianBlurProgram
    localProgram.use()
    // Maps the requested chunk within the image rect onto the texture size; uniforms set here stay
    // on the program for both passes, since the same program is used throughout.
    localProgram.setChunkWorldCords(
      regionRect,
      imageRect,
      texture.width,
      texture.height
    )

    localProgram.setUniformTexSize(texture.width, texture.height)
    localProgram.setUniformBlurRadius(blurRadius)

    // The pre-step texture copies offset and lodSteps from the source texture but sizes its levels
    // from the source texture's width and height, not the requested chunk, so its lodCount can
    // differ from the source's.
    val stepTexture = preStepVirtualMipMapTexture
    val texSizeX = texture.width
    val texSizeY = texture.height
    val offset = texture.offset
    val lodSteps = texture.lodSteps

    // calculate images to create for StepInfo array
    val onePixelSteps = (1 shl lodSteps) * offset + max(texSizeX, texSizeY)
    // Same level-count formula as in updateSourceAsMipMap, fed with texSizeX and texSizeY.
    val lodCount = 8.butMax( // at most 8 levels
        ceil(
          kotlin.math.log2(
            (onePixelSteps / (GlTexture.maxTextureSize / 2.0)).butMin(1.0)
          )
        ).toInt() + 1
    )

    stepTexture.offset = offset
    stepTexture.lodSteps = lodSteps
    stepTexture.lodCount = lodCount

    val virtualXSize: Int = texSizeX
    val virtualYSize: Int = texSizeY

    stepTexture.virtualWidth = virtualXSize
    stepTexture.virtualHeight = virtualYSize

    // As lodStepsOverflow above: only the last level gets the enlarged padding, and only when
    // lodSteps exceeds lodCount.
    val realLodSteps = lodSteps > lodCount

    for (lod in 0 until lodCount) {
      val mipLevelSize = 1 shl lod // is also the sampleSize
      val specialHandling = realLodSteps && lod == lodCount - 1

      val xOffset = if (specialHandling) (1 shl (lodSteps - lod)) * offset else offset
      val yOffset = xOffset
      val xRealPad = xOffset * 2
      val yRealPad = yOffset * 2

      val dx = (xRealPad + virtualXSize / mipLevelSize).butMin(1)
      val dy = (yRealPad + virtualYSize / mipLevelSize).butMin(1)

      stepTexture.lodRectValues[lod * 4] = dx
      stepTexture.lodRectValues[lod * 4 + 1] = dy
      stepTexture.lodRectValues[lod * 4 + 2] = xOffset
      // Index 3 holds the two-sided padding, equal to yOffset * 2 since both offsets are the same.
      stepTexture.lodRectValues[lod * 4 + 3] = xRealPad

      // choose the scale filter for this level
      stepTexture.frameBuffers[lod].let {
        when {
          lodCount == 1 -> it.setBehave(GLES20.GL_LINEAR_MIPMAP_LINEAR)
          specialHandling -> it.setBehave(GLES20.GL_LINEAR_MIPMAP_NEAREST)
          else -> it.setBehave(GLES20.GL_LINEAR)
        }
      }

      stepTexture.frameBuffers[lod].changeSize(dx, dy)

      // Each level records its own pass: the level's relative padding goes to setOffset before the
      // program samples the whole source mip map into it.
      try {
        stepTexture.frameBuffers[lod].startRecord(true, 0)
        val stepInfo = GlVirtualMipMapTexture.StepInfo.obtain()

        stepInfo.xRes = dx
        stepInfo.yRes = dy
        stepInfo.offsetTop = yOffset * mipLevelSize
        stepInfo.offsetLeft = xOffset * mipLevelSize
        stepInfo.offsetRight = xOffset * mipLevelSize
        stepInfo.offsetBottom = yOffset * mipLevelSize
        stepInfo.sourceSample = mipLevelSize

        stepInfo.relativeOffsetTop = yOffset.toFloat() / dy
        stepInfo.relativeOffsetLeft = xOffset.toFloat() / dx
        stepInfo.relativeOffsetRight = stepInfo.relativeOffsetLeft
        stepInfo.relativeOffsetBottom = stepInfo.relativeOffsetTop

        localProgram.setOffset(
          stepInfo.relativeOffsetLeft,
          stepInfo.relativeOffsetTop,
          stepInfo.relativeOffsetRight,
          stepInfo.relativeOffsetBottom
        )
        localProgram.setUniformDelta(DELTA, DELTA)

        // Render pass
        localProgram.setUniformImage(texture)
        localProgram.blitToViewPort()

        stepInfo.recycle()
      } catch (e: Exception) {
        e.printStackTrace()
      } finally {
        stepTexture.frameBuffers[lod].stopRecord()
      }
    }

    // Unused level slots repeat the last level, as in updateSourceAsMipMap.
    for (lod in lodCount until 8) {
      stepTexture.lodRectValues[lod * 4] = stepTexture.lodRectValues[(lodCount - 1) * 4]
      stepTexture.lodRectValues[lod * 4 + 1] = stepTexture.lodRectValues[(lodCount - 1) * 4 + 1]
      stepTexture.lodRectValues[lod * 4 + 2] = stepTexture.lodRectValues[(lodCount - 1) * 4 + 2]
      stepTexture.lodRectValues[lod * 4 + 3] = stepTexture.lodRectValues[(lodCount - 1) * 4 + 3]
    }

    // Second pass into the output buffer with zero offsets, the pre-step texture as image and the
    // first delta component negated.
    try {
      frameBufferTexture.startRecord(
        true, 0
      )
      // Render pass
      localProgram.setOffset(0f, 0f, 0f, 0f)
      localProgram.setUniformImage(stepTexture)
      localProgram.setUniformDelta(-DELTA, DELTA)
      localProgram.blitToViewPort()
    } catch (e: Exception) {
      e.printStackTrace()
    } finally {
      frameBufferTexture.stopRecord()
    }
  }

  /**
   * Same two passes as blurGaussian with the linear program, which also gets a start and an end
   * point: the focus center and a point gradientRadius above it, both rotated about the center by
   * sourceRotation. Example: center (100, 100), gradientRadius 50 and rotation 0 give start (100,
   * 100) and end (100, 50).
   */
  protected fun blurLinear(
    blurRadius: Float,
    regionRect: MultiRect,
    scaleContext: TransformedVector
  ) {
    val centerX = scaleContext.sourcePositionX
    val centerY = scaleContext.sourcePositionY
    val rotation = scaleContext.sourceRotation
    // The gradient length is sourceHeight minus sourceWidth; it sets how far the end point lies
    // from the center.
    val gradientRadius = scaleContext.sourceHeight - scaleContext.sourceWidth

    dualPositionDummy[0] = centerX
    dualPositionDummy[1] = centerY
    dualPositionDummy[2] = centerX
    dualPositionDummy[3] = centerY - gradientRadius

    val transformation = Transformation.obtain()

    // Rotating about the center leaves the start point in place and turns only the end point.
    transformation.setRotate(rotation, centerX, centerY)
    transformation.mapPoints(
      dualPositionDummy
    )

    // Recycled once mapPoints has written the rotated points back into dualPositionDummy.
    transformation.recycle()

    val texture = sourceVirtualMipMapTexture

    linearBlurProgram.setProgramConfig(
      virtualTextureType = GlVirtualMipMapTexture.VirtualTextureType.TEXTURE_CHOICE,
      textureCount = texture.lodCount
    )
    val localProgram = linearBlurProgram
    localProgram.use()
    localProgram.setChunkWorldCords(
      regionRect,
      imageRect,
      texture.width,
      texture.height
    )
    localProgram.setUniformTexSize(texture.width, texture.height)
    localProgram.setUniformBlurRadius(blurRadius)
    // Start and end come from the rotated array, so these must follow mapPoints.
    localProgram.setUniformStartPosition(dualPositionDummy[0], dualPositionDummy[1])
    localProgram.setUniformEndPosition(dualPositionDummy[2], dualPositionDummy[3])

    // From here the pre-step building and the output pass match blurGaussian; only the program
    // differs.
    val stepTexture = preStepVirtualMipMapTexture
    val texSizeX = texture.width
    val texSizeY = texture.height
    val offset = texture.offset
    // This reads lodSteps from the texture, like the other blur modes.
    val lodSteps = texture.lodSteps

    // calculate images to create for StepInfo array
    val onePixelSteps = (1 shl lodSteps) * offset + max(texSizeX, texSizeY)
    val lodCount = 8.butMax( // at most 8 levels
        ceil(
          kotlin.math.log2(
            (onePixelSteps / (GlTexture.maxTextureSize / 2.0)).butMin(1.0)
          )
        ).toInt() + 1
    )

    stepTexture.offset = offset
    stepTexture.lodSteps = lodSteps
    stepTexture.lodCount = lodCount

    val virtualXSize: Int = texSizeX
    val virtualYSize: Int = texSizeY

    stepTexture.virtualWidth = virtualXSize
    stepTexture.virtualHeight = virtualYSize

    val realLodSteps = lodSteps > lodCount

    // First pass, one level per iteration, with the same padding rules as blurGaussian.
    for (lod in 0 until lodCount) {
      val mipLevelSize = 1 shl lod // is also the sampleSize
      val specialHandling = realLodSteps && lod == lodCount - 1

      val xOffset = if (specialHandling) (1 shl (lodSteps - lod)) * offset else offset
      val yOffset = xOffset
      val xRealPad = xOffset * 2
      val yRealPad = yOffset * 2

      val dx = (xRealPad + virtualXSize / mipLevelSize).butMin(1)
      val dy = (yRealPad + virtualYSize / mipLevelSize).butMin(1)

      stepTexture.lodRectValues[lod * 4] = dx
      stepTexture.lodRectValues[lod * 4 + 1] = dy
      stepTexture.lodRectValues[lod * 4 + 2] = xOffset
      stepTexture.lodRectValues[lod * 4 + 3] = xRealPad

      // choose the scale filter for this level
      stepTexture.frameBuffers[lod].let {
        when {
          lodCount == 1 -> it.setBehave(GLES20.GL_LINEAR_MIPMAP_LINEAR)
          specialHandling -> it.setBehave(GLES20.GL_LINEAR_MIPMAP_NEAREST)
          else -> it.setBehave(GLES20.GL_LINEAR)
        }
      }

      stepTexture.frameBuffers[lod].changeSize(dx, dy)

      try {
        stepTexture.frameBuffers[lod].startRecord(true, 0)
        val stepInfo = GlVirtualMipMapTexture.StepInfo.obtain()

        stepInfo.xRes = dx
        stepInfo.yRes = dy
        stepInfo.offsetTop = yOffset * mipLevelSize
        stepInfo.offsetLeft = xOffset * mipLevelSize
        stepInfo.offsetRight = xOffset * mipLevelSize
        stepInfo.offsetBottom = yOffset * mipLevelSize
        stepInfo.sourceSample = mipLevelSize

        stepInfo.relativeOffsetTop = yOffset.toFloat() / dy
        stepInfo.relativeOffsetLeft = xOffset.toFloat() / dx
        stepInfo.relativeOffsetRight = stepInfo.relativeOffsetLeft
        stepInfo.relativeOffsetBottom = stepInfo.relativeOffsetTop

        localProgram.setOffset(
          stepInfo.relativeOffsetLeft,
          stepInfo.relativeOffsetTop,
          stepInfo.relativeOffsetRight,
          stepInfo.relativeOffsetBottom
        )
        localProgram.setUniformDelta(DELTA, DELTA)

        // Render pass
        localProgram.setUniformImage(texture)
        localProgram.blitToViewPort()

        stepInfo.recycle()
      } catch (e: Exception) {
        e.printStackTrace()
      } finally {
        stepTexture.frameBuffers[lod].stopRecord()
      }
    }

    for (lod in lodCount until 8) {
      stepTexture.lodRectValues[lod * 4] = stepTexture.lodRectValues[(lodCount - 1) * 4]
      stepTexture.lodRectValues[lod * 4 + 1] = stepTexture.lodRectValues[(lodCount - 1) * 4 + 1]
      stepTexture.lodRectValues[lod * 4 + 2] = stepTexture.lodRectValues[(lodCount - 1) * 4 + 2]
      stepTexture.lodRectValues[lod * 4 + 3] = stepTexture.lodRectValues[(lodCount - 1) * 4 + 3]
    }

    // Second pass into frameBufferTexture with zero offsets and the negated first delta.
    try {
      frameBufferTexture.startRecord(true, 0)
      // Render pass
      localProgram.setOffset(0f, 0f, 0f, 0f)
      localProgram.setUniformDelta(-DELTA, DELTA)
      localProgram.setUniformImage(stepTexture)
      localProgram.blitToViewPort()
    } catch (e: Exception) {
      e.printStackTrace()
    } finally {
      frameBufferTexture.stopRecord()
    }
  }

  /**
   * Mirrored mode passes a line instead of a center pair: two points 1000 units left and right of
   * the center, rotated about it, plus a size and a gradient size. Example: center (100, 100) at
   * rotation 0 gives (-900, 100) and (1100, 100). The pre-step and output passes match
   * blurGaussian.
   */
  protected fun blurMirrored(
    blurRadius: Float,
    regionRect: MultiRect,
    scaleContext: TransformedVector
  ) {
    val centerX = scaleContext.sourcePositionX
    val centerY = scaleContext.sourcePositionY
    val rotation = scaleContext.sourceRotation
    // sourceWidth is passed as the program's size, and its difference to sourceHeight as the
    // gradient size.
    val blurMirrorSize = scaleContext.sourceWidth
    val gradientRadius = scaleContext.sourceHeight - scaleContext.sourceWidth

    dualPositionDummy[0] = centerX - 1000f
    dualPositionDummy[1] = centerY
    dualPositionDummy[2] = centerX + 1000f
    dualPositionDummy[3] = centerY

    val transformation = Transformation.obtain()

    transformation.setRotate(rotation, centerX, centerY)
    transformation.mapPoints(
      dualPositionDummy
    )

    transformation.recycle()

    // The program reads the source mip map built by updateSourceAsMipMap, so it must be filled
    // before this call.
    val texture = sourceVirtualMipMapTexture

    mirroredBlurProgram.setProgramConfig(
      virtualTextureType = GlVirtualMipMapTexture.VirtualTextureType.TEXTURE_CHOICE,
      textureCount = texture.lodCount
    )
    val localProgram = mirroredBlurProgram
    localProgram.use()
    localProgram.setChunkWorldCords(
      regionRect,
      imageRect,
      texture.width,
      texture.height
    )
    localProgram.setUniformTexSize(texture.width, texture.height)
    localProgram.setUniformBlurRadius(blurRadius)
    localProgram.setUniformSize(blurMirrorSize)
    localProgram.setUniformGradientSize(gradientRadius)
    localProgram.setUniformStartPosition(dualPositionDummy[0], dualPositionDummy[1])
    localProgram.setUniformEndPosition(dualPositionDummy[2], dualPositionDummy[3])

    val stepTexture = preStepVirtualMipMapTexture
    val texSizeX = texture.width
    val texSizeY = texture.height
    val offset = texture.offset
    val lodSteps = texture.lodSteps

    // calculate images to create for StepInfo array
    val onePixelSteps = (1 shl lodSteps) * offset + max(texSizeX, texSizeY)
    val lodCount = 8.butMax( // at most 8 levels
        ceil(
          kotlin.math.log2(
            (onePixelSteps / (GlTexture.maxTextureSize / 2.0)).butMin(1.0)
          )
        ).toInt() + 1
    )

    stepTexture.offset = offset
    stepTexture.lodSteps = lodSteps
    stepTexture.lodCount = lodCount

    val virtualXSize: Int = texSizeX
    val virtualYSize: Int = texSizeY

    stepTexture.virtualWidth = virtualXSize
    stepTexture.virtualHeight = virtualYSize

    val realLodSteps = lodSteps > lodCount

    // First pass, one level per iteration, with the same padding rules as blurGaussian.
    for (lod in 0 until lodCount) {
      val mipLevelSize = 1 shl lod // is also the sampleSize
      val specialHandling = realLodSteps && lod == lodCount - 1

      val xOffset = if (specialHandling) (1 shl (lodSteps - lod)) * offset else offset
      val yOffset = xOffset
      val xRealPad = xOffset * 2
      val yRealPad = yOffset * 2

      val dx = (xRealPad + virtualXSize / mipLevelSize).butMin(1)
      val dy = (yRealPad + virtualYSize / mipLevelSize).butMin(1)

      stepTexture.lodRectValues[lod * 4] = dx
      stepTexture.lodRectValues[lod * 4 + 1] = dy
      stepTexture.lodRectValues[lod * 4 + 2] = xOffset
      stepTexture.lodRectValues[lod * 4 + 3] = xRealPad

      // choose the scale filter for this level
      stepTexture.frameBuffers[lod].let {
        when {
          lodCount == 1 -> it.setBehave(GLES20.GL_LINEAR_MIPMAP_LINEAR)
          specialHandling -> it.setBehave(GLES20.GL_LINEAR_MIPMAP_NEAREST)
          else -> it.setBehave(GLES20.GL_LINEAR)
        }
      }

      stepTexture.frameBuffers[lod].changeSize(dx, dy)

      try {
        stepTexture.frameBuffers[lod].startRecord(true, 0)
        val stepInfo = GlVirtualMipMapTexture.StepInfo.obtain()

        stepInfo.xRes = dx
        stepInfo.yRes = dy
        stepInfo.offsetTop = yOffset * mipLevelSize
        stepInfo.offsetLeft = xOffset * mipLevelSize
        stepInfo.offsetRight = xOffset * mipLevelSize
        stepInfo.offsetBottom = yOffset * mipLevelSize
        stepInfo.sourceSample = mipLevelSize

        stepInfo.relativeOffsetTop = yOffset.toFloat() / dy
        stepInfo.relativeOffsetLeft = xOffset.toFloat() / dx
        stepInfo.relativeOffsetRight = stepInfo.relativeOffsetLeft
        stepInfo.relativeOffsetBottom = stepInfo.relativeOffsetTop

        localProgram.setOffset(
          stepInfo.relativeOffsetLeft,
          stepInfo.relativeOffsetTop,
          stepInfo.relativeOffsetRight,
          stepInfo.relativeOffsetBottom
        )
        localProgram.setUniformDelta(DELTA, DELTA)

        // Render pass
        localProgram.setUniformImage(texture)
        localProgram.blitToViewPort()

        stepInfo.recycle()
      } catch (e: Exception) {
        e.printStackTrace()
      } finally {
        stepTexture.frameBuffers[lod].stopRecord()
      }
    }

    for (lod in lodCount until 8) {
      stepTexture.lodRectValues[lod * 4] = stepTexture.lodRectValues[(lodCount - 1) * 4]
      stepTexture.lodRectValues[lod * 4 + 1] = stepTexture.lodRectValues[(lodCount - 1) * 4 + 1]
      stepTexture.lodRectValues[lod * 4 + 2] = stepTexture.lodRectValues[(lodCount - 1) * 4 + 2]
      stepTexture.lodRectValues[lod * 4 + 3] = stepTexture.lodRectValues[(lodCount - 1) * 4 + 3]
    }

    // Second pass into frameBufferTexture with zero offsets and the negated first delta.
    try {
      frameBufferTexture.startRecord(
        true, 0
      )
      // Render pass
      localProgram.setOffset(0f, 0f, 0f, 0f)
      localProgram.setUniformDelta(-DELTA, DELTA)
      localProgram.setUniformImage(stepTexture)
      localProgram.blitToViewPort()
    } catch (e: Exception) {
      e.printStackTrace()
    } finally {
      frameBufferTexture.stopRecord()
    }
  }

  /**
   * Radial mode needs no rotation: it passes only the center as start position, with size and
   * gradient size taken as in blurMirrored, then runs the same two passes as blurGaussian.
   */
  protected fun blurRadial(
    blurRadius: Float,
    regionRect: MultiRect,
    scaleContext: TransformedVector
  ) {
    val centerX = scaleContext.sourcePositionX
    val centerY = scaleContext.sourcePositionY
    val blurMirrorSize = scaleContext.sourceWidth
    val gradientRadius = scaleContext.sourceHeight - scaleContext.sourceWidth

    val texture = sourceVirtualMipMapTexture
    radialBlurProgram.setProgramConfig(
      virtualTextureType = GlVirtualMipMapTexture.VirtualTextureType.TEXTURE_CHOICE,
      textureCount = texture.lodCount
    )
    val localProgram = radialBlurProgram
    localProgram.use()
    localProgram.setChunkWorldCords(
      regionRect,
      imageRect,
      texture.width,
      texture.height
    )
    localProgram.setUniformTexSize(texture.width, texture.height)
    localProgram.setUniformBlurRadius(blurRadius)
    localProgram.setUniformSize(blurMirrorSize)
    localProgram.setUniformGradientSize(gradientRadius)
    localProgram.setUniformStartPosition(centerX, centerY)

    val stepTexture = preStepVirtualMipMapTexture
    val texSizeX = texture.width
    val texSizeY = texture.height
    val offset = texture.offset
    val lodSteps = texture.lodSteps

    // calculate images to create for StepInfo array
    val onePixelSteps = (1 shl lodSteps) * offset + max(texSizeX, texSizeY)
    val lodCount = 8.butMax( // at most 8 levels
        ceil(
          kotlin.math.log2(
            (onePixelSteps / (GlTexture.maxTextureSize / 2.0)).butMin(1.0)
          )
        ).toInt() + 1
    )

    stepTexture.offset = offset
    stepTexture.lodSteps = lodSteps
    stepTexture.lodCount = lodCount

    val virtualXSize: Int = texSizeX
    val virtualYSize: Int = texSizeY

    stepTexture.virtualWidth = virtualXSize
    stepTexture.virtualHeight = virtualYSize

    val realLodSteps = lodSteps > lodCount

    // First pass, one level per iteration, with the same padding rules as blurGaussian.
    for (lod in 0 until lodCount) {
      val mipLevelSize = 1 shl lod // is also the sampleSize
      val specialHandling = realLodSteps && lod == lodCount - 1

      val xOffset = if (specialHandling) (1 shl (lodSteps - lod)) * offset else offset
      val yOffset = xOffset
      val xRealPad = xOffset * 2
      val yRealPad = yOffset * 2

      val dx = (xRealPad + virtualXSize / mipLevelSize).butMin(1)
      val dy = (yRealPad + virtualYSize / mipLevelSize).butMin(1)

      stepTexture.lodRectValues[lod * 4] = dx
      stepTexture.lodRectValues[lod * 4 + 1] = dy
      stepTexture.lodRectValues[lod * 4 + 2] = xOffset
      stepTexture.lodRectValues[lod * 4 + 3] = xRealPad

      // choose the scale filter for this level
      stepTexture.frameBuffers[lod].let {
        when {
          lodCount == 1 -> it.setBehave(GLES20.GL_LINEAR_MIPMAP_LINEAR)
          specialHandling -> it.setBehave(GLES20.GL_LINEAR_MIPMAP_NEAREST)
          else -> it.setBehave(GLES20.GL_LINEAR)
        }
      }

      stepTexture.frameBuffers[lod].changeSize(dx, dy)

      try {
        stepTexture.frameBuffers[lod].startRecord(true, 0)
        val stepInfo = GlVirtualMipMapTexture.StepInfo.obtain()
        stepInfo.xRes = dx
        stepInfo.yRes = dy
        stepInfo.offsetTop = yOffset * mipLevelSize
        stepInfo.offsetLeft = xOffset * mipLevelSize
        stepInfo.offsetRight = xOffset * mipLevelSize
        stepInfo.offsetBottom = yOffset * mipLevelSize
        stepInfo.sourceSample = mipLevelSize

        stepInfo.relativeOffsetTop = yOffset.toFloat() / dy
        stepInfo.relativeOffsetLeft = xOffset.toFloat() / dx
        stepInfo.relativeOffsetRight = stepInfo.relativeOffsetLeft
        stepInfo.relativeOffsetBottom = stepInfo.relativeOffsetTop

        localProgram.setOffset(
          stepInfo.relativeOffsetLeft,
          stepInfo.relativeOffsetTop,
          stepInfo.relativeOffsetRight,
          stepInfo.relativeOffsetBottom
        )
        localProgram.setUniformImage(texture)
        localProgram.setUniformDelta(DELTA, DELTA)
        localProgram.blitToViewPort()

        stepInfo.recycle()
      } catch (e: Exception) {
        e.printStackTrace()
      } finally {
        stepTexture.frameBuffers[lod].stopRecord()
      }
    }

    for (lod in lodCount until 8) {
      stepTexture.lodRectValues[lod * 4] = stepTexture.lodRectValues[(lodCount - 1) * 4]
      stepTexture.lodRectValues[lod * 4 + 1] = stepTexture.lodRectValues[(lodCount - 1) * 4 + 1]
      stepTexture.lodRectValues[lod * 4 + 2] = stepTexture.lodRectValues[(lodCount - 1) * 4 + 2]
      stepTexture.lodRectValues[lod * 4 + 3] = stepTexture.lodRectValues[(lodCount - 1) * 4 + 3]
    }

    // Second pass into frameBufferTexture with zero offsets and the negated first delta.
    try {
      frameBufferTexture.startRecord(
        true, 0
      )
      // Render pass
      localProgram.setOffset(0f, 0f, 0f, 0f)
      localProgram.setUniformImage(stepTexture)
      localProgram.setUniformDelta(-DELTA, DELTA)
      localProgram.blitToViewPort()
    } catch (e: Exception) {
      e.printStackTrace()
    } finally {
      frameBufferTexture.stopRecord()
    }
  }

  companion object {
    /**
     * The shorter image side divided by this is the maximum blur radius, used both for the mip
     * level steps and for doOperation's radius.
     */
    const val MAX_BLUR_RADIUS_DIVIDER = 20

    /**
     * Sent as setUniformDelta(DELTA, DELTA) in the first pass of every blur mode and as (-DELTA,
     * DELTA) in the second.
     */
    private const val DELTA = 0.5f
    /**
     * Divides the blur radius before log2 in updateSourceAsMipMap, so each doubling of the radius
     * above 5 adds one step.
     */
    private const val EXPORT_BLUR_STEPS = 5
  }

  /**
   * Runs the base class's dirty flagging whenever the focus gradient radius, intensity, position
   * or mode changes.
   */
  @OnEvent(
    "FocusSettings.GRADIENT_RADIUS",
    "FocusSettings.INTENSITY",
    "FocusSettings.POSITION",
    "FocusSettings.MODE"
  )
  override fun flagAsDirty() {
    super.flagAsDirty()
  }
}
