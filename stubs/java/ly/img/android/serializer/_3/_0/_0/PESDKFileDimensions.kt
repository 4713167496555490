// Stand-in for the editor SDK's missing part (serializer PESDK file format, PESDKFileDimensions): a size, relative to the cropped image or (for a fixed crop) in pixels.
package ly.img.android.serializer._3._0._0

import ly.img.android.serializer._3.type.Required

data class PESDKFileDimensions(
  @Required var width: Double = 0.0,
  @Required var height: Double = 0.0,
) {
  constructor(width: Int, height: Int) : this(width.toDouble(), height.toDouble())
}
