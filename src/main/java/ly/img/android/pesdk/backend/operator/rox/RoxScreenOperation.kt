/*
 * Draws the editor preview onto the screen each time this GL operation runs. It maps the stage
 * back into image coordinates and requests that region of the source at a sampling that follows
 * the zoom, then draws it through a shared shape program. While display updates are blocked, it
 * draws a frozen copy of an earlier result instead. It also fills the color pipette preview from a
 * small square around the touch point, and it draws a logo when the product has branding.
 * renderToBuffer runs the same drawing while recording into an offscreen framebuffer texture.
 */
package ly.img.android.pesdk.backend.operator.rox

import android.graphics.BitmapFactory
import android.opengl.GLES20
import android.util.Base64
import ly.img.android.PESDK
import ly.img.android.opengl.GlRawBitmap
import ly.img.android.opengl.canvas.GlRect
import ly.img.android.opengl.programs.GlProgramShapeDraw
import ly.img.android.opengl.textures.GlFrameBufferTexture
import ly.img.android.opengl.textures.GlImageTexture
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.annotations.OnEvent
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.RecyclerMark
import ly.img.android.pesdk.backend.model.state.ColorPipetteState
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.operator.rox.models.Request
import ly.img.android.pesdk.backend.operator.rox.models.Requested
import ly.img.android.pesdk.kotlin_extension.butMin
import kotlin.math.roundToInt

/**
 * ScreenOperation for on screen rendering
 */
class RoxScreenOperation : RoxGlOperation() {
    //region Declarations
    private val showState: EditorShowState by stateHandlerResolve<EditorShowState>()
    private val colorPipetteState: ColorPipetteState by stateHandlerResolve<ColorPipetteState>()

    private val screenShapeDelegate = SetupInit { GlRect() }
    private val offscreenTextureDelegate = SetupInit {
        GlFrameBufferTexture().apply {
            setBehave(GLES20.GL_LINEAR)
        }
    }
    private val shapeDrawProgramDelegate = SetupInit { GlProgramShapeDraw() }

    private val screenShape by screenShapeDelegate

    private val offscreenTexture by offscreenTextureDelegate

    private val shapeDrawProgram by shapeDrawProgramDelegate

    /**
     * The logo is decoded from the embedded Base64 constant into a bitmap only on first use, so no
     * texture is built unless branding is drawn.
     */
    private val brandingTexture by lazy {
        GlImageTexture().apply {
            setBehave(GLES20.GL_LINEAR)
            val logoData = Base64.decode(BRANDING_LOGO_DATA, Base64.DEFAULT)
            val byteToBitmap = BitmapFactory.decodeByteArray(logoData, 0, logoData.size)
            setBitmap(byteToBitmap)
        }
    }

    /**
     * Texture coordinates cover the whole logo in pixels and are flipped vertically before being
     * applied; the pooled rect is recycled right after setTexture.
     */
    private val brandingShape by lazy {
        GlRect().apply {
            MultiRect.obtain(0f, 0f, brandingTexture.width.toFloat(), brandingTexture.height.toFloat())
                .also {
                    it.flipVertical()
                    this.setTexture(it, null, brandingTexture.width, brandingTexture.height)
                    it.recycle()
                }
        }
    }

    override val estimatedMemoryConsumptionFactor: Float = 0f

    /**
     * lastResult holds the texture from the latest source request; lastUpdateCopy is a frozen copy
     * of it that exists only while display updates are blocked.
     */
    private var lastResult: GlTexture? = null
    private var lastUpdateCopy: GlFrameBufferTexture? = null

    /**
     * Both buffers are allocated once, at preview size squared, and reused for every magnifier
     * update.
     */
    private val argbBuffer = IntArray(COLOR_PICKER_PREVIEW_SIZE * COLOR_PICKER_PREVIEW_SIZE)
    private val rawBitmap = GlRawBitmap(COLOR_PICKER_PREVIEW_SIZE, COLOR_PICKER_PREVIEW_SIZE)
    //endregion

