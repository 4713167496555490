/*
 * Sticker variant of PESDKFileSprite, pairing the fixed type tag with optional sticker options and
 * comparing both for equality.
 */
package ly.img.android.serializer._3._0._0

import ly.img.android.serializer._3.type.Required

class PESDKFileStickerSprite : PESDKFileSprite() {

  @Required
  override var type: String = "sticker"
  var options: PESDKFileStickerSpriteOptions? = null

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (javaClass != other?.javaClass) return false

    other as PESDKFileStickerSprite
    if (type != other.type) return false
    if (options != other.options) return false

    return true
  }

  override fun hashCode(): Int {
    var hash = type.hashCode()
    // Missing options add 0, so with no options the hash is 31 times the type's hash.
    hash = 31 * hash + (options?.hashCode() ?: 0)
    return hash
  }

  override fun toString(): String {
    return "PESDKFileStickerSprite(type='$type', options=$options)"
  }
}
