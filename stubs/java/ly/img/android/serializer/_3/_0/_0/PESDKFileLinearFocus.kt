// Stand-in for the editor SDK's missing part (serializer PESDK file format, PESDKFileLinearFocus): the linear focus: sharp along a line.
package ly.img.android.serializer._3._0._0

import ly.img.android.serializer._3.type.Required

data class PESDKFileLinearFocus(
  @Required override var type: String = "linear",
  @Required var options: PESDKFileLinearFocusOptions = PESDKFileLinearFocusOptions(),
) : PESDKFileFocusOptions()
