// Stand-in for the editor SDK's missing part (serializer PESDK file format, PESDKFileRadialFocus): the radial focus: sharp in a circle.
package ly.img.android.serializer._3._0._0

import ly.img.android.serializer._3.type.Required

data class PESDKFileRadialFocus(
  @Required override var type: String = "radial",
  @Required var options: PESDKFileRadialFocusOptions = PESDKFileRadialFocusOptions(),
) : PESDKFileFocusOptions()
