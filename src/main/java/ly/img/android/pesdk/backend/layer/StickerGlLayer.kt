package ly.img.android.pesdk.backend.layer

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.Rect
import android.opengl.GLES20
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.min
import kotlin.math.roundToLong
import kotlin.math.sqrt
import ly.img.android.opengl.canvas.GlLayerRect
import ly.img.android.opengl.textures.AsyncTextureInterface
import ly.img.android.opengl.textures.GlCanvasTexture
import ly.img.android.opengl.textures.GlImageTexture
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.annotations.OnEvent
import ly.img.android.pesdk.backend.bgremoval.StickerBackgroundRemovalSupport
import ly.img.android.pesdk.backend.bgremoval.StickerSegmentationHelper
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.RecyclerMark
import ly.img.android.pesdk.backend.model.chunk.Transformation
import ly.img.android.pesdk.backend.model.config.ImageStickerAsset
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.model.state.layer.ImageStickerLayerSettings
import ly.img.android.pesdk.backend.model.state.layer.SnappingHelper
import ly.img.android.pesdk.backend.model.state.manager.EventListenerInterface
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.opengl.programs.GlProgramMaskStickerDraw
import ly.img.android.pesdk.backend.operator.rox.models.Requested
import ly.img.android.pesdk.kotlin_extension.butMax
import ly.img.android.pesdk.kotlin_extension.butMin
import ly.img.android.pesdk.ui.layer.BoundingBoxUIElement
import ly.img.android.pesdk.ui.layer.EdgeUIElement
import ly.img.android.pesdk.utils.BitmapFactoryUtils
import ly.img.android.pesdk.utils.MathUtils
import ly.img.android.pesdk.utils.ThreadUtils
import ly.img.android.pesdk.utils.TransformedMotionEvent
import ly.img.android.pesdk.utils.TransformedVector

/**
 * This is the an layer that can render an Sticker inside the GlSurfaceView.
 *
 * Technically this is a base layer that can be used to render custom sprites inside
 * the layer system.
 */
@SuppressLint("ViewConstructor")
open class StickerGlLayer(stateHandler: StateHandler, settings: ImageStickerLayerSettings) : AbstractSpriteLayer(stateHandler, settings), EventListenerInterface {
    companion object {
        /**
         * The size of the short side of the segmentation mask source in pixel.
         */
        val MASK_SIZE_IN_PIXEL: Int = 256

        /** The color outside of the image rect area (RGBA: 0.09411765, 0.09411765, 0.09411765, 1.0). */
        val OUTSIDE_COLOR_RGBA: FloatArray = floatArrayOf(24 / 255f, 24 / 255f, 24 / 255f, 255 / 255f)

        /**
         * Defines the minimum cache threshold.
         * If a sticker need less pixels as the defined then the sticker cache target size will be set to this
         * value.
         *
         * This variable could be overwritten to set a "global" minimum cache size for vector based assets.
         */
        @JvmField
        var CACHE_THRESHOLD: Long = 128 * 128

        /**
         * The snapping range in dp.
         */
        @JvmField
        var SNAP_RANGE_IN_DP: Float = 10f

        /**
         * Snapping if the top border is in this distance
         */
        @JvmStatic
        var SNAP_PADDING_TOP: Float = 0.05f

        /**
         * Snapping if the left border is in this distance
         */
        @JvmStatic
        var SNAP_PADDING_LEFT: Float = 0.05f

        /**
         * Snapping if the right border is in this distance
         */
        @JvmStatic
        var SNAP_PADDING_RIGHT: Float = 0.05f

        /**
         * Snapping if the bottom border is in this distance
         */
        @JvmStatic
        var SNAP_PADDING_BOTTOM: Float = 0.05f

        /**
         * Snap to center on horizontal axis
         */
        @JvmStatic
        var SNAP_TO_VERTICAL_CENTER: Boolean = true

        /**
         * Snap to center on vertical axis
         */
        @JvmStatic
        var SNAP_TO_HORIZONTAL_CENTER: Boolean = true

        /**
         * Set custom rotation snapping angles.
         */
        @JvmField
        var SORTED_ROTATION_SNAP_POINTS_90: FloatArray = floatArrayOf(0f, 90f, 180f, 270f, 360f)

        /**
         * Set custom rotation snapping angles.
         */
        @JvmField
        var SORTED_ROTATION_SNAP_POINTS_45: FloatArray = floatArrayOf(0f, 45f, 90f, 135f, 180f, 225f, 270f, 315f, 360f)

        /**
         * Set custom rotation snapping angles. Any angle where the sticker should snap to.
         * The first and the last angle should be the same (e.g. 0 to 360, -180 tot 180).
         */
        @JvmField
        var SORTED_ROTATION_SNAP_POINTS: FloatArray = StickerGlLayer.SORTED_ROTATION_SNAP_POINTS_45
    }

