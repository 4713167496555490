package ly.img.android.pesdk.backend.model.state.layer

import android.graphics.Color
import android.graphics.ColorMatrix
import android.os.Parcel

import java.util.concurrent.atomic.AtomicBoolean

import ly.img.android.pesdk.annotations.ImglyEvents
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.AbsLayerSettings
import ly.img.android.pesdk.backend.model.state.manager.Settings
import ly.img.android.pesdk.utils.ColorMatrixUtils

/**
 * Settings class for [ly.img.android.pesdk.backend.model.state.layer.SpriteLayer]
 */
abstract class SpriteLayerSettings : AbsLayerSettings, SpriteLayerSettingsApiCompat {
    /**
     * Horizontal position in 0..1
     */
    protected var normalizedXValue by ValueImp(0.5, Double::class.javaObjectType, RevertStrategy.PRIMITIVE, true, arrayOf())

    /**
     * Vertical position in 0..1
     */
    protected var normalizedYValue by ValueImp(0.5, Double::class.javaObjectType, RevertStrategy.PRIMITIVE, true, arrayOf())

    /**
     * How many Degree the sticker is rotated
     */
    protected var rotationValue by ValueImp(0.0f, Float::class.javaObjectType, RevertStrategy.PRIMITIVE, true, arrayOf())

    /**
     * Whether an initial position was set
     */
    protected var hasInitialPosition by ValueImp(false, Boolean::class.javaObjectType, RevertStrategy.PRIMITIVE, false, arrayOf())

    private var solidColorValue by ValueImp(0, Int::class.javaObjectType, RevertStrategy.PRIMITIVE, true, arrayOf())
    private var colorizeColorValue by ValueImp(0, Int::class.javaObjectType, RevertStrategy.PRIMITIVE, true, arrayOf())
    /**
     * Starts true so the first read of colorMatrix builds the matrix. Otherwise an identity
     * ColorMatrix would be returned.
     */
    private val colorMatrixNeedUpdate = AtomicBoolean(true)

    /**
     * This is a cached result derived from the color values; it is invalidated through
     * flagColorMatrixInvalid rather than written directly.
     */
    private val colorMatrixValue by ValueImp(ColorMatrix(), null, RevertStrategy.PRIMITIVE, true, arrayOf())
    private var opacityValue by ValueImp(1.0f, Float::class.javaObjectType, RevertStrategy.PRIMITIVE, true, arrayOf())
    private var contrastValue by ValueImp(0.0f, Float::class.javaObjectType, RevertStrategy.PRIMITIVE, true, arrayOf())
    private var brightnessValue by ValueImp(0.0f, Float::class.javaObjectType, RevertStrategy.PRIMITIVE, true, arrayOf())
    private var saturationValue by ValueImp(0.0f, Float::class.javaObjectType, RevertStrategy.PRIMITIVE, true, arrayOf())
    private var horizontalMirrored by ValueImp(false, Boolean::class.javaObjectType, RevertStrategy.PRIMITIVE, true, arrayOf())

    /**
     * Start time of the sprite in nanoseconds
     */
    var startTimeInNano by ValueImp(DEFAULT_START_TIME, Long::class.javaObjectType, RevertStrategy.PRIMITIVE, true, arrayOf(Event.START_TIME))

    /**
     * End time of the sprite in nanoseconds; values <= 0 mean no end time
     * @see endTimeInNano
     */
    private var endTimeInNanoValue by ValueImp(DEFAULT_END_TIME, Long::class.javaObjectType, RevertStrategy.PRIMITIVE, true, arrayOf(Event.END_TIME))

    /**
     * These are plain fields, not ValueImp delegates, so state revert does not restore them.
     */
    private var postConcatColorMatrix: ColorMatrix? = null
    private var preConcatColorMatrix: ColorMatrix? = null

    constructor(parcel: Parcel? = null) : super(parcel)

    constructor(stateClass: Class<out Enum<*>>) : this()

    abstract fun getSpriteEventName(eventName: String): String

    /**
     * The event always goes out under its generic name. It also goes out under the
     * subclass-specific name when that name differs, so a subclass returning the same name avoids
     * a double dispatch.
     */
    private fun dispatchSpriteEvent(eventName: String) {
        super.dispatchEvent(eventName)
        val spriteEventName = getSpriteEventName(eventName)
        if (spriteEventName != eventName) {
            super.dispatchEvent(spriteEventName)
        }
    }

