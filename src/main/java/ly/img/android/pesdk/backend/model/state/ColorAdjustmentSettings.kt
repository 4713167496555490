/*
 * Keeps a set of float image adjustments as ImglySettings state. Each value is stored through a
 * ValueImp delegate that gets its default, a primitive revert strategy and two event names: its
 * own and the shared PREVIEW_DIRTY. reset() runs the base reset first. Then, only when the
 * ADJUSTMENTS feature is licensed, it writes every default back through the same delegates. Parcel
 * support runs through CREATOR and the protected Parcel constructor, and each Event name is the
 * class name plus a suffix.
 */
package ly.img.android.pesdk.backend.model.state

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.Feature
import ly.img.android.pesdk.annotations.ImglyEvents
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings

/**
 * State object that holds all color adjustments.
 * This state also holds the current overall image adjustments (blacks/whites/gamma etc.)
 */
open class ColorAdjustmentSettings : ImglySettings {

    /**
     * Gamma starts at DEFAULT_GAMMA, which is 1.0, while every other adjustment starts at 0.
     * Float::class.javaObjectType passes the boxed java.lang.Float class, not the primitive float
     * type.
     */
    var gamma: Float by ValueImp(DEFAULT_GAMMA,
            Float::class.javaObjectType, RevertStrategy.PRIMITIVE, true,
            arrayOf(Event.GAMMA, Event.PREVIEW_DIRTY))

    /**
     * Every property below follows this pattern, and only the default and the first event name
     * change. A new adjustment needs a delegate line, a DEFAULT_ constant, an Event name and an
     * assignment in setDefaultValues, or reset() will not restore it.
     */
    var blacks: Float by ValueImp(DEFAULT_BLACKS,
            Float::class.javaObjectType, RevertStrategy.PRIMITIVE, true,
            arrayOf(Event.BLACKS, Event.PREVIEW_DIRTY))

    var whites: Float by ValueImp(DEFAULT_WHITES,
            Float::class.javaObjectType, RevertStrategy.PRIMITIVE, true,
            arrayOf(Event.WHITES, Event.PREVIEW_DIRTY))

    var shadow: Float by ValueImp(DEFAULT_SHADOW,
            Float::class.javaObjectType, RevertStrategy.PRIMITIVE, true,
            arrayOf(Event.SHADOW, Event.PREVIEW_DIRTY))

    var clarity: Float by ValueImp(DEFAULT_CLARITY,
            Float::class.javaObjectType, RevertStrategy.PRIMITIVE, true,
            arrayOf(Event.CLARITY, Event.PREVIEW_DIRTY))

    var exposure: Float by ValueImp(DEFAULT_EXPOSURE,
            Float::class.javaObjectType, RevertStrategy.PRIMITIVE, true,
            arrayOf(Event.EXPOSURE, Event.PREVIEW_DIRTY))

    var contrast: Float by ValueImp(DEFAULT_CONTRAST,
            Float::class.javaObjectType, RevertStrategy.PRIMITIVE, true,
            arrayOf(Event.CONTRAST, Event.PREVIEW_DIRTY))

    var highlight: Float by ValueImp(DEFAULT_HIGHLIGHT,
            Float::class.javaObjectType, RevertStrategy.PRIMITIVE, true,
            arrayOf(Event.HIGHLIGHT, Event.PREVIEW_DIRTY))

    var sharpness: Float by ValueImp(DEFAULT_SHARPNESS,
            Float::class.javaObjectType, RevertStrategy.PRIMITIVE, true,
            arrayOf(Event.SHARPNESS, Event.PREVIEW_DIRTY))


    /**
     * Saturation defaults to 0 like the rest, so a freshly created or reset instance carries 0
     * here.
     */
    var saturation: Float by ValueImp(DEFAULT_SATURATION,
            Float::class.javaObjectType, RevertStrategy.PRIMITIVE, true,
            arrayOf(Event.SATURATION, Event.PREVIEW_DIRTY))

    var brightness: Float by ValueImp(DEFAULT_BRIGHTNESS,
            Float::class.javaObjectType, RevertStrategy.PRIMITIVE, true,
            arrayOf(Event.BRIGHTNESS, Event.PREVIEW_DIRTY))

    var temperature: Float by ValueImp(DEFAULT_TEMPERATURE,
            Float::class.javaObjectType, RevertStrategy.PRIMITIVE, true,
            arrayOf(Event.TEMPERATURE, Event.PREVIEW_DIRTY))

    /**
     * Returns the result of the base clone and adds no copying of its own.
     */
    @Throws(CloneNotSupportedException::class)
    override fun clone(): Any {
        return super.clone()
    }

