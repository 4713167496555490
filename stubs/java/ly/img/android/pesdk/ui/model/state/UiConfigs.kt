// Stand-in for the editor SDK's missing part (ui.model.state): the UI configs of the filter, frame,
// overlay, adjustment, composition and text design tools (the item lists each tool shows, set by the
// integrator) and the UI states of the audio and text tools. Settings values as UiConfigMainMenu holds
// them; they never mark the editor's result as changed.
package ly.img.android.pesdk.ui.model.state

import android.content.Intent
import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.model.config.AudioTrackAsset
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings
import ly.img.android.pesdk.backend.model.state.manager.ImglyState
import ly.img.android.pesdk.ui.panels.item.AbstractIdItem
import ly.img.android.pesdk.ui.panels.item.AdjustOption
import ly.img.android.pesdk.ui.panels.item.OptionItem
import ly.img.android.pesdk.ui.panels.item.OverlayItem
import ly.img.android.pesdk.ui.utils.DataSourceIdItemList
import ly.img.android.pesdk.utils.DataSourceArrayList

open class UiConfigFilter(parcel: Parcel? = null) : ImglySettings(parcel) {
  private val filters: DataSourceIdItemList<AbstractIdItem> by ValueImp(
    DataSourceIdItemList<AbstractIdItem>(), DataSourceIdItemList::class.java, RevertStrategy.NONE, true)

  fun getFilterList(): DataSourceIdItemList<AbstractIdItem> = filters

  fun setFilterList(list: List<AbstractIdItem>) {
    filters.set(list)
  }

  override fun hasChanges() = false

  companion object {
    @JvmField
    val CREATOR = object : Parcelable.Creator<UiConfigFilter> {
      override fun createFromParcel(source: Parcel) = UiConfigFilter(source)
      override fun newArray(size: Int): Array<UiConfigFilter?> = arrayOfNulls(size)
    }
  }
}

open class UiConfigFrame(parcel: Parcel? = null) : ImglySettings(parcel) {
  private val frames: DataSourceIdItemList<AbstractIdItem> by ValueImp(
    DataSourceIdItemList<AbstractIdItem>(), DataSourceIdItemList::class.java, RevertStrategy.NONE, true)

  fun getFrameList(): DataSourceIdItemList<AbstractIdItem> = frames

  fun setFrameList(list: List<AbstractIdItem>) {
    frames.set(list)
  }

  override fun hasChanges() = false

  companion object {
    @JvmField
    val CREATOR = object : Parcelable.Creator<UiConfigFrame> {
      override fun createFromParcel(source: Parcel) = UiConfigFrame(source)
      override fun newArray(size: Int): Array<UiConfigFrame?> = arrayOfNulls(size)
    }
  }
}

open class UiConfigOverlay(parcel: Parcel? = null) : ImglySettings(parcel) {
  private val overlays: DataSourceIdItemList<OverlayItem> by ValueImp(
    DataSourceIdItemList<OverlayItem>(), DataSourceIdItemList::class.java, RevertStrategy.NONE, true)

  fun getOverlayList(): DataSourceIdItemList<OverlayItem> = overlays

  fun setOverlayList(list: List<OverlayItem>) {
    overlays.set(list)
  }

  override fun hasChanges() = false

  companion object {
    @JvmField
    val CREATOR = object : Parcelable.Creator<UiConfigOverlay> {
      override fun createFromParcel(source: Parcel) = UiConfigOverlay(source)
      override fun newArray(size: Int): Array<UiConfigOverlay?> = arrayOfNulls(size)
    }
  }
}

open class UiConfigAdjustment(parcel: Parcel? = null) : ImglySettings(parcel) {
  private val options: DataSourceArrayList<AdjustOption> by ValueImp(
    DataSourceArrayList<AdjustOption>(), DataSourceArrayList::class.java, RevertStrategy.NONE, true)

  fun getOptionList(): DataSourceArrayList<AdjustOption> = options

  fun setOptionList(list: List<AdjustOption>) {
    options.set(list)
  }

  override fun hasChanges() = false

  companion object {
    @JvmField
    val CREATOR = object : Parcelable.Creator<UiConfigAdjustment> {
      override fun createFromParcel(source: Parcel) = UiConfigAdjustment(source)
      override fun newArray(size: Int): Array<UiConfigAdjustment?> = arrayOfNulls(size)
    }
  }
}

open class UiConfigComposition(parcel: Parcel? = null) : ImglySettings(parcel) {
  /** The quick options of the composition tool. */
  val quickOptionList: DataSourceArrayList<OptionItem> by ValueImp(
    DataSourceArrayList<OptionItem>(), DataSourceArrayList::class.java, RevertStrategy.NONE, true)

  /** The quick options of the composition tool's trim view. */
  val quickOptionListTrimView: DataSourceArrayList<OptionItem> by ValueImp(
    DataSourceArrayList<OptionItem>(), DataSourceArrayList::class.java, RevertStrategy.NONE, true)

  /** Whether the user may add video clips to the composition. */
  var allowAddVideoClips: Boolean by ValueImp(true, Boolean::class.java, RevertStrategy.NONE, true)

  /** The intent that picks the video clips to add. */
  var addVideoIntent: Intent by ValueImp(
    Intent(Intent.ACTION_GET_CONTENT).setType("video/*").putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true),
    Intent::class.java, RevertStrategy.NONE, true)

  override fun hasChanges() = false

  companion object {
    @JvmField
    val CREATOR = object : Parcelable.Creator<UiConfigComposition> {
      override fun createFromParcel(source: Parcel) = UiConfigComposition(source)
      override fun newArray(size: Int): Array<UiConfigComposition?> = arrayOfNulls(size)
    }
  }
}

open class UiConfigTextDesign(parcel: Parcel? = null) : ImglySettings(parcel) {
  /** The options of the text design tool. */
  val optionList: DataSourceArrayList<OptionItem> by ValueImp(
    DataSourceArrayList<OptionItem>(), DataSourceArrayList::class.java, RevertStrategy.NONE, true)

  /** The quick options of the text design tool. */
  val quickOptionList: DataSourceArrayList<OptionItem> by ValueImp(
    DataSourceArrayList<OptionItem>(), DataSourceArrayList::class.java, RevertStrategy.NONE, true)

  override fun hasChanges() = false

  companion object {
    @JvmField
    val CREATOR = object : Parcelable.Creator<UiConfigTextDesign> {
      override fun createFromParcel(source: Parcel) = UiConfigTextDesign(source)
      override fun newArray(size: Int): Array<UiConfigTextDesign?> = arrayOfNulls(size)
    }
  }
}

/** The audio tool's state: the category shown and the track chosen. */
open class UiStateAudio : ImglyState() {
  var selectedCategory: Int = 0
  var selectedAudioTrackAsset: AudioTrackAsset? = null
}

/** The text tool's state: the colours that the next new text gets. */
open class UiStateText : ImglyState() {
  var textColor: Int = 0
  var textBackgroundColor: Int = 0
}
