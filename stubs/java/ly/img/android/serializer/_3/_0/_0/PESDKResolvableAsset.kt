// Stand-in for the editor SDK's missing part (serializer PESDK file format, PESDKResolvableAsset): an asset that a registered resolver recreates from its data.
package ly.img.android.serializer._3._0._0

import ly.img.android.serializer._3.type.Required

data class PESDKResolvableAsset(
  @Required var identifier: String = "",
  @Required var resolverId: String = "",
  @Required var data: Array<PESDKResolvableAssetData> = arrayOf(),
) {
  override fun equals(other: Any?) = other is PESDKResolvableAsset && identifier == other.identifier &&
    resolverId == other.resolverId && data.contentEquals(other.data)

  override fun hashCode() = (31 * identifier.hashCode() + resolverId.hashCode()) * 31 + data.contentHashCode()
}
