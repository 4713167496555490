package ly.img.android.pesdk.ui.panels.item

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.IdRes
import androidx.annotation.StringRes
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.ui.R

/**
 * An [OptionItem] that is shown with the quick option list item layout.
 */
open class QuickOptionItem : OptionItem {
    /**
     * Creates a new QuickOptionItem and assign the icon to the item.
     *
     * @param id    The id of the Option.
     * @param title The title resource id.
     * @param icon  The icon of the option.
     */
    constructor(@IdRes id: Int, @StringRes title: Int, icon: ImageSource) : super(id, title, icon)

    /**
     * The constructor to initialize this component from a Parcel. This is for
     * component to component data transfer and saving the instance state.
     *
     * @param parcel The Parcel to init the instance with.
     */
    protected constructor(parcel: Parcel) : super(parcel)

    /**
     * Return the layout resource id of this item.
     *
     * @return The layout resource [ly.img.android.pesdk.ui.R.layout.imgly_list_item_quick_option]
     */
    override fun getLayout() = R.layout.imgly_list_item_quick_option

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<QuickOptionItem> = object : Parcelable.Creator<QuickOptionItem> {
            override fun createFromParcel(source: Parcel): QuickOptionItem {
                // Without this creator, unparcelling would produce the superclass type and the
                // quick option layout would be lost.
                return QuickOptionItem(source)
            }

            override fun newArray(size: Int): Array<QuickOptionItem?> {
                return arrayOfNulls(size)
            }
        }
    }
}
