/*
 * ImageStickerAsset describes a sticker as an ImageSource plus a nullable option mode. The factory
 * methods create temporary stickers with random "imgly_upload_" ids and
 * PERSONAL_STICKER_OPTION_MODE. createWithMetadata rebuilds a sticker with extra metadata and
 * hands multi-image stickers to their own subclass. Variants are derived from the source's variant
 * count. Equality depends on source and mode, and parceling stores the source followed by the mode
 * ordinal.
 */
package ly.img.android.pesdk.backend.model.config

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import java.io.IOException
import java.util.UUID
import ly.img.android.pesdk.backend.decoder.ImageSource

open class ImageStickerAsset : AbstractAsset {

    enum class OPTION_MODE {
        NO_OPTIONS, SOLID_STICKER, COLORIZED_STICKER, ADJUSTMENT_OPTIONS;

        companion object {
            /**
             * Mutable aliases that point at SOLID_STICKER and COLORIZED_STICKER by default.
             */
            @JvmField
            var TINT_STICKER = SOLID_STICKER

            @JvmField
            var INK_STICKER = COLORIZED_STICKER
        }
    }

    companion object {

        @JvmField
        val CREATOR = object : Parcelable.Creator<ImageStickerAsset> {
            override fun newArray(size: Int): Array<ImageStickerAsset?> = arrayOfNulls(size)
            override fun createFromParcel(source: Parcel) = ImageStickerAsset(source)
        }

        @JvmStatic
        fun createTemporaryStickerAsset(imageSource: ImageSource) =
                ImageStickerAsset("imgly_upload_" + UUID.randomUUID(), imageSource, PERSONAL_STICKER_OPTION_MODE).also {
                    it.flagAsTemporary()
                }

        @JvmStatic
        fun createTemporaryStickerAsset(uri: Uri?) =
                ImageStickerAsset(
                        "imgly_upload_" + UUID.randomUUID(),
                        ImageSource.create(uri).also { it.fixExifRotation() },
                        PERSONAL_STICKER_OPTION_MODE).also {
                    it.flagAsTemporary()
                }

        @JvmStatic
        @Throws(IOException::class)
        fun createTemporaryStickerAsset(id: String?, base64: String?) =
                ImageStickerAsset(id, ImageSource.createFromBase64String(base64), PERSONAL_STICKER_OPTION_MODE).also {
                    it.flagAsTemporary()
                }

        @JvmStatic
        fun createWithMetadata(stickerAsset: ImageStickerAsset, metadata: Map<String, String>): ImageStickerAsset {
            return when {
                // The subclass is checked first, so a multi-image sticker is not flattened into a
                // single-source asset.
                stickerAsset is MultiImageStickerAsset ->
                    MultiImageStickerAsset.createWithMetadata(stickerAsset, metadata)
                else -> ImageStickerAsset(stickerAsset.id,
                        ImageSource.create(stickerAsset.stickerSource, metadata),
                        stickerAsset.optionMode)
            }
        }

        @JvmField
        var PERSONAL_STICKER_OPTION_MODE = OPTION_MODE.NO_OPTIONS
    }

    /**
     * A null id throws NullPointerException through the !! before any field is set.
     */
    constructor(id: String?, stickerSource: ImageSource, optionMode: OPTION_MODE?) : super(id!!) {
        this.stickerSource = stickerSource
        this.optionMode = optionMode
    }

    constructor(id: String?, stickerSource: ImageSource) : this(id, stickerSource, OPTION_MODE.NO_OPTIONS)

    constructor(id: String?, stickerResId: Int, optionMode: OPTION_MODE?) : super(id!!) {
        this.stickerSource = ImageSource.create(stickerResId)
        this.optionMode = optionMode
    }

    constructor(id: String?, stickerResId: Int) : this(id, stickerResId, OPTION_MODE.NO_OPTIONS)

    val stickerSource: ImageSource

    val optionMode: OPTION_MODE?

    open fun hasVariants() = variantCount > 1
    open val variantCount get() = stickerSource.variantCount

    /**
     * The variant keeps this sticker's id and option mode; only the source changes.
     */
    open fun getVariantAsset(index: Int) = ImageStickerAsset(id, stickerSource.getVariant(index), optionMode)

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false
        other as ImageStickerAsset
        // The id is ignored, so two stickers with different ids but the same source and mode are
        // equal, and hashCode agrees.
        return (if (stickerSource != null) stickerSource == other.stickerSource
        else other.stickerSource == null) && optionMode == other.optionMode
    }

    override fun hashCode(): Int {
        var result = stickerSource?.hashCode() ?: 0
        result = 31 * result + (optionMode?.hashCode() ?: 0)
        return result
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        dest.writeParcelable(stickerSource, flags)
        // A null mode is written as -1. Other modes are stored by ordinal, so reordering
        // OPTION_MODE changes how existing parcels decode.
        dest.writeInt(optionMode?.ordinal ?: -1)
    }

    protected constructor(`in`: Parcel) : super(`in`) {
        stickerSource = `in`.readParcelable(ImageSource::class.java.classLoader)!!
        val tmpOptionMode = `in`.readInt()
        // -1 maps back to null, and any other value indexes OPTION_MODE.values().
        optionMode = if (tmpOptionMode == -1) null else OPTION_MODE.values()[tmpOptionMode]
    }

    override fun describeContents() = 0

    override fun getConfigType() = ImageStickerAsset::class.java
}
