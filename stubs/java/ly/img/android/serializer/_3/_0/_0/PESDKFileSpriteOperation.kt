// Stand-in for the editor SDK's missing part (serializer PESDK file format, PESDKFileSpriteOperation): the sprites (stickers, texts, brush, frame, overlay) over the image.
package ly.img.android.serializer._3._0._0

import ly.img.android.serializer._3.type.Required

data class PESDKFileSpriteOperation(
  @Required override var type: String = "sprite",
  @Required var options: PESDKFileSpriteOptions = PESDKFileSpriteOptions(),
) : PESDKFileOperation()
