// Stand-in for the editor SDK's missing part (pesdk.utils.FloatPointList): a list of points (x, y pairs).
package ly.img.android.pesdk.utils

import android.graphics.Matrix

class FloatPointList(points: FloatArray = FloatArray(0)) {
  private var points = points.copyOf()

  /** The points mapped by the matrix. */
  fun mapPoints(matrix: Matrix): FloatPointList = FloatPointList(points.copyOf().also { matrix.mapPoints(it) })

  /** The points as a new array. */
  fun createArray(): FloatArray = points.copyOf()
}
