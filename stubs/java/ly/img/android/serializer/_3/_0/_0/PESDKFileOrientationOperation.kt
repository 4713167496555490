// Stand-in for the editor SDK's missing part (serializer PESDK file format, PESDKFileOrientationOperation): the rotation by quarter turns and the flip.
package ly.img.android.serializer._3._0._0

import ly.img.android.serializer._3.type.Required

data class PESDKFileOrientationOperation(
  @Required override var type: String = "orientation",
  @Required var options: PESDKFileOrientationOptions = PESDKFileOrientationOptions(),
) : PESDKFileOperation()
