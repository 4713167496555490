package ly.img.android.pesdk.ui.panels.item

import android.os.Parcel
import android.os.Parcelable
import android.view.View
import androidx.annotation.CallSuper
import androidx.annotation.DrawableRes
import androidx.annotation.LayoutRes
import androidx.annotation.StringRes
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.ui.R

/**
 * ActivatableOption represents an [OptionItem] with a boolean state.
 */
open class ActivatableOption : ToggleOption {

  /**
   * Kept as a plain field so the owning list can flip it; the view only reflects it on the next
   * bind.
   */
  var activated = false

  /**
   * Main constructor.
   *
   * @param id the id.
   * @param name the resource id of the name/description.
   * @param drawable the drawable resource id used to create the [ImageSource]
   * @param activated whether to set the item initially as activated
   * @param layoutRes the id of the layout to be inflated for this item
   */
  @JvmOverloads
  constructor(id: Int, @StringRes name: Int, @DrawableRes drawable: Int, activated: Boolean = false, @LayoutRes layoutRes: Int = R.layout.imgly_list_item_activatable_option)
    : super(id, name, ImageSource.create(drawable), true, layoutRes) {
    // The superclass is always built with its toggle flag set to true; this only decides the
    // starting state.
    this.activated = activated
  }

  @Suppress("unused")
  @CallSuper
  override fun onBind(item: View) {
    super.onBind(item)
    // Copies the flag onto the view's activated state so the layout's state-based drawables follow
    // it.
    item.isActivated = this.activated
  }

  @Suppress("ProtectedInFinal")
  override fun writeToParcel(dest: Parcel, flags: Int) {
    super.writeToParcel(dest, flags)
    // Stored as an int, 1 for activated and 0 otherwise; the parcel constructor reads it back in
    // this same position after the superclass fields.
    dest.writeInt(if (activated) 1 else 0)
  }

  @Suppress("ProtectedInFinal")
  protected constructor(parcel: Parcel) : super(parcel) {
    // Only exactly 1 counts as activated, so any other stored value comes back as false.
    this.activated = parcel.readInt() == 1
  }

// companion object
  companion object {
    /** parcelable creator */
    @JvmField
    val CREATOR = object : Parcelable.Creator<ActivatableOption> {
      override fun createFromParcel(source: Parcel): ActivatableOption {
        return ActivatableOption(source)
      }

      override fun newArray(size: Int): Array<ActivatableOption?> {
        return arrayOfNulls(size)
      }
    }
  }
}
