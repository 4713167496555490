// Stand-in for the editor SDK's missing part (opengl.egl.GLThread): the editor's GL render thread. The GL
// engine is a stand-in that draws nothing: the thread runs the queued work in order, without a GL context.
package ly.img.android.opengl.egl

import java.util.concurrent.Executors
import java.util.concurrent.FutureTask

class GLThread {
  private var thread: Thread? = null
  private val executor = Executors.newSingleThreadExecutor { runnable -> Thread(runnable, "GLThread").also { thread = it } }

  /** Runs the block on the render thread. */
  fun queueEvent(block: () -> Unit) {
    executor.execute(block)
  }

  /** Runs the block on the render thread and waits for its result. */
  fun <T> syncWithGlContext(block: () -> T): T {
    if (Thread.currentThread() === thread) return block()
    val task = FutureTask(block)
    executor.execute(task)
    return task.get()
  }

  /** Frees the memory held by GL objects (none are held). */
  fun freeMemory() {}

  /** Ends the thread once the queued work is done. */
  fun quit() {
    executor.shutdown()
  }
}