    companion object {
        /**
         * [android.os.Parcelable.Creator] of [ColorAdjustmentSettings].
         */
        @JvmField
        val CREATOR: Parcelable.Creator<ColorAdjustmentSettings> = object : Parcelable.Creator<ColorAdjustmentSettings> {
            // Rebuilds an instance through the protected Parcel constructor, so restoring relies
            // on ImglySettings(parcel) reading the stored state back.
            override fun createFromParcel(source: Parcel): ColorAdjustmentSettings {
                return ColorAdjustmentSettings(source)
            }

            // Returns an array of the requested size filled with nulls, as Parcelable.Creator
            // expects.
            override fun newArray(size: Int): Array<ColorAdjustmentSettings?> {
                return arrayOfNulls(size)
            }

        }

        /**
         * Gamma is the only default here that is not zero.
         */
        const val DEFAULT_GAMMA: Float = 1.0f

        const val DEFAULT_BLACKS: Float = 0f

        const val DEFAULT_WHITES: Float = 0.0f

        const val DEFAULT_SHADOW: Float = 0.0f

        const val DEFAULT_CLARITY: Float = 0.0f

        const val DEFAULT_EXPOSURE: Float = 0.0f

        const val DEFAULT_CONTRAST: Float = 0.0f

        const val DEFAULT_HIGHLIGHT: Float = 0.0f

        const val DEFAULT_SHARPNESS: Float = 0.0f

        const val DEFAULT_SATURATION: Float = 0.0f

        const val DEFAULT_BRIGHTNESS: Float = 0.0f

        const val DEFAULT_TEMPERATURE: Float = 0.0f
    }

    constructor() : super()

    /**
     * This is the constructor CREATOR calls when rebuilding from a Parcel.
     */
    protected constructor(parcel: Parcel) : super(parcel)

    /**
     * Marked final so subclasses cannot change the licence check, which also decides whether
     * reset() restores the defaults.
     */
    final override fun isAllowedWithLicensed(): Boolean {
        return hasFeature(Feature.ADJUSTMENTS)
    }

    /**
     * Defaults are written after super.reset(), so they are the last values assigned. Without the
     * ADJUSTMENTS feature, no adjustment is assigned here.
     */
    override fun reset() {
        super.reset()
        if (isAllowedWithLicensed()) {
            setDefaultValues()
        }
    }

    /**
     * Resets all adjustments to their default values.
     */
    fun setDefaultValues() {
        // Each assignment runs the property's ValueImp setter rather than writing a field, so a
        // reset goes through the same path as any other change to that property.
        gamma = DEFAULT_GAMMA
        blacks = DEFAULT_BLACKS
        whites = DEFAULT_WHITES
        shadow = DEFAULT_SHADOW
        clarity = DEFAULT_CLARITY
        exposure = DEFAULT_EXPOSURE
        contrast = DEFAULT_CONTRAST
        highlight = DEFAULT_HIGHLIGHT
        sharpness = DEFAULT_SHARPNESS
        saturation = DEFAULT_SATURATION
        brightness = DEFAULT_BRIGHTNESS
        temperature = DEFAULT_TEMPERATURE
    }

    /**
     * Event names published by these settings.
     */
    @ImglyEvents
    object Event {
        /**
         * Prefix for every event name: for example, GAMMA becomes "ColorAdjustmentSettings.GAMMA",
         * which keeps these names apart from other settings' events such as
         * "CropMaskSettings.RADIUS".
         */
        private const val CLASS = "ColorAdjustmentSettings"

        /**
         * Given to every adjustment delegate alongside that adjustment's own event name.
         */
        const val PREVIEW_DIRTY = "$CLASS.PREVIEW_DIRTY"

        const val GAMMA = "$CLASS.GAMMA"
        const val BLACKS = "$CLASS.BLACKS"
        const val WHITES = "$CLASS.WHITES"
        const val SHADOW = "$CLASS.SHADOW"
        const val CLARITY = "$CLASS.CLARITY"
        const val EXPOSURE = "$CLASS.EXPOSURE"
        const val CONTRAST = "$CLASS.CONTRAST"
        const val HIGHLIGHT = "$CLASS.HIGHLIGHT"
        const val SHARPNESS = "$CLASS.SHARPNESS"
        const val SATURATION = "$CLASS.SATURATION"
        const val BRIGHTNESS = "$CLASS.BRIGHTNESS"
        const val TEMPERATURE = "$CLASS.TEMPERATURE"

        const val STATE_REVERTED = "$CLASS.STATE_REVERTED"
    }
}
