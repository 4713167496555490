/*
 * Draws a watermark image over each requested region of the source texture, placed inside the
 * transformation's fit rectangle. doOperation decides from the cached visible-region size and a
 * refresh flag whether the watermark bitmap must be reloaded. It then starts
 * LoadWatermarkBitmapTask through its invoke operator in preview mode, or runs it inline
 * otherwise. Once a texture has been uploaded, the watermark is drawn onto a frame-buffer copy of
 * the source, but only when its destination rectangle intersects the requested region. The
 * WatermarkSettings event handlers reset the cached values and flags that doOperation and the task
 * read.
 */
package ly.img.android.pesdk.backend.operator.rox

import android.graphics.RectF
import android.opengl.GLES20
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.roundToInt

import ly.img.android.opengl.GlThreadRunner
import ly.img.android.opengl.canvas.GlRect
import ly.img.android.opengl.programs.GlProgramShapeDraw
import ly.img.android.opengl.textures.GlFrameBufferTexture
import ly.img.android.opengl.textures.GlImageTexture
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.annotations.OnEvent
import ly.img.android.pesdk.backend.model.ImageSize
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.RecyclerMark
import ly.img.android.pesdk.backend.model.constant.RectEdge
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.model.state.WatermarkSettings
import ly.img.android.pesdk.backend.operator.rox.models.Request
import ly.img.android.pesdk.backend.operator.rox.models.Requested
import ly.img.android.pesdk.utils.ThreadUtils

/**
 * An operator that draws watermark overlay on top of the image.
 */
open class RoxWatermarkOperation : RoxGlOperation() {

    companion object {
        /**
         * The amount in pixels the visible region size should differ from the cached size
         * before the watermark is reloaded.
         */
        @JvmField
        var CACHE_THRESHOLD = 128L
    }

    private val watermarkSettings: WatermarkSettings by stateHandlerResolve()
    private val transformSettings: TransformSettings by stateHandlerResolve()

    private val shapeDrawProgram by SetupInit { GlProgramShapeDraw() }
    private val watermarkTexture by SetupInit { GlImageTexture.Create() }
    private val watermarkRect by SetupInit { GlRect() }
    private val frameBufferTexture by SetupInit { GlFrameBufferTexture().also { it.setBehave(GLES20.GL_LINEAR) } }

    /**
     * -1 means no size is cached; isCacheStale treats it as stale, so the first request with an
     * image starts a load.
     */
    private var cachedVisibleRegionWidth = -1F
    private var cachedVisibleRegionHeight = -1F
    private var cachedWatermarkImageSize: ImageSize? = null

    /**
     * Blocks a second load while one is pending; run clears it even when no bitmap is produced.
     */
    private var isWatermarkLoading = false
    /**
     * Until a bitmap is uploaded, doOperation flags the result incomplete and returns the source
     * unchanged.
     */
    private var isInitialTextureRendered = false
    /**
     * Set by the image and size events to force a reload regardless of the threshold.
     */
    private var needsRefresh = false

    private val loadWatermarkBitmapTask = LoadWatermarkBitmapTask()

    override val estimatedMemoryConsumptionFactor = 1F * 1.5F

    override fun glSetup(): Boolean {
        // Resets load state and cached sizes, so the next doOperation with an image sees a stale
        // cache and loads again.
        isInitialTextureRendered = false
        isWatermarkLoading = false
        cachedVisibleRegionWidth = -1F
        cachedVisibleRegionHeight = -1F
        cachedWatermarkImageSize = null
        return true
    }

    override fun doOperation(requested: Requested): GlTexture {
        // Collects the rectangles obtained below; mark.recycle releases them on either return
        // path.
        val mark = RecyclerMark.obtain()
        val sourceRequest = Request.generateSourceRequest(requested)
        val sourceTexture = requestSourceAsTexture(sourceRequest)

        // Only the texture is needed from here on, so the request is released at once.
        sourceRequest.recycle()

        if (watermarkSettings.image != null) {
            val transformFitRect = transformSettings.obtainFitRect(requested.transformation)

            mark.last.setAlsoRecyclable(transformFitRect)
            mark.last = transformFitRect

            val visibleRegionWidth = transformFitRect.width
            val visibleRegionHeight = transformFitRect.height

            // The cached size is written before the task starts because run sizes the bitmap from
            // cachedVisibleRegionWidth and cachedVisibleRegionHeight.
            if (!isWatermarkLoading && (needsRefresh || isCacheStale(transformFitRect))) {
                isWatermarkLoading = true
                needsRefresh = false

                cachedVisibleRegionWidth = visibleRegionWidth
                cachedVisibleRegionHeight = visibleRegionHeight
                // Preview starts the task through its invoke operator; otherwise run executes on
                // this thread, so an uploaded texture can be drawn in this same call.
                if (requested.isPreviewMode) {
                    loadWatermarkBitmapTask()
                } else {
                    loadWatermarkBitmapTask.run()
                }
            }

            if (!isInitialTextureRendered) {
                flagAsIncomplete()
            } else {
                val renderRect = requested.region
                val watermarkDestinationRect = obtainWatermarkRect(transformFitRect)

                mark.last.setAlsoRecyclable(watermarkDestinationRect)
                mark.last = watermarkDestinationRect

                // When the watermark lies outside this region, the source texture is returned
                // untouched.
                if (RectF.intersects(renderRect, watermarkDestinationRect)) {
                    watermarkRect.setShape(watermarkDestinationRect, renderRect = renderRect)
                    // The source is copied first and the watermark is rendered over the copy,
                    // leaving sourceTexture itself unchanged.
                    frameBufferTexture.copyFrom(sourceTexture)
                    frameBufferTexture.render(watermarkRect, shapeDrawProgram) {
                        setUniformImage(watermarkTexture)
                    }

                    mark.recycle()
                    return frameBufferTexture
                }
            }
        }

        mark.recycle()
        return sourceTexture
    }

