// Stand-in for the editor SDK's missing part (opengl.GlThreadRunner): a thread that owns a GL context
// and runs the queued GL work. No GL context is made here: the queued work runs on the thread
// without one.
package ly.img.android.opengl

import java.util.concurrent.LinkedBlockingQueue

open class GlThreadRunner(name: String) : Thread(name) {
  private val queue = LinkedBlockingQueue<Runnable>()

  @Volatile
  private var running = true

  /** Runs the work on this thread. */
  fun queueEvent(runnable: Runnable) {
    queue.put(runnable)
  }

  fun queueEvent(block: () -> Unit) = queueEvent(Runnable { block() })

  /** Runs the block on this thread and waits for its result. */
  fun <T> syncWithGlContext(block: () -> T): T {
    if (currentThread() === this) return block()
    val result = java.util.concurrent.FutureTask(block)
    queueEvent(result)
    return result.get()
  }

  /** Frees cached GL memory (none is held here). */
  fun freeMemory() {}

  /** Ends the thread after the queued work. */
  fun quit() {
    running = false
    queueEvent {}
  }

  override fun run() {
    while (running) {
      try {
        queue.take().run()
      } catch (e: InterruptedException) {
        return
      }
    }
  }
}
