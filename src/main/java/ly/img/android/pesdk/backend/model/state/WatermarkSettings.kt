/*
 * Holds the watermark state: an optional image, a relative size, a relative inset and an
 * alignment. Each value lives in a ValueImp delegate that is given a default, its type, a revert
 * strategy and the Event name tied to that value. Size and inset are written through public
 * setters that clamp the value before storing it in a private backing property. The class is
 * Parcelable, and CREATOR rebuilds it through the parcel constructor.
 */
package ly.img.android.pesdk.backend.model.state

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.annotations.ImglyEvents
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings
import ly.img.android.pesdk.utils.clamp

open class WatermarkSettings constructor(parcel: Parcel? = null): ImglySettings(parcel) {

    /**
     * Picks the corner, or the center, where the watermark sits; the default alignment is
     * TOP_RIGHT.
     */
    enum class Alignment {
        CENTER,
        TOP_LEFT,
        TOP_RIGHT,
        BOTTOM_LEFT,
        BOTTOM_RIGHT
    }

    /**
     * An image that is drawn on top of the canvas.
     *
     */
    var image: ImageSource? by ValueImp<ImageSource?>(
        null,
        ImageSource::class.java,
        RevertStrategy.PRIMITIVE,
        true,
        arrayOf(Event.IMAGE)
    )

    /**
     * Backing value for size, with a default of 0.2; assign it only through size so the clamp
     * applies.
     */
    private var sizeValue by ValueImp<Float>(
        0.2f,
        Float::class.java,
        RevertStrategy.PRIMITIVE,
        true,
        arrayOf(Event.SIZE)
    )
    /**
     * The relative size of the watermark, clamped to 0..1.
     *
     */
    var size: Float
        get() = sizeValue
        set(value) { sizeValue = value.clamp(0f, 1f) }

    /**
     * Backing value for inset, with a default of 0.05; assign it only through inset so the clamp
     * applies.
     */
    private var insetValue by ValueImp<Float>(
        0.05f,
        Float::class.java,
        RevertStrategy.PRIMITIVE,
        true,
        arrayOf(Event.INSET)
    )
    /**
     * The relative inset of the watermark, clamped to 0..0.5.
     *
     */
    var inset: Float
        get() = insetValue
        set(value) { insetValue = value.clamp(0f, 0.5f) }

    /**
     * The alignment of the watermark
     *
     */
    var alignment: Alignment by ValueImp<Alignment>(
        Alignment.TOP_RIGHT,
        Alignment::class.java,
        RevertStrategy.PRIMITIVE,
        true,
        arrayOf(Event.ALIGNMENT)
    )


    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<WatermarkSettings> = object : Parcelable.Creator<WatermarkSettings> {
            override fun createFromParcel(source: Parcel): WatermarkSettings {
                // Android calls this when unparceling, and the settings are read from source by
                // the constructor.
                return WatermarkSettings(source)
            }

            override fun newArray(size: Int): Array<WatermarkSettings?> {
                // Returns an array of nulls for the framework to fill.
                return arrayOfNulls(size)
            }
        }
    }

    @ImglyEvents
    object Event {
        /**
         * Each event name gets this prefix, so SIZE becomes "WatermarkSettings.SIZE".
         */
        private const val CLASS = "WatermarkSettings"
        const val IMAGE = "$CLASS.IMAGE"
        const val SIZE = "$CLASS.SIZE"
        const val INSET = "$CLASS.INSET"
        const val ALIGNMENT = "$CLASS.ALIGNMENT"
    }
}
