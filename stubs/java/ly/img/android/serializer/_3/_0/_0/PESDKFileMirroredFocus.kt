// Stand-in for the editor SDK's missing part (serializer PESDK file format, PESDKFileMirroredFocus): the mirrored focus: sharp in a band.
package ly.img.android.serializer._3._0._0

import ly.img.android.serializer._3.type.Required

data class PESDKFileMirroredFocus(
  @Required override var type: String = "mirrored",
  @Required var options: PESDKFileMirroredFocusOptions = PESDKFileMirroredFocusOptions(),
) : PESDKFileFocusOptions()
