// Stand-in for the editor SDK's missing part (serializer PESDK file format, PESDKFileFilterOperation): the filter operation.
package ly.img.android.serializer._3._0._0

import ly.img.android.serializer._3.type.Required

data class PESDKFileFilterOperation(
  @Required override var type: String = "filter",
  @Required var options: PESDKFileFilterOptions = PESDKFileFilterOptions(),
) : PESDKFileOperation()
