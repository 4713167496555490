// Stand-in for the editor SDK's missing part (serializer PESDK file format, PESDKResolvableAssetData): one value of a resolvable asset.
package ly.img.android.serializer._3._0._0

import ly.img.android.serializer._3.type.Required

data class PESDKResolvableAssetData(
  @Required var key: String = "",
  @Required var value: String = "",
)
