/*
 * Holds one serializable color-adjustment operation, made of a type tag and its options, with
 * value-based equality. equals accepts only this exact class, so instances of a subclass never
 * compare equal to it. hashCode combines the same two fields that equals compares, so equal
 * objects always hash alike.
 */
package ly.img.android.serializer._3._0._0

import ly.img.android.serializer._3.type.Required

/** An operation for color adjustments. */

class PESDKFileAdjustmentsOperation : PESDKFileOperation() {
  @Required
  override var type: String = "adjustments"

  @Required
  var options: PESDKFileAdjustmentsOptions = PESDKFileAdjustmentsOptions()

  override fun equals(other: Any?): Boolean {
    if (this === other) {
      return true
    }
    if (other?.javaClass != PESDKFileAdjustmentsOperation::class.java) {
      return false
    }
    other as PESDKFileAdjustmentsOperation
    if (type != other.type) {
      return false
    }
    if (options != other.options) {
      return false
    }
    return true
  }

  override fun hashCode(): Int {
    var result = type.hashCode()
    result = 31 * result + options.hashCode()
    return result
  }
  override fun  toString(): String {
    return "PESDKFileAdjustmentsOperation(type='$type', options=$options)"
  }
}
