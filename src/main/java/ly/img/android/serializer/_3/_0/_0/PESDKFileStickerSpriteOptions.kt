/*
 * Carries the settings for one sticker placement: an identifier, size and position, flipping,
 * tint, rotation, opacity, adjustments, background removal, metadata and a time span. identifier,
 * dimensions and position are lateinit and must be set before equals, hashCode or toString, each
 * of which reads them.
 */
package ly.img.android.serializer._3._0._0

import ly.img.android.serializer._3.type.Required

class PESDKFileStickerSpriteOptions {
  lateinit var identifier: String
  lateinit var dimensions: PESDKFileDimensions
  lateinit var position: PESDKFileVector

  @Required
  var flipVertically: Boolean = false

  @Required
  var flipHorizontally: Boolean = false
  /**
   * A null tint counts as 0 in the hash and equals only another null tint.
   */
  var tintColor: PESDKFileSuperColor? = null
  var tintMode: String? = null
  var rotation: Double = 0.0
  var alpha: Float? = null
  var adjustments: PESDKFileAdjustments? = null
  /**
   * backgroundRemoval, metadata, startTime and endTime take no part in equals, hashCode or
   * toString, so two options differing only in them compare equal.
   */
  var backgroundRemoval: Boolean = false
  var metadata: Map<String, String>? = null
  var startTime: Double? = null
  var endTime: Double? = null

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (javaClass != other?.javaClass) return false

    other as PESDKFileStickerSpriteOptions
    if (identifier != other.identifier) return false
    if (dimensions != other.dimensions) return false
    if (position != other.position) return false
    if (flipVertically != other.flipVertically) return false
    if (flipHorizontally != other.flipHorizontally) return false
    if (tintColor != other.tintColor) return false
    if (tintMode != other.tintMode) return false
    if (rotation != other.rotation) return false
    if (alpha != other.alpha) return false
    if (adjustments != other.adjustments) return false

    return true
  }

  /**
   * Folds each compared field into a running 31-based hash, with 0 for each null field, so it
   * agrees with equals.
   */
  override fun hashCode(): Int {
    var hash = identifier.hashCode()
    hash = 31 * hash + dimensions.hashCode()
    hash = 31 * hash + position.hashCode()
    hash = 31 * hash + flipVertically.hashCode()
    hash = 31 * hash + flipHorizontally.hashCode()
    hash = 31 * hash + (tintColor?.hashCode() ?: 0)
    hash = 31 * hash + (tintMode?.hashCode() ?: 0)
    hash = 31 * hash + rotation.hashCode()
    hash = 31 * hash + (alpha?.hashCode() ?: 0)
    hash = 31 * hash + (adjustments?.hashCode() ?: 0)
    return hash
  }

  override fun toString(): String = "PESDKFileStickerSpriteOptions(identifier='$identifier', " +
      "dimensions=$dimensions, position=$position, flipVertically=$flipVertically, " +
      "flipHorizontally=$flipHorizontally, tintColor=$tintColor, tintMode=$tintMode, " +
      "rotation=$rotation, alpha=$alpha, adjustments=$adjustments)"
}
