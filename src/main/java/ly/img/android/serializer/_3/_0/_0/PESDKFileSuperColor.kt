/*
 * Wraps a required rgba color with an optional srgba color; the secondary constructor builds the
 * rgba value from an Int.
 */
package ly.img.android.serializer._3._0._0

import ly.img.android.serializer._3.type.IMGLYJsonColor
import ly.img.android.serializer._3.type.Required

class PESDKFileSuperColor(
    @Required var rgba: IMGLYJsonColor = IMGLYJsonColor(),
) {
  constructor(int: Int) : this(IMGLYJsonColor(int))

  var srgba: IMGLYJsonColor? = null

  override fun toString(): String {
    return "PESDKFileSuperColor(rgba=$rgba, srgba=$srgba)"
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (javaClass != other?.javaClass) return false

    other as PESDKFileSuperColor
    if (rgba != other.rgba) return false
    if (srgba != other.srgba) return false

    return true
  }

  override fun hashCode(): Int {
    // Multiplying rgba's hash by 31 and adding srgba's (0 when null) gives, with no srgba, just 31
    // times rgba's hash.
    var hash = rgba.hashCode() * 31
    hash = hash + (srgba?.hashCode() ?: 0)
    return hash
  }
}
