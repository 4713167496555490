package ly.img.android.pesdk.ui.panels.item

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.StringRes
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.ui.audio_composition.R
import ly.img.android.pesdk.ui.custom.CustomAudioFragment

/**
 * Item represents a category in the Asset Panel
 *
 * @param id the id
 * @param name the resource id of the name/description
 * @param source the [ImageSource] for the drawable by its drawable resource id
 */
open class CustomAudioTrackCategoryItem : AbstractIdItem {

  /** The fragment class which will be created if this category is selected */
  val fragmentClass: Class<out CustomAudioFragment>

  /**
   * Main constructor.
   *
   * @param id the id.
   * @param name the resource id of the name/description.
   * @param source the [ImageSource] for the drawable by its drawable resource id
   * @param fragmentClass The fragment class which will be created if this audio track custom category will be selected
   */
  @JvmOverloads
  constructor(id: String, fragmentClass: Class<out CustomAudioFragment>, @StringRes name: Int, source: ImageSource? = ImageSource.create(R.drawable.imgly_icon_audio_category)) : super(id, name, source) {
    // Only the class is stored; the fragment is created from it when the category is selected.
    this.fragmentClass = fragmentClass
  }

  /**
   * Main constructor.
   *
   * @param id the id.
   * @param name the raw name/description.
   * @param source the [ImageSource] for the drawable by its drawable resource id
   * @param fragmentClass The fragment class which will be created if this audio track custom category will be selected
   */
  @JvmOverloads
  constructor(id: String, fragmentClass: Class<out CustomAudioFragment>, name: String, source: ImageSource? = ImageSource.create(R.drawable.imgly_icon_audio_category)) : super(id, name, source) {
    this.fragmentClass = fragmentClass
  }

  /**
   * Custom categories always use the icon layout, whatever source is given.
   */
  override fun getLayout() = R.layout.imgly_list_item_audio_category_icon

  @Suppress("ProtectedInFinal")
  protected constructor(parcel: Parcel) : super(parcel) {
    @Suppress("UNCHECKED_CAST")
    fragmentClass = parcel.readSerializable() as Class<out CustomAudioFragment>
  }

  @Suppress("ProtectedInFinal")
  override fun writeToParcel(dest: Parcel, flags: Int) {
    super.writeToParcel(dest, flags)
    // Written after the superclass fields, so it must be read back last in the parcel constructor.
    dest.writeSerializable(this.fragmentClass)
  }

  /**
   * Always selectable, since selecting it is what opens the custom fragment.
   */
  override fun isSelectable() = true

// companion object
  companion object {
    /** parcelable creator */
    @JvmField
    val CREATOR = object : Parcelable.Creator<CustomAudioTrackCategoryItem> {
      override fun createFromParcel(source: Parcel): CustomAudioTrackCategoryItem {
        return CustomAudioTrackCategoryItem(source)
      }

      override fun newArray(size: Int): Array<CustomAudioTrackCategoryItem?> {
        return arrayOfNulls(size)
      }
    }
  }
}
