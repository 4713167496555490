/*
 * Draws a text design as a sprite: text is rendered with TextDesignRenderer into a
 * GlCanvasTexture, and OpenGL places that texture in the image using the layer's position, scale,
 * rotation and flip. Texture sizing goes from loadBitmapCache through LoadPictureCacheTask, which
 * runs either on the calling thread or through invoke() of ThreadUtils.ReplaceThreadRunnable. The
 * flags it shares with onDrawLayer are volatile: isCacheLoading, isInitialTextureRendered and
 * needLayouting. Touch gestures move, scale and rotate the sprite with snapping, or drag a thumb
 * that changes the background padding, and they write the result back into the layer settings.
 * setImageRect must run before loading can succeed, and glSetup must run before anything is drawn.
 */
package ly.img.android.pesdk.backend.layer

import android.annotation.SuppressLint
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.Rect
import android.graphics.RectF
import android.opengl.GLES20

import java.util.concurrent.locks.ReentrantLock

import kotlin.concurrent.withLock
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.round
import kotlin.math.roundToInt
import kotlin.math.roundToLong
import kotlin.math.sqrt

import ly.img.android.opengl.canvas.GlClearScissor
import ly.img.android.opengl.canvas.GlLayerRect
import ly.img.android.opengl.textures.GlCanvasTexture
import ly.img.android.pesdk.annotations.OnEvent
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.RecyclerMark
import ly.img.android.pesdk.backend.model.chunk.Transformation
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.model.state.layer.SnappingHelper
import ly.img.android.pesdk.backend.model.state.layer.TextDesignLayerSettings
import ly.img.android.pesdk.backend.model.state.manager.EventListenerInterface
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.opengl.programs.GlProgramStickerDraw
import ly.img.android.pesdk.backend.opengl.programs.GlProgramTextDesignColorCut
import ly.img.android.pesdk.backend.operator.rox.models.Requested
import ly.img.android.pesdk.backend.text_design.R
import ly.img.android.pesdk.backend.text_design.layout.TextDesign
import ly.img.android.pesdk.backend.text_design.renderer.TextDesignRenderer
import ly.img.android.pesdk.kotlin_extension.butMin
import ly.img.android.pesdk.ui.layer.EdgeUIElement
import ly.img.android.pesdk.ui.layer.ScaleBackgroundBoundingBoxUIElement
import ly.img.android.pesdk.utils.MathUtils
import ly.img.android.pesdk.utils.ThreadUtils
import ly.img.android.pesdk.utils.TransformedMotionEvent
import ly.img.android.pesdk.utils.TransformedVector
import ly.img.android.pesdk.utils.orthogonalDistanceTo

/**
 * Draws a text design layer as an OpenGL sprite.
 */
