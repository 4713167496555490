package ly.img.android.pesdk.backend.model.config

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.R
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.constant.BlendMode

/**
 * An asset that contains information about a single overlay.
 *
 * This class is used to configure the overlay options in the UI and to store this information inside the history.
 *
 * With this class you can set following options of the overlay:
 *
 * * [intensity] Sets the intensity of the effect.
 * * [blendMode] In which blend mode the overlay effect will rendered.
 */
open class OverlayAsset : AbstractAsset {

    val overlaySource: ImageSource
    var intensity: Float = 0.5f
        private set
    var blendMode: BlendMode = BlendMode.NORMAL
        private set

    constructor(id: String?, overlayResId: Int, defaultBlendMode: BlendMode, intensity: Float) :
            this(id, ImageSource.create(overlayResId), defaultBlendMode, intensity)

    /**
     * A null id fails here with a NullPointerException even though the parameter type allows null.
     */
    constructor(id: String?, overlaySource: ImageSource, defaultBlendMode: BlendMode, intensity: Float) : super(id!!) {
        this.overlaySource = overlaySource
        blendMode = defaultBlendMode
        this.intensity = intensity
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (null == other || javaClass != other.javaClass) return false
        other as OverlayAsset
        // Equality and hashCode depend only on the overlay source; intensity and blend mode are
        // ignored, so overlays differing only in those are equal.
        return overlaySource == other.overlaySource
    }

    override fun hashCode(): Int {
        return overlaySource.hashCode()
    }

    override fun getConfigType(): Class<out AbstractAsset> {
        return OverlayAsset::class.java
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        dest.writeParcelable(overlaySource, flags)
        dest.writeFloat(intensity)
        // The blend mode is stored by ordinal, so reordering BlendMode constants changes how
        // existing parcels are read back.
        dest.writeInt(blendMode.ordinal)
    }

    override fun describeContents(): Int = 0

    protected constructor(parcel: Parcel) : super(parcel) {
        // Fields must be read in the order writeToParcel wrote them: source, intensity, then blend
        // mode ordinal.
        overlaySource = parcel.readParcelable(ImageSource::class.java.classLoader)!!
        intensity = parcel.readFloat()
        blendMode = BlendMode.values()[parcel.readInt()]
    }

    companion object {

        /**
         * The ID of the none backdrop
         *
         * @see NONE_BACKDROP
         */
        const val NONE_BACKDROP_ID: String = "imgly_overlay_none"

        /**
         * A backdrop with no result.
         */
        @JvmField
        val NONE_BACKDROP = OverlayAsset(NONE_BACKDROP_ID,
                R.drawable.imgly_broken_or_missing_file, BlendMode.NORMAL, 1f)

        /**
         * Static Creator for [Parcelable]
         */
        @JvmField
        val CREATOR = object : Parcelable.Creator<OverlayAsset> {
            override fun createFromParcel(parcel: Parcel): OverlayAsset {
                return OverlayAsset(parcel)
            }

            override fun newArray(size: Int): Array<OverlayAsset?> {
                return arrayOfNulls(size)
            }
        }
    }
}
