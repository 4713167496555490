package ly.img.android.pesdk.ui.panels.item

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.StringRes
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.ui.R

/**
 * A simple [OptionItem] for brushes
 *
 * @param id the id
 * @param name the resource id of the name/description
 * @param source the [ImageSource] for the drawable by its drawable resource id
 */
open class BrushOption : OptionItem {

  override fun getLayout() = R.layout.imgly_list_item_option

  // The option with id 6 is not selectable
  override fun isSelectable() = id != 6

  /**
   * Constructor for the parcelable 'CREATOR'
   *
   * @param parcel the parcel to read the data from
   */
  constructor(parcel: Parcel) : super(parcel)

  /**
   * Main constructor, without name and thumbnail.
   *
   * @param id the id.
   */
  constructor(id: Int) : super(id)

  /**
   * Main constructor.
   *
   * @param id the id.
   * @param name the resource id of the name/description.
   */
  constructor(id: Int, @StringRes name: Int) : super(id, name)

  /**
   * Main constructor.
   *
   * @param id the id.
   * @param name the resource id of the name/description.
   * @param source the [ImageSource] for the drawable by its drawable resource id
   */
  constructor(id: Int, @StringRes name: Int, source: ImageSource?) : super(id, name, source)

  /**
   * Main constructor, using the given name for this option.
   *
   * @param id the id.
   * @param name the name/description.
   */
  constructor(id: Int, name: String?) : super(id, name)

  /**
   * Main constructor, using the given name for this option and a source for its thumbnail.
   *
   * @param id the id.
   * @param name the name/description.
   * @param source the [ImageSource] for the drawable by its drawable resource id
   */
  constructor(id: Int, name: String?, source: ImageSource?) : super(id, name, source)

  @Suppress("ProtectedInFinal")
  override fun writeToParcel(dest: Parcel, flags: Int) {
    // Adds no state, so the parcel holds only the superclass fields, matching the parcel
    // constructor.
    super.writeToParcel(dest, flags)
  }

  override fun describeContents() = 0
  /**
   * Brush thumbnails come from a fixed source unless a subclass says otherwise, as
   * BrushColorOption does.
   */
  override fun hasStaticThumbnail() = true


// companion object
  companion object {
    /** parcelable creator */
    @JvmField
    val CREATOR = object : Parcelable.Creator<BrushOption> {
      override fun createFromParcel(source: Parcel): BrushOption {
        return BrushOption(source)
      }

      override fun newArray(size: Int): Array<BrushOption?> {
        return arrayOfNulls(size)
      }
    }
  }
}