    protected val settings: ImageStickerLayerSettings = settings

    /**
     * ID that is used to identify and discard pending and old async task
     */
    protected open val renderTaskID: String = "StickerRenderer${System.identityHashCode(this)}"

    /**
     * The sprite position at the start of the current gesture
     */
    protected var startPos = TransformedVector()

    /**
     * Cached helper object to reuse instead of a new memory alloc
     */
    protected var formatPos = TransformedVector()

    /**
     * The pixel size of the currently rendered OpenGl texture
     */
    protected var cachePixelSize: Long = -1L // This is the current rendered pixel size

    /**
     * The pixel size for a pending LoadPictureCacheTask
     */
    protected var loadCachePixelSize: Long = -1L

    /**
     * Contains the maximum cache pixel size for this loaded sticker.
     */
    protected var maxCachePixelSize: Long = Long.MAX_VALUE

    /**
     * Source width of the sprite.
     */
    protected open var spriteWidth: Int = 0

    /**
     * Source height of the sprite.
     */
    protected open var spriteHeight: Int = 0

    /**
     * The image rect, set by [setImageRect].
     */
    protected val imageRect: Rect = Rect()

    /**
     * The [GlProgramMaskStickerDraw] use which GlShader program to render
     */
    protected lateinit var glProgramSticker: GlProgramMaskStickerDraw

    /**
     * The mask texture used by the [glProgramSticker] to mask the sticker
     */
    private lateinit var maskTexture: GlImageTexture

    /**
     * Contains the OpenGL texture reference that will be drawn when [onDrawLayer] is called.
     */
    protected open lateinit var glTexture: GlTexture

    /**
     * The GlLayerRect render object that will contain the texture ID from def [glTexture] for drawing
     */
    protected lateinit var glLayerRect: GlLayerRect

    /**
     * This flag saves if a [LoadPictureCacheTask] is already running.
     */
    protected var isCacheLoading: Boolean = false

    /**
     * Contains true if the [glTexture] was successfully rendered by [LoadPictureCacheTask]
     */
    protected var isInitialTextureRendered: Boolean = false

    /**
     * Contains if a new mask should be generated
     */
    private var segmentationNeedUpdate = false

    /**
     * True if the current gesture started on an edge of the bounding box, so it keeps the center fixed.
     */
    protected var startMotionWithFixedCenterPoint: Boolean = false

    /**
     * The screen center point of the sticker,
     * captured on the start of transforming it with gestures.
     */
    protected var fixedCenterPointX: Float = 0f

    /**
     * The screen center point of the sticker,
     * captured on the start of transforming it with gestures.
     */
    protected var fixedCenterPointY: Float = 0f

    /**
     * Will set to`true` if a refresh is requested while the cache is loading.
     *
     * This field can be set from any thread.
     */
    @Volatile protected var wantRefresh: Boolean = false

    /**
     * The task that loads the sticker source into the texture.
     */
    protected open val loadPictureCacheTask: ThreadUtils.ReplaceThreadRunnable = LoadPictureCacheTask()

    /**
     * The helper that handles position and rotation snapping.
     */
    protected open val snappingHelper: SnappingHelper = SnappingHelper(
        StickerGlLayer.SNAP_RANGE_IN_DP,
        StickerGlLayer.SNAP_PADDING_LEFT,
        StickerGlLayer.SNAP_PADDING_TOP,
        StickerGlLayer.SNAP_PADDING_RIGHT,
        StickerGlLayer.SNAP_PADDING_BOTTOM,
        StickerGlLayer.SNAP_TO_HORIZONTAL_CENTER,
        StickerGlLayer.SNAP_TO_VERTICAL_CENTER,
        StickerGlLayer.SORTED_ROTATION_SNAP_POINTS,
        stateHandler)

    private val segmentationHelper = StickerSegmentationHelper().apply {
        // Called when segmentation finishes. The mask texture is only replaced when a mask exists;
        // the helper is released either way.
        onSegmentationDone = { bitmap, hasMask ->
            settings.backgroundRemovalState =
                if (hasMask) {
                    maskTexture.setBitmapFromWorker(bitmap)
                    StickerBackgroundRemovalSupport.YES
                } else {
                    StickerBackgroundRemovalSupport.NO
                }
            release()
        }
    }

    /**
     * Updates the image dimensions on the main thread and runs a pending refresh.
     */
    protected val setImageDimensionTask = object : ThreadUtils.MainThreadRunnable() {
        override fun run() {
            setImageDimensions()

            // A refresh requested during loading (see refresh) is run here, once the previous load
            // has finished.
            if (wantRefresh) {
                wantRefresh = false
                refresh()
            }
        }
    }

