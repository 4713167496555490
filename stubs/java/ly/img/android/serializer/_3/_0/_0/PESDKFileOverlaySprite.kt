// Stand-in for the editor SDK's missing part (serializer PESDK file format, PESDKFileOverlaySprite): the overlay blended over the image.
package ly.img.android.serializer._3._0._0

import ly.img.android.serializer._3.type.Required

data class PESDKFileOverlaySprite(
  @Required override var type: String = "overlay",
  @Required var options: PESDKFileOverlaySpriteOptions? = null,
) : PESDKFileSprite()
