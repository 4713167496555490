/*
 * Binds a FrameItem to a list row: the item's thumbnail goes into an ImageSourceView, whose width
 * is set from the item.
 */
package ly.img.android.pesdk.ui.widgets

import android.view.View

import androidx.annotation.Keep

import kotlin.math.roundToInt

import ly.img.android.pesdk.ui.adapter.DataSourceListAdapter
import ly.img.android.pesdk.ui.video_trim.R

@Keep
open class VideoFrameViewHolder @Keep constructor(
  v: View
) : DataSourceListAdapter.DataSourceViewHolder<FrameItem, Void>(v) {

  private val contentHolder = v.findViewById<ImageSourceView>(R.id.contentHolder).apply {
    lazyUpdate = true
  }

  /**
   * Does nothing, because FrameItem reports itself as not selectable.
   */
  override fun setSelectedState(selected: Boolean) {
  }

  override fun bindData(rawItem: FrameItem) {
    contentHolder.setImageSource(rawItem.thumbnailSource)
    // The float width is rounded to whole pixels, so 42.6 becomes 43.
    contentHolder.layoutParams.width = rawItem.width.roundToInt()
  }
}
