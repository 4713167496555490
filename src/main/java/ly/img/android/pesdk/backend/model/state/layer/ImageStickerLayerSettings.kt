/*
 * Holds the editable state of one image sticker layer (asset config, chosen variant, size,
 * position, tint and background-removal flags) and builds the GL layer that draws it. Most stored
 * values are ValueImp-delegated properties, each with a default and a RevertStrategy. Setters and
 * methods announce changes by dispatching the string names in Event. Assigning stickerConfig runs
 * under stickerConfigChangeLock, resolves a child variant asset to its multi-variant parent, and
 * restarts the layer when the source switches between GIF and non-GIF. createLayer resolves the
 * config the same way, then tries a reflected animated layer for VESDK before falling back to
 * StickerGlLayer.
 */
package ly.img.android.pesdk.backend.model.state.layer

import android.graphics.Color
import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.FloatRange
import androidx.annotation.Keep
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.math.max
import ly.img.android.Feature
import ly.img.android.IMGLYProduct
import ly.img.android.R
import ly.img.android.pesdk.annotations.ImglyEvents
import ly.img.android.pesdk.backend.bgremoval.StickerBackgroundRemovalSupport
import ly.img.android.pesdk.backend.decoder.ImageFileFormat
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.layer.StickerGlLayer
import ly.img.android.pesdk.backend.layer.base.LayerI
import ly.img.android.pesdk.backend.model.config.ImageStickerAsset
import ly.img.android.pesdk.backend.model.config.MultiImageStickerAsset
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.AssetConfig
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.utils.MathUtils
import ly.img.android.pesdk.utils.ThreadUtils

/**
 * Represents the settings of a single sticker layer.
 */
open class ImageStickerLayerSettings @Keep constructor(parcel: Parcel? = null) : SpriteLayerSettings(parcel) {

    /**
     * Image stickers use a constant factor of 1, so no scale-down is applied.
     */
    override fun getScaleDownFactor(): Float
        = 1f

    /**
     * The unclamped sticker size.
     *
     * See also [MIN_STICKER_SCALING] [MAX_STICKER_SCALING].
     */
    private var stickerSizeValue: Double by ValueImp(
        0.75, Double::class.javaObjectType, RevertStrategy.PRIMITIVE, true, arrayOf(),
        null, null, null, null, null
    )

    /**
     * The asset config of the sticker, without resolving a variant.
     */
    open var stickerConfigValue: ImageStickerAsset? by ValueImp<ImageStickerAsset?>(
        null, ImageStickerAsset::class.java, RevertStrategy.CLONE_REVERT, true, arrayOf(),
        null, null, null, null, null
    )

    /**
     * The aspect used to derive [relativeWidth] and [relativeHeight] from the sticker size.
     *
     * @see relativeWidth
     * @see relativeHeight
     */
    var serializeAspect: Double by ValueImp(
        1.0, Double::class.javaObjectType, RevertStrategy.NONE, true, arrayOf(),
        null, null, null, null, null
    )


    /**
     * The unclamped sticker size, scaled by [serializeAspect] when the aspect is below 1.
     *
     * @see stickerSize
     */
    val relativeWidth: Double
        get() = when {
            // The larger side always equals the raw size: with size 0.75 and aspect 0.5 the width
            // is 0.375, and with aspect 2 the width stays 0.75.
            serializeAspect < 1 -> stickerSizeValue * serializeAspect
            else -> stickerSizeValue
        }

    /**
     * The unclamped sticker size, divided by [serializeAspect] when the aspect is at least 1.
     *
     * @see stickerSize
     */
    val relativeHeight: Double
        get() = when {
            // Mirrors relativeWidth: with size 0.75 and aspect 2 the height is 0.375, and with
            // aspect 0.5 it stays 0.75.
            serializeAspect < 1 -> stickerSizeValue
            else -> stickerSizeValue / serializeAspect
        }

