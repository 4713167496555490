/*
 * Holds the video library configuration as a settings object whose only state is one list of clip
 * items that can be looked up by id. Both setters and the lookup go through the same delegated
 * backing value. The settings count as allowed only when the video library feature is licensed,
 * and they never report changes or non-default values.
 */
package ly.img.android.pesdk.ui.model.state

import android.os.Parcel
import android.os.Parcelable

import ly.img.android.Feature
import ly.img.android.pesdk.annotations.ImglyEvents
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings
import ly.img.android.pesdk.ui.panels.item.AbstractIdItem
import ly.img.android.pesdk.ui.utils.DataSourceIdItemList

/**
 * Configuration of the video library.
 */
open class UiConfigVideoLibrary(parcel: Parcel? = null) : ImglySettings(parcel) {

  /**
   * The default is a fresh, empty list, and reverts use the primitive strategy.
   */
  private var videoClipListsValue: DataSourceIdItemList<AbstractIdItem> by ValueImp(
    DataSourceIdItemList<AbstractIdItem>(),
    DataSourceIdItemList::class.java,
    RevertStrategy.PRIMITIVE,
    true,
    arrayOf(),
    null,
    null,
    null,
    null,
    null
  )

  /**
   * The getter exposes the backing list itself, so setters change its contents with set instead of
   * swapping the instance.
   */
  val videoClipLists: DataSourceIdItemList<AbstractIdItem>
    get() = videoClipListsValue

  fun setVideoClipLists(value: List<AbstractIdItem>) {
    videoClipLists.set(value)
  }

  fun setVideoClipLists(vararg value: AbstractIdItem) {
    // The items are spread into a list, so this takes the same path as the List overload.
    videoClipLists.set(listOf(*value))
  }

  fun getVideoClipList(id: String?): AbstractIdItem? {
    return videoClipLists.findById(id)
  }

  final override fun isAllowedWithLicensed(): Boolean {
    return hasFeature(Feature.VIDEO_LIBRARY)
  }

  /**
   * This returns false whatever the list holds.
   */
  override fun hasChanges(): Boolean = false

  override fun hasNonDefaults(): Boolean = false

  @ImglyEvents
  object Event {
    private const val CLASS = "UiConfigVideoLibrary"

    const val CONFIG_DIRTY = "UiConfigVideoLibrary.CONFIG_DIRTY"
  }

  companion object {
    /** The Constant CREATOR is needed for the Parcelable interface. */
    @JvmField
    val CREATOR: Parcelable.Creator<UiConfigVideoLibrary> = object :
      Parcelable.Creator<UiConfigVideoLibrary> {
      // The parcel goes to the primary constructor, so restored instances are built through the
      // same delegated value setup as new ones.
      override fun createFromParcel(source: Parcel) = UiConfigVideoLibrary(source)
      override fun newArray(size: Int) = arrayOfNulls<UiConfigVideoLibrary>(size)
    }
  }
}
