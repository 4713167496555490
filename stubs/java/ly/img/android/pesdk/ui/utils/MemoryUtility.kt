// Stand-in for the editor SDK's missing part (ui.utils.MemoryUtility): how much memory the editor may
// still take.
package ly.img.android.pesdk.ui.utils

object MemoryUtility {
  /** The memory this process may still allocate, in bytes. */
  @JvmStatic
  fun getMaxFreeMemory(): Long = Runtime.getRuntime().let { it.maxMemory() - (it.totalMemory() - it.freeMemory()) }
}
