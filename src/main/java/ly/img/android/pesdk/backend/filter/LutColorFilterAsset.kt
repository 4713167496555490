/*
 * Describes a color lookup table filter whose image comes from an ImageSource and is split into
 * verticalTileCount by horizontalTileCount tiles inside a square texture. A given texture size
 * must be a power of two. Otherwise the size stays -1 and is taken lazily from the image width,
 * except on the UI thread, where the getter returns -1 without loading the image. getLutBitmap
 * loads the bitmap, fills in a missing size and logs when tile counts or image dimensions disagree
 * with the configuration. Parceling writes the tile counts, the size and the image source in a
 * fixed order that the Parcel constructor reads back in the same order.
 */
package ly.img.android.pesdk.backend.filter

import android.graphics.Bitmap
import android.os.Parcel
import android.os.Parcelable
import android.util.Log

import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.config.AbstractAsset
import ly.img.android.pesdk.utils.ThreadUtils

open class LutColorFilterAsset : FilterAsset, FilterAsset.FilterConfigIntensity {

    val verticalTileCount: Int
    val horizontalTileCount: Int

    /**
     * The width and the height of the texture
     * the lut file has to be quadratic
     */
    var textureSize = -1
        get() {
            // Resolving the size reads the image source, so on the UI thread -1 is returned and
            // the field stays unresolved for a later call off that thread.
            if (field == -1) {
                if (ThreadUtils.thisIsUiThread()) return field
                field = lutImageSource.size.width
            }
            return field
        }
        private set
    private val lutImageSource: ImageSource

    override val neutralStartPoint: Float
        get() = NEUTRAL_START_POINT
    override val defaultIntensityValue: Float
        get() = DEFAULT_INTENSITY_VALUE

    constructor(id: String?, lutImageSource: ImageSource, verticalTileCount: Int, horizontalTileCount: Int) : super(id!!) {
        this.lutImageSource = lutImageSource
        this.verticalTileCount = verticalTileCount
        this.horizontalTileCount = horizontalTileCount
        // -1 marks the size as unknown until it is read from the image.
        this.textureSize = -1
    }

    constructor(id: String?, lutImageSource: ImageSource, verticalTileCount: Int, horizontalTileCount: Int, textureSize: Int) : super(id!!) {
        this.lutImageSource = lutImageSource
        this.verticalTileCount = verticalTileCount
        this.horizontalTileCount = horizontalTileCount
        this.textureSize = textureSize

        // n and n-1 clears the lowest set bit, so the result is zero only for powers of two: 256
        // and 255 gives 0, while 384 and 383 gives 256. Passing -1 here throws, so an unknown size
        // needs the other constructor.
        if (textureSize and textureSize - 1 != 0) {
            // textureSize must be a power of two
            throw RuntimeException("TextureSize must be pow of 2!: 64, 128, 256, 512, 1024, 2048, 4096")
        }
        // Only logs: more than 256 tiles, or a tile count above a quarter of the size (shr 2), is
        // accepted; for example, 17 tiles per row on a 64 texture exceeds 16.
        if (verticalTileCount * horizontalTileCount > 256 || verticalTileCount > textureSize shr 2 || horizontalTileCount > textureSize shr 2) {
            Log.i("Lut", "Warning: ColorLut configuration seems to be wrong")
        }
    }

    protected constructor(out: Parcel) : super(out) {
        this.verticalTileCount = out.readInt()
        this.horizontalTileCount = out.readInt()
        this.textureSize = out.readInt()
        // Reads in the order writeToParcel writes; a null image source in the parcel makes the !!
        // throw.
        this.lutImageSource = out.readParcelable<ImageSource>(ImageSource::class.java.classLoader)!!
    }

    val colorLut: Bitmap
        get() {
            // Returns the bitmap without the size resolution and checks that getLutBitmap
            // performs.
            return lutImageSource.bitmap!!
        }

    fun getLutBitmap() : Bitmap{
        val bitmap = lutImageSource.bitmap!!

        if (textureSize == -1) {
            // Fills in the size from the loaded bitmap, for example when the getter returned -1 on
            // the UI thread.
            textureSize = bitmap.width
        }

        if (verticalTileCount * horizontalTileCount > 256 || verticalTileCount > textureSize / 4 || horizontalTileCount > textureSize / 4) {
            Log.i("Lut", "Warning: ColorLut configuration seems to be wrong")
        }

        // Logs an error for a non-square image or a width other than the configured size, but
        // still returns the bitmap.
        if (textureSize != bitmap.width || textureSize != bitmap.height) {
            Log.e("Lut", "Error: ColorLut bitmap image size do not match \"textureSize\" configuration. The result will be wrong or in bad quality!")
        }

        return bitmap
    }

    /**
     * Compares only the two tile counts and the image source; parent fields and textureSize do not
     * affect equality, and hashCode uses the same three values.
     */
    override fun equals(other: Any?): Boolean = when (this === other) {
        true -> true
        else -> when (other != null && javaClass == other.javaClass) {
            true -> when(verticalTileCount == (other as LutColorFilterAsset).verticalTileCount) {
                true -> when(horizontalTileCount == other.horizontalTileCount) {
                    true -> when(lutImageSource == other.lutImageSource) {
                        true -> true
                        else -> false
                    }
                    else -> false
                }
                else -> false
            }
            else -> false
        }
    }

    override fun hashCode(): Int = ((verticalTileCount * 31 + horizontalTileCount)) * 31 + lutImageSource.hashCode()

    override fun writeToParcel(out: Parcel, flags: Int) {
        super.writeToParcel(out, flags)
        out.writeInt(verticalTileCount)
        out.writeInt(horizontalTileCount)
        out.writeInt(textureSize)
        out.writeParcelable(lutImageSource, flags)
    }

    override fun getConfigType(): Class<out AbstractAsset> = FilterAsset::class.java

    override fun describeContents(): Int = 0

    companion object {
        private val NEUTRAL_START_POINT = 0F
        private val DEFAULT_INTENSITY_VALUE = 1F

        @JvmField

        val CREATOR: Parcelable.Creator<LutColorFilterAsset> = object : Parcelable.Creator<LutColorFilterAsset> {
            override fun newArray(size: Int) = arrayOfNulls<LutColorFilterAsset>(size)

            override fun createFromParcel(source: Parcel) = LutColorFilterAsset(source)
        }
    }
}
