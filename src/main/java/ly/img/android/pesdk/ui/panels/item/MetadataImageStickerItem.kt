package ly.img.android.pesdk.ui.panels.item

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.StringRes
import androidx.fragment.app.DialogFragment
import ly.img.android.pesdk.backend.decoder.ImageSource

/**
 * [ImageStickerItem]s that define a Fragment Metadata.
 *
 * @param id            The ImageStickerAsset ID You want to reference.
 * @param tileDrawable  The icon that is shown on the [ly.img.android.pesdk
 * .ui.widgets.StickerListView].
 * @param fragmentClass The dialog fragment class of this item.
 */
open class MetadataImageStickerItem : ImageStickerItem {
    /**
     * The dialog fragment class of this item.
     */
    val fragmentClass: Class<out DialogFragment>

    /**
     * Creates a MetadataImageStickerItem with a title resource.
     *
     * @param id            The ImageStickerAsset ID You want to reference.
     * @param tileDrawable  The icon that is shown on the [ly.img.android.pesdk
     * .ui.widgets.StickerListView].
     * @param fragmentClass The dialog fragment class of this item.
     */
    constructor(id: String, fragmentClass: Class<out DialogFragment>, @StringRes title: Int, tileDrawable: ImageSource?) : super(id, title, tileDrawable) {
        this.fragmentClass = fragmentClass
    }

    /**
     * Creates a MetadataImageStickerItem with a name.
     *
     * @param id            The ImageStickerAsset ID You want to reference.
     * @param tileDrawable  The icon that is shown on the [ly.img.android.pesdk
     * .ui.widgets.StickerListView].
     * @param fragmentClass The dialog fragment class of this item.
     */
    constructor(id: String, fragmentClass: Class<out DialogFragment>, name: String, tileDrawable: ImageSource?) : super(id, name, tileDrawable) {
        this.fragmentClass = fragmentClass
    }

    /**
     * Creates a new [MetadataImageStickerItem] from a Parcel.
     *
     * @param parcel The Parcel to create the [MetadataImageStickerItem] from.
     */
    constructor(parcel: Parcel) : super(parcel) {
        // Reads the fragment class after super(parcel), mirroring writeToParcel, which writes it
        // after the superclass data.
        fragmentClass = parcel.readSerializable() as Class<out DialogFragment>
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        // The order must match the Parcel constructor: superclass data first, then the serialized
        // fragment class.
        dest.writeSerializable(fragmentClass)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<MetadataImageStickerItem> = object : Parcelable.Creator<MetadataImageStickerItem> {
            override fun newArray(size: Int): Array<MetadataImageStickerItem?> = arrayOfNulls(size)
            // Rebuilds through the Parcel constructor so that fragmentClass is restored.
            override fun createFromParcel(source: Parcel) = MetadataImageStickerItem(source)
        }
    }
}
