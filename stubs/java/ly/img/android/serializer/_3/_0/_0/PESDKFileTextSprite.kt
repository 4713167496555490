// Stand-in for the editor SDK's missing part (serializer PESDK file format, PESDKFileTextSprite): a text.
package ly.img.android.serializer._3._0._0

import ly.img.android.serializer._3.type.Required

data class PESDKFileTextSprite(
  @Required override var type: String = "text",
  @Required var options: PESDKFileTextSpriteOptions? = null,
) : PESDKFileSprite()
