// Stand-in for the editor SDK's missing part (serializer PESDK file format, PESDKFileAudioClipOptions): which audio clip, and where in the video it starts (nanoseconds).
package ly.img.android.serializer._3._0._0

import ly.img.android.serializer._3.type.Required

data class PESDKFileAudioClipOptions(
  @Required var identifier: String = "",
  var startTime: Long = 0L,
)