    /**
     * Returns true if a position was set.
     *
     * @see rotation
     * @see spriteX
     * @see spriteY
     */
    fun hasInitialPosition(): Boolean {
        return hasInitialPosition
    }

    /**
     * Normalized horizontal position of the sticker.
     */
    val spriteX: Double
        get() = normalizedXValue

    /**
     * Normalized vertical position of the sticker
     */
    val spriteY: Double
        get() = normalizedYValue

    /**
     * @suppress
     */
    override fun flipVertical(): SpriteLayerSettings {
        // A vertical flip is done as a 180° rotation plus a horizontal mirror. The % keeps the sum
        // below 360 only while rotationValue is non-negative.
        rotationValue = (this.rotationValue + 180) % 360
        horizontalMirrored = !isHorizontalFlipped()
        dispatchSpriteEvent(Event.FLIP_VERTICAL)
        // Both flips change how the sprite is placed, so listeners of PLACEMENT_INVALID must also
        // hear about them.
        dispatchSpriteEvent(Event.PLACEMENT_INVALID)
        return this
    }

    /**
     * @suppress
     */
    override fun flipHorizontal(): SpriteLayerSettings {
        horizontalMirrored = !isHorizontalFlipped()
        dispatchSpriteEvent(Event.FLIP_HORIZONTAL)
        dispatchSpriteEvent(Event.PLACEMENT_INVALID)
        return this
    }

    /**
     * @suppress
     */
    override fun isHorizontalFlipped(): Boolean {
        return horizontalMirrored
    }

    /**
     * A special [ColorMatrix] that will be concat before the saturation, contrast, brightness and opacity settings.
     */
    fun setPreConcatColorMatrix(filter: ColorMatrix?) {
        preConcatColorMatrix = filter
        flagColorMatrixInvalid()
    }

    /**
     * A special [ColorMatrix] that will be concat after all other Color Filter settings.
     */
    fun setPostConcatColorMatrix(filter: ColorMatrix?) {
        postConcatColorMatrix = filter
        flagColorMatrixInvalid()
    }

    /**
     * Returns a ColorMatrix from all Color settings.
     */
    override val colorMatrix: ColorMatrix
        get() {
            updateColorMatrixIfNeeded()
            return colorMatrixValue
        }

