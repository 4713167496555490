// Stand-in for the editor SDK's missing part (serializer PESDK file format, PESDKFileBrushOptions): the strokes of the brush.
package ly.img.android.serializer._3._0._0

import ly.img.android.serializer._3.type.Required

data class PESDKFileBrushOptions(
  @Required var paths: Array<PESDKFilePath> = arrayOf(),
) {
  override fun equals(other: Any?) = other is PESDKFileBrushOptions && paths.contentEquals(other.paths)

  override fun hashCode() = paths.contentHashCode()
}
