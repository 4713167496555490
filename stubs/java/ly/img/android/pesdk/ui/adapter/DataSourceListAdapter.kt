// Stand-in for the editor SDK's missing part (ui.adapter): the RecyclerView adapter of the editor's item
// lists. Each item is shown in a plain view of its layout (the SDK's view holders are missing).
package ly.img.android.pesdk.ui.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.recyclerview.widget.RecyclerView
import ly.img.android.pesdk.ui.panels.item.AbstractItem

/** An entity shown by a DataSourceListAdapter. */
interface DataSourceInterface

open class DataSourceListAdapter : RecyclerView.Adapter<DataSourceListAdapter.DataSourceViewHolder<*, *>>() {

  /** Told when an item is clicked. */
  fun interface OnItemClickListener<T> {
    fun onItemClick(item: T)
  }

  /** Holds the view of one item. */
  open class DataSourceViewHolder<T : DataSourceInterface, D>(view: View) : RecyclerView.ViewHolder(view)

  private var entities: List<DataSourceInterface> = emptyList()
  private var listener: OnItemClickListener<DataSourceInterface>? = null
  private var selected: DataSourceInterface? = null

  var data: List<*>?
    get() = entities
    set(value) {
      entities = value?.filterIsInstance<DataSourceInterface>() ?: emptyList()
      notifyDataSetChanged()
    }

  @Suppress("UNCHECKED_CAST")
  fun setOnItemClickListener(listener: OnItemClickListener<out DataSourceInterface>) {
    this.listener = listener as OnItemClickListener<DataSourceInterface>
  }

  fun dispatchOnItemClick(entity: DataSourceInterface) {
    listener?.onItemClick(entity)
  }

  fun dispatchOnItemClick(position: Int) {
    entities.getOrNull(position)?.let { dispatchOnItemClick(it) }
  }

  fun getEntityAt(position: Int): DataSourceInterface? = entities.getOrNull(position)

  fun getPosition(entity: DataSourceInterface?): Int = entities.indexOf(entity)

  fun setSelection(entity: DataSourceInterface?) {
    selected = entity
    notifyDataSetChanged()
  }

  fun setSelection(position: Int) {
    setSelection(entities.getOrNull(position))
  }

  fun invalidateItem(entity: DataSourceInterface) {
    val position = entities.indexOf(entity)
    if (position >= 0) notifyItemChanged(position)
  }

  override fun getItemCount(): Int = entities.size

  override fun getItemViewType(position: Int): Int = (entities[position] as? AbstractItem)?.getLayout() ?: 0

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DataSourceViewHolder<*, *> {
    val view = if (viewType != 0) {
      try {
        LayoutInflater.from(parent.context).inflate(viewType, parent, false)
      } catch (e: Exception) {
        FrameLayout(parent.context)
      }
    } else {
      FrameLayout(parent.context)
    }
    return DataSourceViewHolder<DataSourceInterface, Any>(view)
  }

  override fun onBindViewHolder(holder: DataSourceViewHolder<*, *>, position: Int) {
    val entity = entities[position]
    (entity as? AbstractItem)?.onBind(holder.itemView)
    holder.itemView.isSelected = entity == selected
    holder.itemView.setOnClickListener { dispatchOnItemClick(entity) }
  }
}
