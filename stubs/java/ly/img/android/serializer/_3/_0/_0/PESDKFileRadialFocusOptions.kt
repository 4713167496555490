// Stand-in for the editor SDK's missing part (serializer PESDK file format, PESDKFileRadialFocusOptions): the options of the radial focus.
package ly.img.android.serializer._3._0._0

import ly.img.android.serializer._3.type.Required

data class PESDKFileRadialFocusOptions(
  @Required var start: PESDKFileVector = PESDKFileVector(),
  @Required var end: PESDKFileVector = PESDKFileVector(),
  var gradientRadius: Double = 0.0,
  var blurRadius: Double = 0.0,
)
