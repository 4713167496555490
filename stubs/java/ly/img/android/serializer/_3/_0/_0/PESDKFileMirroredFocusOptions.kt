// Stand-in for the editor SDK's missing part (serializer PESDK file format, PESDKFileMirroredFocusOptions): the options of the mirrored focus.
package ly.img.android.serializer._3._0._0

import ly.img.android.serializer._3.type.Required

data class PESDKFileMirroredFocusOptions(
  @Required var start: PESDKFileVector = PESDKFileVector(),
  @Required var end: PESDKFileVector = PESDKFileVector(),
  var size: Double = 0.0,
  var gradientSize: Double = 0.0,
  var blurRadius: Double = 0.0,
)
