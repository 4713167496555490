// Stand-in for the editor SDK's missing part (serializer PESDK file format, PESDKFileFocusOperation): the focus (blur) operation.
package ly.img.android.serializer._3._0._0

import ly.img.android.serializer._3.type.Required

data class PESDKFileFocusOperation(
  @Required override var type: String = "focus",
  @Required var options: PESDKFileFocusOptions? = null,
) : PESDKFileOperation()
