package ly.img.android.pesdk.backend.model.state

import android.os.Parcel
import android.os.Parcelable
import androidx.core.math.MathUtils
import ly.img.android.Feature
import ly.img.android.pesdk.annotations.ImglyEvents
import ly.img.android.pesdk.backend.layer.FocusUILayer
import ly.img.android.pesdk.backend.layer.base.LayerI
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings

/**
 * This settings class hold the properties and provide method to change the focus settings (focus mode, x, y, angle, ...)
 */
open class FocusSettings : AbsLayerSettings {
    public override fun clone(): Any {
        return super.clone()
    }


    /**
     * This enum define the types of blur types
     *
     * @see MODE.NO_FOCUS
     *
     * @see MODE.RADIAL
     *
     * @see MODE.MIRRORED
     *
     * @see MODE.LINEAR
     *
     */
    @Suppress("EnumEntryName")
    enum class MODE {
        /**
         * The value for [focusMode] for a image without Blur
         */
        NO_FOCUS,
        /**
         * The value for [focusMode] for a image with a Blur around the focus point.
         */
        RADIAL,
        /**
         * The value for [focusMode] for a image with a Blur around the focus line.
         */
        MIRRORED,
        /**
         * The value for [focusMode] for a image with focus line and the rest of the image is blured.
         */
        LINEAR,
        /**
         * Has no documented meaning here. A caller can still set it as focusMode.
         */
        GAUSSIAN
    }

    /**
     * The angle of the focus line. In Degree
     */
    var focusAngle: Float by ValueImp(0.0f, Float::class.javaObjectType, RevertStrategy.PRIMITIVE, true, arrayOf<String>(), null, null, null, null, null)
        /**
         * Focus position and angle are written only through setFocusPosition, so POSITION fires
         * once per move.
         */
        private set

    /**
     * The x position from the top left corner. 0.5 is 50% from the left side of the image. Between 0.0 and 1.0
     */
    var focusX: Double by ValueImp(0.5, Double::class.javaObjectType, RevertStrategy.PRIMITIVE, true, arrayOf<String>(), null, null, null, null, null)
        private set

    /**
     * The y position from the top left corner. 0.5 is 50% from the top of the image. Between 0.0 and 1.0
     */
    var focusY: Double by ValueImp(0.5, Double::class.javaObjectType, RevertStrategy.PRIMITIVE, true, arrayOf<String>(), null, null, null, null, null)
        private set

    /**
     * Raw stored radii. Reads go through the clamping getters, so stored and returned values can
     * differ.
     */
    private var focusInnerRadiusValue: Double by ValueImp(0.25, Double::class.javaObjectType, RevertStrategy.PRIMITIVE, true, arrayOf<String>(), null, null, null, null, null)
    private var focusOuterRadiusValue: Double by ValueImp(0.5, Double::class.javaObjectType, RevertStrategy.PRIMITIVE, true, arrayOf<String>(), null, null, null, null, null)

    /**
     * The edge steepness.
     */
    var intensity: Float by ValueImp(0.5f, Float::class.javaObjectType, RevertStrategy.PRIMITIVE, true, arrayOf(Event.INTENSITY), null, null, null, null, null)

    /**
     * The mode of the blur
     * @see MODE
     */
    var focusMode: MODE by ValueImp(MODE.NO_FOCUS, MODE::class.java, RevertStrategy.PRIMITIVE, true, arrayOf(Event.MODE), null, null, null, null, null)


    /**
     * Return the radius of the inner ellipse in uv coordinates. (0.5 is the center in x and y) Max is 1.5
     *
     * @return the uv radius of the inner ellipse
     */
    var focusInnerRadius: Double
        get() = MathUtils.clamp(focusInnerRadiusValue, MIN_FOCUS_RADIUS, 1.5)
        set(value) {
            // The raw value is stored unclamped. Only the getter limits it to the range 0.01 to
            // 1.5.
            focusInnerRadiusValue = value
            // The backing delegate lists no events, so this dispatch is the only notice of the
            // change.
            dispatchEvent(Event.GRADIENT_RADIUS)
        }