    /**
     * Checks if the texture cache needs an update and retries until the initial texture is rendered.
     */
    protected val invalidateCache = object : ThreadUtils.MainThreadRunnable() {
        override fun run() {
            loadBitmapCacheAsync()

            // Keeps re-posting itself and rendering until the first texture exists, so the sticker
            // appears without further user input.
            if (!isInitialTextureRendered) {
                ThreadUtils.postToMainThread(this)
                render()
            }
        }
    }

    protected val boundingBoxUIElement: BoundingBoxUIElement = BoundingBoxUIElement()

    protected var uiPaint: Paint?

    init {
        setWillDrawUi(true)
        uiPaint = Paint().apply {
            alpha = 255
            isFilterBitmap = true
            isAntiAlias = true
        }
        // calculate image dimensions
        object : ThreadUtils.MainThreadRunnable() {
            override fun run() {
                setImageDimensions()
            }
        }.invoke()

        settings.stickerConfig.stickerSource.invalidate()

        render()
    }

    override fun onDrawLayer(requested: Requested) {
        // Until a texture exists nothing is drawn. Preview mode schedules a load; export marks the
        // frame incomplete so it is retried.
        if (!isInitialTextureRendered) {
            if (requested.isPreviewMode) {
                invalidateCache.invoke()
            }
            flagAsIncomplete()
            return
        }

        val transformation = requested.transformation
        val region = requested.region

        val spriteMatrix = obtainSpriteMatrix()
        spriteMatrix.postConcat(transformation)

        val spriteRect = obtainSpriteDestinationRect(transformation)
        glLayerRect.setShape(spriteRect, spriteMatrix, region)

        val visibleImageRegion = showState.getVisibleImageRegion(requested.transformation, MultiRect.obtain())
        glLayerRect.setBackgroundTexture(spriteRect, spriteMatrix, visibleImageRegion)
        spriteMatrix.recycle()

        // Visible image area relative to the requested region
        val rangeCenterX = visibleImageRegion.centerX() / region.width()
        val rangeCenterY = visibleImageRegion.centerY() / region.height()
        val rangeWidth = visibleImageRegion.width() / region.width()
        val rangeHeight = visibleImageRegion.height() / region.height()
        val regionAspect = region.aspect.toFloat()

        spriteRect.recycle()
        visibleImageRegion.recycle()

        // Export renders synchronously at the sticker's exact output pixel size, instead of the
        // preview-sized texture.
        if (!requested.isPreviewMode) {
            val destinationRect = obtainSpriteDestinationRect(transformation)
            loadBitmapCacheSync((destinationRect.width() * destinationRect.height()).roundToLong())
            destinationRect.recycle()
        }

        val asyncTexture = glTexture as? AsyncTextureInterface
        // An async texture (such as a video frame) that is not ready yet invalidates the initial
        // render, so loading starts again.
        if (asyncTexture != null && !asyncTexture.updateTexture()) {
            flagAsIncomplete()
            isInitialTextureRendered = false
        } else {
            glProgramSticker.setProgramConfig(glTexture.isExternalTexture)
            glLayerRect.enable(glProgramSticker)
            glProgramSticker.setUniformMaskTexture(maskTexture)
            glProgramSticker.setUniformApplyMask(
                if (maskTexture.width > 1 && settings.removeBackground
                    && settings.backgroundRemovalState == StickerBackgroundRemovalSupport.YES) 1 else 0
            )
            glProgramSticker.setUniformImage(glTexture)
            glProgramSticker.setAndroidColorMatrix(settings.colorMatrix)
            glProgramSticker.setUniformOutsideLineColor(OUTSIDE_COLOR_RGBA)
            glProgramSticker.setUniformOutsideLineAspect(regionAspect)
            glProgramSticker.setUniformOutsideRangeRect(rangeCenterX, rangeCenterY, rangeWidth, rangeHeight)
            glLayerRect.draw()
            glLayerRect.disable()
        }

        // Called after every preview draw, so the texture follows zoom changes. The threshold in
        // internalLoadBitmapCache skips insignificant size changes.
        if (requested.isPreviewMode) {
            invalidateCache.invoke()
        }
    }

    override fun onRebound() {
        super.onRebound()
        // The GL context was rebuilt, so the cached texture state is invalid and must be reloaded.
        isInitialTextureRendered = false
        isCacheLoading = false
        cachePixelSize = -1L
        render()
    }

    override fun onDrawUI(canvas: Canvas) {
        super.onDrawUI(canvas)
        if (settings.isInEditMode) {
            val pool = RecyclerMark.obtain()

            val spriteBounds = obtainSpriteScreenBounds(false)
            pool.last.setAlsoRecyclable(spriteBounds)
            pool.last = spriteBounds

            val spriteVector = obtainSpriteVector(imageToScreenUITransformation)
            pool.last.setAlsoRecyclable(spriteVector)
            pool.last = spriteVector

            val rotatedSpriteBounds = obtainSpriteScreenBounds(true)
            pool.last.setAlsoRecyclable(rotatedSpriteBounds)
            pool.last = rotatedSpriteBounds

            snappingHelper.drawSnappingGuides(
                canvas,
                spriteVector,
                spriteBounds,
                rotatedSpriteBounds,
                showState.getVisibleImageRegion(imageToScreenUITransformation, MultiRect.obtainIn(pool))
            )
            pool.recycle()

            updateUIElements()
            boundingBoxUIElement.draw(canvas)
        }
    }

