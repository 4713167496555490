/*
 * Provides a base filter asset that defers setup work until the first draw. On the first call,
 * drawTextureFiltered runs every registered SetupInit initializer once, clears the list, calls
 * glSetup, and then delegates to onDrawTextureFiltered. Later calls only delegate to
 * onDrawTextureFiltered. Subclasses create SetupInit objects, usable as delegated properties,
 * which register themselves in setupBlocks when constructed. Implementing the
 * FilterConfigIntensity marker is what makes hasIntensityConfig true.
 */
package ly.img.android.pesdk.backend.filter

import android.os.Parcel
import android.os.Parcelable

import kotlin.reflect.KProperty

import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.model.config.AbstractAsset

open class FilterAsset : AbstractAsset {
    protected var needSetup = true

    protected constructor(id: String) : super(id)
    protected constructor(out: Parcel) : super(out)

    /**
     * Filled by each SetupInit's init block and emptied after the first draw; objects created
     * after that are added but not run, because setup happens only while needSetup is true.
     */
    private val setupBlocks: MutableList<SetupInit<*>> = ArrayList()

    fun hasIntensityConfig(): Boolean = this is FilterConfigIntensity

    fun drawTextureFiltered(texture: GlTexture) {
        if (needSetup) {
            // Do the setup only once
            needSetup = false
            // Initializers run in registration order and before glSetup, so glSetup can read their
            // values.
            setupBlocks.forEach { it.init() }
            setupBlocks.clear()

            // Call to normal final setup
            glSetup()
        }

        onDrawTextureFiltered(texture)
    }

    protected open fun glSetup() {}

    open fun onDrawTextureFiltered(texture: GlTexture) {}

    override fun writeToParcel(out: Parcel, flags: Int) = super.writeToParcel(out, flags)

    override fun describeContents() = 0

    override fun getConfigType(): Class<out AbstractAsset> = FilterAsset::class.java

    /**
     * Base defaults are a neutral start of 0 and full intensity of 1; the intensity subclasses
     * override both.
     */
    open val neutralStartPoint: Float = 0F
    open val defaultIntensityValue: Float = 1F

    protected inner class SetupInit<T : Any>(initializer: (() -> Any?)) {
        private var _value: Any? = null

        init {
            setupBlocks.add(this)
        }

        /**
         * Returns the initializer's result cast to T without a check; the result is only set once
         * init() has run.
         */
        val value: T
            get() = _value as T

        override fun toString() = value.toString()

        internal var initializer = initializer
        fun init() {
            _value = initializer()
        }

        /**
         * Lets a property be declared with by on a SetupInit, so reading the property reads value.
         */
        operator fun getValue(thisRef: Any?, property: KProperty<*>): T = value
    }

    interface FilterConfigIntensity

    companion object {
        const val NONE_FILTER_ID = "imgly_filter_none"

        /**
         * Shared instance carrying the none id; its draw hooks are the empty base ones.
         */
        @JvmField

        val NONE_FILER = FilterAsset(id = NONE_FILTER_ID)

        @JvmField

        val CREATOR: Parcelable.Creator<FilterAsset> = object : Parcelable.Creator<FilterAsset> {
            override fun createFromParcel(source: Parcel) = FilterAsset(source)

            override fun newArray(size: Int) = arrayOfNulls<FilterAsset>(size)
        }
    }
}
