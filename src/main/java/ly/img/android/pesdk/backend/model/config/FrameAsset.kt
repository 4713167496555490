/*
 * FrameAsset models a frame in one of three shapes: a static frame image with an optional mask and
 * a fixed crop aspect, a patch-based frameConfig scaled relative to the image, or no frame at all
 * when both are null. Each constructor fills exactly one shape, and the static ones reject
 * FREE_CROP. getAspect picks the aspect: null for aspect-fitting frames, the configured aspect, or
 * the frame image's own width/height ratio. That ratio comes through getImageLimit and
 * getFrameLimit, which cache rects. writeToParcel and the Parcel constructor must keep the same
 * field order, including both cached rects.
 */
package ly.img.android.pesdk.backend.model.config

import android.graphics.Rect
import android.os.Parcel
import android.os.Parcelable
import java.math.BigDecimal
import java.math.MathContext
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.frame.CustomPatchFrameAsset
import ly.img.android.pesdk.backend.model.ImageSize
import ly.img.android.pesdk.backend.model.chunk.RectRecycler
import ly.img.android.pesdk.utils.Is

open class FrameAsset : AbstractAsset {

    companion object {

        const val NONE_FRAME_ID = "imgly_frame_none"
        @JvmField
        val NONE_FRAME = FrameAsset(NONE_FRAME_ID, null, 1f)

        @JvmField
        val CREATOR = object : Parcelable.Creator<FrameAsset> {
            override fun newArray(size: Int): Array<FrameAsset?> = arrayOfNulls(size)
            override fun createFromParcel(source: Parcel) = FrameAsset(source)
        }

        @JvmField
        var FRAME_THRESHOLD = 0.001
    }

    constructor(id: String, frameId: Int, aspectConfig: CropAspectAsset?, groupId: Int) : this(id, ImageSource.create(frameId), aspectConfig, groupId)

    constructor(id: String, frameSource: ImageSource, aspectConfig: CropAspectAsset?, groupId: Int) : super(id) {
        this.frameSource = frameSource
        frameMaskSource = null
        imageLimit = null
        // A static image frame needs a defined aspect, so FREE_CROP throws. A null aspectConfig is
        // still accepted; isFreeCrop then reports true and getAspect falls back to the image
        // ratio.
        if (aspectConfig == CropAspectAsset.FREE_CROP) {
            throw IllegalArgumentException("FREE_CROP is not compatible with static frames.")
        }
        this.aspectConfig = aspectConfig
        // Static frames always use a fixed relative scale of 1.
        fixedRelativeScale = 1f
        scaleIsFixed = true
        hasMaskResource = false
        this.groupId = groupId
        frameSource.logErrorIfScaledResource()
    }

    @JvmOverloads
    private constructor(id: String, frameConfig: CustomPatchFrameAsset?, fixedRelativeScale: Float, scaleIsFixed: Boolean = false,
                        groupId: Int) : super(id) {
        frameSource = null
        frameMaskSource = null
        imageLimit = null
        aspectConfig = null
        this.frameConfig = frameConfig
        this.scaleIsFixed = scaleIsFixed
        this.fixedRelativeScale = fixedRelativeScale
        hasMaskResource = false
        this.groupId = groupId
    }

    @JvmOverloads
    constructor(id: String, frameConfig: CustomPatchFrameAsset?, fixedRelativeScale: Float, scaleIsFixed: Boolean = false)
            : this(id, frameConfig, fixedRelativeScale, scaleIsFixed, Integer.MIN_VALUE)

    /**
     * -1f with scaleIsFixed false marks a patch frame that has no fixed relative scale.
     */
    constructor(id: String, frameConfig: CustomPatchFrameAsset?) : this(id, frameConfig, -1f, false, Integer.MIN_VALUE)

    constructor(id: String, frameId: Int, frameMaskId: Int, aspectConfig: CropAspectAsset?, groupId: Int)
            : this(id, ImageSource.create(frameId), ImageSource.create(frameMaskId), aspectConfig, groupId)

    constructor(id: String, frameSource: ImageSource, frameMaskSource: ImageSource, aspectConfig: CropAspectAsset?, groupId: Int)
            : super(id) {
        this.frameSource = frameSource
        this.frameMaskSource = frameMaskSource
        imageLimit = null
        if (aspectConfig == CropAspectAsset.FREE_CROP) {
            throw IllegalArgumentException("FREE_CROP is not compatible with static frames.")
        }
        this.aspectConfig = aspectConfig
        fixedRelativeScale = 1f
        scaleIsFixed = true
        hasMaskResource = true
        this.groupId = groupId
        frameSource.logErrorIfScaledResource()
    }

    private val hasMaskResource: Boolean
    val frameSource: ImageSource?
    val frameMaskSource: ImageSource?
    private val aspectConfig: CropAspectAsset?
    private var imageLimit: Rect? = null
    val groupId: Int

