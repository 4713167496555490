package ly.img.android.pesdk.ui.panels.item

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.IdRes
import androidx.annotation.StringRes

/**
 * [ToggleOption] used for history actions.
 *
 * @see ToggleOption
 */
open class HistoryOption : ToggleOption {
  /**
   * Creates a new HistoryOption.
   *
   * @param id        The id of the Option.
   * @param title     The title resource id.
   * @param isEnabled It specifies if the option should be enable by default.
   */
  constructor(@IdRes id: Int, @StringRes title: Int, isEnabled: Boolean) : super(id, title, isEnabled) {
    // The toggle state is set again after the super call, so the enabled flag holds even if the
    // superclass constructor handles it some other way.
    this.setEnabled(isEnabled)
  }

  override fun describeContents(): Int {
    return 0
  }

  /**
   * The constructor to initialize this component from a Parcel. This is for
   * component to component data transfer and saving the instance state.
   *
   * @param parcel The Parcel to init the instance with.
   */
  protected constructor(parcel: Parcel) : super(parcel)

  companion object {
    @JvmField
    val CREATOR: Parcelable.Creator<HistoryOption> = object : Parcelable.Creator<HistoryOption> {
      // Uses the protected Parcel constructor, which reads only what ToggleOption wrote, because
      // this class adds no fields of its own.
      override fun createFromParcel(source: Parcel): HistoryOption {
        return HistoryOption(source)
      }

      override fun newArray(size: Int): Array<HistoryOption?> {
        return arrayOfNulls(size)
      }
    }
  }
}
