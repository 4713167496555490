// Stand-in for the editor SDK's missing part (ui.viewholder.SpaceFillViewHolder): the view holder of the
// space items of option lists.
package ly.img.android.pesdk.ui.viewholder

import android.view.View
import ly.img.android.pesdk.ui.adapter.DataSourceListAdapter
import ly.img.android.pesdk.ui.panels.item.SpaceItem

open class SpaceFillViewHolder(view: View) : DataSourceListAdapter.DataSourceViewHolder<SpaceItem, Any>(view)
