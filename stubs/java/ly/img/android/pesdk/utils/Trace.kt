// Stand-in for the editor SDK's missing part (pesdk.utils.Trace): debug traces of the SDK, written to
// the Android log.
package ly.img.android.pesdk.utils

import android.util.Log

object Trace {
  @JvmStatic
  fun out(tag: String, message: String) {
    Log.d(tag, message)
  }

  /** The stack traces of all threads, as text. */
  @JvmStatic
  fun stackAll(): String = Thread.getAllStackTraces().entries.joinToString("\n") { (thread, stack) ->
    thread.name + ":\n" + stack.joinToString("\n") { "  at $it" }
  }
}
