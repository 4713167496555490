// Stand-in for the editor SDK's missing part (serializer PESDK file format, PESDKFileFrameSprite): the frame around the image.
package ly.img.android.serializer._3._0._0

import ly.img.android.serializer._3.type.Required

data class PESDKFileFrameSprite(
  @Required override var type: String = "frame",
  @Required var options: PESDKFileFrameSpriteOptions? = null,
) : PESDKFileSprite()
