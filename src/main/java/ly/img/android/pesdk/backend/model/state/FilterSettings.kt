package ly.img.android.pesdk.backend.model.state

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.Feature
import ly.img.android.pesdk.annotations.ImglyEvents
import ly.img.android.pesdk.backend.filter.FilterAsset
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.utils.MathUtils

/**
 * Holds the filter properties.
 *
 *
 * @property filter The currently selected filter
 * @property intensity The filter intensity from 0 - 1
 *
 */
open class FilterSettings : ImglySettings {
    public override fun clone(): Any {
        return super.clone()
    }


    /**
     * The filter asset that contains the current active filter.
     *
     * The value is [FilterAsset.NONE_FILER] per default.
     */
    var filter: FilterAsset
        get() = filterValue
        set(value) {
            filterValue = value
        }

    /**
     * This is a strength factor for the filters. This modifies the influence of the [filter].
     * The value should always between 0 and 1.
     * The default is 1.0
     */
    var intensity: Float
        get() = filterIntensityValue
        set(value) {
            // Out-of-range input is clamped rather than rejected, so 1.3 is stored as 1.0 and -0.2
            // as 0.0.
            filterIntensityValue = MathUtils.clamp(value, 0f, 1f)
        }

    /**
     * This will reset all properties to his default value
     */
    public override fun reset() {
        super.reset()
        // Without the filter feature, the stored values are left as they are after the base reset.
        if (isAllowedWithLicensed()) {
            // Writing through the delegates dispatches FILTER and INTENSITY, the same as a user
            // change would.
            filterValue = FilterAsset.NONE_FILER
            filterIntensityValue = 1F
        }
    }

    @ImglyEvents
    object Event {
        private const val CLASS = "FilterSettings"

        /**
         * The [ImglySettings] restored a old [Snapshot]
         */
        const val STATE_REVERTED = CLASS + ".STATE_REVERTED"

        /**
         * Called if the filter was changed
         *
         * @see FilterSettings.filter
         */
        const val FILTER = CLASS + ".FILTER"

        /**
         * Called if the strengths factor where changed
         *
         * @see FilterSettings.intensity
         */
        const val INTENSITY = CLASS + ".INTENSITY"
    }


    /**
     * The stored asset behind filter. Each assignment dispatches Event.FILTER.
     */
    private var filterValue: FilterAsset by ValueImp(
            FilterAsset.NONE_FILER, FilterAsset::class.java,
            RevertStrategy.PRIMITIVE,
            true,
            arrayOf(Event.FILTER),
            null, null, null, null, null
    )

    /**
     * Float::class.javaObjectType is the boxed Float, matching the boxed default 1F.
     */
    private var filterIntensityValue: Float by ValueImp(
            1F, Float::class.javaObjectType,
            RevertStrategy.PRIMITIVE,
            true,
            arrayOf(Event.INTENSITY),
            null, null, null, null, null
    )

    override fun onBind(stateHandler: StateHandler) {
        super.onBind(stateHandler)
        // Runs after super.onBind, so the initial state is recorded only once the handler is
        // attached.
        saveInitState()
    }

    /**
     * Final so that subclasses cannot change which feature gates reset.
     */
    final override fun isAllowedWithLicensed(): Boolean = hasFeature(Feature.FILTER)

    @Suppress("RedundantOverride")
    protected constructor(parcel: Parcel) : super(parcel)

    constructor() : super()

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<FilterSettings> = object : Parcelable.Creator<FilterSettings> {
            override fun createFromParcel(source: Parcel): FilterSettings {
                // Used when unparcelling and delegates to the protected Parcel constructor.
                return FilterSettings(source)
            }

            override fun newArray(size: Int): Array<FilterSettings?> {
                return arrayOfNulls(size)
            }
        }
    }
}
