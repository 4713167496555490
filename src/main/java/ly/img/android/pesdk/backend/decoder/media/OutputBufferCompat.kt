/*
 * Gives index access to the output buffers of a MediaCodec, passed in directly or taken from an
 * AudioCodec.
 */
package ly.img.android.pesdk.backend.decoder.media

import android.media.MediaCodec

import java.nio.ByteBuffer

import ly.img.android.pesdk.backend.encoder.AudioCodec

/**
 * A wrapper for media codecs output buffers
 *
 */
class OutputBufferCompat(
    private val decoder: MediaCodec) {

  /**
   * @suppress
   */
  constructor(audioCodec: AudioCodec) : this(audioCodec.native)

  /**
   * @suppress
   */
  operator fun get(index: Int): ByteBuffer? {
    // Unlike the input wrapper, this does not check for negative indices.
    return decoder.getOutputBuffer(index)
  }
}
