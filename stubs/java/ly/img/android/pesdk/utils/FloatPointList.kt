// Stand-in for the editor SDK's missing part (pesdk.utils.FloatPointList): a list of points stored as
// x, y pairs of floats.
package ly.img.android.pesdk.utils

import android.graphics.Matrix

class FloatPointList(points: FloatArray = FloatArray(0)) {
  private var data: FloatArray = points.copyOf()

  /** The number of points. */
  val size: Int
    get() = data.size / 2

  fun add(x: Float, y: Float) {
    data = data.copyOf(data.size + 2).also {
      it[it.size - 2] = x
      it[it.size - 1] = y
    }
  }

  /** The points as x, y pairs. */
  fun createArray(): FloatArray = data.copyOf()

  /** A new list of the points mapped by the matrix. */
  fun mapPoints(matrix: Matrix): FloatPointList = FloatPointList(createArray().also { matrix.mapPoints(it) })
}
