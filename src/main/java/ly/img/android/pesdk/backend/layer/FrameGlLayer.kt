/*
 * Draws the selected frame asset as a textured quad over the cropped image, and lets a drag, pinch
 * or twist gesture change the crop while the layer is enabled. For the preview, createFrame
 * renders the frame with FrameDrawer into a bitmap sized to the visible image region and uploads
 * it to frameTexture; onDrawLayer then stretches that texture over the fit rect. For export,
 * onDrawLayer first re-renders the frame at the requested region so the output is not scaled up
 * from the preview texture. Crop, opacity, scale and config events either re-render or reload the
 * texture, and both paths wait until setup is done.
 */
package ly.img.android.pesdk.backend.layer

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.Rect
import android.graphics.RectF
import kotlin.math.roundToInt
import ly.img.android.opengl.canvas.GlRect
import ly.img.android.opengl.textures.GlImageTexture
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.annotations.OnEvent
import ly.img.android.pesdk.backend.frame.FrameDrawer
import ly.img.android.pesdk.backend.layer.base.GlLayer
import ly.img.android.pesdk.backend.layer.base.GlLayerBase
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.RecyclerMark
import ly.img.android.pesdk.backend.model.config.FrameAsset
import ly.img.android.pesdk.backend.model.state.FrameSettings
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.operator.rox.models.Requested
import ly.img.android.pesdk.backend.programs.GlProgramFrameOpacity
import ly.img.android.pesdk.kotlin_extension.butMax
import ly.img.android.pesdk.utils.BitmapFactoryUtils
import ly.img.android.pesdk.utils.ColorMatrixUtils
import ly.img.android.pesdk.utils.ThreadUtils
import ly.img.android.pesdk.utils.TransformedMotionEvent

open class FrameGlLayer(stateHandler: StateHandler, settings: FrameSettings) : GlLayer(stateHandler) {

    /**
     * Moving state
     */
    private var isMoving: Boolean = false
    /**
     * Crop centre at the last gesture checkpoint; each move is applied against these start values,
     * not added to the previous move.
     */
    private var startX = 0F
    private var startY = 0F
    private var startRotation = 0F
    /**
     * Permanent rect, so it is reused across gestures rather than recycled.
     */
    private val startCropRect = MultiRect.permanent()

    private var settings: FrameSettings = settings
    private val transformSettings: TransformSettings by stateHandlerResolve<TransformSettings>()

    private val imageRectF: RectF = RectF()

    // The frame settings
    private var currentFrameConfig = settings.frameConfig

    private val outerRangePaint = Paint()

    // The frame rect
    private val frameRect by SetupInit { GlRect() }

    // The GlTexture with all frames overlaid
    private val frameTexture by SetupInit { GlImageTexture() }

    // The program to add frame to the layer.
    private val frameDrawProgram by SetupInit { GlProgramFrameOpacity() }

    /**
     * {@inheritDoc}
     */
    override fun glSetup(): Boolean {
        // Builds the first frame texture once the GL objects exist; the setup always reports
        // success.
        reloadFrame()
        return true
    }

    /**
     * Reads settings.frameConfig when it runs, not when it is scheduled, so it always builds the
     * latest selected frame.
     */
    private val frameReloadTask = object : ThreadUtils.ReplaceThreadRunnable(frameLoadTaskId) {
        @Synchronized
        override fun run() {
            val frameConfig: FrameAsset = settings.frameConfig
            // Updated before createFrame so onDrawLayer switches to the new config together with
            // its texture.
            currentFrameConfig = frameConfig
            createFrame(frameConfig)
            render()
        }
    }

    companion object {
        private const val frameLoadTaskId = "FrameLoad"
        /**
         * ARGB colours: while dragging, the outside area is drawn at alpha 0xCC (about 80%) so the
         * image shows through; when idle, it is fully opaque.
         */
        var OUTER_RANGE_DRAG_COLOR = 0xCC000000.toInt()
        var OUTER_RANGE_IDLE_COLOR = 0xFF000000.toInt()
    }