    /**
     * Set only by the patch-frame constructor or the Parcel constructor; its presence makes the
     * frame aspect-fitting.
     */
    var frameConfig: CustomPatchFrameAsset? = null
        private set
    val fixedRelativeScale: Float
    private val scaleIsFixed: Boolean

    open fun hasMask() = hasMaskResource
    open val isNonFrame get() = frameSource == null && frameConfig == null

    // Lazily falls back to the frame limit.
    open fun getImageLimit(): Rect? {
        if (imageLimit == null) {
            imageLimit = getFrameLimit()
        }
        return imageLimit
    }

    open fun hasFixedRelativeScale() = scaleIsFixed
    open fun isAspectFittingFrame() = frameConfig != null || isNonFrame

    open fun getFrameAspect(): BigDecimal {
        // The !! holds because getFrameLimit never returns null. Example: a 1200x800 frame image
        // gives 1200/800 = 1.5, computed to DECIMAL32 precision.
        val imageLimit = getImageLimit()!!
        return BigDecimal(imageLimit.width()).divide(BigDecimal(imageLimit.height()), MathContext.DECIMAL32)
    }

    open fun getFrameLimit(): Rect {
        // Computed once from the frame image size and reused; without a frameSource the rect is
        // 0x0.
        if (frameLimits == null) {
            val size = frameSource?.size ?: ImageSize.ZERO
            frameLimits = RectRecycler.obtain(0, 0, size.width, size.height)
        }
        return frameLimits as Rect
    }

    private var frameLimits: Rect? = null

    open fun hasEqualAspect(aspectAsset: CropAspectAsset?): Boolean {
        // The identity check also covers the case where both are null.
        if (aspectConfig === aspectAsset) {
            return true
        }
        // Aspects differing by at most FRAME_THRESHOLD count as equal.
        return aspectAsset != null && Is.value(aspectAsset.aspect.subtract(getAspect() ?: aspectAsset.aspect).abs()).lessOrEqual(BigDecimal(FRAME_THRESHOLD))
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other == null || javaClass != other.javaClass) {
            return false
        }
        val that = other as FrameAsset
        // id and aspectConfig are left out of equality, and the nullable fields are compared
        // null-safely. hashCode uses only groupId, which stays consistent because equal frames
        // share a groupId.
        return groupId == that.groupId
                && (frameSource != null && frameSource == that.frameSource || frameSource == null && that.frameSource == null)
                && (frameMaskSource != null && frameMaskSource == that.frameMaskSource || frameMaskSource == null && that.frameMaskSource == null)
                && fixedRelativeScale == that.fixedRelativeScale
                && (frameConfig != null && frameConfig == that.frameConfig || frameConfig == null && that.frameConfig == null)
    }

    override fun hashCode() = groupId

    open fun isFreeCrop(): Boolean {
        return aspectConfig == null || aspectConfig.isFreeCrop
    }

    // Return the ratio for this frame. Returns null for aspect fitting frames.
    open fun getAspect(): BigDecimal? {
        return when {
            // The order matters: aspect-fitting frames return null before aspectConfig is
            // consulted. The final branch runs only when frameSource is non-null, such as a static
            // frame with a null or free-crop aspectConfig.
            isAspectFittingFrame() -> null
            aspectConfig != null && !aspectConfig.isFreeCrop -> aspectConfig.aspect
            else -> getFrameAspect()
        }
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        // Fields are written in the exact order the Parcel constructor reads them; booleans go as
        // a byte and an int.
        dest.writeByte(if (hasMaskResource) 1.toByte() else 0)
        dest.writeParcelable(frameSource, flags)
        dest.writeParcelable(frameMaskSource, flags)
        dest.writeParcelable(aspectConfig, flags)
        // Both cached rects are written even when null, so a restored object keeps or recomputes
        // them lazily.
        dest.writeParcelable(imageLimit, flags)
        dest.writeInt(groupId)
        dest.writeParcelable(frameConfig, flags)
        dest.writeFloat(fixedRelativeScale)
        dest.writeInt(if (this.scaleIsFixed) 1 else 0)
        dest.writeParcelable(frameLimits, flags)
    }

    protected constructor(`in`: Parcel) : super(`in`) {
        hasMaskResource = `in`.readByte().toInt() != 0
        frameSource = `in`.readParcelable(ImageSource::class.java.classLoader)
        frameMaskSource = `in`.readParcelable(ImageSource::class.java.classLoader)
        aspectConfig = `in`.readParcelable(CropAspectAsset::class.java.classLoader)
        imageLimit = `in`.readParcelable(Rect::class.java.classLoader)
        groupId = `in`.readInt()
        frameConfig = `in`.readParcelable(CustomPatchFrameAsset::class.java.classLoader)
        fixedRelativeScale = `in`.readFloat()
        this.scaleIsFixed = `in`.readInt() != 0
        frameLimits = `in`.readParcelable(Rect::class.java.classLoader)
    }

    override fun describeContents() = 0

    override fun getConfigType() = FrameAsset::class.java
}
