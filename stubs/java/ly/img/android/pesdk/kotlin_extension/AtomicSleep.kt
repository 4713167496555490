// Stand-in for the editor SDK's missing part (pesdk.kotlin_extension.AtomicSleep): a flag a worker loop
// sleeps on while it is false.
package ly.img.android.pesdk.kotlin_extension

class AtomicSleep(value: Boolean) {
  private val lock = Object()

  @Volatile
  var value = value
    private set

  fun set(value: Boolean) {
    synchronized(lock) {
      this.value = value
      lock.notifyAll()
    }
  }
}
