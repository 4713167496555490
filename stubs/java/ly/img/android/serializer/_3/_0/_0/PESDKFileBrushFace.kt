// Stand-in for the editor SDK's missing part (serializer PESDK file format, PESDKFileBrushFace): the brush of a stroke: its size, color and hardness.
package ly.img.android.serializer._3._0._0

import ly.img.android.serializer._3.type.Required

data class PESDKFileBrushFace(
  @Required var size: Double = 0.0,
  @Required var color: PESDKFileSuperColor = PESDKFileSuperColor(),
  var hardness: Float = 1f,
)
