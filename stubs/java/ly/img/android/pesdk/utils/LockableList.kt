// Stand-in for the editor SDK's missing part (pesdk.utils: LockableList, LockableMutableList): a list read
// and changed under a read-write lock.
package ly.img.android.pesdk.utils

import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.write

open class LockableList<T> {
  protected val list = ArrayList<T>()
  protected val lock = ReentrantReadWriteLock(true)

  /** Runs the block with the list locked for reading. */
  fun <R> lockedRead(block: (List<T>) -> R): R = lock.read { block(list) }
}

class LockableMutableList<T> : LockableList<T>() {
  /** Runs the block with the list locked for writing. */
  fun <R> lockedWrite(block: (MutableList<T>) -> R): R = lock.write { block(list) }
}
