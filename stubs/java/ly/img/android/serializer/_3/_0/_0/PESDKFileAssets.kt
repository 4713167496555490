// Stand-in for the editor SDK's missing part (serializer PESDK file format, PESDKFileAssets): the stickers and resolvable assets that the file brings with it.
package ly.img.android.serializer._3._0._0

data class PESDKFileAssets(
  var stickers: Array<PESDKFileStickerAsset> = arrayOf(),
  var resolvables: Array<PESDKResolvableAsset> = arrayOf(),
) {
  override fun equals(other: Any?) =
    other is PESDKFileAssets && stickers.contentEquals(other.stickers) && resolvables.contentEquals(other.resolvables)

  override fun hashCode() = 31 * stickers.contentHashCode() + resolvables.contentHashCode()
}
