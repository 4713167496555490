// Stand-in for the editor SDK's missing part (serializer PESDK file format, PESDKFileTransformOperation): the crop and straighten operation.
package ly.img.android.serializer._3._0._0

import ly.img.android.serializer._3.type.Required

data class PESDKFileTransformOperation(
  @Required override var type: String = "transform",
  @Required var options: PESDKFileTransformOptions = PESDKFileTransformOptions(),
) : PESDKFileOperation()
