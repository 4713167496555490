// Stand-in for the editor SDK's missing part (backend.brush.models: Brush, Painting, PaintChunk): the
// strokes painted with the brush tool, in image coordinates. The brush engine that records and draws
// them is missing.
package ly.img.android.pesdk.backend.brush.models

import java.util.concurrent.locks.ReentrantLock
import ly.img.android.pesdk.utils.FloatPointList

/** A brush: its radius (relative to the image), hardness (0..1) and ARGB colour. */
data class Brush(val radius: Float, val hardness: Float, val color: Int)

/** One stroke: its points (x, y pairs) and the brush it was painted with. */
class PaintChunk(val brush: Brush, val points: FloatPointList)

/** The strokes of a painting. */
class Painting {
  /** The strokes, locked while read or changed. */
  val paintChunks = PaintChunkList()

  /** Removes all strokes. */
  fun clear() {
    paintChunks.lock()
    try {
      paintChunks.clear()
    } finally {
      paintChunks.unlock()
    }
  }

  class PaintChunkList : ArrayList<PaintChunk>() {
    private val lock = ReentrantLock()

    fun lock() = lock.lock()

    fun unlock() = lock.unlock()
  }
}
