package ly.img.android.pesdk.backend.model.state.layer

import android.graphics.Color
import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import androidx.core.math.MathUtils
import ly.img.android.Feature
import ly.img.android.pesdk.annotations.ImglyEvents
import ly.img.android.pesdk.backend.layer.TextDesignGlLayer
import ly.img.android.pesdk.backend.layer.base.LayerI
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.layer.TextDesignLayerSettings.Event.CLASS
import ly.img.android.pesdk.backend.model.state.layer.TextDesignLayerSettings.Event.COLOR
import ly.img.android.pesdk.backend.model.state.layer.TextDesignLayerSettings.Event.CONFIG
import ly.img.android.pesdk.backend.model.state.layer.TextDesignLayerSettings.Event.INVERT
import ly.img.android.pesdk.backend.model.state.layer.TextDesignLayerSettings.Event.PADDING
import ly.img.android.pesdk.backend.model.state.layer.TextDesignLayerSettings.Event.PLACEMENT_INVALID
import ly.img.android.pesdk.backend.model.state.layer.TextDesignLayerSettings.Event.POSITION
import ly.img.android.pesdk.backend.model.state.layer.TextDesignLayerSettings.Event.SEED
import ly.img.android.pesdk.backend.text_design.layout.TextDesign

/**
 * The `TextDesignLayerSettings` class will handle sprite stickers
 *
 */
open class TextDesignLayerSettings @Keep constructor(parcel: Parcel?) : SpriteLayerSettings(parcel) {


    /**
     * Raw scale as stored; getStickerSize clamps it on read, but relativeWidth and the padding
     * conversion use it unclamped.
     */
    @Suppress("NON_EXPORTABLE_TYPE")
    private var sizeValue by value(0.75)

    /**
     * The padding of text in the background of the text design
     * relative to the sticker size.
     */
    var padding by value(0.1, callOnChange = PADDING)

    @Suppress("NON_EXPORTABLE_TYPE")
    private var isTextDesignInverted by value(false)

    @Suppress("NON_EXPORTABLE_TYPE")
    private var stickerConfigValue: TextDesign? by value(null, revertStrategy = RevertStrategy.CLONE_REVERT)

    /**
     * The text that should be shown on the Sticker.
     */
    var text: String by value("")

    /**
     * The random seed used to choose edge, background and a font.
     */
    var seed by value(System.nanoTime())
        private set

    /**
     * The color of the text in argb packed int format.
     */
    var color by value(Color.WHITE, callOnChange = COLOR)

    /**
     * Aspect stored for serialization; a negative value means it is unset.
     */
    var serializeAspect = -1.0

    @Keep
    constructor() : this(null as Parcel?)

    /**
     * Creates the settings for the given text design.
     */
    @Keep
    constructor(stickerConfig: TextDesign) : this(null as Parcel?) {
        // Set directly, so no CONFIG event is dispatched during construction.
        stickerConfigValue = stickerConfig
    }

    override fun clone(): Any = super.clone()

    fun setSeed(value: Long?) {
        // A null value throws here before the field changes or SEED is dispatched.
        seed = value!!
        dispatchEvent(SEED)
    }

    val isInverted: Boolean
        get() = isTextDesignInverted

    fun setInverted(value: Boolean) {
        isTextDesignInverted = value
        dispatchEvent(INVERT)
    }

    final override fun isAllowedWithLicensed(): Boolean = hasFeature(Feature.TEXT_DESIGN)

    /**
     * The padding of text in the background of the text design
     * relative to the canvas's smaller side.
     */
    var paddingRelativeToImageSmallerSide: Double
        get() = padding * sizeValue
        set(sizePx) {
            // Inverse of the getter, so a value read and written back round-trips; a zero
            // sizeValue would make padding infinite or NaN.
            padding = sizePx / sizeValue
        }

    /**
     * With an aspect below 1 the width shrinks by it, e.g. size 0.75 and aspect 0.5 give 0.375;
     * unset (negative) or aspect 1 and above keep the full size.
     */
    val relativeWidth: Double
        get() = when {
            serializeAspect < 0 -> sizeValue
            serializeAspect < 1.0 -> sizeValue * serializeAspect
            else -> sizeValue
        }

    /**
     * True only while serializeAspect is still unset, so the width is taken from the sticker size
     * itself.
     */
    fun hasStickerConstraintWidth(): Boolean = serializeAspect < 0


