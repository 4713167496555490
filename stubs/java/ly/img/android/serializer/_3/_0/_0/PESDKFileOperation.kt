// Stand-in for the editor SDK's missing part (serializer PESDK file format, PESDKFileOperation): an operation of the file; its type names its kind.
package ly.img.android.serializer._3._0._0

import ly.img.android.serializer._3.type.FileMapper

abstract class PESDKFileOperation {
  abstract var type: String

  /** The options of an operation. */
  interface Options

  companion object {
    private val kinds = mapOf(
      "transform" to PESDKFileTransformOperation::class.java,
      "orientation" to PESDKFileOrientationOperation::class.java,
      "filter" to PESDKFileFilterOperation::class.java,
      "adjustments" to PESDKFileAdjustmentsOperation::class.java,
      "focus" to PESDKFileFocusOperation::class.java,
      "sprite" to PESDKFileSpriteOperation::class.java,
      "audio" to PESDKFileAudioOperation::class.java,
      "trim" to PESDKFileTrimOperation::class.java,
      "backgroundremoval" to PESDKFileBackgroundRemovalOperation::class.java,
    )

    /** Reads an operation of the kind its "type" names; an unknown kind is an error. */
    @JvmStatic
    @Suppress("UNCHECKED_CAST")
    fun fromValue(value: Map<*, *>): PESDKFileOperation {
      val kind = kinds[value["type"]] ?: throw IllegalArgumentException("Unknown operation type ${value["type"]}")
      return FileMapper.getReader(kind).readObjectMap(value as Map<String, Any?>)
    }
  }
}
