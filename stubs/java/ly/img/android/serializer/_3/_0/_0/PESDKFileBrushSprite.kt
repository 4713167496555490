// Stand-in for the editor SDK's missing part (serializer PESDK file format, PESDKFileBrushSprite): the brush strokes.
package ly.img.android.serializer._3._0._0

import ly.img.android.serializer._3.type.Required

data class PESDKFileBrushSprite(
  @Required override var type: String = "brush",
  @Required var options: PESDKFileBrushOptions? = null,
) : PESDKFileSprite()
