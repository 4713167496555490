/*
 * Holds the editable state of one text sticker layer: its text sticker config, text size and
 * stored width, plus the position and rotation fields inherited from SpriteLayerSettings. Each
 * setter writes the delegated values first and then dispatches the class-prefixed events
 * (POSITION, TEXT_SIZE, BOUNDING_BOX, PLACEMENT_INVALID, CONFIG) for listeners. Both setPosition
 * overloads keep the stored width in step with the clamped text size by scaling it with the ratio
 * of stored to requested size. createLayer builds the TextGlLayer that renders these settings
 * through the settings handler.
 */
package ly.img.android.pesdk.backend.model.state.layer

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import ly.img.android.Feature
import ly.img.android.pesdk.annotations.ImglyEvents
import ly.img.android.pesdk.backend.layer.TextGlLayer
import ly.img.android.pesdk.backend.model.config.TextStickerConfig
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.layer.TextLayerSettings.Event.BOUNDING_BOX
import ly.img.android.pesdk.backend.model.state.layer.TextLayerSettings.Event.CLASS
import ly.img.android.pesdk.backend.model.state.layer.TextLayerSettings.Event.CONFIG
import ly.img.android.pesdk.backend.model.state.layer.TextLayerSettings.Event.PLACEMENT_INVALID
import ly.img.android.pesdk.backend.model.state.layer.TextLayerSettings.Event.POSITION
import ly.img.android.pesdk.backend.model.state.layer.TextLayerSettings.Event.TEXT_SIZE
import ly.img.android.pesdk.utils.MathUtils
import ly.img.android.pesdk.utils.clamp

/**
 * The `TextLayerSettings` class will handle sprite stickers with text
 *
 */
open class TextLayerSettings @Keep constructor(parcel: Parcel?) : SpriteLayerSettings(parcel) {

    /**
     * Text size relative to the canvas; the default of 0.05 lies inside the companion limits, so
     * it reads back unchanged.
     */
    @Suppress("NON_EXPORTABLE_TYPE")
    private var stickerTextSizeValue by value(0.05)

    /**
     * Starts at -1.0; the four-argument setPosition only multiplies it by a size ratio, so the
     * width stays as it was unless the five-argument overload or setStickerWidth sets it.
     */
    @Suppress("NON_EXPORTABLE_TYPE")
    private var stickerWidthValue by value(-1.0)

    /**
     * The configuration of the [TextLayerSettings].
     */
    var stickerConfig: TextStickerConfig by value(TextStickerConfig.NO_CONFIG, callOnChange = CONFIG, revertStrategy = RevertStrategy.CLONE_REVERT)

    @Keep
    constructor() : this(null)

    /**
     * The `TextLayerSettings` settings object for Text stickers.
     */
    @Keep
    constructor(stickerConfig: TextStickerConfig) : this(null as Parcel?) {
        // Assigned through the delegated property, so it gets the same change handling and revert
        // strategy as any later assignment.
        this.stickerConfig = stickerConfig
    }

    override fun clone(): Any = super.clone()

    override fun layerCanvasMode(): Int? = 12

    override fun getScaleDownFactor() = 1f

    override fun hasNonDefaults(): Boolean = true

    /**
     * Clamps on every read, so a stored value outside the current limits still reads inside them;
     * for example, 2.0 reads as 1.5 with the default limits.
     */
    fun getStickerTextSize(): Double = MathUtils.clamp(stickerTextSizeValue, MIN_STICKER_SCALING, MAX_STICKER_SCALING)

    @Suppress("unused")
    fun setPosition(normalizedCenterX: Double,
                    normalizedCenterY: Double,
                    rotationInDegree: Float,
                    textSize: Double,
                    width: Double): TextLayerSettings {
        hasInitialPosition = true
        this.normalizedXValue = normalizedCenterX
        this.normalizedYValue = normalizedCenterY
        rotationValue = rotationInDegree
        // The check compares against the unclamped request, so asking for the size already stored
        // skips both the clamp and the TEXT_SIZE event.
        if (stickerTextSizeValue != textSize) {
            stickerTextSizeValue = clamp(textSize, MIN_STICKER_SCALING, MAX_STICKER_SCALING)
            dispatchEvent(TEXT_SIZE)
        }

        // The width is scaled by how far the clamp moved the size; for example, textSize 2.0
        // clamps to 1.5, giving a factor of 0.75, so a width of 0.8 is stored as 0.6. An unchanged
        // size gives a factor of 1.
        val sizeFactor = (stickerTextSizeValue / textSize)
        stickerWidthValue = width * sizeFactor

        // These three events fire on every call, even when no value actually changed.
        dispatchEvent(POSITION)
        dispatchEvent(BOUNDING_BOX)
        dispatchEvent(PLACEMENT_INVALID)
        return this
    }