    //region Constructor
    init {
        setCanCache(false)
    }
    //endregion

    //region Methods

    /**
     * Render the current state to screen.
     */
    @Suppress("DuplicatedCode")
    override fun doOperation(requested: Requested): GlFrameBufferTexture? {
        // Each pooled object obtained below is chained onto this mark through setAlsoRecyclable,
        // so the single mark.recycle() at the end frees them together.
        val mark = RecyclerMark.obtain()

        val canvasTransformation = showState.obtainCanvasTransformation()
            .also {
                mark.last.setAlsoRecyclable(it)
                mark.last = it
            }

        // The rect starts as the stage in screen pixels, is mapped through the inverted canvas
        // transformation into image coordinates, and is then rounded outward so edge pixels that
        // are only partly visible are still requested.
        val sourceRect = MultiRect.obtainIn(mark, 0, 0, showState.stageWidth, showState.stageHeight)
            .apply {
                mapRectWith(canvasTransformation.obtainInvertedIn(mark))
                roundOut()
            }

        // We copy the last result only if we need to block screen updates.
        val result = lastResult
        // The copy is made only on the first blocked frame that has a previous result; later
        // blocked frames reuse it. Once updates resume, its GL resources are released and the
        // field is cleared.
        if (showState.displayUpdatesBlocked && result != null && lastUpdateCopy == null) {
            lastUpdateCopy = GlFrameBufferTexture().apply {
                setBehave(GLES20.GL_LINEAR)
                copyFrom(result)
            }
        } else if (!showState.displayUpdatesBlocked) {
            lastUpdateCopy?.releaseGlContext()
            lastUpdateCopy = null
        }

        val request = Request.generateSourceRequest(requested)
        request.setIsPreviewMode(true)
        request.region = sourceRect
        // Sampling is the inverse of the canvas scale passed through butMin(1f); for example, a
        // scale of 0.25 gives 4.
        request.sourceSampling = (1 / canvasTransformation.scale).butMin(1f)

        var displayTexture = requestSourceAsTexture(request)
        request.recycle()
        // lastResult always takes the fresh texture, even while blocked, so a copy made on a later
        // block starts from the newest render.
        lastResult = displayTexture
        displayTexture = lastUpdateCopy ?: displayTexture

        // While blocked, the magnifier and the shape geometry both stay as they were, so the
        // frozen image keeps its previous placement.
        if (!showState.displayUpdatesBlocked) {
            updateMagnifierIfNeeded(displayTexture)

            screenShape.setShapeInViewport(sourceRect, canvasTransformation)
        }

        shapeDrawProgram.also {
            screenShape.enable(it)
            it.setUniformImage(lastUpdateCopy ?: displayTexture)


            screenShape.draw()
            screenShape.disable()
        }


        // The logo is drawn at its pixel size divided by BRANDING_DOWNSCALE and multiplied by
        // uiDensity; a 300 px wide bitmap at density 2 becomes 200 px wide, offset from the stage
        // origin by a density-scaled padding.
        if (showState.product.hasBranding()) {
            val brandingRegion = MultiRect.obtain(
                0f,
                0f,
                brandingTexture.width / BRANDING_DOWNSCALE * uiDensity,
                brandingTexture.height / BRANDING_DOWNSCALE * uiDensity
            )

            val anchorPadding = 12f * uiDensity
            brandingRegion.offset(anchorPadding, anchorPadding)
            mark.last.setAlsoRecyclable(brandingRegion)
            mark.last = brandingRegion

            brandingShape.setShape(brandingRegion, null, showState.stageWidth, showState.stageHeight)

            shapeDrawProgram.also {
                brandingShape.enable(it)
                it.setUniformImage(brandingTexture)

                brandingShape.draw()
                brandingShape.disable()
            }
        }

        mark.recycle()

        // Nothing is returned; the drawing goes to whichever framebuffer is bound, which is the
        // offscreen texture when called from renderToBuffer.
        return null
    }

