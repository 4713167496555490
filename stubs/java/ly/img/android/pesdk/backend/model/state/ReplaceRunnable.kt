// Stand-in for the editor SDK's missing part (backend.model.state.ReplaceRunnable): a task run on the
// worker thread; invoking it again while it is queued runs it once.
package ly.img.android.pesdk.backend.model.state

import ly.img.android.pesdk.utils.ThreadUtils

class ReplaceRunnable(id: String, private val block: () -> Unit) : ThreadUtils.ReplaceThreadRunnable(id) {
  override fun run() = block()
}