    /**
     * Return the radius of the outer ellipse in uv coordinates. (0.5 is the center in x and y) Max is 2.5
     *
     * @return the uv radius of the outer ellipse
     */
    var focusOuterRadius: Double
        get() = MathUtils.clamp(focusOuterRadiusValue, focusInnerRadius + (intensity / 20), 2.5)
        set(value) {
            // The value is stored as given. A later change to the inner radius or intensity can
            // change what the getter returns without any new GRADIENT_RADIUS event.
            focusOuterRadiusValue = value
            dispatchEvent(Event.GRADIENT_RADIUS)
        }

    /**
     * Set all properties at ones and trigger events only once for all.
     *
     * @param x         the center x position on uv coordinates
     * @param y         the center y position on uv coordinates
     * @param angle     the angle of the ellipse
     * @param innerRadi the radius of the inner ellipse
     * @param outerRadi the radius of the outer ellipse
     * @return This
     */
    fun setFocusPosition(x: Double, y: Double, angle: Float, innerRadi: Double, outerRadi: Double): FocusSettings {
        // The raw radius fields are assigned directly, not through the public setters. This keeps
        // each event to one dispatch, with POSITION and GRADIENT_RADIUS fired at the end.
        focusX = x
        focusY = y
        focusAngle = angle
        // No clamping happens here. Values outside the range are limited only when read through
        // focusInnerRadius and focusOuterRadius.
        focusInnerRadiusValue = innerRadi
        focusOuterRadiusValue = outerRadi
        dispatchEvent(Event.POSITION)
        dispatchEvent(Event.GRADIENT_RADIUS)
        return this
    }

    /**
     * This will reset all properties to his default value
     */
    public override fun reset() {
        super.reset()
        // Without the focus feature, the base reset runs but these values keep their current
        // state.
        if (isAllowedWithLicensed()) {
            focusX = 0.5
            focusY = 0.5
            focusMode = MODE.NO_FOCUS
            // Writing intensity and focusMode through their delegates dispatches INTENSITY and
            // MODE.
            intensity = 0.5f
            focusAngle = 0.0f
            // These defaults match the delegate initial values: inner 0.25 and outer 0.5.
            focusInnerRadiusValue = 0.25
            focusOuterRadiusValue = 0.5
        }
    }

    @ImglyEvents
    object Event {
        private const val CLASS = "FocusSettings"

        /**
         * The [ImglySettings] restored a old [Snapshot]
         */
        const val STATE_REVERTED = "$CLASS.STATE_REVERTED"

        /**
         * The position of the focus changed
         *
         * @see FocusSettings.focusX
         *
         * @see FocusSettings.focusY
         */
        const val POSITION = "$CLASS.POSITION"
        /**
         * The radius of the ellipse changed
         *
         * @see FocusSettings.focusInnerRadius
         *
         * @see FocusSettings.focusOuterRadius
         */
        const val GRADIENT_RADIUS = "$CLASS.GRADIENT_RADIUS"
        /**
         * The intensity of the focus changed
         *
         * @see FocusSettings.intensity
         */
        const val INTENSITY = "$CLASS.INTENSITY"
        /**
         * The mode of the focus changed
         *
         * @see FocusSettings.focusMode
         */
        const val MODE = "$CLASS.MODE"


    }


    final override fun isAllowedWithLicensed(): Boolean = hasFeature(Feature.FOCUS)

    @Suppress("RedundantOverride")
    protected constructor(parcel: Parcel) : super(parcel)

    constructor() : super()

    override fun layerCanvasMode(): Int? {
        // Canvas mode 0 for the focus layer.
        return EditorShowState.DEFAULT_CANVAS_MODE
    }

    override fun isSingleton(): Boolean {
        // Singleton, so only one focus layer exists at a time.
        return true
    }

    override fun getLayerToolId(): String? {
        return null
    }

    override fun createLayer(): LayerI {
        // Throws if called before a settings handler is bound, because settingsHandler is null
        // until then.
        return FocusUILayer(settingsHandler!!)
    }

    companion object {

        // Lower bound of the inner radius in uv coordinates
        private val MIN_FOCUS_RADIUS = 0.01

        @JvmField
        val CREATOR: Parcelable.Creator<FocusSettings> = object : Parcelable.Creator<FocusSettings> {
            override fun createFromParcel(source: Parcel): FocusSettings {
                return FocusSettings(source)
            }

            override fun newArray(size: Int): Array<FocusSettings?> {
                return arrayOfNulls(size)
            }
        }

    }
}