@SuppressLint("ViewConstructor")
class TextDesignGlLayer(stateHandler: StateHandler,
                        private val settings: TextDesignLayerSettings) :
    AbstractSpriteLayer(stateHandler, settings), EventListenerInterface {
    //region Vars
    private val renderTaskID = "StickerRenderer" + System.identityHashCode(this)

    /**
     * glLayerRect draws the text sprite and glInvertCutRect draws the inverted background around
     * it. All six GL objects are created in glSetup, so they must not be touched earlier.
     * loadBitmapCache checks this only for glTexture.
     */
    private lateinit var glLayerRect: GlLayerRect
    private lateinit var glInvertCutRect: GlLayerRect
    private lateinit var glTexture: GlCanvasTexture
    private lateinit var glProgramSticker: GlProgramStickerDraw
    private lateinit var glProgramInvertCut: GlProgramTextDesignColorCut
    private lateinit var glClearScissor: GlClearScissor

    /**
     * Last requested texture size
     */
    private var cachePixelSize: Long = -1L
    /**
     * loadCachePixelSize is the pixel area that the cache task renders. cachePixelSize is the last
     * area accepted for loading, and -1 forces the next request to reload.
     */
    private var loadCachePixelSize: Long = -1L

    private val uiPaint = Paint()
    // Config
    private val memoryScaleDown = 1f
    private val maxCachePixelSize: Long = java.lang.Long.MAX_VALUE
    /**
     * imageRect is set only by setImageRect. While its width or height is 0,
     * loadBitmapCache(force) refuses to load and returns false.
     */
    private val imageRect = Rect()
    private val dm = resources.displayMetrics

    /**
     * These are filled from the display metrics in init. Their product caps the requested cache
     * area, so before init any request is capped to 0 pixels.
     */
    private var screenWidth = 0
    private var screenHeight = 0

    /**
     * startPos is the sprite in screen space at the start of a gesture, and formatPos is the
     * working result of each move. startPadding is the padding thumb's position and radius at the
     * start.
     */
    private val startPos = TransformedVector()
    private val formatPos = TransformedVector()
    private val startPadding = TransformedVector()

    /**
     * Written by the cache task and read by onDrawLayer. While it is false, no sprite is drawn and
     * the frame is flagged incomplete.
     */
    @Volatile
    private var isInitialTextureRendered = false
    @Volatile
    private var isCacheLoading = false

    /**
     * Set by refresh so that the next renderTexture rebuilds the text layout before drawing.
     */
    @Volatile
    private var needLayouting = false

    /**
     * These are the pixel dimensions of the last rendered texture, set in setSourceSize. Every
     * sprite rect is generated from them together with the sprite radius.
     */
    private var spriteHeight = 0
    private var spriteWidth = 0

    /**
     * Chosen on each checkpoint event. When true, moves change the padding instead of position,
     * scale and rotation.
     */
    private var isPaddingAdjustmentMotion = false

    /**
     * The sprite center captured at the checkpoint is re-applied to every later move event, so
     * scaling and rotation pivot around it.
     */
    private var fixedCenterPointX: Float = 0f
    private var fixedCenterPointY: Float = 0f
    private var startMotionWithFixedCenterPoint: Boolean = false

    private val loadPictureCacheTask = LoadPictureCacheTask()
    /**
     * The snapping configuration is read from the companion values once, when the layer is
     * constructed. Later changes to those values do not affect existing layers.
     */
    private val snappingHelper = SnappingHelper(
        SNAP_RANGE_IN_DP,
        SNAP_PADDING_LEFT,
        SNAP_PADDING_TOP,
        SNAP_PADDING_RIGHT,
        SNAP_PADDING_BOTTOM,
        SNAP_TO_HORIZONTAL_CENTER,
        SNAP_TO_VERTICAL_CENTER,
        SORTED_ROTATION_SNAP_POINTS,
        stateHandler
    )
    private val boundingBoxUIElement = ScaleBackgroundBoundingBoxUIElement(
        R.drawable.imgly_icon_text_design_padding_thumb
    )

    /**
     * Divisor of the padding, used to place the padding thumb closer to the element.
     * */
    private var paddingThumbShorteningFactor = 2f
    /**
     * Holds the text layout between renders. renderTexture creates the layout when none exists or
     * when needLayouting is set.
     */
    private val textDesignRenderer = TextDesignRenderer(stateHandler)

    private val transformSettings = settings.getSettingsModel(TransformSettings::class.java)
    //endregion

    init {
        setWillDrawUi(true)
    }

    /**
     * When a texture exists, an inverted design first gets its colored background, cut where the
     * text sits and clipped to the crop, and the text sprite is drawn over it. In preview mode the
     * cache is refreshed asynchronously after drawing. Otherwise it is re-rendered synchronously
     * at the output size before the texture is uploaded.
     */
    override fun onDrawLayer(requested: Requested) {
        val r = RecyclerMark.obtain()

        if (isInitialTextureRendered) {
            // The sprite's own translate, flip and rotate are applied first, and the requested
            // transformation is appended after them, so the sprite follows the output mapping.
            val spriteMatrix = obtainSpriteMatrix()
            spriteMatrix.postConcat(requested.transformation)
            val imageRect = requested.region

            val crop = r + transformSettings.obtainFitRect(requested.transformation)
            // This copy is inset by one pixel on each side and serves as the texture rectangle of
            // the inverted cut. The rect in the next line is the full, uninset sprite size.
            val spriteDestinationRect = r + obtainSpriteDestinationRect(requested.transformation).addMargin(-1f)
            val spriteDestinationRectBackground = r + obtainSpriteBackgroundDestinationRect(requested.transformation)
            val spriteOriginalDestinationRect = r + obtainSpriteDestinationRect(requested.transformation)

            glLayerRect.setShape(spriteOriginalDestinationRect, spriteMatrix, requested.region)
            glLayerRect.setBackgroundTexture(spriteOriginalDestinationRect, spriteMatrix, crop)

            glInvertCutRect.setShape(spriteDestinationRectBackground, spriteMatrix, requested.region)
            // No matrix is passed here, so the cut's texture coordinates are derived from the
            // unrotated background rect against the inset sprite rect.
            glInvertCutRect.setBackgroundTexture(spriteDestinationRectBackground, null, spriteDestinationRect)

            // The crop is normalized to the requested region. For example, a crop spanning
            // 200..600 in an 800 pixel wide region gives center 0.5 and width 0.5.
            val cropCenterX = crop.centerX() / imageRect.width()
            val cropCenterY = crop.centerY() / imageRect.height()

            val cropWidth = crop.width() / imageRect.width()
            val cropHeight = crop.height() / imageRect.height()
            val imgRelation = imageRect.width() / imageRect.height()

            if (settings.isInverted) {
                // The scissor keeps the colored background inside the crop, so it never paints
                // outside the visible image area.
                glClearScissor.set(crop, imageRect).enable()

                val color = settings.color
                glInvertCutRect.enable(glProgramInvertCut)

                glProgramInvertCut.setUniformBackground_color(
                    Color.red(color) / 255f,
                    Color.green(color) / 255f,
                    Color.blue(color) / 255f,
                    Color.alpha(color) / 255f
                )
                glInvertCutRect.draw()
                glInvertCutRect.disable()

                glClearScissor.disable()
            }

            if (!requested.isPreviewMode) {
                // Outside of preview mode the cache is rendered synchronously
                val spriteRect = obtainSpriteDestinationRect(requested.transformation)
                val pixelSize = spriteRect.width() * spriteRect.height()
                // The area of the sprite in output coordinates drives the texture resolution. With
                // enforce set, the texture is re-rendered on this thread when the area changed
                // enough.
                loadBitmapCache(pixelSize.roundToLong(), true)
                spriteRect.recycle()
            }

            // Update
            if (!glTexture.updateTexture()) {
                flagAsIncomplete()
                isInitialTextureRendered = false
            } else {
                glLayerRect.enable(glProgramSticker)
                glProgramSticker.setUniformImage(glTexture)
                glProgramSticker.setAndroidColorMatrix(settings.colorMatrix)
                glProgramSticker.setUniformOutsideLineColor(TextDesignGlLayer.OUTSIDE_COLOR_RGBA)
                // The width-to-height ratio of the region lets the shader draw its outside line in
                // correct proportions.
                glProgramSticker.setUniformOutsideLineAspect(imgRelation)
                glProgramSticker.setUniformOutsideRangeRect(
                    cropCenterX, cropCenterY,
                    cropWidth, cropHeight
                )

                glLayerRect.draw()
                glLayerRect.disable()
            }
        } else {
            // No texture yet: preview mode starts an asynchronous load, and the frame is reported
            // incomplete so it will be drawn again.
            if (requested.isPreviewMode) {
                loadBitmapCache()
            }
            flagAsIncomplete()
        }

        r.recycle()

        // This runs after every preview draw. loadBitmapCache only starts a new task when nothing
        // is loading and the area changed by at least the threshold.
        if (requested.isPreviewMode) {
            loadBitmapCache()
        }
    }


    /**
     * Called from setImageRect after the image size is known. A layer without a stored position is
     * centered first, then a redraw is requested.
     */
    private fun init() {
        uiPaint.alpha = 255
        uiPaint.isFilterBitmap = true
        uiPaint.isAntiAlias = true

        screenWidth = dm.widthPixels
        screenHeight = dm.heightPixels

        if (!settings.hasInitialPosition()) {
            setInitialPosition()
        }
        render()
    }

    override fun onActivated() {
        super.onActivated()
        render()
    }

    /**
     * The snapping guides and the bounding box with its thumbs are drawn only while the layer is
     * in edit mode.
     */
    override fun onDrawUI(canvas: Canvas) {
        super.onDrawUI(canvas)

        if (settings.isInEditMode) {
            val r = RecyclerMark.obtain()
            snappingHelper.apply {
                drawSnappingGuides(
                    canvas,
                    r + obtainSpriteVector(imageToScreenUITransformation),
                    r + obtainSpriteScreenBounds(false),
                    r + obtainSpriteScreenBounds(),
                    showState.getVisibleImageRegion(
                        imageToScreenUITransformation,
                        MultiRect.obtainIn(r)
                    )
                )
            }

            r.recycle()

            updateUIElements()
            boundingBoxUIElement.draw(canvas)
        }
    }

    override fun onMotionEvent(event: TransformedMotionEvent) {
        val r = RecyclerMark.obtain()
        // The three vectors are rebound to the current image-to-screen transformation on every
        // event, because the view may have been zoomed or panned since the last event.
        if (isMovable()) {
            updateUIElements()

            startPos.updateTransformation(imageToScreenUITransformation, imageRect.width(), imageRect.height())
            formatPos.updateTransformation(imageToScreenUITransformation, imageRect.width(), imageRect.height())
            startPadding.updateTransformation(imageToScreenUITransformation, imageRect.width(), imageRect.height())

            val spriteScreenBounds = r + obtainSpriteScreenBounds()
            val visibleScreen = showState.getVisibleImageRegion(
                imageToScreenUITransformation,
                MultiRect.obtainIn(r)
            )

            // A checkpoint starts a gesture or restarts it when the pointers change. The current
            // settings become the new start state, so the following moves are relative to it.
            if (event.isCheckpoint) {
                // Start Move
                startPos.setRelativeSource(
                    settings.spriteX, settings.spriteY,
                    settings.getStickerSize(), settings.stickerRotation
                )

                val firstTouchedElement = boundingBoxUIElement.getTouchedElement(event.screenEvent.getPosition(0))
                // Grabbing the background thumb turns the gesture into padding adjustment, which
                // always keeps the sprite center fixed.
                if (firstTouchedElement != null &&
                    firstTouchedElement.id == ScaleBackgroundBoundingBoxUIElement.ELEMENT_ADJUST_BACKGROUND
                ) {
                    isPaddingAdjustmentMotion = true
                    startMotionWithFixedCenterPoint = true
                    boundingBoxUIElement.obtainLocalToWorldTransformedVector().let {
                        it.setSource(firstTouchedElement.worldX, firstTouchedElement.worldY)
                        startPadding.setDestination(it.destinationPositionX, it.destinationPositionY)
                        it.recycle()
                    }

                    // The start radius is the padding shrunk by paddingThumbShorteningFactor, with
                    // the sprite radius added on top. The thumb therefore sits that far outside
                    // the sprite.
                    startPadding.setRelativeSourceRadiusShortSide(
                        settings.paddingRelativeToImageSmallerSide
                            .div(paddingThumbShorteningFactor)
                    )
                    startPadding.destinationRadius += startPos.destinationRadius
                } else {
                    isPaddingAdjustmentMotion = false
                    // Dragging an edge element scales or rotates around the fixed center. A touch
                    // anywhere else moves the sprite freely.
                    startMotionWithFixedCenterPoint = firstTouchedElement is EdgeUIElement
                }

                if (startMotionWithFixedCenterPoint) {
                    fixedCenterPointX = startPos.destinationPositionX
                    fixedCenterPointY = startPos.destinationPositionY
                    event.screenEvent.setFixedCenterPoint(fixedCenterPointX, fixedCenterPointY)
                }

                // The start pose is converted into snapping coordinates, and the snapping state is
                // reset, so offsets from an earlier gesture do not carry over.
                snappingHelper.apply {
                    val distance = (r + event.screenEvent.obtainTransformDifference()).distance

                    startPos.setDestination(
                        mapXToSnapSystem(startPos.destinationPositionX, visibleScreen, spriteScreenBounds),
                        mapYToSnapSystem(startPos.destinationPositionY, visibleScreen, spriteScreenBounds),
                        rotation = mapRotationToSnapSystem(startPos.destinationRotation, distance)
                    )
                    reset()
                }
            } else if (event.isRelease) {
                snappingHelper.reset()
            } else {
                if (startMotionWithFixedCenterPoint) {
                    event.screenEvent.setFixedCenterPoint(fixedCenterPointX, fixedCenterPointY)
                }

                // The new radius adds the drag distance, measured orthogonally to the thumb
                // position, to the start radius. Subtracting the sprite radius gives the padding,
                // which is limited to at least 0.
                if (isPaddingAdjustmentMotion) {
                    val diff = event.screenEvent.obtainTransformDifference()
                    val newRadius = startPadding.destinationRadius +
                        diff.orthogonalDistanceTo(startPadding.destinationPositionX, startPadding.destinationPositionY)

                    formatPos.destinationRadius = (newRadius - startPos.destinationRadius).butMin(0f)

                    // This reverses the start mapping. The relative radius is multiplied by
                    // paddingThumbShorteningFactor, giving a value comparable to what was divided
                    // at the checkpoint.
                    settings.paddingRelativeToImageSmallerSide = formatPos.relativeSourceRadiusShortSide
                        .times(paddingThumbShorteningFactor)
                    diff.recycle()
                } else {
                    // Each move is rebuilt from the start pose plus the total gesture difference,
                    // not from the previous move, so rounding does not accumulate.
                    formatPos.setDestination(
                        startPos.destinationPositionX,
                        startPos.destinationPositionY,
                        startPos.destinationRadius,
                        startPos.destinationRotation
                    )

                    (r + event.screenEvent.obtainTransformDifference()).apply {
                        formatPos.setDestinationPositionOffset(xDiff, yDiff)
                        formatPos.destinationRadius *= scale

                        // Rotation snaps only with more than one pointer or a fixed center. A
                        // single finger dragging the body never changes rotation through snapping.
                        formatPos.destinationRotation = snappingHelper.mapRotationFromSnapSystem(
                            formatPos.destinationRotation + angleDiff, distance,
                            event.pointerCount > 1 || startMotionWithFixedCenterPoint
                        )
                    }

                    formatPos.setDestinationPosition(
                        snappingHelper.mapXFromSnapSystem(
                            formatPos.destinationPositionX, visibleScreen, spriteScreenBounds
                        ),
                        snappingHelper.mapYFromSnapSystem(
                            formatPos.destinationPositionY, visibleScreen, spriteScreenBounds
                        )
                    )

                    // After snapping, the sprite center is clamped into the visible image region,
                    // so the text cannot be dragged fully off screen.
                    formatPos.setDestinationPosition(
                        MathUtils.clamp(formatPos.destinationPositionX, visibleScreen.left, visibleScreen.right),
                        MathUtils.clamp(formatPos.destinationPositionY, visibleScreen.top, visibleScreen.bottom)
                    )

                    settings.setPosition(
                        formatPos.relativeSourcePositionX,
                        formatPos.relativeSourcePositionY,
                        formatPos.sourceRotation,
                        formatPos.relativeSourceRadiusShortSide
                    )

                    // When snapping pulled the sprite, the start pose is shifted by the same
                    // amount, so following moves continue from the snapped place without a jump.
                    if (snappingHelper.hasOffset()) {
                        startPos.setDestinationPositionOffset(
                            snappingHelper.appliedOffsetX,
                            snappingHelper.appliedOffsetY
                        )
                    }
                }
            }
        }
        r.recycle()
        // A redraw is requested after every motion event, whether or not the layer was movable.
        render()
    }

    /**
     * The sprite is placed at the center of the visible region with a radius of 0.75 times that
     * region's shorter side and no rotation. For a 1000x600 visible region this gives radius 450.
     * The pose is stored in relative image coordinates.
     */
    protected fun setInitialPosition() {
        val r = RecyclerMark.obtain()
        val tran = r + obtainSpriteVector(imageToScreenUITransformation)
        val visibleImageRegion =
            r + showState.obtainVisibleImageRegion()
        tran.setDestination(
            visibleImageRegion.centerX(),
            visibleImageRegion.centerY(),
            min(visibleImageRegion.width(), visibleImageRegion.height()).times(0.75f),
            0f
        )

        settings.setPosition(
            tran.relativeSourcePositionX,
            tran.relativeSourcePositionY,
            tran.sourceRotation,
            tran.relativeSourceRadiusShortSide
        )

        // A new layer takes on the image's current horizontal flip.
        if (transformSettings.isHorizontalFlipped != settings.isHorizontalFlipped()) {
            settings.flipHorizontal()
        }

        r.recycle()
    }

    override fun onDeactivated() {
        super.onDeactivated()
        render()
    }

    @OnEvent("EditorShowState.TRANSFORMATION")
    override fun onWorldTransformationChanged(showState: EditorShowState) {
        super.onWorldTransformationChanged(showState)
    }

    /**
     * The bounding box is placed at the sprite's source position and rotation and sized to the
     * sprite rect in screen scale. Its padding thumbs are shown only for inverted designs.
     */
    private fun updateUIElements() {
        val tranVector = TransformedVector.obtain()
        tranVector.updateTransformation(
            imageToScreenUITransformation,
            imageRect.width(), imageRect.height()
        )
        tranVector.setRelativeSource(
            settings.spriteX, settings.spriteY,
            settings.getStickerSize(), settings.stickerRotation
        )

        boundingBoxUIElement.worldTransformation = imageToScreenUITransformation
        boundingBoxUIElement.setPos(tranVector.sourcePositionX, tranVector.sourcePositionY)
        boundingBoxUIElement.rotation = tranVector.sourceRotation
        boundingBoxUIElement.enableBackgroundAdjustThumbs = settings.isInverted
        // The thumb distance uses the padding divided by the same shortening factor that the
        // motion code uses.
        boundingBoxUIElement.relativeBackgroundSize = (
            settings.padding.toFloat()
                .div(paddingThumbShorteningFactor)
        )

        if (settings.isInverted) {
            boundingBoxUIElement.makeContrastTo(settings.color)
        } else {
            boundingBoxUIElement.resetContrast()
        }

        obtainSpriteDestinationRect(imageToScreenUITransformation).apply {
            boundingBoxUIElement.setSize(width(), height())
            recycle()
        }
        tranVector.recycle()
    }

    /**
     * Get the corners of the bitmap in the current transformed view space.
     */
    protected fun obtainSpriteBackgroundDestinationRect(transformation: Transformation): MultiRect {
        // The sprite rect is centered on the origin and grown by padding times the source radius
        // on every side. For example, padding 0.1 at radius 500 adds a 50 pixel margin.
        val r = RecyclerMark.obtain()

        val temp = r + obtainSpriteVector(transformation)

        val spriteMatrix = MultiRect.generateCenteredRect(
            spriteWidth, spriteHeight, temp.sourceRadius, temp.sourceRadius
        )

        spriteMatrix.offset(-spriteMatrix.centerX(), -spriteMatrix.centerY())
        spriteMatrix.addMargin((settings.padding * temp.sourceRadius).toFloat())

        r.recycle()
        return spriteMatrix
    }

    /**
     * This is the origin-centered sprite rect without padding. The caller owns the returned
     * MultiRect and must recycle it.
     */
    protected fun obtainSpriteDestinationRect(transformation: Transformation): MultiRect {
        val r = RecyclerMark.obtain()

        val temp = r + obtainSpriteVector(transformation)

        val spriteMatrix = MultiRect.generateCenteredRect(
            spriteWidth, spriteHeight, temp.sourceRadius, temp.sourceRadius
        )
        spriteMatrix.offset(-spriteMatrix.centerX(), -spriteMatrix.centerY())

        r.recycle()
        return spriteMatrix
    }

    /**
     * The matrix is built in source space, because the vector is built with a null transformation.
     * Its order is translate to the sprite position, optional mirror, then rotate about that same
     * point.
     */
    protected fun obtainSpriteMatrix(): Transformation {
        val r = RecyclerMark.obtain()

        val temp = r + obtainSpriteVector(null)

        val spriteMatrix = Transformation.obtain()
        spriteMatrix.postTranslate(
            temp.sourcePositionX,
            temp.sourcePositionY
        )

        if (settings.isHorizontalFlipped()) {
            spriteMatrix.postScale(-1f, 1f, temp.sourcePositionX, temp.sourcePositionY)
        }

        spriteMatrix.postRotate(
            temp.sourceRotation,
            temp.sourcePositionX,
            temp.sourcePositionY
        )

        r.recycle()
        return spriteMatrix
    }

    /**
     * The sprite rect is built in screen space. With withRotation, the mapped result is the
     * axis-aligned bounds of the rotated sprite; without it, the rect stays upright, as the
     * snapping guides need both.
     */
    protected fun obtainSpriteScreenBounds(withRotation: Boolean = true): MultiRect {
        val r = RecyclerMark.obtain()

        val temp = r + obtainSpriteVector(imageToScreenUITransformation)

        val bitmapRect = MultiRect.generateCenteredRect(
            spriteWidth, spriteHeight,
            temp.destinationRadius, temp.destinationRadius
        )
        bitmapRect.offset(-bitmapRect.centerX(), -bitmapRect.centerY())

        val bitmapMatrix = r + Transformation.obtain()
        bitmapMatrix.postTranslate(
            temp.destinationPositionX,
            temp.destinationPositionY
        )

        if (settings.isHorizontalFlipped()) {
            bitmapMatrix.postScale(-1f, 1f,
                temp.destinationPositionX, temp.destinationPositionY)
        }

        if (withRotation) {
            bitmapMatrix.postRotate(
                temp.destinationRotation,
                temp.destinationPositionX,
                temp.destinationPositionY
            )
        }
        bitmapMatrix.mapRect(bitmapRect)

        r.recycle()
        return bitmapRect
    }

    @OnEvent("TransformSettings.HORIZONTAL_FLIP")
    fun onFlipImage(transformSettings: TransformSettings) {
        if (transformSettings.isHorizontalFlipped != settings.isHorizontalFlipped()) {
            settings.flipHorizontal()
        }
    }

    /**
     * Called inside renderTexture with the new texture size, before the text is drawn, and it
     * triggers a redraw.
     */
    private fun setSourceSize(width: Int, height: Int) {
        spriteWidth = width
        spriteHeight = height

        val aspect = textDesignRenderer.calculateAspect()
        // Under a width constraint, a tall design (aspect below 1) has its size divided by the
        // aspect. For example, size 0.2 with aspect 0.5 becomes 0.4.
        if (settings.hasStickerConstraintWidth() && aspect < 1f) {
            settings.setStickerSize(settings.getStickerSize() / aspect)
        }

        settings.serializeAspect = aspect.toDouble()
        render()
    }

    /**
     * The vector is taken from a pool and the caller must recycle it. Most callers register it on
     * a RecyclerMark with r + vector.
     */
    protected fun obtainSpriteVector(transformation: Transformation?): TransformedVector {
        val vector = TransformedVector.obtain()
        vector.updateTransformation(transformation, imageRect.width(), imageRect.height())
        vector.setRelativeSource(
            settings.spriteX, settings.spriteY,
            settings.getStickerSize(), settings.stickerRotation
        )
        return vector
    }

    /**
     * After a rebind, the texture and the load state are treated as lost, so the next draw reloads
     * from scratch.
     */
    override fun onRebound() {
        super.onRebound()
        isInitialTextureRendered = false
        isCacheLoading = false
        cachePixelSize = -1L
        render()
    }

    override fun onAttachedToUI(stateHandler: StateHandler) {
        super.onAttachedToUI(stateHandler)
        // Registering this layer on its settings is what delivers the onStateChangeEvent calls
        // while it is attached to the UI.
        settings.addCallback(this)
    }

    override fun onDetachedFromUI(stateHandler: StateHandler) {
        super.onDetachedFromUI(stateHandler)
        settings.removeCallback(this)
    }

    override fun doRespondOnClick(event: TransformedMotionEvent): Boolean {
        return isInBitmap(event)
    }

    /**
     * The touch point is mapped by the inverse sprite matrix into the sprite's origin-centered
     * frame. It is then tested against the sprite rect enlarged by 10 * uiDensity on each side.
     */
    protected fun isInBitmap(event: TransformedMotionEvent): Boolean {
        val r = RecyclerMark.obtain()

        val bitmapRect = r + obtainSpriteDestinationRect(imageToScreenUITransformation)

        bitmapRect.addMargin(10 * uiDensity)

        val point = event.getPosition(0)
        val temp = r + obtainSpriteMatrix().obtainInverted()
        temp.mapPoints(point)

        val result = bitmapRect.contains(point[0], point[1])

        r.recycle()
        return result
    }

    /**
     * The texture starts at 1x1 and gets its real size in renderTexture. refresh(true) renders it
     * synchronously, and its result is the result of the setup.
     */
    override fun glSetup(): Boolean {
        glLayerRect = GlLayerRect()
        glInvertCutRect = GlLayerRect()
        glTexture = GlCanvasTexture(1, 1)
        glTexture.setBehave(GLES20.GL_LINEAR, GLES20.GL_CLAMP_TO_EDGE)
        glProgramSticker = GlProgramStickerDraw()
        glProgramSticker.setUseDynamicInput(true)

        glProgramInvertCut = GlProgramTextDesignColorCut()
        glClearScissor = GlClearScissor()

        return refresh(true)
    }

    /**
     * Example: a 1920x1080 image gives 3840 / 1080 in integer division, which is 3, so the factor
     * is 3. A square image gives 2.
     */
    override fun setImageRect(rect: Rect) {
        imageRect.set(rect)
        paddingThumbShorteningFactor = (max(imageRect.width(), imageRect.height()) * 2
            / min(imageRect.width(), imageRect.height()))
            .toFloat()
        init()
    }

    /**
     * The request size is the padded sprite area on screen. The method returns false only when a
     * load is running or the image size is still unknown.
     */
    protected fun loadBitmapCache(force: Boolean = false): Boolean {
        if (isCacheLoading || imageRect.width() <= 0 || imageRect.height() <= 0) return false

        val r = RecyclerMark.obtain()

        val pixelSize = r + obtainSpriteBackgroundDestinationRect(imageToScreenUITransformation)
        loadBitmapCache((pixelSize.width() * pixelSize.height()).roundToLong(), force)
        r.recycle()
        return true
    }

    /**
     * The area is raised to at least CACHE_THRESHOLD and capped at the screen area. A load starts
     * only when none is running and the GL texture exists.
     */
    protected fun loadBitmapCache(pixelSize: Long, enforce: Boolean = false) {
        var tmpPixelSize = pixelSize

        if (tmpPixelSize < CACHE_THRESHOLD) {
            tmpPixelSize = CACHE_THRESHOLD.toLong()
        }
        if (tmpPixelSize > screenHeight * screenWidth) {
            tmpPixelSize = (screenHeight * screenWidth).toLong()
        }
        if (tmpPixelSize > maxCachePixelSize) {
            tmpPixelSize = maxCachePixelSize
        }

        if (!isCacheLoading) {
            if (!this::glTexture.isInitialized) return
            // This is the pixel growth from enlarging the texture by one pixel on each side,
            // 2w+2h+4. For 500x300 that is 1604, which is raised to 16384.
            var threshold =
                (glTexture.textureWidth + 2) * (glTexture.textureHeight + 2) -
                    glTexture.textureWidth * glTexture.textureHeight
            if (threshold < CACHE_THRESHOLD) threshold = CACHE_THRESHOLD

            // Small size changes do not reload. With a cached area of 100000, a request of 110000
            // differs by 10000, below 16384, so nothing happens.
            if (cachePixelSize < 0 || abs(tmpPixelSize - cachePixelSize) >= threshold) {
                isCacheLoading = true
                loadCachePixelSize = tmpPixelSize
                cachePixelSize = tmpPixelSize

                // enforce renders the texture on the calling thread. Otherwise the task is handed
                // to ThreadUtils.ReplaceThreadRunnable through invoke().
                if (enforce) {
                    loadPictureCacheTask.run()
                } else {
                    loadPictureCacheTask.invoke()
                }
            }
        }
    }

    /**
     * The whole design is drawn at fullRange's top-left corner, with fullRange's width as the
     * layout width.
     */
    fun drawStickerSlice(canvas: Canvas, region: RectF, fullRange: RectF) {
        canvas.save()
        canvas.translate(fullRange.left, fullRange.top)

        textDesignRenderer.drawToCanvas(
            canvas,
            fullRange.width(),
            settings.color,
            settings.isInverted
        )
        canvas.restore()
    }

    /**
     * Position, filter, padding and edit-mode changes only redraw the existing texture. Text,
     * configuration, color, inversion and seed changes re-layout and re-render the texture through
     * refresh.
     */
    override fun onStateChangeEvent(event: String) {
        when (event) {
            "TextDesignLayerSettings.SpriteLayer.COLOR_FILTER",
            "TextDesignLayerSettings.SpriteLayer.POSITION",
            "TextDesignLayerSettings.PADDING",
            "TextDesignLayerSettings.EDIT_MODE",
            "TextDesignLayerSettings.SpriteLayer.PLACEMENT_INVALID" -> render()
            "TextDesignLayerSettings.TEXT",
            "TextDesignLayerSettings.CONFIG" -> refresh()
            "TextDesignLayerSettings.COLOR", "TextDesignLayerSettings.INVERT", "TextDesignLayerSettings.SEED" -> refresh()
            "TextDesignLayerSettings.STATE_REVERTED" -> {
                refresh()
                render()
            }
        }
    }

    //region CacheTask
    private inner class LoadPictureCacheTask : ThreadUtils.ReplaceThreadRunnable(renderTaskID) {
        /**
         * The text and the design are copied from the settings at the start of each run, so a
         * render works from one consistent snapshot.
         */
        private lateinit var text: String
        private lateinit var textDesign: TextDesign
        private val lock = ReentrantLock()

        /**
         * The area is split by the layout aspect. For area 40000 and aspect 4, width is
         * sqrt(160000) = 400 and height is 400 / 4 = 100.
         */
        private fun renderTexture() {
            val pixelSize = round(loadCachePixelSize * memoryScaleDown).toDouble()
            if (needLayouting || !textDesignRenderer.hasLayout) {
                textDesignRenderer.createLayout(textDesign, text, settings.seed)
                needLayouting = false
            }

            val aspect = textDesignRenderer.calculateAspect()
            var width = sqrt(pixelSize * aspect).roundToInt().butMin(1)
            var height = (width / aspect).roundToInt()

            // The longer side is capped at 2048 and the other is recomputed from the aspect. For
            // aspect 4 and width 2828, this gives 2048x512.
            if (width > MAXIMUM_TEXTURE_SIZE) {
                width = MAXIMUM_TEXTURE_SIZE
                height = (MAXIMUM_TEXTURE_SIZE / aspect).roundToInt()
            }
            if (height > MAXIMUM_TEXTURE_SIZE) {
                height = MAXIMUM_TEXTURE_SIZE
                width = (MAXIMUM_TEXTURE_SIZE * aspect).roundToInt()
            }
            // A very wide design can round its height to 0. In that case no texture is drawn and
            // the frame is flagged incomplete.
            if (width < 1 || height < 1) {
                flagAsIncomplete()
                return
            }

            glTexture.setSize(width, height)
            // The canvas is cleared to transparent before drawing, and the finally block releases
            // it even if drawing throws. A null canvas only flags the frame incomplete.
            glTexture.lockCanvas()?.let { canvasDraw ->
                try {
                    canvasDraw.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
                    setSourceSize(width, height)
                    textDesignRenderer.drawToCanvas(
                        canvasDraw, width,
                        settings.color, settings.isInverted
                    )
                } finally {
                    glTexture.unlock()
                }
            } ?: flagAsIncomplete()

            isInitialTextureRendered = true
        }

        @Synchronized
        override fun run() {
            lock.withLock {
                try {
                    text = settings.text
                    textDesign = settings.getStickerConfig()

                    renderTexture()
                } catch (e: Exception) {
                    // Exceptions are printed and swallowed. The finally block still clears
                    // isCacheLoading, so a failed render does not block later loads.
                    e.printStackTrace()
                } finally {
                    onPostExecute()
                }
            }
        }

        /**
         * Clearing isCacheLoading allows the next loadBitmapCache, and render schedules a frame
         * that will upload the new texture.
         */
        internal fun onPostExecute() {
            isCacheLoading = false
            render()
        }
    }
    //endregion

    protected fun refresh(force: Boolean = true): Boolean {
        // With force set (the default), the layout and size cache are invalidated and a
        // synchronous load is started.
        return if (isCacheLoading && !force) {
            wantRefresh = true
            false
        } else {
            needLayouting = true
            cachePixelSize = -1
            loadBitmapCache(true)
        }
    }

    @Volatile
    private var wantRefresh: Boolean = false

    override fun isRelativeToCrop() = false

    companion object {

        //region Defaults
        /**
         * Pixel size limit to enhance performance
         */
        private const val MAXIMUM_TEXTURE_SIZE = 2048
        /**
         * Pixel difference limit to enhance performance
         */
        private const val CACHE_THRESHOLD = 128 * 128

        /**
         * An opaque dark gray with channels 24/255, about 0.094, which the sticker program uses
         * for its outside line.
         */
        @JvmField
        var OUTSIDE_COLOR_RGBA = (24f / 255f).let { gray -> floatArrayOf(gray, gray, gray, 1f) }

        @JvmField
        var PADDING_THUMB_OFFSET_IN_DP = 5f

        /**
         * Snap range in dp and the padding fractions of the visible region that act as snap edges,
         * all read when a layer is constructed.
         */
        @JvmField
        var SNAP_RANGE_IN_DP = 10f
        @JvmStatic
        var SNAP_PADDING_TOP = 0.05f
        @JvmStatic
        var SNAP_PADDING_LEFT = 0.05f
        @JvmStatic
        var SNAP_PADDING_RIGHT = 0.05f
        @JvmStatic
        var SNAP_PADDING_BOTTOM = 0.05f
        @JvmStatic
        var SNAP_TO_VERTICAL_CENTER = true
        @JvmStatic
        var SNAP_TO_HORIZONTAL_CENTER = true

        // 45° steps
        @JvmStatic
        var SORTED_ROTATION_SNAP_POINTS_45 = floatArrayOf(
            0f, 45f, 90f, 135f, 180f,
            225f, 270f, 315f, 360f
        )
        @JvmField
        var SORTED_ROTATION_SNAP_POINTS_90 = floatArrayOf(
            0f, 90f, 180f, 270f, 360f
        )
        /**
         * Rotation snapping uses the 45° steps unless this is replaced before a layer is
         * constructed.
         */
        @JvmStatic
        var SORTED_ROTATION_SNAP_POINTS = SORTED_ROTATION_SNAP_POINTS_45
        //endregion
    }
}