    /**
     * Creates the settings for the given sticker asset.
     */
    @Keep
    constructor(stickerConfig: ImageStickerAsset) : this() {
        stickerConfigValue = stickerConfig
        // Caching the count lets hasVariants and nextVariant work without resolving the config
        // again.
        variantCount = stickerConfig.variantCount
    }

    /**
     * Widens clone to public while keeping the superclass copy behaviour.
     */
    public override fun clone(): Any {
        return super.clone()
    }

    fun toggleRemoveBackground() {
        removeBackground = !removeBackground
    }

    var variant: Int
        get() = variantValue
        set(value) {
            // Negative values are raised to 0; there is no upper bound here, and the stickerConfig
            // setter and nextVariant wrap the value with a modulo instead.
            variantValue = max(0, value)
        }
    private var variantValue: Int by ValueImp(
        0, Int::class.javaObjectType, RevertStrategy.PRIMITIVE, true, arrayOf(),
        null, null, null, null, null
    )

    /**
     * Defaults to 1, so the modulo in nextVariant has a non-zero divisor before any config is set.
     */
    internal var variantCount: Int = 1
        private set

    companion object {
        private val STICKER_NOT_LOADED_DUMMY = ImageStickerAsset(
            "sticker_not_loaded",
            ImageSource.create(R.drawable.imgly_icon_wait)
        )

        /**
         * The bounds are mutable and shared by every instance; stickerSize reads them on each
         * access, so a 3.0 raw size reads as 2.5 and 0.01 reads as 0.05.
         */
        @FloatRange(from = 0.0)
        @JvmField
        var MIN_STICKER_SCALING = 0.05

        @FloatRange(from = 0.0)
        @JvmField
        var MAX_STICKER_SCALING = 2.5

        @JvmField
        val CREATOR: Parcelable.Creator<ImageStickerLayerSettings> =
                object : Parcelable.Creator<ImageStickerLayerSettings> {
                    // Rebuilds the settings through the Parcel constructor.
                    override fun createFromParcel(source: Parcel) = ImageStickerLayerSettings(source)
                    override fun newArray(size: Int) = arrayOfNulls<ImageStickerLayerSettings>(size)
                }
    }

    @ImglyEvents
    object Event {
        const val CLASS = "ImageStickerLayerSettings"
        /**
         * Sprite events carry a SpriteLayer segment after the class prefix, matching what
         * getSpriteEventName produces.
         */
        const val START_TIME = "$CLASS.SpriteLayer.START_TIME"
        const val END_TIME = "$CLASS.SpriteLayer.END_TIME"
        const val POSITION = "$CLASS.SpriteLayer.POSITION"
        const val FLIP_HORIZONTAL = "$CLASS.SpriteLayer.FLIP_HORIZONTAL"
        const val FLIP_VERTICAL = "$CLASS.SpriteLayer.FLIP_VERTICAL"
        const val COLOR_FILTER = "$CLASS.SpriteLayer.COLOR_FILTER"
        /**
         * INK_COLOR and COLORIZE_COLOR share one string, and TINT_COLOR aliases SOLID_COLOR, so
         * listeners on either name receive the same event.
         */
        const val INK_COLOR = "$CLASS.SpriteLayer.COLORIZE_COLOR"
        const val SOLID_COLOR = "$CLASS.SpriteLayer.SOLID_COLOR"
        const val TINT_COLOR = SOLID_COLOR
        const val COLORIZE_COLOR = "$CLASS.SpriteLayer.COLORIZE_COLOR"
        const val PLACEMENT_INVALID = "$CLASS.SpriteLayer.PLACEMENT_INVALID"
        const val CONFIG = "$CLASS.CONFIG"
        const val EDIT_MODE = "$CLASS.EDIT_MODE"
        const val REMOVE_BACKGROUND = "$CLASS.REMOVE_BACKGROUND"
        const val BG_REMOVAL_SUPPORTED = "$CLASS.BG_REMOVAL_SUPPORTED"
        const val BG_REMOVAL_UNSUPPORTED = "$CLASS.BG_REMOVAL_UNSUPPORTED"
        const val STATE_REVERTED = "$CLASS.STATE_REVERTED"
    }