    /**
     * {@inheritDoc}
     */
    override fun onDrawLayer(requested: Requested) {
        if (!currentFrameConfig.isNonFrame) {
            val region: RectF = requested.region
            // The preview reuses the existing texture over the fit rect, while export re-renders
            // the frame for the exact requested region and draws it there.
            val drawnRegion: MultiRect = if (requested.isPreviewMode) {
                transformSettings.obtainFitRect(requested.transformation)
            } else {
                createFrame(currentFrameConfig, requested)
                MultiRect.obtain(region)
            }

            val glProgram: GlProgramFrameOpacity = frameDrawProgram
            glProgram.setProgramConfig(frameTexture.isExternalTexture)

            val canvas: GlRect = frameRect
            // Maps drawnRegion into the coordinate space of the requested region.
            canvas.setShape(drawnRegion, region = region)
            canvas.enable(glProgram)

            val texture: GlImageTexture = frameTexture
            glProgram.setUniformImage(texture)
            // Applies the frame opacity as a colour matrix when the texture is sampled, so
            // changing the opacity needs only a render, not a reload.
            val colorMatrixColorFilter: ColorMatrix = ColorMatrixUtils.generateOpacityMatrix(settings.frameOpacity)
            glProgram.setAndroidColorMatrix(colorMatrixColorFilter)

            canvas.draw()
            canvas.disable()
            // Both branches obtained a pooled MultiRect, so it is released after every draw.
            drawnRegion.recycle()
        }
    }

    override fun isRelativeToCrop(): Boolean {
        return true
    }

    override fun onActivated() {
        super.onActivated()
        showState.fitImageToStage(true)
    }

    override fun onDeactivated() {
        super.onDeactivated()
        showState.fitImageToStage(true)
    }

    override fun onMotionEvent(event: TransformedMotionEvent) {
        super.onMotionEvent(event)
        if (!isEnabled) {
            return
        }
        // Obtained only after the enabled check and recycled at the end on every path.
        val lastPosition = transformSettings.obtainCropRect()
        if (event.isRelease) {
            isMoving = false
            showState.fitImageToStage(lastPosition, false)
        } else if (event.isCheckpoint) {
            startX = lastPosition.centerX()
            startY = lastPosition.centerY()
            startRotation = transformSettings.rotation
            startCropRect.set(lastPosition)
            isMoving = true
        } else if (isMoving) {
            val diff = event.obtainTransformDifference()
            lastPosition.set(startCropRect)
            val level = 1.0F / diff.scale
            lastPosition.scaleCentered(level)
            lastPosition.setCenter(startX - diff.xDiff, startY - diff.yDiff)
            transformSettings.setCropRect(lastPosition)
            transformSettings.rotation = startRotation + diff.angleDiff

            diff.recycle()
            showState.fitImageToStage(false)
        }
        lastPosition.recycle()
    }

    /**
     * {@inheritDoc}
     */
    override fun equals(other: Any?): Boolean {
        // All instances of the same runtime class compare equal, and hashCode uses only the class
        // so the two stay consistent.
        return !(other == null || javaClass != other.javaClass)
    }

    /**
     * {@inheritDoc}
     */
    override fun hashCode(): Int {
        return javaClass.hashCode()
    }

