// Stand-in for the editor SDK's missing part (ui.utils.FilteredDataSourceList): a list that shows the
// items of a source list that its filter lets in; invalidateWrapperList() filters the source again.
package ly.img.android.pesdk.ui.utils

import ly.img.android.pesdk.utils.DataSourceArrayList

open class FilteredDataSourceList<T> : DataSourceArrayList<T>() {

  /** Says which items of the source are shown. */
  interface Filter<T> {
    fun itemShouldBeInList(item: T): Boolean
  }

  private var source: List<T> = emptyList()
  private var filter: Filter<T>? = null

  fun setSource(source: List<T>) {
    this.source = source
    invalidateWrapperList()
  }

  fun setFilter(filter: Filter<T>?) {
    this.filter = filter
    invalidateWrapperList()
  }

  fun invalidateWrapperList() {
    val filter = filter
    set(if (filter == null) source else source.filter { filter.itemShouldBeInList(it) })
  }
}
