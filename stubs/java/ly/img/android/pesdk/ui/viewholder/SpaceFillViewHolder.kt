// Stand-in for the editor SDK's missing part (ui.viewholder.SpaceFillViewHolder): the view holder of the
// space items of option lists; the item's view takes the item's size.
package ly.img.android.pesdk.ui.viewholder

import android.view.View
import ly.img.android.pesdk.ui.adapter.DataSourceListAdapter
import ly.img.android.pesdk.ui.panels.item.SpaceItem

open class SpaceFillViewHolder(view: View) : DataSourceListAdapter.DataSourceViewHolder<SpaceItem, Void>(view) {
  override fun bindData(data: SpaceItem) {
    itemView.layoutParams = itemView.layoutParams?.also { it.width = data.getSize() }
  }

  override fun setSelectedState(selected: Boolean) {}
}