    /**
     * Update colorMatrix if it was invalidated.
     */
    protected open fun updateColorMatrixIfNeeded() {
        // compareAndSet clears the dirty flag before the rebuild, so only one caller rebuilds per
        // invalidation. An invalidation that arrives during the rebuild sets the flag again and
        // triggers another pass on the next read.
        if (colorMatrixNeedUpdate.compareAndSet(true, false)) {
            // The cached matrix is rebuilt from identity on every pass; without this reset, each
            // rebuild would stack another copy of every step on top of the previous result.
            colorMatrixValue.reset()
            // Solid color takes precedence over colorize color. A value of 0 counts as unset, so a
            // fully transparent black cannot be chosen as a tint.
            if (solidColorValue != 0) {
                val redChannel = Color.red(solidColorValue).toFloat()
                val greenChannel = Color.green(solidColorValue).toFloat()
                val blueChannel = Color.blue(solidColorValue).toFloat()
                val alphaChannel = Color.alpha(solidColorValue) / 255f
                colorMatrixValue.postConcat(
                    ColorMatrix().apply {
                        // convert to monochrome first
                        this.setSaturation(0.0f)
                        // Row offsets are unscaled 0..255 channel values and the color multipliers
                        // are zero, so every pixel becomes the solid color. Alpha is source alpha
                        // scaled by the color's alpha, e.g. 0x80FF0000 gives red 255 and an alpha
                        // factor of 128/255 ≈ 0.502.
                        this.postConcat(
                            ColorMatrix(
                                floatArrayOf(
                                    0.0f,
                                    0.0f,
                                    0.0f,
                                    0.0f,
                                    redChannel,
                                    0.0f,
                                    0.0f,
                                    0.0f,
                                    0.0f,
                                    greenChannel,
                                    0.0f,
                                    0.0f,
                                    0.0f,
                                    0.0f,
                                    blueChannel,
                                    0.0f,
                                    0.0f,
                                    0.0f,
                                    alphaChannel,
                                    0.0f
                                )
                            )
                        )
                    }
                )
            } else if (colorizeColorValue != 0) {
                // Channels are scaled to 0..1 here, unlike the solid branch, because they multiply
                // the monochrome value instead of replacing it. This keeps the image's brightness
                // variation.
                val redChannel = Color.red(colorizeColorValue) / 255.0f
                val greenChannel = Color.green(colorizeColorValue) / 255.0f
                val blueChannel = Color.blue(colorizeColorValue) / 255.0f
                val alphaChannel = Color.alpha(colorizeColorValue) / 255.0f
                colorMatrixValue.postConcat(
                    ColorMatrix().apply {
                        // convert to monochrome first
                        this.setSaturation(0f)
                        // Diagonal-only matrix: after desaturation each output channel is gray
                        // times the color fraction. For example, with 0xFF0080FF, a gray of 200
                        // becomes red 0, green ≈ 100, blue 200.
                        this.postConcat(
                            ColorMatrix(
                                floatArrayOf(
                                    redChannel,
                                    0.0f,
                                    0.0f,
                                    0.0f,
                                    0.0f,
                                    0.0f,
                                    greenChannel,
                                    0.0f,
                                    0.0f,
                                    0.0f,
                                    0.0f,
                                    0.0f,
                                    blueChannel,
                                    0.0f,
                                    0.0f,
                                    0.0f,
                                    0.0f,
                                    0.0f,
                                    alphaChannel,
                                    0.0f
                                )
                            )
                        )
                    }
                )
            }
            // The pre-concat matrix runs after tinting but before saturation, contrast, brightness
            // and opacity, so those sliders still affect its output.
            preConcatColorMatrix?.let {
                colorMatrixValue.postConcat(it)
            }

            // Steps apply in order: saturation, contrast, brightness, opacity, then the
            // post-concat matrix. Reordering them changes the final colors.
            colorMatrixValue.postConcat(ColorMatrixUtils.generateSaturationMatrix(saturationValue))
            colorMatrixValue.postConcat(ColorMatrixUtils.generateContrastMatrix(contrastValue))
            colorMatrixValue.postConcat(ColorMatrixUtils.generateBrightnessMatrix(brightnessValue))
            colorMatrixValue.postConcat(ColorMatrixUtils.generateOpacityMatrix(opacityValue))

            postConcatColorMatrix?.let {
                colorMatrixValue.postConcat(it)
            }
            // This fires only when a rebuild actually happened, which is lazily on the next read
            // of colorMatrix, not when a setter runs.
            dispatchSpriteEvent(Event.COLOR_FILTER)
        }
    }

    protected open fun flagColorMatrixInvalid() {
        colorMatrixNeedUpdate.set(true)
    }

    /**
     * @suppress
     */
    override fun revertState() {
        // Reverting can restore any color value without going through its setter, so the cached
        // matrix has to be invalidated explicitly.
        super.revertState()
        flagColorMatrixInvalid()
    }

    /**
     * @suppress
     */
    override fun revertState(saveState: Settings.SaveState) {
        super.revertState(saveState)
        flagColorMatrixInvalid()
    }

    override val stickerX: Double
        get() = spriteX

    override val stickerY: Double
        get() = spriteY

    override val stickerRotation: Float
        get() = rotation

    override fun setStickerRotation(degree: Float): SpriteLayerSettings {
        rotation = degree
        return this
    }

    override var inkColor: Int
        get() = colorizeColor
        set(value) {
            colorizeColor = value
        }

    override var tintColor: Int
        get() = solidColor
        set(value) {
            solidColor = value
        }

    override fun setStickerInk(color: Int) {
        colorizeColor = color
    }

    override fun setStickerTint(color: Int) {
        solidColor = color
    }

    /**
     * This replaces the pre-concat matrix, so an earlier value set through setPreConcatColorMatrix
     * is lost.
     */
    override fun setColorMatrix(filter: ColorMatrix): SpriteLayerSettings {
        setPreConcatColorMatrix(filter)
        return this
    }

    override fun setStickerColorizeColor(color: Int) {
        colorizeColor = color
    }

