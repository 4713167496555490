// Stand-in for the editor SDK's missing part (linker.ConfigMap): the assets of one config type,
// kept in insertion order and found by id.
package ly.img.android.pesdk.linker

import ly.img.android.pesdk.backend.model.config.AbstractAsset

open class ConfigMap<T : Any>(private val configType: Class<out T>) : Iterable<T> {
  private val items = LinkedHashMap<String, T>()

  private fun idOf(item: T): String = (item as? AbstractAsset)?.id ?: item.toString()

  fun getConfigType(): Class<out T> = configType

  /** Adds the item unless one with its id is there. */
  fun add(item: T): ConfigMap<T> {
    items.putIfAbsent(idOf(item), item)
    return this
  }

  /** Adds the item, replacing one with the same id. */
  fun addOrReplace(item: T): ConfigMap<T> {
    items[idOf(item)] = item
    return this
  }

  operator fun get(id: String?): T? = items[id]

  val size: Int
    get() = items.size

  override fun iterator(): Iterator<T> = items.values.iterator()
}
