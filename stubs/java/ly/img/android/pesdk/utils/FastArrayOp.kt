// Stand-in for the editor SDK's missing part (pesdk.utils.FastArrayOp): array helpers.
package ly.img.android.pesdk.utils

object FastArrayOp {
  /** Sets all values to 0. */
  @JvmStatic
  fun clear(array: ShortArray) = array.fill(0)
}