    private fun updateMagnifierIfNeeded(texture: GlTexture) {
        // This runs only in pipette edit mode, and the dirty flag is read and cleared on every
        // such frame.
        if (colorPipetteState.isInEditMode) {
            val wasTouched = colorPipetteState.getAndRemoveColorDirtyFlag()

            // copyToRaw needs a framebuffer texture, so any other texture is copied into a
            // temporary one, which is released once its pixels have been read.
            val stateTexture = texture as? GlFrameBufferTexture ?: GlFrameBufferTexture().apply {
                setBehave(GLES20.GL_LINEAR)
                copyFrom(texture)
            }

            // These ratios convert stage pixel positions into texture pixel positions.
            val sideScaleRatio = stateTexture.width / showState.stageWidth.toFloat()
            val heightScaleRatio = stateTexture.height / showState.stageHeight.toFloat()

            val extendSize = COLOR_PICKER_COLOR_PADDING
            // With density 2 the padding is 14 and the preview size is 29; at ratio 1, a touch at
            // x = 100 reads columns 86 to 114, centered on the touch.
            val extractLeft = (colorPipetteState.positionX * sideScaleRatio).roundToInt()
            // Flip the y position into texture coordinates.
            val extractTop = (stateTexture.textureHeight - 1f - colorPipetteState.positionY * heightScaleRatio).roundToInt() - extendSize

            stateTexture.copyToRaw(
                rawBitmap,
                extractLeft - extendSize,
                extractTop,
                COLOR_PICKER_PREVIEW_SIZE,
                COLOR_PICKER_PREVIEW_SIZE
            )

            rawBitmap.copyToBitmapBuffer(argbBuffer)
            if (stateTexture !== texture) {
                stateTexture.releaseGlContext()
            }

            colorPipetteState.setPreview(argbBuffer, COLOR_PICKER_PREVIEW_SIZE, COLOR_PICKER_PREVIEW_SIZE)
            // A new touch takes the color straight from the preview; otherwise the state only
            // updates its smoothed color.
            if (wasTouched) {
                colorPipetteState.takeColorFromPreview()
            } else {
                colorPipetteState.updateSmoothColor()
            }
        }
    }

    /**
     * Render the current state into the offscreen texture and return that texture.
     */
    fun renderToBuffer(): GlFrameBufferTexture {
        // Exceptions are only printed. stopRecord sits in finally so recording always ends, and
        // the texture is returned even after a failure.
        val texture = offscreenTexture
        try {
            texture.startRecord(true, 0)
            val request = Request.obtain()
            request.setIsPreviewMode(true)
            doOperation(request)
            request.recycle()
        } catch (ex: Exception) {
            ex.printStackTrace()
        } finally {
            texture.stopRecord()
        }

        return texture
    }
    //endregion

    //region Event Handling
    @OnEvent("EditorShowState.PREVIEW_DIRTY")
    override fun flagAsDirty() {
        super.flagAsDirty()
    }
    //endregion

