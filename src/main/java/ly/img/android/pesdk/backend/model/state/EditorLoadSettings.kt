package ly.img.android.pesdk.backend.model.state

import android.graphics.Bitmap
import android.graphics.Rect
import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import kotlin.math.roundToInt
import ly.img.android.PESDK
import ly.img.android.R
import ly.img.android.pesdk.backend.decoder.ImageFileFormat
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings
import ly.img.android.pesdk.utils.BitmapFactoryUtils

/**
 * The EditorLoadSettings give access to the source image of the editor
 * (source image uri, source image width, source image height, file format).
 * The values are read from the [LoadSettings] and the [LoadState].
 */
open class EditorLoadSettings : ImglySettings {

    constructor() : super()

    protected constructor(parcel: Parcel) : super(parcel)

    @Throws(CloneNotSupportedException::class)
    public override fun clone(): Any {
        return super.clone()
    }

    /**
     * Both values are resolved through the state handler on access, so this object holds no source
     * data of its own and every getter reflects the current load state.
     */
    private val settings: LoadSettings by stateHandlerResolve<LoadSettings>()
    private val state: LoadState by stateHandlerResolve<LoadState>()

    /**
     * The uri of the current source image.<br></br>
     * Note: This uri defines which image will be loaded as source.
     * <br></br>
     * Not be confused with the uri that is used for saving the image to it.
     * To get this uri, use [EditorSaveState.outputUri] of the [EditorSaveState].
     */
    var imageSource: Uri?
        get() = settings.source
        set(imagePath) {
            // Writes straight into the LoadSettings, so setting a new source here is the same as
            // setting it there.
            settings.source = imagePath
        }

    /**
     * reads the [ImageFileFormat] of the source image.
     *
     * @return the file format, ImageFileFormat.UNSUPPORTED if there is no loaded image source
     */
    val imageFileFormat: ImageFileFormat
        get() = state.imageSource?.imageFormat ?: ImageFileFormat.UNSUPPORTED

    /**
     * Gets the current rotation value of the source image.
     *
     * @return the rotation of the source
     */
    val sourceAngle: Int
        get() = state.sourceSize.rotation

    /**
     * Returns the current aspect of the source image.
     *
     * @return the current aspect
     */
    val imageAspect: Double
        get() = state.sourceSize.aspect.toDouble()

    /**
     * Gets the raw width of the current loaded source image.
     *
     *
     * It can be that the image is rotated.
     * To get a rotation free display size see
     * [.getSourceWidth]
     *
     * @return the image source width
     * @see .getSourceWidth
     */
    val realImageSourceWidth: Int
        get() = state.sourceSize.realWidth

    /**
     * Gets the raw height of the current loaded source image.
     *
     *
     * It can be that the image is rotated.
     * To get a rotation free display size see
     * [.getSourceHeight]
     *
     * @return the image source height
     * @see .getSourceHeight
     */
    val realImageSourceHeight: Int
        get() = state.sourceSize.realHeight

    /**
     * Checks if the source could not be loaded.
     *
     * @return true if the source type is broken.
     */
    val isSourceBroken: Boolean
        get() = state.sourceType === LoadState.SourceType.BROKEN

    /**
     * Gets the height of the current loaded source image.
     *
     * @return the source image height
     * @see .getRealImageSourceHeight
     */
    val sourceHeight: Int
        get() = state.sourceSize.height

    /**
     * Gets the width of the current loaded source image.
     *
     * @return the source image width
     * @see .getRealImageSourceWidth
     */
    val sourceWidth: Int
        get() = state.sourceSize.width

    /**
     * Creates a small preview bitmap of the source image,
     * using the default preview photo as fallback.
     *
     * @return the preview bitmap
     */
    open fun getPreviewImage(): Bitmap {
        return getPreviewImage(DEFAULT_IMAGE_SOURCE)
    }

    /**
     * Creates a small preview bitmap of the source image.
     *
     * @param fallback to use if the source image can not be loaded
     * @return the preview bitmap, or an empty bitmap if neither image can be loaded
     */
    open fun getPreviewImage(fallback: ImageSource): Bitmap {
        // The square edge is 64 density-independent pixels converted to device pixels, so on a
        // 3.0-density screen it is 192; both the state source and the fallback are requested at
        // that size.
        val squareSize = (64 * PESDK.getAppResource().displayMetrics.density).roundToInt()
        val stateSource = state.imageSource
        // Tries the loaded source first, then the fallback; if both return null, a mutable
        // ARGB_8888 copy of the shared empty bitmap is returned so callers can draw into it
        // without touching the shared instance.
        return stateSource?.getBitmap(squareSize, squareSize, false)
            ?: fallback.getBitmap(squareSize, squareSize, false)
            ?: BitmapFactoryUtils.NOTHING_BITMAP.copy(Bitmap.Config.ARGB_8888, true)
    }

    /**
     * Sets a new source image uri.
     *
     * @param imagePath the Uri of the image source
     * @return this settings object, so calls can be chained
     */
    open fun setImageSource_2(imagePath: Uri): EditorLoadSettings {
        return setSource(imagePath)
    }

    /**
     * Sets the source uri of the [LoadSettings].
     *
     * @param source of the source image
     * @return the settings object
     */
    private fun setSource(source: Uri?): EditorLoadSettings {
        settings.source = source
        return this
    }

    /**
     * Checks if the given rect is smaller than 2px in one dimension or lies outside of the raw image bounds.
     * A broken source always returns false.
     *
     * @param chunkRect means the bounds of a texture tile relative to the source image.
     * @return isRectOutsideTheRawImage
     */
    open fun isRectOutsideTheRawImage(chunkRect: Rect): Boolean {
        // A broken source has no usable bounds, so no tile is treated as outside and none is
        // skipped on that basis.
        if (isSourceBroken) return false

        // Tiles narrower or shorter than 2px count as outside, as do tiles that end at or before 0
        // or start at or beyond the raw, unrotated width or height; a 10x10 tile at left 4000 on a
        // 4000px wide image is outside.
        return chunkRect.width() < 2 || chunkRect.height() < 2
                || chunkRect.right <= 0 || chunkRect.bottom <= 0
                || chunkRect.left >= realImageSourceWidth || chunkRect.top >= realImageSourceHeight
    }

    /**
     * Checks if the source has a size.
     *
     * @return `true` if the source size is not zero, `false` otherwise
     */
    open fun hasSize(): Boolean {
        return !state.sourceSize.isZero
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Always false, so this object never counts as a changed setting.
     */
    override fun hasNonDefaults(): Boolean {
        return false
    }

    object Event {
        const val SOURCE_IMAGE = "LoadSettings.SOURCE"
        const val SOURCE_IMAGE_INFO = "LoadState.SOURCE_INFO"
        const val IMAGE_IS_BROKEN = "LoadState.SOURCE_IS_BROKEN"
    }

    companion object {
        @JvmField
        var PREVIEW_RESOLUTION_IN_DPI = 64
        /**
         * Created once per process and shared by every call to the no-argument preview.
         */
        private val DEFAULT_IMAGE_SOURCE = ImageSource.create(R.drawable.imgly_filter_preview_photo)

        @JvmField
        val CREATOR: Parcelable.Creator<EditorLoadSettings> =
            object : Parcelable.Creator<EditorLoadSettings> {
                override fun createFromParcel(source: Parcel): EditorLoadSettings {
                    return EditorLoadSettings(source)
                }

                override fun newArray(size: Int): Array<EditorLoadSettings?> {
                    return arrayOfNulls<EditorLoadSettings>(size)
                }
            }
    }
}
