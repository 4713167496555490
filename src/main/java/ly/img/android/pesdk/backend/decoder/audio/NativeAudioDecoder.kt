/*
 * Decodes one audio track to 16-bit PCM by feeding samples from a MediaExtractor into a MediaCodec
 * and handing each decoded buffer to a callback as a byte or short array. A pull call gets the
 * codec lazily through a SingletonReference, then queues input with queueInput until one sample is
 * taken or input ends, then takes one output buffer with drainOutput. drainOutput rewrites each
 * buffer's timestamp from a running sample counter so that timestamps follow the decoded sample
 * count. The flags inputAvailable and outputAvailable, the sample counter and currentFormat are
 * shared across calls, and seekTo resets them all. release must be called once at the end, and
 * supportStatus records how far decoding got.
 */
package ly.img.android.pesdk.backend.decoder.audio

import android.annotation.SuppressLint
import android.annotation.TargetApi
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.os.Build
import android.util.Log
import java.nio.ByteBuffer
import java.util.concurrent.TimeUnit
import ly.img.android.pesdk.backend.decoder.AudioSource
import ly.img.android.pesdk.backend.decoder.AudioSource.FormatInfo
import ly.img.android.pesdk.backend.decoder.BufferInfo
import ly.img.android.pesdk.backend.decoder.DecoderSupportStatus
import ly.img.android.pesdk.backend.decoder.MediaDecoder
import ly.img.android.pesdk.backend.model.chunk.Releasable
import ly.img.android.pesdk.kotlin_extension.butMin
import ly.img.android.pesdk.utils.PCMAudioData
import ly.img.android.pesdk.utils.SingletonReference
import ly.img.android.pesdk.utils.convert