    @Suppress("unused")
    override fun setPosition(normalizedCenterX: Double,
                             normalizedCenterY: Double,
                             rotationInDegree: Float,
                             textSize: Double): TextLayerSettings {
        hasInitialPosition = true
        this.normalizedXValue = normalizedCenterX
        this.normalizedYValue = normalizedCenterY
        rotationValue = rotationInDegree
        if (stickerTextSizeValue != textSize) {
            stickerTextSizeValue = MathUtils.clamp(textSize, MIN_STICKER_SCALING, MAX_STICKER_SCALING)
            dispatchEvent(TEXT_SIZE)
        }

        val sizeFactor = (stickerTextSizeValue / textSize)
        // Scales the width already stored instead of taking a new one; for example, textSize 0.005
        // clamps to 0.01, giving a factor of 2, so a width of 0.4 becomes 0.8. Unlike the
        // five-argument overload, this one sends no BOUNDING_BOX event.
        stickerWidthValue *= sizeFactor

        dispatchEvent(POSITION)
        dispatchEvent(PLACEMENT_INVALID)
        return this
    }


    fun getStickerWidth(): Double = stickerWidthValue

    /**
     * The width is stored without clamping, and the events fire even when it is unchanged.
     */
    fun setStickerWidth(x: Double) {
        stickerWidthValue = x
        dispatchEvent(BOUNDING_BOX)
        dispatchEvent(PLACEMENT_INVALID)
    }

    /**
     * Dispatches [Event.CONFIG] so that dependent views can update.
     */
    open fun refreshConfig() {
        dispatchEvent(CONFIG)
    }

    override fun createLayer(): TextGlLayer {
        // Reads the static flag so TextGlLayer is initialized before the layer is created.
        TextGlLayer.ALLOW_SYSTEM_EMOJI
        return TextGlLayer(settingsHandler!!, this)
    }

    override fun getLayerToolId(): String = "imgly_tool_text_options"

    final override fun isAllowedWithLicensed(): Boolean = hasFeature(Feature.TEXT)

    override fun getSpriteEventName(event: String): String = "$CLASS.$event"

    override fun isSingleton(): Boolean = false

    @ImglyEvents
    object Event {
        const val CLASS = "TextLayerSettings"

        /** Fired when the [.getStickerConfig] was changed.  */
        const val CONFIG = "$CLASS.CONFIG"

        /** Fired when the text size was changed.  */
        const val TEXT_SIZE = "$CLASS.TEXT_SIZE"

        /** Fired when the bounding box changed.  */
        const val BOUNDING_BOX = "$CLASS.BOUNDING_BOX"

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

    /**
     * These limits are mutable static fields, so changing one alters the clamping for every
     * instance, including reads of text sizes stored earlier.
     */
    companion object {
        /** The default smallest size of a sticker or text in the canvas */
        @JvmField
        var MIN_STICKER_SCALING = 0.01

        /** The default biggest size of a sticker or text in the canvas */
        @JvmField
        var MAX_STICKER_SCALING = 1.5

        /** The basic creator  */
        @JvmField
        val CREATOR: Parcelable.Creator<TextLayerSettings> = object : Parcelable.Creator<TextLayerSettings> {
            override fun newArray(size: Int): Array<TextLayerSettings?> {
                return arrayOfNulls(size)
            }

            // Passes the parcel to the primary constructor, which hands it to SpriteLayerSettings
            // to restore the state.
            override fun createFromParcel(parcel: Parcel): TextLayerSettings
                    = TextLayerSettings(parcel)
        }
    }
}
