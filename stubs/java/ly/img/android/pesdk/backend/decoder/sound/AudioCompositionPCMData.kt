// Stand-in for the editor SDK's missing part (backend.decoder.sound.AudioCompositionPCMData): the sound of
// the video composition (its parts and the audio overlay) as PCM samples. The audio decoders that mix
// it are part of the missing engine: it reads silence.
package ly.img.android.pesdk.backend.decoder.sound

import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.utils.IPCMAudioData

class AudioCompositionPCMData @JvmOverloads constructor(
  val stateHandler: StateHandler,
  val loadData: Boolean = true
) : IPCMAudioData {

  /** Fills the buffer with the samples from the index on; the index after them. */
  override fun readData(buffer: ShortArray, index: Long, sampleRate: Int, channelCount: Int): Long {
    buffer.fill(0)
    return index + buffer.size / channelCount
  }

  override fun release() {}
}
