// Stand-in for the editor SDK's missing part (serializer PESDK file format, PESDKFileFocusOptions): the options of the focus operation; their type names the focus kind.
package ly.img.android.serializer._3._0._0

import ly.img.android.serializer._3.type.FileMapper

abstract class PESDKFileFocusOptions : PESDKFileOperation.Options {
  abstract var type: String

  companion object {
    private val kinds = mapOf(
      "linear" to PESDKFileLinearFocus::class.java,
      "mirrored" to PESDKFileMirroredFocus::class.java,
      "radial" to PESDKFileRadialFocus::class.java,
      "gaussian" to PESDKFileGaussianFocus::class.java,
    )

    /** Reads focus options of the kind their "type" names; an unknown kind is an error. */
    @JvmStatic
    @Suppress("UNCHECKED_CAST")
    fun fromValue(value: Map<*, *>): PESDKFileFocusOptions {
      val kind = kinds[value["type"]] ?: throw IllegalArgumentException("Unknown focus type ${value["type"]}")
      return FileMapper.getReader(kind).readObjectMap(value as Map<String, Any?>)
    }
  }
}
