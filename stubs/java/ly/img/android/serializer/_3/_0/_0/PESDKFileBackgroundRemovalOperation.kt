// Stand-in for the editor SDK's missing part (serializer PESDK file format, PESDKFileBackgroundRemovalOperation): the removal of the image's background.
package ly.img.android.serializer._3._0._0

import ly.img.android.serializer._3.type.Required

data class PESDKFileBackgroundRemovalOperation(
  @Required override var type: String = "backgroundremoval",
) : PESDKFileOperation()
