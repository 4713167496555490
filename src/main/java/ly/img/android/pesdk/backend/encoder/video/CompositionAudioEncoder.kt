package ly.img.android.pesdk.backend.encoder.video

import android.media.MediaCodec
import android.media.MediaFormat
import android.util.Log

import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

import ly.img.android.pesdk.backend.decoder.AudioSource
import ly.img.android.pesdk.backend.decoder.media.InputBufferCompat
import ly.img.android.pesdk.backend.decoder.media.OutputBufferCompat
import ly.img.android.pesdk.backend.decoder.sound.AudioCompositionPCMData
import ly.img.android.pesdk.backend.encoder.AudioCodec
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.kotlin_extension.get
import ly.img.android.pesdk.utils.ConditionalCache
import ly.img.android.pesdk.utils.FastArrayOp
import ly.img.android.pesdk.utils.PCMAudioData
import ly.img.android.pesdk.utils.SingletonReference
import ly.img.android.pesdk.utils.TerminableLoop
import ly.img.android.pesdk.utils.TerminableThread
import ly.img.android.pesdk.utils.convert

class CompositionAudioEncoder(
  private val stateHandler: StateHandler,
  private val muxer: NativeMediaMuxer,
  private val codec: AudioCodec,
  private val startAtNanosecond: Long = 0L,
  private val endAtNanosecond: Long = Long.MAX_VALUE
) : CodecEncoder {
  companion object {
    @JvmField
    var DEFAULT_SAMPLE_RATE = 44100
    @JvmField
    var DEFAULT_CHANNEL_COUNT = 2
    @JvmField
    var DEFAULT_CHANNEL_MASK = 12

    private const val TIMEOUT_IN_MICROSECONDS: Long = 0
  }

  @Volatile
  internal var audioDecoderAskToStop = false

  @Volatile
  internal var audioEncoderDone = false

  /**
   * Presentation time up to which the decode thread keeps decoding before it goes to sleep.
   */
  internal var maxPresentationTimeInNanoseconds = 0L
  private var encoderAskToStop = false
  private var endOfStreamIsSent = false
  private var endOfStreamIsFlushed = false

  private var mediaFormat: MediaFormat = codec.format
  private var trackIndex: Int = -1
  private var bufferInfo: MediaCodec.BufferInfo = MediaCodec.BufferInfo()
  private var sampleRate = mediaFormat.get<Int>(MediaFormat.KEY_SAMPLE_RATE, DEFAULT_SAMPLE_RATE)
  private var channelCount =
    mediaFormat.get<Int>(MediaFormat.KEY_CHANNEL_COUNT, DEFAULT_CHANNEL_COUNT)
  private val channelMask = mediaFormat
    .get<Int>(MediaFormat.KEY_CHANNEL_MASK, DEFAULT_CHANNEL_MASK)

  private var sampleBuffer = ConditionalCache<ShortArray>()
  private var encoderOutputBuffers = OutputBufferCompat(codec)
  private val encoderInputBuffers by lazy { InputBufferCompat(codec) }
  private var encodedPresentationTimeInNanoseconds = -1L

  private var currentGlobalPresentationTimeNanoseconds: Long = startAtNanosecond
  private var globalIndex = PCMAudioData.nanoTimeToSampleIndex(startAtNanosecond, sampleRate)

  internal val audioDecoderSleepLock = ReentrantLock()

  private val decodeThread = SingletonReference {
    TerminableThread(
      name = "Decoder ${System.nanoTime()}",
      block = {
        while (it.isAlive && !audioEncoderDone) {
          val lock = audioDecoderSleepLock
          // A first try without the lock keeps the normal decode path free of locking; the second
          // try under the lock closes the gap against decodeSource and signalEndOfInputStream.
          if (!decodeSourceFrame(maxPresentationTimeInNanoseconds)) {
            // check again under the lock, so a new target time or a stop request is not missed
            lock.withLock {
              if (!decodeSourceFrame(maxPresentationTimeInNanoseconds)) {
                if (audioDecoderAskToStop) {
                  audioEncoderDone = true
                } else {
                  // nothing left to decode for now, sleep until woken up
                  it.notifySleep()
                }
              }
            }
          }
        }
      }
    )
  }

  private val pcmData = AudioCompositionPCMData(
    stateHandler = stateHandler,
    loadData = false
  )

  internal fun decodeSourceFrame(
    maxPresentationTimeInNanoseconds: Long = Long.MAX_VALUE,
    eos: Boolean = false
  ) : Boolean {
    // Once the encoder has flushed its end of stream, no more input may be queued.
    if (endOfStreamIsFlushed) {
      return false;
    }
    try {
      // --- decoding audio ---
      // we use a timout of 500ms that's very high.
      val inputBufferIndex = codec.dequeueInputBuffer(500000)

      if (inputBufferIndex >= 0) {
        val inputBuffer = encoderInputBuffers[inputBufferIndex]
        if (inputBuffer != null) {
          val buffer = inputBuffer.order(AudioSource.PCM_BYTE_ORDER)?.asShortBuffer()

          if (buffer != null) {
            buffer.clear()
            val requestedTargetSize = buffer.capacity()

            // reuse the cached sample array only if it has the requested size
            val cache = sampleBuffer._bound
            // The sample array has to match the input buffer's capacity in shorts, since the whole
            // array is put into the buffer and its full byte size is queued.
            cache.reuseCache = sampleBuffer.cache?.size == requestedTargetSize
            if (cache.reuseCache) {
              cache.parent.cache?.let { FastArrayOp.clear(it) }
            }
            val parent = cache.parent
            var samples = parent.cache
            if (samples == null || !cache.reuseCache) {
              if (samples != null) {
                parent.finalize(samples)
              }
              samples = ShortArray(requestedTargetSize)
              cache.parent.cache = samples
            }

            // readData fills the samples starting at globalIndex and returns the index to read
            // from next time.
            globalIndex = pcmData.readData(samples, globalIndex, sampleRate, channelCount)
            buffer.put(samples).position(0)

            // The time of the first sample after this buffer, which becomes the start time of the
            // next buffer.
            val presentationTimeNS = PCMAudioData.sampleIndexToNanoTime(globalIndex, sampleRate)

            // flag the end of stream once the end time has been reached
            val sendEOS = if (presentationTimeNS >= endAtNanosecond) {
              MediaCodec.BUFFER_FLAG_END_OF_STREAM
            } else {
              0
            }

            // The timestamp is the time of this buffer's first sample, taken before the update
            // below, relative to the start time and in microseconds; e.g. a start of 2,000,000,000
            // ns and a current time of 2,500,000,000 ns queue at 500,000 us.
            codec.queueInputBuffer(
              inputBufferIndex, 0,
              samples.size * Short.SIZE_BYTES,
              (currentGlobalPresentationTimeNanoseconds - startAtNanosecond)
                .convert(TimeUnit.NANOSECONDS, TimeUnit.MICROSECONDS),
              sendEOS
            )
            currentGlobalPresentationTimeNanoseconds = presentationTimeNS
          }
        }
      }
    } catch (e: Exception) {
      // the codec calls fail if the codec is no longer running.
      e.printStackTrace()
    }

    // The return value tells the decode loop whether it is still behind the target time; false
    // makes it either finish or sleep.
    val lessThenMax = currentGlobalPresentationTimeNanoseconds < maxPresentationTimeInNanoseconds
    // End of stream is sent through the codec only when the caller asks for it and the target time
    // has been reached.
    if (eos && !lessThenMax) {
      endOfStreamIsSent = true
      codec.signalEndOfInputStream()
    }
    return lessThenMax
  }

  private val encodeThread = SingletonReference {
    TerminableThread(
      name = "Encoder ${System.nanoTime()}",
      block = { drainEncoder(it) }
    )
  }

  init {
    muxer.addEncoder(this)
  }

  fun start() {
    codec.start()
    decodeThread.value.start()
    encodeThread.value.start()
  }

  private fun release() {
    codec.stop()
    codec.release()
    pcmData.release()
  }

  internal fun drainEncoder(thread: TerminableLoop) {
    while (thread.isAlive && !endOfStreamIsFlushed) {
      // if muxer is not started yet we need to wait
      if (muxer.muxerStarted || trackIndex == -1) {
        val encoderStatus = codec.dequeueOutputBuffer(bufferInfo, TIMEOUT_IN_MICROSECONDS)
        if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
          // no output available yet
          if (encoderAskToStop) {
            // Stopping only happens once the codec has no output left, so already encoded buffers
            // are still written.
            thread.isAlive = false
          }
        } else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
          // nothing to do, the buffers are fetched by index
        } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
          // should happen before receiving buffers, and should only happen once
          val newFormat = codec.native.outputFormat
          // The track index from the muxer is required by every writeSampleData call below.
          trackIndex = muxer.addTrack(newFormat)
        } else if (encoderStatus < 0) { // status -2 and -1 are already checked up here
          // let's ignore it
          Log.w("Encoder", "unexpected result from audioEncoder.dequeueOutputBuffer: $encoderStatus")
        } else { // encoderStatus >= 0
          val encodedData = encoderOutputBuffers[encoderStatus]
            ?: throw RuntimeException("EncoderOutputBuffer $encoderStatus was null.")
          // The `999` is to round up the ns.
          encodedPresentationTimeInNanoseconds =
              bufferInfo.presentationTimeUs * 1000L + 999

          // Codec config buffers are not written as samples, and neither are empty buffers such as
          // a bare end-of-stream marker.
          if ((bufferInfo.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && bufferInfo.size != 0) {
            // Adjust the ByteBuffer values to match BufferInfo
            encodedData.position(bufferInfo.offset)
            encodedData.limit(bufferInfo.offset + bufferInfo.size)
            muxer.writeSampleData(trackIndex, encodedData, bufferInfo)
          }

          // Every dequeued output buffer must be given back to the codec, even one that was not
          // written, or the codec runs out of output buffers.
          codec.releaseOutputBuffer(encoderStatus, false)

          if (bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
            endOfStreamIsFlushed = true
          }
        }
      } else {
        // wait for the muxer to be started
        Thread.sleep(1)
      }
    }
  }

  fun stop() {
    if (encodeThread.exists()) {
      encoderAskToStop = true
      // The encode thread is ended first, and only then is the codec released, so the drain loop
      // never touches a released codec.
      encodeThread.destroy {
        it.terminateSync(false)
        release()
      }
    }
  }

  fun decodeSource(maxPresentationTimeInNanoseconds: Long) {
    // locked so the decode thread does not miss the new target time before it sleeps
    audioDecoderSleepLock.withLock {
      this.maxPresentationTimeInNanoseconds = maxPresentationTimeInNanoseconds
      decodeThread.ifExists?.awakeIfSleeping()
    }
  }

  fun signalEndOfInputStream() {
    // need to be locked here otherwise the ask to stop can be override
    audioDecoderSleepLock.withLock {
      audioDecoderAskToStop = true
    }

    // The decode thread is stopped before end of stream is signalled here, so it cannot queue
    // input after the end.
    decodeThread.destroy { it.terminateSync(false) }

    // The end of stream is signalled only once; it may already have been sent by
    // decodeSourceFrame.
    if (!endOfStreamIsFlushed && !endOfStreamIsSent) {
      try {
        codec.signalEndOfInputStream()
      } catch (e: Exception) {
        // the codec calls fail if the codec is no longer running.
        e.printStackTrace()
      }
    }
  }
}