    override fun onMotionEvent(event: TransformedMotionEvent) {
        val pool = RecyclerMark.obtain()
        if (isMovable()) {
            updateUIElements()
            startPos.updateTransformation(imageToScreenUITransformation, imageRect.width(), imageRect.height())
            formatPos.updateTransformation(imageToScreenUITransformation, imageRect.width(), imageRect.height())

            val spriteBounds = obtainSpriteScreenBounds()
            pool.last.setAlsoRecyclable(spriteBounds)
            pool.last = spriteBounds

            val visibleImageRegion = showState.getVisibleImageRegion(imageToScreenUITransformation, MultiRect.obtainIn(pool))

            if (event.isCheckpoint) {
                // At gesture start the current sticker settings become the reference. Later move
                // events apply the full gesture difference to this start position rather than
                // adding up increments.
                startPos.setRelativeSource(settings.spriteX, settings.spriteY, settings.stickerSize, settings.stickerRotation)

                // A gesture started on an edge scales around the fixed center point
                startMotionWithFixedCenterPoint =
                    boundingBoxUIElement.getTouchedElement(event.screenEvent.getPosition(0)) is EdgeUIElement
                if (startMotionWithFixedCenterPoint) {
                    fixedCenterPointX = startPos.destinationPositionX
                    fixedCenterPointY = startPos.destinationPositionY
                    event.screenEvent.setFixedCenterPoint(fixedCenterPointX, fixedCenterPointY)
                }

                // The start position is converted into snap-system coordinates, so that mapping
                // back in later events reproduces the snapped position without a jump.
                val diff = event.screenEvent.obtainTransformDifference()
                pool.last.setAlsoRecyclable(diff)
                pool.last = diff

                val distance = diff.distance
                startPos.setDestination(
                    snappingHelper.mapXToSnapSystem(startPos.destinationPositionX, visibleImageRegion, spriteBounds),
                    snappingHelper.mapYToSnapSystem(startPos.destinationPositionY, visibleImageRegion, spriteBounds),
                    rotation = snappingHelper.mapRotationToSnapSystem(startPos.destinationRotation, distance)
                )
                snappingHelper.reset()
            } else if (event.isRelease) {
                snappingHelper.reset()
            } else {
                // The fixed centre point must be re-applied on every move event so the edge drag
                // scales around the captured centre.
                if (startMotionWithFixedCenterPoint) {
                    event.screenEvent.setFixedCenterPoint(fixedCenterPointX, fixedCenterPointY)
                }

                formatPos.setDestination(
                    startPos.destinationPositionX,
                    startPos.destinationPositionY,
                    startPos.destinationRadius,
                    startPos.destinationRotation
                )

                val diff = event.screenEvent.obtainTransformDifference()
                pool.last.setAlsoRecyclable(diff)
                pool.last = diff

                formatPos.setDestinationPositionOffset(diff.xDiff, diff.yDiff)
                formatPos.destinationRotation = formatPos.destinationRotation + diff.angleDiff
                formatPos.destinationRadius = formatPos.destinationRadius * diff.scale

                formatPos.destinationRotation = snappingHelper.mapRotationFromSnapSystem(
                    formatPos.destinationRotation,
                    diff.distance,
                    event.pointerCount > 1 || startMotionWithFixedCenterPoint
                )

                formatPos.setDestinationPosition(
                    snappingHelper.mapXFromSnapSystem(formatPos.destinationPositionX, visibleImageRegion, spriteBounds),
                    snappingHelper.mapYFromSnapSystem(formatPos.destinationPositionY, visibleImageRegion, spriteBounds)
                )

                // The sticker centre can never leave the visible image region.
                formatPos.setDestinationPosition(
                    MathUtils.clamp(formatPos.destinationPositionX, visibleImageRegion.left, visibleImageRegion.right),
                    MathUtils.clamp(formatPos.destinationPositionY, visibleImageRegion.top, visibleImageRegion.bottom)
                )

                settings.setPosition(
                    formatPos.relativeSourcePositionX,
                    formatPos.relativeSourcePositionY,
                    formatPos.sourceRotation,
                    formatPos.relativeSourceRadiusShortSide
                )

                // The offset that snapping applied is added to the start position, so the next
                // move continues from the snapped place.
                if (snappingHelper.hasOffset()) {
                    startPos.setDestinationPositionOffset(snappingHelper.appliedOffsetX, snappingHelper.appliedOffsetY)
                }
            }
        }
        pool.recycle()
        render()
    }

