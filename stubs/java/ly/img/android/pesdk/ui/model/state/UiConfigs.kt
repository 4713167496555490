// Stand-in for the editor SDK's missing part (ui.model.state: the item lists of the filter, frame,
// overlay and adjustment tools). Each holds the list the tool shows, set by the integrator.
package ly.img.android.pesdk.ui.model.state

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings
import ly.img.android.pesdk.ui.panels.item.AbstractIdItem
import ly.img.android.pesdk.ui.panels.item.AdjustOption
import ly.img.android.pesdk.ui.panels.item.OverlayItem
import ly.img.android.pesdk.ui.utils.DataSourceIdItemList
import ly.img.android.pesdk.utils.DataSourceArrayList

open class UiConfigFilter(parcel: Parcel? = null) : ImglySettings(parcel) {
  private val filters: DataSourceIdItemList<AbstractIdItem> by value(DataSourceIdItemList<AbstractIdItem>())

  fun getFilterList(): DataSourceIdItemList<AbstractIdItem> = filters

  fun setFilterList(list: List<AbstractIdItem>) {
    filters.set(list)
  }

  companion object {
    @JvmField
    val CREATOR = object : Parcelable.Creator<UiConfigFilter> {
      override fun createFromParcel(source: Parcel) = UiConfigFilter(source)
      override fun newArray(size: Int): Array<UiConfigFilter?> = arrayOfNulls(size)
    }
  }
}

open class UiConfigFrame(parcel: Parcel? = null) : ImglySettings(parcel) {
  private val frames: DataSourceIdItemList<AbstractIdItem> by value(DataSourceIdItemList<AbstractIdItem>())

  fun getFrameList(): DataSourceIdItemList<AbstractIdItem> = frames

  fun setFrameList(list: List<AbstractIdItem>) {
    frames.set(list)
  }

  companion object {
    @JvmField
    val CREATOR = object : Parcelable.Creator<UiConfigFrame> {
      override fun createFromParcel(source: Parcel) = UiConfigFrame(source)
      override fun newArray(size: Int): Array<UiConfigFrame?> = arrayOfNulls(size)
    }
  }
}

open class UiConfigOverlay(parcel: Parcel? = null) : ImglySettings(parcel) {
  private val overlays: DataSourceIdItemList<OverlayItem> by value(DataSourceIdItemList<OverlayItem>())

  fun getOverlayList(): DataSourceIdItemList<OverlayItem> = overlays

  fun setOverlayList(list: List<OverlayItem>) {
    overlays.set(list)
  }

  companion object {
    @JvmField
    val CREATOR = object : Parcelable.Creator<UiConfigOverlay> {
      override fun createFromParcel(source: Parcel) = UiConfigOverlay(source)
      override fun newArray(size: Int): Array<UiConfigOverlay?> = arrayOfNulls(size)
    }
  }
}

open class UiConfigAdjustment(parcel: Parcel? = null) : ImglySettings(parcel) {
  private val options: DataSourceArrayList<AdjustOption> by value(DataSourceArrayList<AdjustOption>())

  fun getOptionList(): DataSourceArrayList<AdjustOption> = options

  fun setOptionList(list: List<AdjustOption>) {
    options.set(list)
  }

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
  val quickOptionList: DataSourceArrayList<ly.img.android.pesdk.ui.panels.item.OptionItem>
    by value(DataSourceArrayList<ly.img.android.pesdk.ui.panels.item.OptionItem>())

  companion object {
    @JvmField
    val CREATOR = object : Parcelable.Creator<UiConfigComposition> {
      override fun createFromParcel(source: Parcel) = UiConfigComposition(source)
      override fun newArray(size: Int): Array<UiConfigComposition?> = arrayOfNulls(size)
    }
  }
}