    /**
     * @return true if it is a good idea to reload watermark.
     */
    private fun isCacheStale(transformFitRect: MultiRect) =
            cachedVisibleRegionWidth == -1F || cachedVisibleRegionHeight == -1F
            || abs(transformFitRect.width - cachedVisibleRegionWidth) >= CACHE_THRESHOLD
            || abs(transformFitRect.height - cachedVisibleRegionHeight) >= CACHE_THRESHOLD


    /**
     * Obtains the destination rectangle of the watermark, sized relative to the smaller edge of the
     * given rectangle and positioned inside it according to [WatermarkSettings.getAlignment] and
     * the configured inset.
     *
     * @param transformFitRect The rectangle defining the valid portion of the canvas
     */
    private fun obtainWatermarkRect(transformFitRect: MultiRect): MultiRect {
        // Example: a 2000x1000 fit rect with size 0.2 and inset 0.05 gives smallestEdge 1000,
        // inset 50 and watermarkSize 200; TOP_RIGHT then anchors at (right - 50, top + 50).
        val smallestEdge = transformFitRect.width.coerceAtMost(transformFitRect.height)
        val inset = watermarkSettings.inset * smallestEdge
        val watermarkSize = watermarkSettings.size.toDouble() * smallestEdge

        // The aspect comes from the cached original image size when present, otherwise from the
        // uploaded texture's size.
        val watermarkRect = MultiRect.generateCenteredRect(
                (cachedWatermarkImageSize?.width ?: watermarkTexture.width).toDouble(),
                (cachedWatermarkImageSize?.height ?: watermarkTexture.height).toDouble(),
                watermarkSize,
                watermarkSize
        )

        val edge: RectEdge?
        val toX: Float
        val toY: Float

        when (watermarkSettings.alignment) {
            WatermarkSettings.Alignment.CENTER -> {
                edge = null
                toX = transformFitRect.centerX()
                toY = transformFitRect.centerY()
            }
            WatermarkSettings.Alignment.TOP_LEFT -> {
                edge = RectEdge.TOP_LEFT
                toX = transformFitRect.left + inset
                toY = transformFitRect.top + inset
            }
            WatermarkSettings.Alignment.TOP_RIGHT -> {
                edge = RectEdge.TOP_RIGHT
                toX = transformFitRect.right - inset
                toY = transformFitRect.top + inset
            }
            WatermarkSettings.Alignment.BOTTOM_LEFT -> {
                edge = RectEdge.BOTTOM_LEFT
                toX = transformFitRect.left + inset
                toY = transformFitRect.bottom - inset
            }
            WatermarkSettings.Alignment.BOTTOM_RIGHT -> {
                edge = RectEdge.BOTTOM_RIGHT
                toX = transformFitRect.right - inset
                toY = transformFitRect.bottom - inset
            }
        }

        // For CENTER the edge is null and the target point is the fit rectangle's center.
        watermarkRect.setEdgeOffsetTo(edge, toX, toY)

        return watermarkRect
    }

    /**
     * The thread name includes the operation's identity hash, so each operation instance uses its
     * own name.
     */
    inner class LoadWatermarkBitmapTask : ThreadUtils.ReplaceThreadRunnable("WatermarkRenderer" + System.identityHashCode(this@RoxWatermarkOperation)) {
        override fun run() {
            val image = watermarkSettings.image ?: return

            // The image size is read once and cached; invalidateImageSource clears it so a new
            // image is measured again.
            val watermarkAspect = (cachedWatermarkImageSize ?: image.size.also { cachedWatermarkImageSize = it }).aspect

            // Example: size 0.2 over a cached 1000x800 region gives 160; aspect 2 yields 160x80,
            // aspect 0.5 yields 80x160.
            var textureWidth = watermarkSettings.size * min(cachedVisibleRegionWidth, cachedVisibleRegionHeight)
            var textureHeight = textureWidth

            if (watermarkAspect > 1F) {
                textureHeight /= watermarkAspect
            } else {
                textureWidth *= watermarkAspect
            }

            val watermarkBitmap = image.getBitmap(textureWidth.roundToInt(), textureHeight.roundToInt(), true)

            watermarkBitmap?.let {
                // On the GL thread the bitmap is uploaded directly; from any other thread it goes
                // through setBitmapFromWorker.
                if (Thread.currentThread() is GlThreadRunner)
                    watermarkTexture.setBitmap(it)
                else
                    watermarkTexture.setBitmapFromWorker(it)
                isInitialTextureRendered = true
                // Requests another render so the newly uploaded texture gets drawn.
                flagAsDirty()
            }
            isWatermarkLoading = false
        }
    }

    @OnEvent("WatermarkSettings.IMAGE", doInitCall = false)
    fun invalidateImageSource() {
        // Dropping the cached size and hiding the old texture keeps a new image from being drawn
        // with the previous image's proportions.
        cachedWatermarkImageSize = null
        isInitialTextureRendered = false
        invalidateImageSize()
    }

    @OnEvent("WatermarkSettings.SIZE", doInitCall = false)
    fun invalidateImageSize() {
        // Forces isCacheStale to be bypassed on the next doOperation.
        needsRefresh = true
        flagAsDirty()
    }

    @OnEvent("WatermarkSettings.INSET", "WatermarkSettings.ALIGNMENT", doInitCall = false)
    fun invalidatePosition() {
        // Inset and alignment only affect obtainWatermarkRect, so a redraw is enough and no reload
        // is needed.
        flagAsDirty()
    }

}
