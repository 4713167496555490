// Stand-in for the editor SDK's missing part (serializer PESDK file format, PESDKFileTrimOperation): the trimming of a video.
package ly.img.android.serializer._3._0._0

import ly.img.android.serializer._3.type.Required

data class PESDKFileTrimOperation(
  @Required override var type: String = "trim",
  @Required var options: PESDKFileTrimOptions = PESDKFileTrimOptions(),
) : PESDKFileOperation()