    @OnEvent("EditorShowState.TRANSFORMATION")
    override fun onWorldTransformationChanged(showState: EditorShowState) {
        super.onWorldTransformationChanged(showState)
    }

    /**
     * Places the sticker in the center of the visible image if it has no initial position yet.
     */
    protected fun setImageDimensions() {
        // Initial placement needs both a known imageRect and a loaded texture, because the sticker
        // aspect comes from the texture source.
        if (imageRect.width() != 0 && isInitialTextureRendered) {
            if (!settings.hasInitialPosition()) {
                val vector = obtainSpriteVector(imageToScreenUITransformation)
                val visibleImageRegion = showState.getVisibleImageRegion(imageToScreenUITransformation, MultiRect.obtain())
                vector.setDestination(
                    visibleImageRegion.centerX(),
                    visibleImageRegion.centerY(),
                    min(visibleImageRegion.width(), visibleImageRegion.height()) * 0.75f,
                    0f
                )
                visibleImageRegion.recycle()

                settings.setPosition(
                    vector.relativeSourcePositionX,
                    vector.relativeSourcePositionY,
                    vector.sourceRotation,
                    vector.relativeSourceRadiusShortSide
                )
                vector.recycle()

                // When the image is horizontally flipped, the new sticker calls flipVertical,
                // which is meant to compensate the flip.
                if (stateHandler.getStateModel(TransformSettings::class.java).isHorizontalFlipped) {
                    settings.flipVertical()
                }
            }
            render()
        }
    }

    /**
     * Returns true if the touch position is inside the sprite bounds (with a small margin).
     */
    protected fun isInBitmap(event: TransformedMotionEvent): Boolean {
        val backgroundImageToScreen = obtainSpriteMatrix()
        val screenToFrameTransformation = backgroundImageToScreen
                .obtainInverted()
        val points = event.getPosition(0)
        screenToFrameTransformation.mapPoints(points)
        screenToFrameTransformation.recycle()
        backgroundImageToScreen.recycle()

        val bitmapBound = obtainSpriteDestinationRect(imageToScreenUITransformation)
        // Adds a margin of 10 dp, so small stickers are easier to hit.
        bitmapBound.addMargin(uiDensity * 10)

        val touched = bitmapBound.contains(points[0], points[1])
        bitmapBound.recycle()
        return touched
    }

    /**
     * Returns the sprite rect centered around the origin in the size of the given transformation.
     */
    protected fun obtainSpriteDestinationRect(transformation: Transformation): MultiRect {
        val vector = obtainSpriteVector(transformation)
        val size = vector.sourceRadius
        // Both sides are at least 1, so a sticker with an unknown size (0) still yields a finite
        // rect.
        val rendRect = MultiRect.generateCenteredRect(spriteWidth.toDouble().butMin(1.0), spriteHeight.toDouble().butMin(1.0),
                size, size)
        rendRect.offset(-rendRect.centerX(), -rendRect.centerY())

        vector.recycle()

        return rendRect
    }

    /**
     * A utility method to return the current sprite matrix
     */
    protected fun obtainSpriteMatrix(): Transformation {
        val vector = obtainSpriteVector(null)
        val transformation = Transformation.obtain()
        transformation.postTranslate(vector.sourcePositionX, vector.sourcePositionY)
        if (settings.isHorizontalFlipped()) {
            transformation.postScale(-1f, 1f, vector.sourcePositionX, vector.sourcePositionY)
        }
        transformation.postRotate(vector.sourceRotation, vector.sourcePositionX,
                vector.sourcePositionY)
        vector.recycle()

        return transformation
    }

    /**
     * Returns the sprite bounds on screen, optionally including the rotation.
     */
    protected fun obtainSpriteScreenBounds(withRotation: Boolean = true): MultiRect {
        val vector = obtainSpriteVector(imageToScreenUITransformation)
        val size = vector.destinationRadius
        val oval = MultiRect.generateCenteredRect(spriteWidth, spriteHeight,
                size, size)
        oval.offset(-oval.centerX(), -oval.centerY())

        val transformation = Transformation.obtain()
        transformation.postTranslate(vector.destinationPositionX, vector.destinationPositionY)
        if (settings.isHorizontalFlipped()) {
            transformation.postScale(-1f, 1f, vector.destinationPositionX, vector.destinationPositionY)
        }
        if (withRotation) {
            transformation.postRotate(vector.destinationRotation, vector.destinationPositionX,
                    vector.destinationPositionY)
        }
        transformation.mapRect(oval)
        transformation.recycle()

        vector.recycle()
        return oval
    }

