/*
 * Describes a two-color filter asset by a light and a dark color stored as ints, and marks itself
 * as intensity-configurable, with both the default intensity and the neutral start point set to
 * 0.5. Equality, hashing and parceling each extend the parent's version with the two colors. The
 * order in which writeToParcel writes the colors must match the order in which the Parcel
 * constructor reads them.
 */
package ly.img.android.pesdk.backend.filter

import android.os.Parcel
import android.os.Parcelable

import ly.img.android.pesdk.backend.model.config.AbstractAsset

open class DuotoneFilterAsset : FilterAsset, FilterAsset.FilterConfigIntensity {
    var lightColor: Int
    var darkColor: Int

    constructor(id: String, lightColor: Int, darkColor: Int) : super(id) {
        this.lightColor = lightColor
        this.darkColor = darkColor
    }

    // Instances of the same class are equal when the parent fields and both colors match
    override fun equals(other: Any?): Boolean = when (this === other) {
        true -> true
        else -> {
            if (other != null && javaClass == other.javaClass) {
                other as DuotoneFilterAsset
                super.equals(other) && lightColor == other.lightColor && darkColor == other.darkColor
            } else false
        }
    }

    /**
     * Folds both colors into the parent hash, so the hash uses the same fields that equals
     * compares and equal assets hash alike.
     */
    override fun hashCode(): Int = ((super.hashCode() * 31) + lightColor) * 31 + darkColor

    override fun writeToParcel(out: Parcel, flags: Int) {
        super.writeToParcel(out, flags)
        out.writeInt(lightColor)
        out.writeInt(darkColor)
    }

    /**
     * Reads light then dark after the parent's fields, mirroring writeToParcel; swapping the two
     * reads would exchange the colors.
     */
    protected constructor(out: Parcel) : super(out) {
        lightColor = out.readInt()
        darkColor = out.readInt()
    }

    /**
     * Returns the base FilterAsset class, not this subclass, as the config type.
     */
    override fun getConfigType(): Class<out AbstractAsset> = FilterAsset::class.java

    override fun describeContents() = 0

    override val defaultIntensityValue: Float
        get() = DEFAULT_INTENSITY_VALUE

    override val neutralStartPoint: Float
        get() = NEUTRAL_START_POINT

    companion object {
        private val DEFAULT_INTENSITY_VALUE = 0.5f
        private val NEUTRAL_START_POINT = 0.5f

        @JvmField
        val CREATOR: Parcelable.Creator<DuotoneFilterAsset> = object : Parcelable.Creator<DuotoneFilterAsset> {
            override fun createFromParcel(source: Parcel) = DuotoneFilterAsset(source)

            override fun newArray(size: Int) = arrayOfNulls<DuotoneFilterAsset>(size)
        }
    }
}
