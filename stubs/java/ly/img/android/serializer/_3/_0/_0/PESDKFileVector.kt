// Stand-in for the editor SDK's missing part (serializer PESDK file format, PESDKFileVector): a point, in coordinates relative to the cropped image.
package ly.img.android.serializer._3._0._0

import ly.img.android.serializer._3.type.Required

data class PESDKFileVector(
  @Required var x: Double = 0.0,
  @Required var y: Double = 0.0,
) {
  constructor(x: Float, y: Float) : this(x.toDouble(), y.toDouble())

  /** From the first two values, x and y. */
  constructor(point: FloatArray) : this(point[0], point[1])
}
