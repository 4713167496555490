// Stand-in for the editor SDK's missing part (serializer PESDK file format, PESDKFileFrameSpriteOptions): which frame, its size and opacity.
package ly.img.android.serializer._3._0._0

import ly.img.android.serializer._3.type.Required

data class PESDKFileFrameSpriteOptions(
  @Required var identifier: String = "",
  var size: Float = 0f,
  var alpha: Float = 1f,
)