    companion object {
        private const val BRANDING_LOGO_DATA =
            "iVBORw0KGgoAAAANSUhEUgAAARQAAABcCAMAAACY0rr+AAAAdVBMVEV9e3t+fHxvbW1LSko5NzcpKSkdHBwYFxcSEREjIyMxMTFCQEBWVFRLSUlhYGBWVFQJBwcAAAAEBAQeHBwrKSkNDAw5OTkHBwccHBwXFxcJCQk4Nzc4ODhCQkIqKSkyMDAkIyNBQEApKSkSEhIwMDANDQ1+fHxtWEw1AAAAJ3RSTlOAgIifr7/Q19/Ht6eXoJCY7//3z7/nr+/P1++wsKfAuMeowN+4539V4UI8AAAEaUlEQVR4Ae3bh5LzKBAE4DkcFtk/SMjhtNoc3/8NL23AqMVgFzWX/ulKGy341ONsgmh+IY2iKIqiKIqiKIqiKIqiKIqiKIqi/JxRFEVRFEVRFEVRFLNYrtbrK7teN5vtj/8EijuNp494N0lLmHP+hhZNF9LYzQUwP3IHMHjw7G/9xSjhNCv6yCpM0hNkGSbZYUf2fZjL4Uhn5tfcAUzHLXCAXUmgBEfTXCMKkuQyHitR6Cak2VKMD38PSgMtCAWURRe4jL4OhSYXbylmE5LcSqGMNMldAeU+lLKpQoGquJzXSFIoMD8Dj7IL5eyrUOiQq8oSiyKDAoPZIwqY1KrwKC6k8fQZi0URQhlxehCFnx3MtgaF7Pxpa7EoMigwPwOH8hDOTG9qUBxeGC5tJCkUnJ+OQfHh7DxWoGSq4qEogigHPEkZlAMUYr1svW+fhg6rUoECVSG8PR5JFCV4nJ5ZlOV0489x5zdTlk0FClRlix2+lUOB+ekYlI67l+bxPlcFisMLW0JRRFEsLmYOxaEJV/kKFKyKm/7kVg4F5mfIoeDvfGEfvgYFq9JCUaRQYH46BqX40NknqWoKEg9QFGEUi+cH1+ywCHzqUPxkDVAUIZR4h97QR5r4K1hzE07zQnIoMK2QWzmUuM3NdHquYM1wRSeN4kM2I8mhrOxkfuKV2SuuOdlGaMVRqGGKIojynM5PXMbLEtcckhh5FNMzRZFDcZP5efv+FlE8cy+ky8RWodAzUxQ5lLg0m+675VDwZDGzX4OSqcpIsihNMg6v8bD/OApTlVthlHR+3uIii+MjjMJUZSRhFOrj/Jxs+6mIEowsClOVW3GUIe7yBIIABV75aEVRmKqMJI4SN3+M985eAAWf0N6IojBVuZVHMXF+fDwuoOA9WiuJwlRlJHmUuNU+PtvnEQXvYBpBFKYqq78D5XV+K4hCd/lnpt1H0i49O9fWoDDPbEmjmADZzaOY0ivzvoMq1aNYLIo8CllAcfMoZAsnbcg/t2A2V9auPINSURQBlGd8xwqi4AJxhff5W4n918iZS1EGLIo8Cm41XOdQqGPei2Ie8XlffP35YGZRDquYNplIPA3yKHF5MbdZlBu8Tv54R5ffNv15rz/vJiiY4xlFkUdp4BTnUMiGs+MzZ9uVUcpFkUdx8CJqFsX3gQ8cD270mzJKuSjyKNTjqhEFN8hlpBgL5jxKqSjyKHg+HIdCz+eZ+CzKWEbhiyKPggA9sShxoUz6Ft9seXlTuKLIoxi4QWZQoCu8CfzDrozCF0UeBQt+y6OUVQovvLsyCl8UeRS8+vQsCjzGwTSGe/3mhcooWBRchDyKgZFHlCQ3WZYXRxDT4ekuo/iQxv9tKDA/DY/Cs/QfJBA/fJF5KqMwRalH8acx9BEz90Myxb/DtK8vfTLz66WhXNzwNo5rl1nd7Erxx/Uof0tat1z9meVTa/RDUKUoiqIoiqIoiqIoikZRFEVRFEVRFEVRFEVRFEVRFEVRFIUU4zPvvwMhNKPiPKnqaAAAAABJRU5ErkJggg=="
        private const val BRANDING_DOWNSCALE = 3f
        /**
         * The padding is 7 scaled by screen density and rounded, and the preview side is twice the
         * padding plus one, so it is odd and has a center pixel.
         */
        private val COLOR_PICKER_COLOR_PADDING = (PESDK.getAppResource().displayMetrics.density * 7f).roundToInt()
        private val COLOR_PICKER_PREVIEW_SIZE = COLOR_PICKER_COLOR_PADDING * 2 + 1
    }
}
