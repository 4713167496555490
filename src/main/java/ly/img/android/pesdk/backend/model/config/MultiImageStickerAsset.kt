package ly.img.android.pesdk.backend.model.config

import android.os.Parcel
import android.os.Parcelable

/**
 * A MultiAsset ImageStickerAsset.
 *
 * This class is meant to combine multiple [ImageStickerAsset]s so they can be selected as a group.
 *
 * @see ImageStickerAsset
 */
class MultiImageStickerAsset : ImageStickerAsset, AbstractAsset.MultiAsset {

    /**
     * Never empty when built from a list, because the constructor takes the sticker source from
     * the first element and fails on an empty list.
     */
    private val stickerAssets: List<ImageStickerAsset>

    /**
     * Create a [MultiImageStickerAsset] from a list of other [ImageStickerAsset]s
     *
     * The asset will have the same [ImageSource] as the first [ImageStickerAsset] in the list.
     * If the [id] is not unique, this might lead to bugs. It is recommended to combine the id's
     * of all attached assets into one new id.
     *
     * @param id            The id of this sticker, please make sure this is unique.
     * @param stickerAssets The list of [ImageStickerAsset] this MultiAsset will export
     * @param mode          The option mode, see [OPTION_MODE]
     * @see ImageStickerAsset
     */
    @JvmOverloads
    constructor(id: String, stickerAssets: List<ImageStickerAsset>,
                mode: OPTION_MODE = OPTION_MODE.NO_OPTIONS) :
            super(id, stickerAssets.first().stickerSource, mode) {
        // The list is copied element by element, so later changes to the caller's list do not
        // alter the variants of this asset.
        this.stickerAssets = mutableListOf<ImageStickerAsset>().apply {
            stickerAssets.forEach {
                add(it.also { variant -> variant.parentId = id })
            }
        }
    }

    override val variantCount: Int get() = stickerAssets.size

    override fun getVariantAsset(index: Int): ImageStickerAsset = stickerAssets[index]

    /**
     * Equality compares only the sticker source, which comes from the first attached asset, so two
     * groups sharing a first sticker are equal even with different variants.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (null == other || MultiImageStickerAsset::class.java != other.javaClass) return false
        other as MultiImageStickerAsset
        return stickerSource == other.stickerSource
    }

    override fun hashCode(): Int {
        // The hash covers only the sticker source, which is what equals compares.
        return stickerSource.hashCode()
    }

    companion object {

        /**
         * Creates a copy of [stickerAsset] whose attached assets carry the given [metadata].
         */
        @JvmStatic
        fun createWithMetadata(stickerAsset: MultiImageStickerAsset,
                               metadata: Map<String, String>): MultiImageStickerAsset {
            return MultiImageStickerAsset(
                    stickerAsset.id,
                    stickerAsset.stickerAssets.map {
                        // Each attached asset is copied with the metadata; the id and option mode
                        // are kept from the original group.
                        ImageStickerAsset.createWithMetadata(it, metadata)
                    },
                    stickerAsset.optionMode ?: OPTION_MODE.NO_OPTIONS
            )
        }

        @JvmField
        val CREATOR = object : Parcelable.Creator<MultiImageStickerAsset> {
            override fun newArray(size: Int): Array<MultiImageStickerAsset?> = arrayOfNulls(size)
            override fun createFromParcel(source: Parcel): MultiImageStickerAsset {
                return MultiImageStickerAsset(source)
            }
        }
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        // The variants are written after the superclass fields, and the parcel constructor reads
        // them back in the same order.
        dest.writeList(stickerAssets)
    }

    protected constructor(parcelIn: Parcel) : super(parcelIn) {
        @Suppress("UNCHECKED_CAST")
        stickerAssets = parcelIn.readArrayList(ImageStickerAsset::class.java.classLoader) as ArrayList<ImageStickerAsset>
    }
}