/**
 * Decode song with native android [MediaCodec]
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
class NativeAudioDecoder(var source: AudioSource) : MediaDecoder, Releasable {

    /**
     * Status codes: the INPUT_* values come from queueInput and the OUTPUT_* values from
     * drainOutput. The two sets overlap in value (OUTPUT_END and INPUT_TAKEN are both 1), so a
     * code must only be compared against its own set. DECODER_TIMEOUT is passed to the MediaCodec
     * dequeue calls, which take microseconds, so each wait lasts up to 10 ms.
     */
    companion object {
        const val INPUT_END = 0
        const val INPUT_TAKEN = 1
        const val INPUT_EVENT = 2
        const val INPUT_TIMEOUT = 3
        const val INPUT_ERROR = 4

        const val OUTPUT_END = 1
        const val OUTPUT_FETCHED = 2
        const val OUTPUT_SKIPPED = 3
        const val OUTPUT_EVENT = 4
        const val OUTPUT_TIMEOUT = 5

        val DECODER_TIMEOUT: Long = 10000L
    }

    /**
     * Set by release so that a second release does nothing and finalize can spot an instance that
     * was never released.
     */
    private var isReleased = false

    private var bufferInfo = MediaCodec.BufferInfo()
    private var extractor: MediaExtractor
    private var currentFormat: FormatInfo
    /**
     * inputAvailable turns false once the extractor has no more samples; outputAvailable turns
     * false once the codec emits end of stream. initDecoder and seekTo set both back to true.
     */
    private var inputAvailable = true
    private var outputAvailable = true

    /**
     * The codec is built on the first read of value through initDecoder. release uses forceDestroy
     * to stop and free it, and seekTo uses ifExists so that it never creates a codec just to flush
     * it.
     */
    private val decoderReference: SingletonReference<MediaCodec> = SingletonReference(
            release = {
                it.stop()
                it.release()
            },
            factory = {
                initDecoder()
            }
    )

    /**
     * @see DecoderSupportStatus
     */
    var supportStatus: DecoderSupportStatus

    /**
     * Set when the codec reports its output format; seekTo and streamingFormat keep pulling data
     * until it is set.
     */
    @Volatile
    var streamFormatAvailable = false

    /**
     * timeToSampleMap maps a codec output timestamp to the sample index seen at that time. A
     * samplesCount of -1 means the position is unknown, as it is after a seek.
     */
    var timeToSampleMap = mutableMapOf<Long, Long>()
    var samplesCount: Long = -1

    init {
        // Construction fails with InvalidAudioSource if the source gives neither an extractor nor
        // format info.
        extractor = source.createMediaExtractor() ?: throw InvalidAudioSource()
        currentFormat = source.fetchFormatInfo() ?: throw InvalidAudioSource()

        supportStatus = if (source.isValidMediaFile()) {
            DecoderSupportStatus.UNKNOWN
        } else {
            DecoderSupportStatus.CONTAINER_UNSUPPORTED
        }
    }

    /**
     * Get the current format
     */
    fun getFormat(): FormatInfo {
        return currentFormat
    }

    /**
     * Returns the buffer size needed for the current format
     */
    fun getBufferSize(): Int {
        return currentFormat.bufferSize
    }

    /**
     * Copy next raw encoded sample data into an buffer and set it info to bufferInfo. The buffer
     * can be reused for each call.
     */
    @SuppressLint("WrongConstant")
    override fun pullNextSampleData(buffer: ByteBuffer, info: MediaCodec.BufferInfo) {
        // Reads from the same extractor that queueInput uses, so each call also moves the
        // decoder's input position forward by one sample.
        val sampleDataSize = extractor.readSampleData(buffer, 0)

        // A negative read means no samples are left: the size is clamped to 0 and the
        // end-of-stream flag is added. The sample time is read before advance moves on.
        info.size = sampleDataSize.butMin(0)
        info.flags = extractor.sampleFlags

        if (sampleDataSize < 0) {
            info.flags = info.flags or MediaCodec.BUFFER_FLAG_END_OF_STREAM
        }

        info.presentationTimeUs = extractor.sampleTime
        info.offset = 0

        extractor.advance()
    }

    /**
     * A new codec starts with an empty pipeline, so both availability flags are reset here.
     */
    internal fun initDecoder(): MediaCodec {
        val decoder = getDecoder()
        decoder.start()
        inputAvailable = true
        outputAvailable = true
        return decoder
    }

    protected fun finalize() {
        if (!isReleased) {
            Log.e(javaClass.simpleName, "Leak of resource. You need to call release()")
        }
    }

    /**
     * Makes one dequeue attempt on the output side and returns an OUTPUT_* code. The callback runs
     * only when a buffer inside the time window was copied out.
     */
    private inline fun drainOutput(minTimeUs: Long = -1, maxTimeUs: Long = -1, codec: MediaCodec, reuseArray: Any?, asBytes: Boolean = false, onFrameReached: (BufferInfo, Any) -> Unit): Int {
        val frameEmpty: Any? = null
        var frameData: Any? = frameEmpty
        val bufferInfo = MediaCodec.BufferInfo()
        val outputBufferId = codec.dequeueOutputBuffer(bufferInfo, DECODER_TIMEOUT)
        var nextDecoderStatus = OUTPUT_EVENT
        if (outputBufferId >= 0) {

            // After a seek, the sample index is taken from the map if this timestamp was seen
            // before. Otherwise it is derived from the time, e.g. 500000 µs at 44100 Hz gives
            // 22050. Once the index is known, each timestamp is recorded against the current
            // index.
            if (samplesCount < 0) {
                samplesCount = timeToSampleMap[bufferInfo.presentationTimeUs]
                        ?: bufferInfo.presentationTimeUs * currentFormat.sampleRate / 1_000_000

                Log.i("AudioShift", "Correction after Seek")
            } else {
                timeToSampleMap[bufferInfo.presentationTimeUs] = samplesCount
            }

            // The timestamp is rebuilt from the sample index so that it matches the samples
            // actually decoded, not the codec's own clock.
            val presentationTimeInUs = PCMAudioData.sampleIndexToNanoTime(samplesCount, currentFormat.sampleRate)
                    .convert(TimeUnit.NANOSECONDS, TimeUnit.MICROSECONDS)

            val firstSampleIndex = samplesCount
            // The counter moves by frames, i.e. bytes / 2 / channels: a 4096-byte stereo buffer
            // adds 1024.
            samplesCount += (bufferInfo.size / (Short.SIZE_BYTES) / currentFormat.channelCount).toLong()


            if (presentationTimeInUs != bufferInfo.presentationTimeUs) {
                bufferInfo.presentationTimeUs = presentationTimeInUs
            }
            val presentationTimeUs = bufferInfo.presentationTimeUs
            // A negative minTimeUs means no lower bound, and a maxTimeUs of 0 or less means no
            // upper bound. An empty buffer is never delivered.
            val forward = minTimeUs < 0 || presentationTimeUs >= minTimeUs
            val backward = maxTimeUs <= 0 || presentationTimeUs <= maxTimeUs
            val draw = forward && backward && bufferInfo.size != 0


            if (draw) {
                val decoderOutputBuffer = codec.getOutputBuffer(outputBufferId)
                if (decoderOutputBuffer != null) {
                    decoderOutputBuffer.position(bufferInfo.offset)
                    // reuseArray is used only if it has the right type and exact length; e.g. a
                    // 4096-byte buffer needs a 4096 ByteArray or a 2048 ShortArray, otherwise a
                    // new array is allocated. Shorts are read in AudioSource.PCM_BYTE_ORDER.
                    frameData = if (asBytes) {
                        ((reuseArray as? ByteArray)
                                ?.takeIf { it.size == bufferInfo.size }
                                ?: ByteArray(bufferInfo.size))
                                .also { decoderOutputBuffer.get(it) }
                    } else {
                        ((reuseArray as? ShortArray)
                                ?.takeIf { it.size == bufferInfo.size / 2 }
                                ?: ShortArray(bufferInfo.size / 2))
                                .also { decoderOutputBuffer.order(AudioSource.PCM_BYTE_ORDER).asShortBuffer().get(it) }
                    }
                    decoderOutputBuffer.clear()
                }
                // The codec buffer is handed back before the callback runs; by then the data is
                // already in frameData.
                codec.releaseOutputBuffer(outputBufferId, false)
                // Skipped if getOutputBuffer returned null, so no callback happens for that buffer
                // even though it counts as fetched.
                frameData?.also {
                    // We add our own buffer info, which encapsulates the buffer info of the decoder output
                    onFrameReached(AudioBufferInfo(bufferInfo, firstSampleIndex, currentFormat.sampleRate, currentFormat.channelCount), it)
                }

                nextDecoderStatus = if ((bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) == 0)
                    OUTPUT_FETCHED
                else
                    OUTPUT_END
            } else {
                // Buffers outside the window are released unread, but the sample counter above has
                // already advanced past them, so later indices stay correct.
                codec.releaseOutputBuffer(outputBufferId, false)
                nextDecoderStatus = if ((bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM) == 0)
                    OUTPUT_SKIPPED
                else
                    OUTPUT_END
            }
        } else if (outputBufferId == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
            Log.d(javaClass.simpleName, "INFO_OUTPUT_BUFFERS_CHANGED")
            nextDecoderStatus = OUTPUT_EVENT
        } else if (outputBufferId == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
            // The codec's output format replaces the container format, which can change sampleRate
            // and channelCount for later counting; the track index is kept.
            streamFormatAvailable = true
            currentFormat = AudioSource.Companion.parseFormatInfo(codec.outputFormat, currentFormat.trackIndex)
            nextDecoderStatus = OUTPUT_EVENT
        } else if (outputBufferId == MediaCodec.INFO_TRY_AGAIN_LATER) {
            Log.d(javaClass.simpleName, "dequeueOutputBuffer timed out! ${source.fetchMetadata().title}")
            // The caller's loop retries on this status.
            nextDecoderStatus = OUTPUT_TIMEOUT
        }
        return nextDecoderStatus
    }

    /**
     * Pull next raw data to a given [onFrameReached] function as array.
     * You can reuse the buffer, but don't modify it.
     *
     * @param minTimeUs Start time in microseconds, earlier buffers set the status to SKIPPED
     * @param maxTimeUs End time in microseconds, later buffers set the status to SKIPPED
     *
     * @return true if it's not the end of stream
     */
    fun pullNextRawData(minTimeUs: Long = -1, maxTimeUs: Long = -1, reuseArray: Any? = null, asBytes: Boolean, onFrameReached: (BufferInfo, Any) -> Unit): Boolean {
        var nextDecoderStatus = 0
        // The first call creates and starts the codec.
        val decoder = decoderReference.value

        if (outputAvailable) {
            try {
                // Repeats until drainOutput returns something other than a timeout. Each round
                // first tops up input while input is still available.
                do {
                    // Queue input until a sample was taken or the input has ended
                    var inputBufferStatus: Int
                    // INPUT_EVENT and INPUT_TIMEOUT go around again; only a taken sample or the
                    // end of input leaves this loop.
                    if (inputAvailable) do {
                        inputBufferStatus = queueInput(decoder)

                        if (inputBufferStatus == NativeAudioDecoder.INPUT_TIMEOUT) {
                            Log.e("Audio", "inputTimeOut ... ${source.fetchMetadata().title}")
                        }

                        // Once the extractor is exhausted, later calls only drain the codec
                        // until seekTo re-enables input.
                        inputAvailable = inputBufferStatus != NativeAudioDecoder.INPUT_END
                    } while (inputBufferStatus != NativeAudioDecoder.INPUT_END && inputBufferStatus != NativeAudioDecoder.INPUT_TAKEN)

                    nextDecoderStatus = drainOutput(minTimeUs, maxTimeUs, decoder, reuseArray, asBytes) {
                        bufferInfo, frameData ->
                        onFrameReached(bufferInfo, frameData)
                    }
                } while (nextDecoderStatus == OUTPUT_TIMEOUT)
                outputAvailable = nextDecoderStatus != OUTPUT_END
            } catch (e: Exception) {
                // A failure after decoding had worked, or had crashed before, counts as
                // DECODING_CRASHED; any other failure counts as DECODING_UNSUPPORTED. The
                // exception is then rethrown.
                supportStatus = when (supportStatus) {
                    DecoderSupportStatus.DECODING_SUPPORTED,
                    DecoderSupportStatus.DECODING_CRASHED -> DecoderSupportStatus.DECODING_CRASHED
                    else -> DecoderSupportStatus.DECODING_UNSUPPORTED
                }
                throw e
            }
            return nextDecoderStatus != OUTPUT_END
        }

        // After end of stream every call returns false at once until seekTo resets
        // outputAvailable.
        return false
    }

    /**
     * Pull next raw data to a given [onFrameReached] function as short array.
     * You can reuse the shorts array, but don't modify it.
     *
     * @param minTimeUs Start time in microseconds, earlier buffers set the status to SKIPPED
     * @param maxTimeUs End time in microseconds, later buffers set the status to SKIPPED
     */
    fun pullNextShortData(minTimeUs: Long = -1, maxTimeUs: Long = -1, shorts: ShortArray? = null, onFrameReached: (BufferInfo, ShortArray) -> Unit): Boolean {
        // Short-array variant of pullNextRawData; the cast holds because asBytes is false.
        return pullNextRawData(minTimeUs, maxTimeUs, shorts, false) { bufferInfo, data ->
            onFrameReached.invoke(bufferInfo, data as ShortArray)
        }
    }

    /**
     * Returns INPUT_TAKEN after queueing one sample with its extractor time, or INPUT_END after
     * queueing an empty end-of-stream buffer once the extractor runs dry. INFO_TRY_AGAIN_LATER
     * maps to INPUT_EVENT and any other negative id to INPUT_TIMEOUT.
     */
    private fun queueInput(decoder: MediaCodec): Int {
        val bufferId = decoder.dequeueInputBuffer(DECODER_TIMEOUT)

        return when {
            bufferId >= 0 -> {
                val inputBuffer = decoder.getInputBuffer(bufferId)

                val sampleSize: Int = if (inputBuffer != null) {
                    extractor.readSampleData(inputBuffer, 0)
                } else {
                    0
                }

                if (sampleSize >= 0) {
                    decoder.queueInputBuffer(bufferId, 0, sampleSize, extractor.sampleTime, 0)

                    extractor.advance()
                    INPUT_TAKEN
                } else {
                    decoder.queueInputBuffer(bufferId, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                    return INPUT_END
                }
            }
            bufferId == MediaCodec.INFO_TRY_AGAIN_LATER -> {
                INPUT_EVENT
            }
            else -> {
                INPUT_TIMEOUT
            }
        }
    }

    /**
     * Sized from the current format, to be filled by pullNextSampleData.
     */
    override fun createSampleBuffer(): ByteBuffer {
        return ByteBuffer.allocate(currentFormat.bufferSize)
    }

    /**
     * Delivers every buffer as a ByteArray, with no time window.
     */
    override fun pullNextRawData(onFrameReached: (BufferInfo, ByteArray) -> Unit): Boolean {
        return pullNextRawData(asBytes = true) { bufferInfo, data ->
            onFrameReached.invoke(bufferInfo, data as ByteArray)
        }
    }

    /**
     * The codec is configured from the current format with no surface and no crypto. supportStatus
     * records whether a codec could be created for this mime type.
     */
    private fun getDecoder(): MediaCodec {
        try {
            val codec = MediaCodec.createDecoderByType(currentFormat.mimeType)
            codec.configure(currentFormat.native, null, null, 0)
            supportStatus = DecoderSupportStatus.CODEC_SUPPORTED

            return codec
        } catch (e: Exception) {
            supportStatus = DecoderSupportStatus.CODEC_UNSUPPORTED
            throw e
        }
    }


    /**
     * Before moving, this pulls up to 30 times so that the output format is known. The data those
     * pulls consume is discarded by the seek. The sample counter is then marked unknown so that
     * drainOutput works it out again from the map or the time.
     */
    fun seekTo(timeUs: Long, mode: Int = MediaExtractor.SEEK_TO_PREVIOUS_SYNC) {
        if (!streamFormatAvailable) {
            var waitForStreamFormatRetry = 30
            while (!streamFormatAvailable && waitForStreamFormatRetry-- > 0) {
                pullNextRawData { _, _ -> }
            }
        }
        extractor.seekTo(timeUs, mode)
        samplesCount = -1
        inputAvailable = true
        outputAvailable = true

        try {
            // Flush errors are printed and ignored, so a seek never throws from here.
            decoderReference.ifExists?.flush()
        } catch (ignore: Exception) {
            ignore.printStackTrace()
        }

    }


    /**
     * Pulls up to 30 times to learn the codec's output format, then rewinds to 0 to undo that
     * reading. If the format never arrives, the format from the source is returned instead.
     */
    override fun streamingFormat(): MediaFormat {
        if (!streamFormatAvailable) {
            var waitForStreamFormatRetry = 30
            while (!streamFormatAvailable && waitForStreamFormatRetry-- > 0) {
                pullNextRawData { _, _ -> }
            }
            seekTo(0)
        }
        return currentFormat.native
    }

    /**
     * Runs only once. It frees the codec, if one was made, and then the extractor.
     */
    override fun release() {
        if (!isReleased) {
            isReleased = true
            decoderReference.forceDestroy()
            extractor.release()
        }
    }

    /**
     * Thrown if the source is not a valid audio source
     */
    class InvalidAudioSource : IllegalAccessException("Not a valid audio source")

    /**
     * Wraps the codec's buffer info together with sample positions, so consumers can place the PCM
     * data by sample index.
     */
    class AudioBufferInfo(info: MediaCodec.BufferInfo, firstSampleIndex: Long,
                          sampleRate: Int,
                          channelCount: Int)
        : BufferInfo {

        var firstSampleIndex: Long = 0
        var lastSampleIndex: Long = 0
        var sampleRate: Int = 0
        var channelCount: Int = 0

        override var size: Int = 0
        override var flags: Int = 0
        override var offset: Int = 0
        override var presentationTimeUs: Long = 0

        init {
            set(info.offset, info.size, info.presentationTimeUs, info.flags, firstSampleIndex, sampleRate, channelCount)
            this.sampleRate = sampleRate
            this.channelCount = channelCount
        }

        fun set(offset: Int, size: Int, presentationTimeUs: Long, flags: Int, firstSampleIndex: Long, sampleRate: Int = this.sampleRate, channelCount: Int = this.channelCount) {
            this.size = size
            this.flags = flags
            this.offset = offset
            this.presentationTimeUs = presentationTimeUs

            this.firstSampleIndex = firstSampleIndex
            // lastSampleIndex is inclusive: 4096 bytes of stereo data starting at index 1000 give
            // 1000 + 1024 - 1 = 2023.
            this.lastSampleIndex = firstSampleIndex + size / Short.SIZE_BYTES / channelCount - 1
            this.channelCount = channelCount
            this.sampleRate = sampleRate
        }
    }

    private enum class SOURCE_TYPE {
        RESOURCE,
        ASSET,
        URI,
        NONE
    }

}