    /**
     * Generate a new random Seed for this text Sticker.
     */
    fun newSeed() {
        // Like setSeed, this dispatches a SEED event, so listeners are told of the new
        // seed.
        seed = System.nanoTime()
        dispatchEvent(SEED)
    }

    override fun layerCanvasMode(): Int? = 12

    override fun getScaleDownFactor() = 1f

    override fun hasNonDefaults(): Boolean = true

    /**
     * Clamped to the companion bounds on every read, so a stored value outside 0.05 to 2.5 is kept
     * but never returned.
     */
    fun getStickerSize(): Double = MathUtils.clamp(sizeValue, MIN_STICKER_SCALING, MAX_STICKER_SCALING)

    fun setStickerSize(xy: Double) {
        sizeValue = xy
        dispatchEvent(POSITION)
        // POSITION is sent before PLACEMENT_INVALID, the same order as in setPosition.
        dispatchEvent(PLACEMENT_INVALID)
    }


    override fun setPosition(
        normalizedCenterX: Double,
        normalizedCenterY: Double,
        rotationInDegree: Float,
        scale: Double
    ): TextDesignLayerSettings {
        hasInitialPosition = true
        this.normalizedXValue = normalizedCenterX
        this.normalizedYValue = normalizedCenterY
        // The scale is stored as the sticker size without clamping; getStickerSize clamps it
        // later.
        sizeValue = scale
        rotationValue = rotationInDegree
        dispatchEvent(POSITION)
        dispatchEvent(PLACEMENT_INVALID)
        return this
    }

    /**
     * Throws if no text design was set, as happens with the no-argument or parcel constructor
     * until setStickerConfig is called.
     */
    fun getStickerConfig(): TextDesign = stickerConfigValue!!

    fun setStickerConfig(value: TextDesign) {
        stickerConfigValue = value
        dispatchEvent(CONFIG)
    }

    override fun createLayer(): LayerI = TextDesignGlLayer(settingsHandler!!, this)

    override fun getLayerToolId(): String = "imgly_tool_text_design_options"

    /**
     * Prefixes base sprite events with this class name so they match the SpriteLayer constants in
     * Event.
     */
    override fun getSpriteEventName(event: String): String = "$CLASS.$event"

    override fun isSingleton(): Boolean = false

    @ImglyEvents
    object Event {
        const val CLASS = "TextDesignLayerSettings"

        const val TEXT = "$CLASS.TEXT"

        /** Fired when the [.getSeed] was changed.  */
        const val SEED = "$CLASS.SEED"

        /** Fired when the [.isInverted] was changed  */
        const val INVERT = "$CLASS.INVERT"

        /** Fired when the [.padding] was changed  */
        const val PADDING = "$CLASS.PADDING"

        /** Fired when the [.getColor] was changed.  */
        const val COLOR = "$CLASS.COLOR"

        /** Fired when the [.getStickerConfig] was changed.  */
        const val CONFIG = "$CLASS.CONFIG"

        const val EDIT_MODE = "$CLASS.EDIT_MODE"

        const val STATE_REVERTED = "$CLASS.STATE_REVERTED"

        const val COLOR_FILTER = "$CLASS.SpriteLayer.COLOR_FILTER"

        const val END_TIME = "$CLASS.SpriteLayer.END_TIME"

        const val START_TIME = "$CLASS.SpriteLayer.START_TIME"

        const val FLIP_HORIZONTAL = "$CLASS.SpriteLayer.FLIP_HORIZONTAL"

        const val FLIP_VERTICAL = "$CLASS.SpriteLayer.FLIP_VERTICAL"

        const val PLACEMENT_INVALID = "$CLASS.SpriteLayer.PLACEMENT_INVALID"

        const val POSITION = "$CLASS.SpriteLayer.POSITION"
    }

    companion object {
        /** The default smallest size of a sticker or text in the canvas */
        @JvmField
        var MIN_STICKER_SCALING = 0.05

        /** The default biggest size of a sticker or text in the canvas */
        @JvmField
        var MAX_STICKER_SCALING = 2.5

        /** The basic creator  */
        @JvmField
        val CREATOR: Parcelable.Creator<TextDesignLayerSettings> = object : Parcelable.Creator<TextDesignLayerSettings> {
            override fun newArray(size: Int): Array<TextDesignLayerSettings?> {
                return arrayOfNulls(size)
            }

            override fun createFromParcel(parcel: Parcel): TextDesignLayerSettings {
                return TextDesignLayerSettings(parcel)
            }
        }
    }
}
