/*
 * Text design variant of PESDKFileSprite, pairing the fixed type tag with its options and
 * comparing both for equality.
 */
package ly.img.android.serializer._3._0._0

import ly.img.android.serializer._3.type.Required

class PESDKFileTextDesignSprite : PESDKFileSprite() {

  @Required
  override var type: String = "textdesign"

  /**
   * Starts null until assigned; while null it adds 0 to the hash and equals only another sprite
   * whose options are also null.
   */
  @Required
  var options: PESDKFileTextDesignSpriteOptions? = null

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (javaClass != other?.javaClass) return false

    other as PESDKFileTextDesignSprite
    if (type != other.type) return false
    if (options != other.options) return false

    return true
  }

  override fun hashCode(): Int {
    var hash = type.hashCode()
    hash = 31 * hash + (options?.hashCode() ?: 0)
    return hash
  }

  override fun toString(): String {
    return "PESDKFileTextDesignSprite(type='$type', options=$options)"
  }
}
