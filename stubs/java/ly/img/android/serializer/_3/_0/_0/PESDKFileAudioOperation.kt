// Stand-in for the editor SDK's missing part (serializer PESDK file format, PESDKFileAudioOperation): the audio laid under a video.
package ly.img.android.serializer._3._0._0

import ly.img.android.serializer._3.type.Required

data class PESDKFileAudioOperation(
  @Required override var type: String = "audio",
  @Required var options: PESDKFileAudioOptions = PESDKFileAudioOptions(),
) : PESDKFileOperation()
