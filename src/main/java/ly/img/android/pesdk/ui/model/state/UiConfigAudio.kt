/*
 * Holds the audio panel's UI configuration as a settings object: a quick-option list and a list of
 * audio track groups. Both lists are created once as property defaults, and the public setters
 * replace their contents with set instead of swapping the list objects. Tracks are looked up by id
 * through the id-item list. Use is tied to the AUDIO license feature, and the object always
 * reports no changes and no non-default values. CREATOR rebuilds an instance from a Parcel through
 * the constructor.
 */
package ly.img.android.pesdk.ui.model.state

import android.os.Parcel
import android.os.Parcelable

import ly.img.android.Feature
import ly.img.android.pesdk.annotations.ImglyEvents
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings
import ly.img.android.pesdk.ui.R
import ly.img.android.pesdk.ui.panels.item.AbstractIdItem
import ly.img.android.pesdk.ui.panels.item.OptionItem
import ly.img.android.pesdk.ui.panels.item.QuickOptionItem
import ly.img.android.pesdk.ui.panels.item.SpaceItem
import ly.img.android.pesdk.ui.panels.item.ToggleOption
import ly.img.android.pesdk.ui.utils.DataSourceIdItemList
import ly.img.android.pesdk.utils.DataSourceArrayList

open class UiConfigAudio(parcel: Parcel? = null) : ImglySettings(parcel) {
  @ImglyEvents
  object Event {
    const val CONFIG_DIRTY = "UiConfigAudioComposition.CONFIG_DIRTY"
    private const val CLASS = "UiConfigAudioComposition"
  }

  /**
   * The default is built by SpaceItem.fillListSpacedByGroups from three groups: a delete quick
   * option with id 1, a play/pause toggle with id 0, and an empty group.
   */
  var quickOptionList: DataSourceArrayList<OptionItem> by ValueImp(
    DataSourceArrayList<OptionItem>().also {
      SpaceItem.fillListSpacedByGroups(
        list = it,
        groups = listOf(
          listOf(
            QuickOptionItem(
              id = 1,
              icon = ImageSource.create(R.drawable.imgly_icon_delete),
              title = R.string.pesdk_editor_title_name
            )
          ),
          listOf(
            ToggleOption(
              id = 0,
              imageSource = ImageSource.create(R.drawable.imgly_icon_play_pause_option),
              titleRes = R.string.pesdk_editor_title_name
            )
          ),
          emptyList<OptionItem>()
        )
      )
    },
    DataSourceArrayList::class.java, RevertStrategy.PRIMITIVE, true, arrayOf<String>(),
    null, null, null, null, null
  )
    /**
     * The setter is private, so outside code changes the options only through setQuickOptionList,
     * which refills the existing list.
     */
    private set

  private var audioTrackListsValue: DataSourceIdItemList<AbstractIdItem> by ValueImp(
    DataSourceIdItemList<AbstractIdItem>(),
    DataSourceIdItemList::class.java, RevertStrategy.PRIMITIVE, true, arrayOf<String>(),
    null, null, null, null, null
  )
  /**
   * Read-only view of the private delegated value, so callers can change the list's contents but
   * never swap in another list object.
   */
  val audioTrackLists: DataSourceIdItemList<AbstractIdItem>
    get() = audioTrackListsValue

  fun setQuickOptionList(quickOptionList: List<OptionItem>) {
    this.quickOptionList.set(quickOptionList)
  }
  fun setQuickOptionList(vararg quickOptions: OptionItem) {
    this.quickOptionList.set(quickOptions.toList())
  }

  /**
   * The vararg form copies the items into a List and forwards to the List overload.
   */
  fun setAudioTrackLists(vararg value: AbstractIdItem) = setAudioTrackLists(value.toList())
  fun setAudioTrackLists(value: List<AbstractIdItem>) {
    audioTrackLists.set(value)
  }

  /**
   * Delegates the search to findById on the track list.
   */
  fun getAudioTrackList(id: String?) = audioTrackLists.findById(id)

  /**
   * The settings are allowed only when the license has Feature.AUDIO.
   */
  final override fun isAllowedWithLicensed() = hasFeature(Feature.AUDIO)

  /**
   * Always false, whatever the contents of either list.
   */
  override fun hasChanges(): Boolean = false

  override fun hasNonDefaults(): Boolean = false

  companion object {
    @JvmField
    val CREATOR: Parcelable.Creator<UiConfigAudio> =
      object : Parcelable.Creator<UiConfigAudio> {
        override fun newArray(size: Int): Array<UiConfigAudio?> {
          return arrayOfNulls(size)
        }

        override fun createFromParcel(source: Parcel): UiConfigAudio {
          return UiConfigAudio(source)
        }
      }
  }

  @Throws(CloneNotSupportedException::class)
  public override fun clone(): Any {
    return super.clone()
  }
}