    override fun getSpriteEventName(event: String): String {
        // Given "SpriteLayer.POSITION", this returns the same string as Event.POSITION.
        return "${ImageStickerLayerSettings.Event.CLASS}.$event"
    }

    /**
     * Trigger an update of the loaded content
     */
    fun refreshContent() {
        // Dispatches CONFIG without changing any value, so listeners reload the current content.
        dispatchEvent(Event.CONFIG)
    }

    /**
     * The background removal feature toggle state.
     */
    var removeBackground: Boolean by ValueImp(
        false, Boolean::class.javaObjectType, RevertStrategy.PRIMITIVE, true, arrayOf(Event.REMOVE_BACKGROUND),
        null, null, null, null, null
    )

    /**
     * The background removal feature support state.
     */
    var backgroundRemovalState: StickerBackgroundRemovalSupport = StickerBackgroundRemovalSupport.UNKNOWN
        set(value) {
            // The field is stored before dispatching so listeners read the new value; UNKNOWN
            // dispatches nothing.
            field = value
            if (value == StickerBackgroundRemovalSupport.YES) {
                dispatchEvent(Event.BG_REMOVAL_SUPPORTED)
            } else if (value == StickerBackgroundRemovalSupport.NO) {
                dispatchEvent(Event.BG_REMOVAL_UNSUPPORTED)
            }
        }

    val tintMode: TintMode
        get() =
            when {
                // A solid colour takes priority, so a layer with both colours set reports SOLID.
                solidColor != Color.TRANSPARENT -> TintMode.SOLID
                colorizeColor != Color.TRANSPARENT -> TintMode.COLORIZED
                else -> TintMode.NONE
            }

    /**
     * The clamp applies only on read; the stored value stays unclamped, and relativeWidth and
     * relativeHeight use the raw value.
     */
    val stickerSize: Double
        get() = MathUtils.clamp(stickerSizeValue, MIN_STICKER_SCALING, MAX_STICKER_SCALING)

    override fun layerCanvasMode(): Int? = 4

    override fun setPosition(
            normalizedX: Double,
            normalizedY: Double,
            rotation: Float,
            stickerSize: Double
    ): ImageStickerLayerSettings {
        // The backing values are written directly, then POSITION and PLACEMENT_INVALID are each
        // dispatched once for the whole update; the size is stored unclamped.
        this.normalizedXValue = normalizedX
        this.normalizedYValue = normalizedY
        this.stickerSizeValue = stickerSize
        this.rotationValue = rotation
        hasInitialPosition = true
        dispatchEvent(Event.POSITION)
        dispatchEvent(Event.PLACEMENT_INVALID)
        return this
    }

    /**
     * For a multi-variant asset this yields the asset of the current variant, falling back to the
     * parent if none is returned; with no config set, the !! throws a NullPointerException.
     */
    open var stickerConfig: ImageStickerAsset
        get() = when (val config = stickerConfigValue) {
            is MultiImageStickerAsset -> config.getVariantAsset(variant) ?: stickerConfigValue!!
            else -> stickerConfigValue!!
        }
        set(rawValue) {
            // System.identityHashCode(null) returns 0, so every call uses the same sequencing key.
            val operationIndex = "Set_Sticker_Source${System.identityHashCode(null)}"

            object : ThreadUtils.SequencedThreadRunnable(operationIndex) {
                override fun run() {
                    stickerConfigChangeLock.withLock {
                        // Resolving to the parent may set variant as a side effect before the new
                        // config is stored.
                        val stickerConfig = unwrapChildToParent(rawValue)
                        val oldType = stickerConfigValue?.stickerSource?.imageFormat == ImageFileFormat.GIF
                        val newType = stickerConfig.stickerSource.imageFormat == ImageFileFormat.GIF

                        /**
                         * Restart this layer if the sticker switches between an animated gif and a
                         * non-gif source. The layer creation lock stays held until the new config is set.
                         */
                        val resetLayer = stickerConfigValue != null && oldType != newType
                        // When restarting, the layer is detached and creation is locked before
                        // reset, so no layer can be created from a half-updated config.
                        if (resetLayer) {
                            onDetached()
                            layerCreationLock.lock()
                            resetLayer()
                        }
                        stickerConfigValue = stickerConfig
                        variantCount = stickerConfig.variantCount
                        // Keeps the variant in range for the new asset: variant 4 with a new count
                        // of 3 becomes 1.
                        variant %= stickerConfig.variantCount

                        // The creation lock is released only after the new config and variant
                        // count are in place, then the layer is reattached.
                        if (resetLayer) {
                            layerCreationLock.unlock()
                            onAttached()
                        }
                        dispatchEvent(Event.CONFIG)
                    }
                }
            }.invoke()
        }

