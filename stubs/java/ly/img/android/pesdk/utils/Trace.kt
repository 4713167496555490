// Stand-in for the editor SDK's missing part (pesdk.utils.Trace): debug output of the render steps.
package ly.img.android.pesdk.utils

import android.util.Log

object Trace {
  /** Logs a debug line under the tag. */
  @JvmStatic
  fun out(tag: String, message: String) {
    Log.d(tag, message)
  }

  /** The stack of the calling thread, as text. */
  @JvmStatic
  fun stackAll(): String = Thread.currentThread().stackTrace.drop(3).joinToString("\n") { "  at $it" }
}
