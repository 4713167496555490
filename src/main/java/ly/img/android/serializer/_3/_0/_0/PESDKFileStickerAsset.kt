/*
 * Describes a sticker asset by identifier, optional name and optional svg and raster data, with
 * value equality over all four fields.
 */
package ly.img.android.serializer._3._0._0

class PESDKFileStickerAsset {
  /**
   * Must be assigned before equals, hashCode or toString run, since each reads it and an unset
   * lateinit property throws.
   */
  lateinit var identifier: String
  var name: String? = null
  var svg: PESDKFileAssetData? = null
  var raster: PESDKFileAssetData? = null

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (javaClass != other?.javaClass) return false

    other as PESDKFileStickerAsset
    if (identifier != other.identifier) return false
    if (name != other.name) return false
    if (svg != other.svg) return false
    if (raster != other.raster) return false

    return true
  }

  override fun hashCode(): Int {
    var hash = identifier.hashCode()
    hash = 31 * hash + (name?.hashCode() ?: 0)
    hash = 31 * hash + (svg?.hashCode() ?: 0)
    hash = 31 * hash + (raster?.hashCode() ?: 0)
    return hash
  }

  override fun toString(): String {
    return "PESDKFileStickerAsset(identifier='$identifier', name=$name, svg=$svg, raster=$raster)"
  }
}
