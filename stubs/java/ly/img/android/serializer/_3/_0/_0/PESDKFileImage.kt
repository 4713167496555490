// Stand-in for the editor SDK's missing part (serializer PESDK file format, PESDKFileImage): the size and type of the edited image.
package ly.img.android.serializer._3._0._0

import ly.img.android.serializer._3.type.Required

data class PESDKFileImage(
  @Required var width: Int = 0,
  @Required var height: Int = 0,
  @Required var type: String = "image/jpeg",
)
