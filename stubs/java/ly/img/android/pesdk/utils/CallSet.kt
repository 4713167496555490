// Stand-in for the editor SDK's missing part (pesdk.utils.CallSet): the listeners (or steps) called in
// the order they were added; iterating takes a copy, so the set can change while it is called.
package ly.img.android.pesdk.utils

open class CallSet<T : Any> : Iterable<T> {
  private val items = LinkedHashSet<T>()

  @Synchronized
  fun add(item: T) {
    items.add(item)
  }

  @Synchronized
  fun remove(item: T) {
    items.remove(item)
  }

  @Synchronized
  fun clear() = items.clear()

  @Synchronized
  override fun iterator(): Iterator<T> = ArrayList(items).iterator()
}
