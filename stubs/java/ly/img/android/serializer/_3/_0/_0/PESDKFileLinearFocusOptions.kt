// Stand-in for the editor SDK's missing part (serializer PESDK file format, PESDKFileLinearFocusOptions): the options of the linear focus.
package ly.img.android.serializer._3._0._0

import ly.img.android.serializer._3.type.Required

data class PESDKFileLinearFocusOptions(
  @Required var start: PESDKFileVector = PESDKFileVector(),
  @Required var end: PESDKFileVector = PESDKFileVector(),
  var blurRadius: Double = 0.0,
)
