// Stand-in for the editor SDK's missing part (serializer PESDK file format, PESDKFileAudioClip): an audio clip under the video.
package ly.img.android.serializer._3._0._0

import ly.img.android.serializer._3.type.Required

data class PESDKFileAudioClip(
  @Required var options: PESDKFileAudioClipOptions = PESDKFileAudioClipOptions(),
)
