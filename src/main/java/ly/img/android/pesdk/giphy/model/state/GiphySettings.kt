/*
 * Holds the Giphy sticker settings as parcelable state: API key, content rating, language, grid
 * cell ratio and grid column count. Each stored value is a ValueImp delegate. The two grid values
 * sit in private backing properties, and their public wrappers clamp input before storing it. The
 * search text is a plain field outside the delegates. CREATOR rebuilds the settings by passing the
 * Parcel to the constructor.
 */
package ly.img.android.pesdk.giphy.model.state

import android.os.Parcel
import android.os.Parcelable
import java.util.Locale
import kotlin.math.max
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings
import ly.img.android.pesdk.utils.clamp

class GiphySettings(parcel: Parcel? = null) : ImglySettings(parcel) {

    var apiKey by ValueImp<String?>(null, String::class.java, RevertStrategy.PRIMITIVE, true, arrayOf(), null, null, null, null, null)

    var rating by ValueImp("g", String::class.java, RevertStrategy.PRIMITIVE, true, arrayOf(), null, null, null, null, null)

    /**
     * The default comes from the device locale when the settings object is created, so later
     * locale changes do not update it.
     */
    var language by ValueImp(Locale.getDefault().language, String::class.java, RevertStrategy.PRIMITIVE, true, arrayOf(), null, null, null, null, null)

    private var internalGridCellRatio by ValueImp(1f, Float::class.javaObjectType, RevertStrategy.PRIMITIVE, true, arrayOf(), null, null, null, null, null)

    /**
     * Define the grid cell ratio
     *
     * Must be in range 0..1, values outside are clamped.
     */
    var gridCellRatio: Float
        get() = internalGridCellRatio
        set(value) {
            // For example, 1.5 is stored as 1 and -0.2 is stored as 0.
            internalGridCellRatio = value.clamp(0f, 1f)
        }

    private var internalGridColumnCount by ValueImp(5, Int::class.javaObjectType, RevertStrategy.PRIMITIVE, true, arrayOf(), null, null, null, null, null)

    /**
     * Define the amount of grid columns in the sticker selection roster
     *
     * If value is less than 1 value is set to 1
     */
    var gridColumnCount: Int
        get() = internalGridColumnCount
        set(value) {
            // For example, 0 or -3 is stored as 1, so the grid always has at least one column.
            internalGridColumnCount = max(1, value)
        }

    /**
     * A plain property, not a ValueImp delegate; it starts empty.
     */
    internal var searchText: String = ""


    @Throws(CloneNotSupportedException::class)
    public override fun clone(): Any {

        return super.clone()
    }

    companion object {
        /**
         * static Parcelable Creator that recreates the [GiphySettings]
         */
        @JvmField
        val CREATOR: Parcelable.Creator<GiphySettings> = object : Parcelable.Creator<GiphySettings> {
            override fun createFromParcel(source: Parcel): GiphySettings {
                return GiphySettings(source)
            }

            override fun newArray(size: Int): Array<GiphySettings?> {
                return arrayOfNulls(size)
            }
        }
    }
}
