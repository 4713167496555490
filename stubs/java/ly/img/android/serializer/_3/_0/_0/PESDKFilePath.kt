// Stand-in for the editor SDK's missing part (serializer PESDK file format, PESDKFilePath): one brush stroke: its points and its brush.
package ly.img.android.serializer._3._0._0

import ly.img.android.serializer._3.type.Required

data class PESDKFilePath(
  @Required var points: Array<PESDKFileVector> = arrayOf(),
  @Required var brush: PESDKFileBrushFace = PESDKFileBrushFace(),
) {
  override fun equals(other: Any?) = other is PESDKFilePath && points.contentEquals(other.points) && brush == other.brush

  override fun hashCode() = 31 * points.contentHashCode() + brush.hashCode()
}
