package ly.img.android.serializer._3._0._0

/**
 * Adjustments Operation Options.
 */

class PESDKFileAdjustments {
  /**
   * Adjusts the brightness of the backdrop.
   */
  var brightness: Float = 0F

  /** Adjusts the saturation of the backdrop. */
  var saturation: Float = 0F

  /**
   * Adjusts the contrast of the backdrop.
   */
  var contrast: Float = 0F
  override fun equals(other: Any?): Boolean {
    if (this === other) {
      return true
    }
    // Exact class match only, in keeping with the other serializer types.
    if (other?.javaClass != PESDKFileAdjustments::class.java) {
      return false
    }
    other as PESDKFileAdjustments
    // Float != treats NaN as unequal to itself, so an object holding NaN is not equal to a copy of
    // itself.
    if (brightness != other.brightness) {
      return false
    }
    if (saturation != other.saturation) {
      return false
    }
    if (contrast != other.contrast) {
      return false
    }
    return true
  }

  /**
   * Uses boxed Float hashes, so 0.0 and -0.0 hash differently even though equals treats them as
   * equal.
   */
  override fun hashCode(): Int {
    var result = brightness.hashCode()
    result = 31 * result + saturation.hashCode()
    result = 31 * result + contrast.hashCode()
    return result
  }
  override fun  toString(): String {
    return "PESDKFileAdjustments(brightness=$brightness, saturation=$saturation, contrast=$contrast)"
  }
}
