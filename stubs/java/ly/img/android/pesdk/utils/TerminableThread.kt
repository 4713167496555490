// Stand-in for the editor SDK's missing part (pesdk.utils: TerminableLoop, TerminableThread): a worker
// loop that runs until it is terminated, and can sleep until it is woken up.
package ly.img.android.pesdk.utils

/** The state of a worker loop: the loop runs while [isAlive]. */
abstract class TerminableLoop {
  @Volatile
  var isAlive = true

  /** The lock the loop sleeps on. */
  val pauseLock = Object()

  /** Whether the loop asked to sleep until it is woken up. */
  @Volatile
  var sleepEnacted = false
    private set

  /** Sleeps until [awakeIfSleeping] (or termination). */
  fun notifySleep() {
    synchronized(pauseLock) {
      sleepEnacted = true
      while (sleepEnacted && isAlive) pauseLock.wait(1000)
    }
  }

  fun awakeIfSleeping() {
    synchronized(pauseLock) {
      sleepEnacted = false
      pauseLock.notifyAll()
    }
  }
}

/** A thread that runs the block with itself as its loop. */
class TerminableThread(val name: String, private val block: (TerminableLoop) -> Unit) : TerminableLoop() {
  private val thread = Thread({ block(this) }, name)

  fun start() = thread.start()

  /** Ends the loop and (with [wait]) waits for the thread to end. */
  @JvmOverloads
  fun terminateSync(wait: Boolean = true) {
    terminateAsync()
    if (wait && Thread.currentThread() !== thread) thread.join()
  }

  /** Ends the loop without waiting. */
  fun terminateAsync() {
    isAlive = false
    awakeIfSleeping()
  }
}
