/*
 * Describes a quick-option list entry that shows an icon, optionally a title, and an enabled
 * state, and that is toggled rather than selected. Every constructor funnels into one of the two
 * that call the OptionItem super constructor with either a name or a title resource. Those two
 * store the enabled flag and the layout resource to inflate. When a view is bound, the stored flag
 * is pushed onto its child views. Both fields are parcelled after the super state in a fixed order
 * that the parcel constructor reads back in the same order.
 */
package ly.img.android.pesdk.ui.panels.item

import android.os.Parcel
import android.os.Parcelable
import android.view.View

import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.ui.R
import ly.img.android.pesdk.ui.utils.ViewUtils

open class ToggleOption : OptionItem {

    protected var enabledFlag = true
    private val layoutRes: Int

    @JvmOverloads
    constructor(id: Int, drawable: Int, enabled: Boolean = true, layoutRes: Int = R.layout.imgly_list_item_quick_option) : this(id, "", ImageSource.create(drawable), enabled, layoutRes)

    @JvmOverloads
    constructor(id: Int, titleRes: Int, drawable: Int, enabled: Boolean = true, layoutRes: Int = R.layout.imgly_list_item_quick_option) : this(id, titleRes, ImageSource.create(drawable), enabled, layoutRes)

    @JvmOverloads
    constructor(id: Int, name: String, drawable: Int, enabled: Boolean = true, layoutRes: Int = R.layout.imgly_list_item_quick_option) : this(id, name, ImageSource.create(drawable), enabled, layoutRes)

    @JvmOverloads
    constructor(id: Int, name: String, imageSource: ImageSource, enabled: Boolean = true, layoutRes: Int = R.layout.imgly_list_item_quick_option) : super(id, name, imageSource) {
        this.enabledFlag = enabled
        this.layoutRes = layoutRes
    }

    @JvmOverloads
    constructor(id: Int, titleRes: Int, imageSource: ImageSource, enabled: Boolean = true, layoutRes: Int = R.layout.imgly_list_item_quick_option) : super(id, titleRes, imageSource) {
        this.enabledFlag = enabled
        this.layoutRes = layoutRes
    }

    /**
     * Only updates the flag; a view that is already bound shows the change at its next onBind.
     */
    fun setEnabled(enabled: Boolean) {
        enabledFlag = enabled
    }

    var isEnabled: Boolean
        get() = enabledFlag
        /**
         * Renamed for the JVM because the default setter name would clash with the setEnabled
         * function above.
         */
        @JvmName("setEnabledState") set(value) = setEnabled(value)

    override fun getLayout(): Int {
        return layoutRes
    }

    override fun onBind(item: View) {
        super.onBind(item)
        with(ViewUtils) {
            // Each child view is made non-focusable and takes the option's enabled state, so the
            // children all follow this one flag.
            item.eachChild { view ->
                view.isFocusable = false
                view.isEnabled = enabledFlag
            }
        }
    }

    override fun isSelectable(): Boolean {
        return false
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        super.writeToParcel(dest, flags)
        // The boolean is written as 1 or 0; the parcel constructor treats exactly 1 as true and
        // any other value as false.
        dest.writeInt(if (enabledFlag) 1 else 0)
        dest.writeInt(layoutRes)
    }

    override fun describeContents(): Int {
        return 0
    }

    protected constructor(parcel: Parcel) : super(parcel) {
        enabledFlag = parcel.readInt() == 1
        layoutRes = parcel.readInt()
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<ToggleOption> {
            override fun newArray(size: Int): Array<ToggleOption?> {
                return arrayOfNulls(size)
            }

            override fun createFromParcel(source: Parcel): ToggleOption {
                return ToggleOption(source)
            }
        }
    }
}
