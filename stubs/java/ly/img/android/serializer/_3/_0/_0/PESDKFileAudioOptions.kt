// Stand-in for the editor SDK's missing part (serializer PESDK file format, PESDKFileAudioOptions): the audio clips and the balance between them and the video's sound.
package ly.img.android.serializer._3._0._0

import ly.img.android.serializer._3.type.Required

data class PESDKFileAudioOptions(
  @Required var clips: Array<PESDKFileAudioClip> = arrayOf(),
  var volumeBalance: Float = 0.5f,
) : PESDKFileOperation.Options {
  override fun equals(other: Any?) =
    other is PESDKFileAudioOptions && clips.contentEquals(other.clips) && volumeBalance == other.volumeBalance

  override fun hashCode() = 31 * clips.contentHashCode() + volumeBalance.hashCode()
}
