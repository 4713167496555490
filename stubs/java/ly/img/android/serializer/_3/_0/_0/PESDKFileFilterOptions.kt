// Stand-in for the editor SDK's missing part (serializer PESDK file format, PESDKFileFilterOptions): the filter and its intensity.
package ly.img.android.serializer._3._0._0

import ly.img.android.serializer._3.type.Required

data class PESDKFileFilterOptions(
  @Required var identifier: String = "",
  var intensity: Float = 1f,
) : PESDKFileOperation.Options
