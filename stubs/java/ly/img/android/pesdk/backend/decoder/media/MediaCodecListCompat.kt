// Stand-in for the editor SDK's missing part (backend.decoder.media.MediaCodecListCompat): the codecs of
// the device, read from MediaCodecList.
package ly.img.android.pesdk.backend.decoder.media

import android.media.MediaCodecInfo
import android.media.MediaCodecList

object MediaCodecListCompat {
  private val codecs: Array<MediaCodecInfo> by lazy { MediaCodecList(MediaCodecList.ALL_CODECS).codecInfos }

  @JvmStatic
  fun getCodecCount(): Int = codecs.size

  @JvmStatic
  operator fun get(index: Int): MediaCodecInfo = codecs[index]
}
