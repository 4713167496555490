// Stand-in for the editor SDK's missing part (linker.ConfigMap): the assets of one config type,
// kept in insertion order and found by id. A map of parcelable items (assets) is parcelled with them.
package ly.img.android.pesdk.linker

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.model.config.AbstractAsset

open class ConfigMap<T : Any>(private val configType: Class<out T>) : Iterable<T>, Parcelable {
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

  override fun describeContents(): Int = 0

  /** Writes the config type and the items, in their order. */
  override fun writeToParcel(dest: Parcel, flags: Int) {
    dest.writeSerializable(configType)
    dest.writeInt(items.size)
    items.values.forEach { dest.writeParcelable(it as Parcelable, flags) }
  }

  companion object {
    @JvmField
    val CREATOR = object : Parcelable.Creator<ConfigMap<*>> {
      @Suppress("UNCHECKED_CAST")
      override fun createFromParcel(source: Parcel): ConfigMap<*> {
        val type = source.readSerializable() as Class<Any>
        val map = ConfigMap(type)
        repeat(source.readInt()) { map.add(source.readParcelable<Parcelable>(type.classLoader)!!) }
        return map
      }

      override fun newArray(size: Int): Array<ConfigMap<*>?> = arrayOfNulls(size)
    }
  }
}
