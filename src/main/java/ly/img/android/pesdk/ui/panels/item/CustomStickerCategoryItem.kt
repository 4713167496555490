package ly.img.android.pesdk.ui.panels.item

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.StringRes
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.ui.sticker.R
import ly.img.android.pesdk.ui.sticker.custom.CustomStickersFragment

/**
 * Items that are used in the [ly.img.android.pesdk.ui.widgets.StickerCategoryListView]
 * to categorize all stickers. Each item associated with a fragment that handles all the
 * stickers.
 *
 * @param id            The ID of the item and the [ImageStickerAsset.getCategoryId]
 *                      of the all assets, that fit to this category.
 * @param tileDrawable  The icon that is shown for the item.
 * @param fragmentClass The fragment class that holds the grid.
 */
open class CustomStickerCategoryItem : AbstractIdItem {

    /**
     * Returns the [CustomStickersFragment] for this category item.
     *
     * @return The fragment class for this category.
     */
    val fragmentClass: Class<out CustomStickersFragment>

    /**
     * Creates a new category with a title resource.
     *
     * @param id            The tag for the category.
     * @param fragmentClass The class of the fragment who handles all stickers of this category.
     */
    constructor(id: String, fragmentClass: Class<out CustomStickersFragment>, @StringRes title: Int, tileDrawable: ImageSource?) : super(id, title, tileDrawable) {
        this.fragmentClass = fragmentClass
    }

    /**
     * Creates a new category with a title.
     *
     * @param id            The tag for the category.
     * @param fragmentClass The class of the fragment who handles all stickers of this category.
     */
    constructor(id: String, fragmentClass: Class<out CustomStickersFragment>, name: String, tileDrawable: ImageSource?) : super(id, name, tileDrawable) {
        this.fragmentClass = fragmentClass
    }

    /**
     * Creates a new CustomStickerCategoryItem from a Parcel.
     *
     * @param parcel The Parcel to create the Item from.
     */
    constructor(parcel: Parcel) : super(parcel) {
        // Must read fields in the same order writeToParcel writes them: the superclass fields
        // first, then the fragment class.
        fragmentClass = parcel.readSerializable() as Class<out CustomStickersFragment>
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        // Written after the superclass data so the Parcel constructor can read it back last, after
        // super(parcel) has run.
        dest.writeSerializable(fragmentClass)
    }

    /**
     * Category items use the sticker category layout rather than whatever layout the base item
     * picks.
     */
    override fun getLayout(): Int = R.layout.imgly_list_item_sticker_category

    /**
     * It's allways true, because this item is a category, not a sticker.
     *
     * @return It is always true.
     */
    override fun isSelectable() = true

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<CustomStickerCategoryItem> = object : Parcelable.Creator<CustomStickerCategoryItem> {
            override fun newArray(size: Int): Array<CustomStickerCategoryItem?> = arrayOfNulls(size)
            // Rebuilds through the Parcel constructor, so the fragment class comes back along with
            // the superclass state.
            override fun createFromParcel(source: Parcel) = CustomStickerCategoryItem(source)
        }
    }
}
