package ly.img.android.pesdk.ui.panels.item

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.StringRes
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.ui.R

/**
 * AdjustOption represents an [OptionItem] with a range.
 */
open class AdjustOption : OptionItem {

  override fun getLayout() = R.layout.imgly_list_item_option

  /** The min value of the item */
  var min: Float = DEFAULT_MIN

  /** The max value of the item */
  var max: Float = DEFAULT_MAX

  /**
   * Main constructor.
   *
   * @param id the id.
   * @param name the resource id of the name/description.
   * @param source the [ImageSource] for the drawable by its drawable resource id
   */
  @JvmOverloads
  constructor(id: Int, @StringRes name: Int, source: ImageSource?, min: Float = DEFAULT_MIN, max: Float = DEFAULT_MAX) : super(id, name, source) {
    // Nothing here checks that min is below max; both defaults give the range -1 to 1.
    this.min = min
    this.max = max
  }

  /**
   * Main constructor.
   *
   * @param id the id.
   * @param name the raw name/description.
   * @param source the [ImageSource] for the drawable by its drawable resource id
   */
  @JvmOverloads
  constructor(id: Int, name: String?, source: ImageSource?, min: Float = DEFAULT_MIN, max: Float = DEFAULT_MAX) : super(id, name, source) {
    this.min = min
    this.max = max
  }

  override fun writeToParcel(parcel: Parcel, flags: Int) {
    super.writeToParcel(parcel, flags)
    // Written after the superclass fields, min before max; the parcel constructor must read them
    // in this same order.
    parcel.writeFloat(min)
    parcel.writeFloat(max)
  }

  protected constructor(parcel: Parcel) : super(parcel) {
    min = parcel.readFloat()
    max = parcel.readFloat()
  }

  /**
   * Adjust options can always be selected, unlike brush option 6.
   */
  override fun isSelectable() = true
  override fun describeContents() = 0

// companion object
  companion object {

    /** The default min value */
    const val DEFAULT_MIN: Float = -1f

    /** The default max value */
    const val DEFAULT_MAX: Float = 1f

    /** parcelable creator */
    @JvmField
    val CREATOR = object : Parcelable.Creator<AdjustOption> {
      override fun createFromParcel(source: Parcel): AdjustOption {
        return AdjustOption(source)
      }

      override fun newArray(size: Int): Array<AdjustOption?> {
        return arrayOfNulls(size)
      }
    }
  }
}
