// Stand-in for the editor SDK's missing part (pesdk.utils.FloatPointList): a list of points kept as
// x, y pairs in one float array.
package ly.img.android.pesdk.utils

import android.graphics.Matrix

class FloatPointList(points: FloatArray = FloatArray(0)) {
  private val points = points.copyOf()

  /** The number of points. */
  val size: Int
    get() = points.size / 2

  /** A copy of the x, y pairs. */
  fun createArray(): FloatArray = points.copyOf()

  /** The points mapped through [matrix], as a new list. */
  fun mapPoints(matrix: Matrix): FloatPointList = FloatPointList(createArray().also { matrix.mapPoints(it) })
}