    /**
     * Turns a variant child into its multi-variant parent and selects the matching variant. If
     * there is no parentId, if the parent is not multi-variant, or if no variant id matches, the
     * input is returned unchanged; a match at index 2 sets variant to 2 and returns the parent.
     */
    private fun unwrapChildToParent(stickerConfig: ImageStickerAsset): ImageStickerAsset {
        val parentId = stickerConfig.parentId ?: return stickerConfig
        val parentResult: ImageStickerAsset? = settingsHandler[AssetConfig::class]
                .getAssetById(ImageStickerAsset::class.java, parentId)

        if (parentResult is MultiImageStickerAsset) {
            for (index in 0 until parentResult.variantCount) {
                if (parentResult.getVariantAsset(index).id == stickerConfig.id) {
                    variant = index
                    return parentResult
                }
            }
        }

        return stickerConfig
    }

    enum class TintMode(val id: String) {
        NONE("none"),
        SOLID("solid"),
        COLORIZED("colorized"),
    }

    /**
     * Reentrant, so code already holding it can assign stickerConfig without deadlocking.
     */
    val stickerConfigChangeLock = ReentrantLock()

    /**
     * Returns true when this sticker has variants
     */
    fun hasVariants(): Boolean {
        // Single-variant assets report a count of 1, so this is false for them.
        return variantCount > 1
    }

    /**
     * Switch to the next variant
     */
    fun nextVariant() {
        // Wraps around: with 3 variants, variant 2 advances to 0.
        variant = (variant + 1) % variantCount
        dispatchEvent(Event.CONFIG)
    }

    override fun createLayer(): LayerI {
        unwrapChildToParent(stickerConfig).let {
            // A resolved parent is assigned through the setter, which also updates the variant
            // count and dispatches CONFIG; otherwise only the cached count is refreshed.
            if (it != stickerConfig) {
                stickerConfig = it
            } else {
                variantCount = stickerConfigValue!!.variantCount
            }
        }
        when (product) {
            IMGLYProduct.VESDK -> {
                try {
                    // The animated layer is looked up by name; if the class is absent,
                    // ClassNotFoundException is swallowed and the static layer below is used,
                    // while other reflection errors propagate.
                    val animatedStickerGlLayer = Class.forName("ly.img.android.pesdk.backend.layer.AnimatedStickerGlLayer")
                    val constructor = animatedStickerGlLayer
                            .getConstructor(StateHandler::class.java, ImageStickerLayerSettings::class.java)
                    return constructor.newInstance(settingsHandler!!, this) as LayerI
                } catch (e: ClassNotFoundException) {
                    // animated stickers are not available, fall back to the static layer
                }
            }
            else -> {}
        }
        return StickerGlLayer(settingsHandler!!, this)
    }

    override fun getLayerToolId(): String = "imgly_tool_sticker_options"

    /**
     * Final so subclasses cannot bypass the STICKER feature check.
     */
    final override fun isAllowedWithLicensed(): Boolean = hasFeature(Feature.STICKER)

    override fun hasNonDefaults(): Boolean {
        // Always reports non-default state.
        return true
    }

    override fun isSingleton(): Boolean {
        // Several sticker layers may coexist.
        return false
    }

    override fun describeContents(): Int {
        // No file descriptors are written to the parcel, so the flags are 0.
        return 0
    }
}