    @Synchronized
    private fun createFrame(asset: FrameAsset, sourceRequested: Requested? = null) {
        // Each pooled object is chained onto this mark through alsoRecyclable and last, so the
        // single recycle at the end releases all of them.
        val mark = RecyclerMark.obtain()
        if (!asset.isNonFrame) {

            // Without a request the frame fits the visible preview region; with a request it fits
            // the crop rect.
            val imageRegion: MultiRect = if (sourceRequested == null) {
                showState.obtainVisibleImageRegion()
            } else {
                transformSettings.obtainCropRect()
            }
            mark.last.alsoRecyclable = imageRegion
            mark.last = imageRegion

            val desiredRegion: RectF = sourceRequested?.region ?: imageRegion

            val frameTextureSize = GlTexture.maxTextureSize
            // Each side is capped at half of maxTextureSize. With a maximum of 4096, a 3000x2500
            // region gives a 2048x2048 bitmap, and the canvas is scaled by about 0.68 and 0.82 to
            // fit it. The scale factors never exceed 1.
            val bitmap: Bitmap = Bitmap.createBitmap(
                desiredRegion.width().roundToInt().butMax(frameTextureSize / 2),
                desiredRegion.height().roundToInt().butMax(frameTextureSize / 2),
                Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            canvas.scale(
                (bitmap.width / desiredRegion.width()).butMax(1F),
                (bitmap.height / desiredRegion.height()).butMax(1F))

            // The bitmap starts fully transparent, so only the frame pixels cover the image.
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)

            // The plain Rect is wrapped in its own mark so it is released together with the others
            val frameDestination: Rect = imageRegion.obtainRoundOut()
            val destinationMark = RecyclerMark.obtain()
            destinationMark.wrappedObj = frameDestination
            mark.last.alsoRecyclable = destinationMark
            mark.last = destinationMark

            // Draws into the rounded-out integer destination, scaled by the frame scale setting.
            FrameDrawer.draw(
                asset,
                canvas,
                frameDestination,
                desiredRegion,
                settings.frameScale)
            frameTexture.setBitmapFromWorker(bitmap)
        }
        mark.recycle()
    }

    override fun onDrawUI(canvas: Canvas) {
        super.onDrawUI(canvas)
        if (!isEnabled) {
            return
        }

        // Refreshed on every draw so the colour follows the gesture state.
        outerRangePaint.color = if (isMoving) OUTER_RANGE_DRAG_COLOR else OUTER_RANGE_IDLE_COLOR
        outerRangePaint.style = Paint.Style.FILL

        val width = canvas.width.toFloat()
        val height = canvas.height.toFloat()
        val rect: MultiRect = showState.obtainVisibleImageRegion()
        // The top and bottom bands span the full width, and the side bands cover only the rows
        // between them. The four bands never overlap, so a translucent colour is not darkened
        // twice.
        canvas.drawRect(0F, 0F, width, rect.top, outerRangePaint)
        canvas.drawRect(0F, rect.top, rect.left, rect.bottom, outerRangePaint)
        canvas.drawRect(rect.right, rect.top, width, rect.bottom, outerRangePaint)
        canvas.drawRect(0F, rect.bottom, width, height, outerRangePaint)
        rect.recycle()
    }

    /**
     * Reloads the frame texture from the current frame config.
     */
    @SuppressLint("WrongThread")
    @Synchronized
    protected fun reloadFrame() {
        // With no frame, the texture is cleared with an empty bitmap and a render is requested, so
        // the next draw skips the frame.
        val frameConfig = settings.frameConfig
        if (!frameConfig.isNonFrame) {
            frameReloadTask()
        } else {
            currentFrameConfig = frameConfig
            frameTexture.setBitmapFromWorker(BitmapFactoryUtils.NOTHING_BITMAP)
            render()
        }
    }

    /**
     * Renders again when the crop or the frame opacity changes.
     */
    @OnEvent(
        "TransformSettings.ASPECT",
        "TransformSettings.CROP_RECT",
        "TransformSettings.CROP_RECT_TRANSLATE",
        "FrameSettings.FRAME_OPACITY")
    fun onLayerDirty() {
        // The GL objects created during setup must exist before anything is rendered.
        if (isSetupDone) {
            render()
        }
    }

    /**
     * Reloads the frame when the frame settings, the crop or the export state change.
     */
    @OnEvent("FrameSettings.FRAME_SCALE", "FrameSettings.FRAME_CONFIG", "TransformSettings.CROP_RECT", "EditorSaveState.EXPORT_DONE")
    fun onSettingsChangeEvent() {
        // CROP_RECT also triggers onLayerDirty, so a crop change both re-renders and rebuilds the
        // texture.
        if (isSetupDone) {
            reloadFrame()
        }
    }

    override fun setImageRect(rect: Rect) {
        imageRectF.set(rect)
        // The texture is rebuilt only after setup, but a render is always requested.
        if (isSetupDone) {
            reloadFrame()
        }

        render()
    }

}
