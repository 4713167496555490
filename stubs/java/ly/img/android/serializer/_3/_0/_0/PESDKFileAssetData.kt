// Stand-in for the editor SDK's missing part (serializer PESDK file format, PESDKFileAssetData): asset data embedded in the file: its type and its bytes in base64.
package ly.img.android.serializer._3._0._0

import ly.img.android.serializer._3.type.Required

data class PESDKFileAssetData(
  @Required var mimeType: String? = null,
  @Required var data: String = "",
)
