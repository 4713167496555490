/*
 * Feeds one track of a shared NativeMediaMuxer in one of two ways: it encodes raw data pulled from
 * an optional MediaDecoder through a MediaCodec, or, in copy mode, it writes already-encoded
 * samples from that decoder straight to the muxer. The constructor registers the encoder with the
 * muxer. start() then runs a background loop that drains codec output into the muxer. Callers push
 * input with decodeSource or decodeSourceFrame, or call startCopyMode and then copySourceSample
 * repeatedly. The flags encoderAskToStop and endOfStreamIsFlushed are shared between the caller's
 * thread and the drain thread.
 */
package ly.img.android.pesdk.backend.encoder.video

import android.media.MediaCodec
import android.util.Log
import java.nio.ByteBuffer
import ly.img.android.pesdk.backend.decoder.MediaDecoder
import ly.img.android.pesdk.backend.decoder.media.InputBufferCompat
import ly.img.android.pesdk.backend.decoder.media.OutputBufferCompat
import ly.img.android.pesdk.utils.SingletonReference
import ly.img.android.pesdk.utils.TerminableLoop
import ly.img.android.pesdk.utils.TerminableThread

/**
 * startAtNanosecond shifts source times so the start maps to zero, and frames earlier than it are
 * not queued; a frame at or past endAtNanosecond, after that shift, is queued with END_OF_STREAM.
 */
