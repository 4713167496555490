package ly.img.android.pesdk.ui.panels.item

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.StringRes
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.config.AbstractAsset
import ly.img.android.pesdk.linker.ConfigMap
import ly.img.android.pesdk.ui.audio_composition.R
import ly.img.android.pesdk.utils.DataSourceArrayList

/**
 * Item represents a category in the Asset Panel
 *
 * @param id the id
 * @param name the resource id of the name/description
 * @param source the [ImageSource] for the drawable by its drawable resource id
 */
open class AudioTrackCategoryItem : AbstractIdItem {

  /** the list of items for this page */
  protected val data: DataSourceArrayList<AudioTrackItem>

  /** layout res for this item */
  private val layoutRes: Int

  /**
   * Main constructor.
   *
   * @param id the id.
   * @param name the resource id of the name/description.
   * @param source the [ImageSource] for the drawable by its drawable resource id
   * @param data array list of audio tracks to be added into this item as a category
   */
  constructor(id: String, @StringRes name: Int, source: ImageSource?, data: List<AudioTrackItem>) : super(id, name, source) {
    // Every constructor copies the given tracks into a fresh list, so later changes to the
    // caller's list do not reach this item.
    this.data = DataSourceArrayList()
    this.data.set(data)
    layoutRes = R.layout.imgly_list_item_audio_category
  }

  /**
   * Main constructor.
   *
   * @param id the id.
   * @param name the resource id of the name/description.
   * @param source the [ImageSource] for the drawable by its drawable resource id
   * @param data vararg list of audio tracks to be added into this item as a category
   */
  constructor(id: String, @StringRes name: Int, source: ImageSource?, vararg data: AudioTrackItem) : super(id, name, source) {
    this.data = DataSourceArrayList()
    // The vararg tracks are spread into a list first so they take the same path as the List
    // constructors.
    this.data.set(listOf(*data))
    layoutRes = R.layout.imgly_list_item_audio_category
  }

  /**
   * Main constructor.
   *
   * @param id the id.
   * @param name the raw name/description.
   * @param source the [ImageSource] for the drawable by its drawable resource id
   * @param data array list of audio tracks to be added into this item as a category
   */
  constructor(id: String, name: String, source: ImageSource?, data: List<AudioTrackItem>) : super(id, name, source) {
    this.data = DataSourceArrayList()
    this.data.set(data)
    layoutRes = R.layout.imgly_list_item_audio_category
  }

  /**
   * Main constructor.
   *
   * @param id the id.
   * @param name the raw name/description.
   * @param source the [ImageSource] for the drawable by its drawable resource id
   * @param data vararg list of audio tracks to be added into this item as a category
   */
  constructor(id: String, name: String, source: ImageSource?, vararg data: AudioTrackItem) : super(id, name, source) {
    this.data = DataSourceArrayList()
    this.data.set(listOf(*data))
    layoutRes = R.layout.imgly_list_item_audio_category
  }

  /**
   * Main constructor.
   *
   * @param id the id.
   * @param name the resource id of the name/description.
   * @param data array list of audio tracks to be added into this item as a category
   */
  constructor(id: String, @StringRes name: Int, data: List<AudioTrackItem>) : super(id, name, ImageSource.create(R.drawable.imgly_icon_audio_category)) {
    // Constructors without a source fall back to the category icon and use the icon layout; those
    // given a source use the plain category layout.
    this.data = DataSourceArrayList()
    this.data.set(data)
    layoutRes = R.layout.imgly_list_item_audio_category_icon
  }

  /**
   * Main constructor.
   *
   * @param id the id.
   * @param name the resource id of the name/description.
   * @param data vararg list of audio tracks to be added into this item as a category
   */
  constructor(id: String, @StringRes name: Int, vararg data: AudioTrackItem) : super(id, name, ImageSource.create(R.drawable.imgly_icon_audio_category)) {
    this.data = DataSourceArrayList()
    this.data.set(listOf(*data))
    layoutRes = R.layout.imgly_list_item_audio_category_icon
  }

  /**
   * Main constructor.
   *
   * @param id the id.
   * @param name the raw name/description.
   * @param data array list of audio tracks to be added into this item as a category
   */
  constructor(id: String, name: String, data: List<AudioTrackItem>) : super(id, name, ImageSource.create(R.drawable.imgly_icon_audio_category)) {
    this.data = DataSourceArrayList()
    this.data.set(data)
    layoutRes = R.layout.imgly_list_item_audio_category_icon
  }

  /**
   * Main constructor.
   *
   * @param id the id.
   * @param name the raw name/description.
   * @param data vararg list of audio tracks to be added into this item as a category
   */
  constructor(id: String, name: String, vararg data: AudioTrackItem) : super(id, name, ImageSource.create(R.drawable.imgly_icon_audio_category)) {
    this.data = DataSourceArrayList()
    this.data.set(listOf(*data))
    layoutRes = R.layout.imgly_list_item_audio_category_icon
  }

  /**
   * Only narrows the generic signature; all the lookup work happens in the superclass.
   */
  override fun <T : AbstractAsset> getData(configMap: ConfigMap<T>): T = super.getData(configMap)

  /** Returns the audio track list saved in this item */
  fun getAudioTrackList(): ArrayList<AudioTrackItem> {
    // Returns the live backing list, not a copy, so changes made by the caller show up in this
    // item and in its equality check.
    return this.data
  }

  override fun equals(other: Any?): Boolean {
    // Two categories are equal only when both the id and the full track list match; name and icon
    // are ignored.
    return (other is AudioTrackCategoryItem) && this.id == other.id && this.data == other.data
  }

  override fun hashCode(): Int {
    // The hash uses only the track list, which stays consistent with equals because equal items
    // always have equal lists; changing the list after inserting the item into a hash set would
    // lose it.
    return data.hashCode()
  }

  override fun getLayout() = layoutRes

  @Suppress("ProtectedInFinal")
  override fun writeToParcel(dest: Parcel, flags: Int) {
    super.writeToParcel(dest, flags)
    // The track list goes in first and the layout id second; the parcel constructor reads them
    // back in that same order.
    dest.writeParcelable(data, flags)
    // The layout is saved so a restored item keeps the icon or non-icon layout picked by its
    // constructor.
    dest.writeInt(layoutRes)
  }

  override fun isSelectable(): Boolean {
    return true
  }

  override fun describeContents(): Int {
    return 0
  }

  @Suppress("ProtectedInFinal")
  protected constructor(parcel: Parcel) : super(parcel) {
    @Suppress("UNCHECKED_CAST")
    data = parcel.readParcelable<Parcelable>(AudioTrackItem::class.java.classLoader)!! as DataSourceArrayList<AudioTrackItem>
    layoutRes = parcel.readInt()
  }

// companion object
  companion object {
    /** parcelable creator */
    @JvmField
    val CREATOR = object : Parcelable.Creator<AudioTrackCategoryItem> {
      override fun createFromParcel(source: Parcel): AudioTrackCategoryItem {
        return AudioTrackCategoryItem(source)
      }

      override fun newArray(size: Int): Array<AudioTrackCategoryItem?> {
        return arrayOfNulls(size)
      }
    }
  }
}