    /**
     * Updates the bounding box to the current sprite position, rotation and size.
     */
    protected fun updateUIElements() {
        val vector = TransformedVector.obtain()
        vector.updateTransformation(imageToScreenUITransformation, imageRect.width(), imageRect.height())
        vector.setRelativeSource(
                settings.spriteX,
                settings.spriteY,
                settings.stickerSize, settings.stickerRotation)

        boundingBoxUIElement.worldTransformation = imageToScreenUITransformation
        boundingBoxUIElement.setPos(vector.sourcePositionX, vector.sourcePositionY)
        boundingBoxUIElement.rotation = vector.sourceRotation

        val size = obtainSpriteDestinationRect(imageToScreenUITransformation)
        boundingBoxUIElement.setSize(size.width(), size.height())
        size.recycle()

        vector.recycle()
    }

    /**
     * Sets the source size of the sprite and stores its aspect.
     */
    protected fun setSourceSize(width: Int, height: Int) {
        spriteWidth = width
        spriteHeight = height
        // Fails to give a finite aspect when height is 0.
        settings.serializeAspect = width.toDouble() / height
        render()
    }

    /**
     * Returns a vector of the current sprite position in the given transformation.
     */
    protected fun obtainSpriteVector(transformation: Transformation?): TransformedVector {
        val vector = TransformedVector.obtain()
        vector.updateTransformation(transformation, imageRect.width(), imageRect.height())
        vector.setRelativeSource(
                settings.spriteX,
                settings.spriteY,
                settings.stickerSize, settings.rotation)
        return vector
    }

    override fun onAttachedToUI(stateHandler: StateHandler) {
        super.onAttachedToUI(stateHandler)
        settings.addCallback(this)
    }

    override fun onDetachedFromUI(stateHandler: StateHandler) {
        super.onDetachedFromUI(stateHandler)
        settings.removeCallback(this)
    }

    override fun doRespondOnClick(event: TransformedMotionEvent): Boolean {
        val touched = isInBitmap(event)

        if (touched) {
            if (settings.isInEditMode) {
                if (settings.hasVariants()) {
                    settings.nextVariant()
                    refresh()
                }
            }
        }
        return touched
    }

    override fun glSetup(): Boolean {
        isInitialTextureRendered = false
        isCacheLoading = false
        cachePixelSize = -1L

        glLayerRect = GlLayerRect()
        glTexture = GlCanvasTexture(1, 1)
        glTexture.setBehave(GLES20.GL_LINEAR, GLES20.GL_CLAMP_TO_EDGE)
        glProgramSticker = GlProgramMaskStickerDraw()
        // Shape and texture coordinates are provided by glLayerRect
        glProgramSticker.useDynamicInput = true
        maskTexture = GlImageTexture.Create.LINEAR().apply {
            bitmap = BitmapFactoryUtils.NOTHING_BITMAP
        }
        // Only temporary sticker configs need a new segmentation mask.
        segmentationNeedUpdate = settings.stickerConfig.isTemporary

        // A headless renderer has no later preview frames to load the texture in, so it loads
        // synchronously and reports the result.
        if (isHeadlessRenderer) {
            return refreshSync()
        } else {
            refresh()
        }

        return true
    }

    /**
     * [AbstractSpriteLayer] and our local imageRect will be set to the same rect.
     */
    override fun setImageRect(rect: Rect) {
        imageRect.set(rect)
    }

    /**
     * Start a new synchronous (blocking) sticker rasterisation task to load a new OpenGl texture.
     * This function will use the current [previewSize] as target size.
     *
     * @return `true` if a new texture was loaded or `false` if no new task was started.
     */
    protected open fun loadBitmapCacheSync(newCacheSize: Long = previewSize): Boolean {
        return internalLoadBitmapCache(newCacheSize, true)
    }

    /**
     * Start a new asynchronous sticker rasterisation task to load a new OpenGl texture.
     * This function will use the current [previewSize] as target size.
     *
     * @return `true` is a new async task was scheduled or `false` if no new async task will be started.
     */
    protected open fun loadBitmapCacheAsync(newCacheSize: Long = previewSize): Boolean {
        return internalLoadBitmapCache(newCacheSize, false)
    }