    override fun setStickerSolidColor(color: Int) {
        solidColor = color
    }

    /**
     * # + Sprite Layer Events +
     *
     * Events dispatched by this class are also dispatched under the name returned by [getSpriteEventName], if it differs.
     */
    @ImglyEvents
    object Event {
        private const val PREFIX = "SpriteLayer"

        /**
         * This Event is dispatched if the [SpriteLayer] needs a placement update
         */
        const val PLACEMENT_INVALID = "$PREFIX.PLACEMENT_INVALID"

        /**
         * This Event is dispatched when the Sprites position (x, y, rotation) has changed
         */
        const val POSITION = "$PREFIX.POSITION"
        /**
         * This Event is dispatched when the Sprites solid color has changed
         */
        const val SOLID_COLOR = "$PREFIX.SOLID_COLOR"

        /**
         * This Event is dispatched when the Sprites colorize color has changed
         */
        const val COLORIZE_COLOR = "$PREFIX.COLORIZE_COLOR"

        /**
         * This Event is dispatched when the Sprites color matrix has changed
         */
        const val COLOR_FILTER = "$PREFIX.COLOR_FILTER"

        /**
         * This Event is dispatched when the Sprites start time has changed
         */
        const val START_TIME = "$PREFIX.START_TIME"

        /**
         * This Event is dispatched when the Sprites end time has changed
         */
        const val END_TIME = "$PREFIX.END_TIME"

        /**
         * This Event is dispatched one a Sprites FlipHorizontal is called
         */
        const val FLIP_HORIZONTAL = "$PREFIX.FLIP_HORIZONTAL"

        /**
         * This Event is dispatched one a Sprites FlipVertical is called
         */
        const val FLIP_VERTICAL = "$PREFIX.FLIP_VERTICAL"

        /**
         * This Event is dispatched one a user configuration is applied to the Sprite
         */
        const val CONFIG = "$PREFIX.CONFIG"
    }

    companion object {
        const val DEFAULT_START_TIME = 0L
        /**
         * -1 falls into the "no end time" case of endTimeInNano.
         */
        const val DEFAULT_END_TIME = -1L
    }

    var rotation: Float
        get() {
            return rotationValue
        }
        set(value) {
            // Unlike flipVertical, this stores the value unnormalized, so negative or ≥ 360
            // degrees are kept as given.
            rotationValue = value
            dispatchSpriteEvent(Event.POSITION)
            dispatchSpriteEvent(Event.PLACEMENT_INVALID)
        }

    /**
     * Brightness, contrast, saturation and opacity only invalidate the cache. Their COLOR_FILTER
     * event follows on the next matrix read.
     */
    var brightness: Float
        get() = brightnessValue
        set(value) {
            brightnessValue = value
            flagColorMatrixInvalid()
        }

    var contrast: Float
        get() = contrastValue
        set(value) {
            contrastValue = value
            flagColorMatrixInvalid()
        }

    var saturation: Float
        get() = saturationValue
        set(value) {
            saturationValue = value
            flagColorMatrixInvalid()
        }
    /**
     * Color that is put over the sprite replacing the original colors; maintaining alpha channel.
     */
    open var solidColor: Int
        get() = solidColorValue
        set(value) {
            // The cache is flagged before the event is dispatched, so a listener that reads
            // colorMatrix sees the new color.
            solidColorValue = value
            flagColorMatrixInvalid()
            dispatchSpriteEvent(Event.SOLID_COLOR)
        }

    /**
     * Color that is put over the sprite replacing the original colors; maintaining image contrast.
     */
    open var colorizeColor: Int
        get() = colorizeColorValue
        set(value) {
            colorizeColorValue = value
            flagColorMatrixInvalid()
            dispatchSpriteEvent(Event.COLORIZE_COLOR)
        }

    var opacity: Float
        get() = opacityValue
        set(value) {
            opacityValue = value
            flagColorMatrixInvalid()
        }

    /**
     * End time in nanoseconds; without a positive end time, Long.MAX_VALUE / 2 is returned.
     */
    var endTimeInNano: Long
        get() = (if (endTimeInNanoValue > 0)
            endTimeInNanoValue
        else
            null) ?: (Long.MAX_VALUE / 2)

        set(value) {
            endTimeInNanoValue = value
        }
}
