// Stand-in for the editor SDK's missing part (pesdk.utils.Is): readable comparisons of numbers.
package ly.img.android.pesdk.utils

object Is {
  @JvmStatic
  fun <T : Comparable<T>> value(value: T) = Value(value)

  class Value<T : Comparable<T>>(private val value: T) {
    fun lessOrEqual(other: T): Boolean = value <= other
  }
}
