// Stand-in for the editor SDK's missing part (pesdk.utils: IPCMAudioData, PCMAudioData): the decoded
// 16-bit samples of an audio source. The audio decoding of the engine is missing: the samples are
// silence of the source's duration.
package ly.img.android.pesdk.utils

import ly.img.android.pesdk.backend.decoder.AudioSource

/** A source of PCM samples, read by sample index. */
interface IPCMAudioData {
  /** Fills the buffer with the samples from the index on; the index after them. */
  fun readData(buffer: ShortArray, index: Long, sampleRate: Int, channelCount: Int): Long

  fun release()
}

class PCMAudioData @JvmOverloads constructor(val source: AudioSource, val loadData: Boolean = true) : IPCMAudioData {
  private var position = 0L

  /** Moves the read position to the time. */
  fun seek(timeInNanoseconds: Long) {
    position = timeInNanoseconds
  }

  override fun readData(buffer: ShortArray, index: Long, sampleRate: Int, channelCount: Int): Long {
    FastArrayOp.clear(buffer)
    return index + buffer.size / channelCount
  }

  override fun release() {}

  companion object {
    /** The index of the sample at the time. */
    @JvmStatic
    @JvmOverloads
    fun nanoTimeToSampleIndex(timeInNanoseconds: Long, sampleRate: Int, channelCount: Int = 1): Long =
      timeInNanoseconds * sampleRate / 1_000_000_000L * channelCount

    /** The time of the sample index. */
    @JvmStatic
    @JvmOverloads
    fun sampleIndexToNanoTime(index: Long, sampleRate: Int, channelCount: Int = 1): Long =
      index * 1_000_000_000L / sampleRate / channelCount

    /** The time a buffer of the size (in samples) plays. */
    @JvmStatic
    fun bufferTimeInNanoseconds(bufferSize: Int, sampleRate: Int, channelCount: Int): Long =
      sampleIndexToNanoTime(bufferSize.toLong(), sampleRate, channelCount)
  }
}
