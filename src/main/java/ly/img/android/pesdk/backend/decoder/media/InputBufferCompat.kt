/*
 * Gives index access to the input buffers of a MediaCodec, passed in directly or taken from an
 * AudioCodec.
 */
package ly.img.android.pesdk.backend.decoder.media

import android.media.MediaCodec

import java.nio.ByteBuffer

import ly.img.android.pesdk.backend.encoder.AudioCodec

/**
 * A wrapper for media codecs input buffers
 *
 */
class InputBufferCompat(var currentDecoder: MediaCodec) {

  /**
   * @suppress
   */
  constructor(audioCodec: AudioCodec) : this(audioCodec.native)

  /**
   * @suppress
   */
  operator fun get(
      index: Int): ByteBuffer? {
    // A negative index returns null and is never passed to getInputBuffer.
    if (index < 0) {
      return null
    } else {
      return currentDecoder.getInputBuffer(index)
    }
  }
}
