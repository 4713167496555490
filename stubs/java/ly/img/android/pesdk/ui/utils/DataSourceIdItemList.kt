// Stand-in for the editor SDK's missing part (ui.utils.DataSourceIdItemList): an item list that also
// finds its items by id.
package ly.img.android.pesdk.ui.utils

import ly.img.android.pesdk.ui.panels.item.AbstractIdItem
import ly.img.android.pesdk.utils.DataSourceArrayList

open class DataSourceIdItemList<T : AbstractIdItem> : DataSourceArrayList<T> {
  constructor() : super()

  constructor(items: Collection<T>) : super(items)

  /** The item with this id, or null. */
  fun findById(id: String?): T? = firstOrNull { it.id == id }
}