    /**
     * Start a new sticker rasterisation task the load a texture into OpenGl.
     * When the task should be synchronous or asynchronous depends on the [synchron] param.
     *
     * @param newCacheSize the new targe sticker size
     * @param synchron `true` to allow a synchronous rendering task or `false` if only an asynchronous
     * task is allowed
     *
     * @return `true` is a new async task was scheduled or `false` if no new async task will be started.
     */
    @SuppressLint("WrongThread")
    protected open fun internalLoadBitmapCache(newCacheSize: Long, synchron: Boolean): Boolean {
        // A zero size means imageRect is not known yet (see previewSize), so no texture can be
        // sized.
        if (newCacheSize == 0L) {
            return false
        }

        // glTexture is only created in glSetup, so calls before GL setup do nothing.
        if (!::glTexture.isInitialized) {
            return false
        }

        // Only one async load runs at a time. A synchronous request (export) still runs even while
        // an async load is pending.
        if (isCacheLoading && !synchron) {
            return false
        }

        // The requested pixel count is kept between CACHE_THRESHOLD and maxCachePixelSize. For a
        // bitmap source, maxCachePixelSize is the source pixel count, so it is never upscaled past
        // its own resolution.
        val newPixelSize = MathUtils.clamp(newCacheSize, CACHE_THRESHOLD, maxCachePixelSize)

        // Tolerance before re-rasterising: the pixel count gained by growing the current texture
        // one pixel on every side, never less than CACHE_THRESHOLD. Example: a 100x100 texture
        // gives 102*102 - 100*100 = 404, so the floor of 16384 (128*128) applies.
        val threshold = ((glTexture.textureWidth + 2L) * (glTexture.textureHeight + 2L)
                - glTexture.textureWidth * glTexture.textureHeight).butMin(CACHE_THRESHOLD)

        // Size changes smaller than the threshold keep the current texture. A cachePixelSize of -1
        // (set by refresh, glSetup and onRebound) always forces a reload.
        if (isInitialTextureRendered && cachePixelSize >= 0 && abs(newPixelSize - cachePixelSize) < threshold) {
            return false
        }

        // cachePixelSize is updated before the task runs, so repeated async requests for a similar
        // size are rejected by the threshold check while it loads.
        isCacheLoading = true
        loadCachePixelSize = newPixelSize
        cachePixelSize = newPixelSize
        if (synchron) {
            loadPictureCacheTask.run()
        } else {
            loadPictureCacheTask.invoke()
        }
        return true
    }

    override fun onStateChangeEvent(event: String) {
        when (event) {
            "ImageStickerLayerSettings.SpriteLayer.POSITION",
            "ImageStickerLayerSettings.EDIT_MODE",
            "ImageStickerLayerSettings.SpriteLayer.PLACEMENT_INVALID",
            "ImageStickerLayerSettings.REMOVE_BACKGROUND" -> render()
            "ImageStickerLayerSettings.STATE_REVERTED" -> {
                refresh()
                render()
            }
            "ImageStickerLayerSettings.CONFIG" -> {
                settings.stickerConfig.stickerSource.invalidate()
                segmentationNeedUpdate = settings.stickerConfig.isTemporary
                settings.backgroundRemovalState = StickerBackgroundRemovalSupport.UNKNOWN
                settings.removeBackground = false
                refresh()
            }
            "ImageStickerLayerSettings.SpriteLayer.COLOR_FILTER" -> render()
        }
    }

    /**
     * Start a new async task to reload the current sticker source into the sticker texture.
     */
    protected open fun refresh() {
        // While a load is running, only the wish is recorded; setImageDimensionTask runs the
        // refresh after that load.
        if (isCacheLoading) {
            wantRefresh = true
        } else {
            cachePixelSize = -1L
            isCacheLoading = false
            loadBitmapCacheAsync()
        }
    }

    /**
     * Start a new sync task to reload the current sticker source into the sticker texture.
     */
    protected open fun refreshSync(): Boolean {
        cachePixelSize = -1L
        isCacheLoading = false
        return loadBitmapCacheSync()
    }

    /**
     * Stickers are not positioned relative to the crop.
     */
    override fun isRelativeToCrop(): Boolean {
        return false
    }

    /**
     * Returns the target sticker texture size in pixel based on the current preview size.
     */
    private val previewSize: Long
        get() {
            // 0 means "size unknown" and is rejected by internalLoadBitmapCache.
            return if (imageRect.width() > 0 && imageRect.height() > 0) {
                val rendRect = obtainSpriteDestinationRect(imageToScreenUITransformation)
                val size = rendRect.width() * rendRect.height()
                val roundedSize = size.roundToLong()
                rendRect.recycle()
                roundedSize
            } else {
                0L
            }
        }