class NativeCodecEncoder(
  private val muxer: NativeMediaMuxer,
  private var codec: MediaCodec,
  private var startAtNanosecond: Long = 0L,
  private var endAtNanosecond: Long = Long.MAX_VALUE,
  private val copySource: MediaDecoder? = null
) : CodecEncoder {
  companion object {
    private const val DEBUG = false

    // timeout waiting for an output buffer
    private const val TIMEOUT_IN_MICROSECONDS = 0L

    /**
     * Bit tested in sample flags so that copy mode begins on a sync frame.
     */
    private const val BUFFER_FLAG_KEY_FRAME = 1
  }

  /**
   * When set, the drain loop exits at the first empty dequeue rather than in the middle of pending
   * output.
   */
  private var encoderAskToStop = false
  /**
   * Once true, decodeSourceFrame and copySourceSample stop producing and signalEndOfInputStream
   * does nothing.
   */
  private var endOfStreamIsFlushed = false

  /**
   * Null until the first copySourceSample, which then skips ahead to a sync frame.
   */
  private var sampleBuffer: ByteBuffer? = null

  /**
   * Stays -1 until the output format is known or copy mode adds the source format.
   */
  private var trackIndex = -1
  private var bufferInfo = MediaCodec.BufferInfo()
  private var encoderOutputBuffers = OutputBufferCompat(codec)

  private var encoderInputBuffersCompat: InputBufferCompat? = null

  /**
   * Built on first use and reset to null by hotChangeCodec, so it always wraps the current codec.
   */
  private val encoderInputBuffers: InputBufferCompat
    get() = encoderInputBuffersCompat ?: InputBufferCompat(codec).also { encoderInputBuffersCompat = it }

  /**
   * In Nanoseconds - current encoded frame
   */
  private var encodedPresentationTimeInNanoseconds = -1L

  private val terminableThread = SingletonReference {
    TerminableThread("Encoder " + System.nanoTime()) { it.drainEncoder() }
  }

  init {
    muxer.addEncoder(this)
  }

  fun start() {
    codec.start()
    terminableThread.value.start()
  }

  private fun release() {
    codec.stop()
    codec.release()
    copySource?.release()
  }

  fun stop() {
    if (terminableThread.exists()) {
      encoderAskToStop = true
      // The codec is released only after the drain loop has ended, so the loop never dequeues from
      // a released codec.
      terminableThread.destroy { it.terminateSync(false) ; release() }
    }
  }

  fun hotChangeCodec(codec: MediaCodec) {
    if (terminableThread.exists()) {
      encoderAskToStop = true
      // Unlike stop(), this keeps copySource open so the new codec can keep reading from it.
      terminableThread.destroy { it.terminateSync(false) ; this.codec.stop() ; this.codec.release() }
    }
    encoderAskToStop = false
    this.codec = codec
    encoderOutputBuffers = OutputBufferCompat(codec)
    encoderInputBuffersCompat = null
    start()
  }

  private fun TerminableLoop.drainEncoder() {
    while (isAlive && !endOfStreamIsFlushed) {
      // wait for MediaMuxer to start before writing to it
      if (!muxer.muxerStarted && trackIndex != -1) {
        Thread.sleep(1)
        continue
      }
      // Output any data from codec
      val encoderOutputAvailable = codec.dequeueOutputBuffer(bufferInfo, TIMEOUT_IN_MICROSECONDS)
      when {
        encoderOutputAvailable >= 0 -> {
          val encodedData = encoderOutputBuffers[encoderOutputAvailable]
            ?: throw RuntimeException("EncoderOutputBuffer " + encoderOutputAvailable + " was null.")

          // Example: 1000 µs gives 1_000_999 ns; copySourceSample divides by 1000 and gets 1000
          // back.
          encodedPresentationTimeInNanoseconds = bufferInfo.presentationTimeUs * 1000 + 999

          if (bufferInfo.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0) {
            // Ignore csd buffers, these are already written to the muxer
          } else if (bufferInfo.size != 0) {

            encodedData.position(bufferInfo.offset)
            encodedData.limit(bufferInfo.offset + bufferInfo.size)
            muxer.writeSampleData(trackIndex, encodedData, bufferInfo)
          }
          // Released even for skipped config or empty buffers, so the codec does not run out of
          // output slots.
          codec.releaseOutputBuffer(encoderOutputAvailable, false)

          if (bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
            endOfStreamIsFlushed = true
          }
        }
        // With a zero timeout this only means no output right now; the loop ends only after a stop
        // was requested.
        encoderOutputAvailable == MediaCodec.INFO_TRY_AGAIN_LATER -> if (encoderAskToStop) {
          // No output available yet
          isAlive = false
        }
        encoderOutputAvailable == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED -> {
        }
        encoderOutputAvailable == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
          val newFormat = codec.outputFormat

          // now that we have the Magic Goodies, start the muxer
          trackIndex = muxer.addTrack(newFormat)
        }
        else ->
          Log.w("Encoder", "unexpected result from audioEncoder.dequeueOutputBuffer: " + encoderOutputAvailable)
      }


    }
  }

  /**
   * Request that the encoder to encode all frames
   */
  fun decodeSource(maxPresentationTimeInNanoseconds: Long, eos: Boolean = false) {
    // Pulls one frame per call until the source runs out, the time limit is passed or end of
    // stream has been flushed.
    while (decodeSourceFrame(maxPresentationTimeInNanoseconds, eos)) {
    }
  }

  fun decodeSourceFrame(maxPresentationTimeInNanoseconds: Long = Long.MAX_VALUE, eos: Boolean = false): Boolean {
    if (endOfStreamIsFlushed) {
      return false
    }
    // Stays at MAX_VALUE when no frame is pulled, which makes the limit test below fail.
    var sourcePTSNanosecond = Long.MAX_VALUE
    var success = false
    if (copySource != null) {
      // True only if a frame was pulled and its shifted time lies below the limit.
      success = copySource.pullNextRawData { bufferInfo, rawData ->
        try {
          // Waits up to 500 ms for an input slot. If none is free, this frame's data is dropped.
          // Frames before the start take no input slot.
          val inputBufferIndex = if (bufferInfo.presentationTimeUs >= startAtNanosecond / 1000) {
            codec.dequeueInputBuffer(500_000)
          } else {
            // Example: a start of 2 s and a frame at 1_500_000 µs give -500_000_000 ns, which
            // counts as below any positive limit.
            sourcePTSNanosecond = bufferInfo.presentationTimeUs * 1000 - startAtNanosecond
            -1
          }
          if (inputBufferIndex >= 0) {
            val buffer = encoderInputBuffers[inputBufferIndex] ?: return@pullNextRawData
            buffer.clear()
            buffer.put(rawData)

            val sourcePTSMicrosecond = bufferInfo.presentationTimeUs
            // Microseconds after the start, e.g. frame 3_000_000 µs with a start of 2 s gives
            // 1_000_000.
            val renderTime = sourcePTSMicrosecond - startAtNanosecond / 1000
            sourcePTSNanosecond = sourcePTSMicrosecond * 1000 - startAtNanosecond
            if (renderTime >= 0) {
              if (sourcePTSNanosecond >= endAtNanosecond) {
                bufferInfo.flags = bufferInfo.flags or MediaCodec.BUFFER_FLAG_END_OF_STREAM
              }
              // The drain loop later sees this END_OF_STREAM flag on the output and stops.
              codec.queueInputBuffer(inputBufferIndex, 0, rawData.size, renderTime, bufferInfo.flags)
            }
          }
        } catch (e: Exception) {
        }
      } && sourcePTSNanosecond < maxPresentationTimeInNanoseconds

      // Input ends when the caller asks for it and nothing more could be pulled.
      if (eos && !success) {
        codec.signalEndOfInputStream()
      }
    }

    return success
  }

  /////// Copy Mode //////

  fun startCopyMode() {
    try {
      // Adds the track only once, even over repeated calls.
      if (trackIndex < 0) {
        trackIndex = muxer.addTrack(copySource!!.streamingFormat())
      }
    } catch (e: IllegalStateException) {
      throw IllegalStateException()
    }
  }

  fun copySourceSample(maxPresentationTimeInNanoseconds: Long = Long.MAX_VALUE): Long {
    val mediaDecoder = copySource ?: return -1L

    if (!muxer.muxerStarted) {
      // Zero tells the caller to retry once the muxer has started.
      return 0
    }

    if (endOfStreamIsFlushed) {
      return -1L
    }

    val getSyncFrame = sampleBuffer == null

    val buffer = sampleBuffer ?: mediaDecoder.createSampleBuffer().also { sampleBuffer = it }

    // Samples earlier than the last encoded frame are skipped, so copying picks up where encoding
    // stopped.
    val pts = encodedPresentationTimeInNanoseconds / 1000L
    do {
      mediaDecoder.pullNextSampleData(buffer, bufferInfo)
      val currentFrame = bufferInfo.presentationTimeUs

    } while (
    (currentFrame < pts && bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM == 0)
    || (getSyncFrame && (bufferInfo.flags and BUFFER_FLAG_KEY_FRAME) == 0)
    )


    val samplePresentationTimeInNanoseconds = bufferInfo.presentationTimeUs * 1000

    // At or past the limit, or at source end, the sample is marked END_OF_STREAM and further
    // calls return -1. This last sample is still written to the muxer below.
    val hasSample = if (samplePresentationTimeInNanoseconds < maxPresentationTimeInNanoseconds && bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM == 0) {
      true
    } else {
      bufferInfo.flags = bufferInfo.flags or MediaCodec.BUFFER_FLAG_END_OF_STREAM
      endOfStreamIsFlushed = true

      false
    }

    try {
      // Written even when hasSample is false, so the final sample carries the end-of-stream flag
      // into the muxer.
      muxer.writeSampleData(trackIndex, buffer, bufferInfo)
    } catch (e: IllegalStateException) {
      throw IllegalStateException()
    }

    return if (hasSample) {
      samplePresentationTimeInNanoseconds
    } else {
      return -1L
    }
  }

  fun signalEndOfInputStream() {
    // Once end of stream is flushed the codec has already finished, so no second signal is sent.
    if (!endOfStreamIsFlushed) {
      try {
        codec.signalEndOfInputStream()
      } catch (e: Exception) {
        e.printStackTrace()
      }
    }
  }

}