    /**
     * [Canvas] based implementation of an [ThreadUtils.ReplaceThreadRunnable] to load a new texture version of the
     * sticker source.
     */
    protected inner class LoadPictureCacheTask() : ThreadUtils.ReplaceThreadRunnable(renderTaskID) {
        /**
         * Paint used to render the sticker source
         */
        private val paint = Paint().apply {
            isAntiAlias = false
            isFilterBitmap = true
        }

        /**
         * Lock used to synchronise the different threads.
         */
        private val lock = ReentrantLock()

        /**
         * The config to copy data from guarded by the [lock].
         */
        private var imageConfig: ImageStickerAsset? = null

        /**
         * Rasterises the sticker source into the canvas texture.
         */
        @Synchronized
        internal fun generateTexture() {
            val glTexture = glTexture as? GlCanvasTexture ?: return
            // Never renders below CACHE_THRESHOLD pixels, even if loadCachePixelSize is smaller.
            val size = loadCachePixelSize.butMin(CACHE_THRESHOLD)
            // Without a config there is nothing to draw; the frame is marked incomplete so it gets
            // drawn again later.
            val imageConfig = imageConfig ?: run {
                flagAsIncomplete()
                return
            }

            val stickerSource = imageConfig.stickerSource
            stickerSource.setContext(stateHandler.context)
            val wantedBitmapSize = stickerSource.size
            setSourceSize(wantedBitmapSize.width, wantedBitmapSize.height)

            // Vector sources can be rasterised at any size. Bitmap sources are limited to their
            // own pixel count.
            maxCachePixelSize = if (stickerSource.isVector) Long.MAX_VALUE else ceil((wantedBitmapSize.width * wantedBitmapSize.height).toDouble()).toLong()

            val imageRatio = wantedBitmapSize.width.toDouble() / wantedBitmapSize.height

            // Splits the pixel budget into width and height that keep the source aspect. Example:
            // size 40000 with ratio 4 gives sqrt(160000)=400 by sqrt(10000)=100. Each side is
            // capped at 2048.
            val newWidth = sqrt(size * imageRatio).toInt().butMax(2048)
            val newHeight = sqrt(size / imageRatio).toInt().butMax(2048)

            // A null bitmap leaves the previous texture and isInitialTextureRendered unchanged and
            // marks the frame incomplete.
            val newBitmapSize = stickerSource.getBitmap(newWidth, newHeight, true)
            if (newBitmapSize == null) {
                flagAsIncomplete()
                return
            }

            // The mask source is decoded separately at a reduced size, so the short side is about
            // MASK_SIZE_IN_PIXEL. The flag is cleared only once that bitmap was obtained, so a
            // failed decode is retried on the next load.
            if (segmentationNeedUpdate) {
                val sampleSizeMask = calculateMaskSampleSize(wantedBitmapSize.width.toFloat(), wantedBitmapSize.height.toFloat())
                stickerSource.getBitmap(
                        (wantedBitmapSize.width / sampleSizeMask).toInt(),
                        (wantedBitmapSize.height / sampleSizeMask).toInt(), true)?.let { maskBitmap ->
                    segmentationNeedUpdate = false
                    segmentationHelper.lazyProcessFromBitmap(!isHeadlessRenderer) { maskBitmap }
                }
            }

            glTexture.setSize(newWidth, newHeight)

            val canvas = glTexture.lockCanvas()

            val rendered = if (canvas != null) {
                try {
                    // The canvas texture is reused between loads; clearing first keeps transparent
                    // sticker areas from showing the previous content.
                    canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
                    val renderRect = MultiRect.obtain(0, 0, newWidth, newHeight)
                    canvas.drawBitmap(newBitmapSize, null, renderRect, paint)
                    renderRect.recycle()

                    newBitmapSize.recycle()
                } finally {
                    glTexture.unlock()
                }
                true
            } else {
                false
            }
            if (!rendered) {
                flagAsIncomplete()
            }
            // A failed lockCanvas sets isInitialTextureRendered to false, so onDrawLayer keeps
            // skipping the sticker and requesting a reload.
            isInitialTextureRendered = rendered
        }

        /**
         * Generates a new sticker texture from the current [imageConfig].
         * This function locks the [lock] of this task to guard the variable access.
         */
        @Synchronized
        override fun run() {
            // The lock and @Synchronized keep the sync path (run on the GL thread) and the async
            // worker from generating a texture at the same time.
            lock.withLock {
                imageConfig = settings.stickerConfig
                generateTexture()
                onPostExecute()
            }
        }

        /**
         * Update the UI and trigger a render after the texture was changed.
         */
        internal fun onPostExecute() {
            // Clearing isCacheLoading before posting setImageDimensionTask lets the pending
            // refresh it triggers start a new load instead of being deferred again.
            isCacheLoading = false
            ThreadUtils.postToMainThread(setImageDimensionTask)
            render()
        }

        /**
         * Returns the sample size that scales the short side down to [MASK_SIZE_IN_PIXEL], but at least 1.
         */
        private fun calculateMaskSampleSize(width: Float, height: Float): Float {
            // Divides the shorter side by MASK_SIZE_IN_PIXEL. Example: 1024x2048 gives 4, so the
            // mask is 256x512. Sources smaller than 256 get 1, so they are never upscaled.
            val sampleSizeMask = if (width / height < 1) {
                width / StickerGlLayer.MASK_SIZE_IN_PIXEL
            } else {
                height / StickerGlLayer.MASK_SIZE_IN_PIXEL
            }

            return sampleSizeMask.butMin(1f)
        }
    }
}
