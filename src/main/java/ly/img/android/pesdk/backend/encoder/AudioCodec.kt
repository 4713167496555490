package ly.img.android.pesdk.backend.encoder

import android.media.MediaCodec
import android.media.MediaFormat
import ly.img.android.pesdk.backend.decoder.AudioSource
import ly.img.android.pesdk.backend.utils.MediaUtils

/**
 * This class is used for encoding audios. In addition wrapper for [MediaCodec]
 *
 * Note: You have always be sure that no codec instance is still alive!
 *
 * @param format The [MediaFormat] that describe the input audio format
 */
class AudioCodec(val format: MediaFormat) {
    /**
     * @param source The [AudioSource] that describes the input audio format
     */
    constructor(source: AudioSource) :
            this(source.fetchFormatInfo()?.native ?: MediaFormat())

    /**
     * The codec is created and configured as soon as the object is built, so every instance holds
     * a native codec until release is called. A source whose format can't be fetched falls back to
     * an empty MediaFormat.
     */
    private val codec: MediaCodec = MediaUtils.Audio.configureMatchingEncoderFor(format)

    /**
     * The native instance of the encapsulated [MediaCodec]
     */
    val native get() = codec

    /**
     * Release an output buffer back to the codec
     */
    fun releaseOutputBuffer(index: Int, render: Boolean) =
        codec.releaseOutputBuffer(index, render)

    /**
     * Call this when all input has be written
     */
    fun signalEndOfInputStream() = codec.signalEndOfInputStream()

    /**
     * Retrieves an output buffer index from the codec.
     * Returns the index of an output buffer, or -1 if no output
     * buffer is currently available.
     *
     * Note: Don't forget to release buffer after use.
     *
     * @throws IllegalStateException if not started
     * @see MediaCodec.dequeueOutputBuffer
     */
    fun dequeueOutputBuffer(info: MediaCodec.BufferInfo, timeoutUs: Long): Int =
        codec.dequeueOutputBuffer(info, timeoutUs)

    /**
     * After filling a range of the input buffer at the specified index
     * submit it to the component.
     *
     * @param index         The index of a client-owned input buffer previously
     *                      returned from a call to [dequeueInputBuffer].
     * @param offset        The byte offset into the input buffer at which the data starts.
     * @param size          The number of bytes of valid input data.
     * @param presentationTimeUs The presentation timestamp in microseconds for this
     *                      buffer. This is normally the media time at which this
     *                      buffer should be presented (rendered).
     * @param flags         A bitmask of flags.
     *
     * @throws IllegalStateException if not started
     * @see MediaCodec.queueInputBuffer
     */
    fun queueInputBuffer(
        index: Int,
        offset: Int,
        size: Int,
        presentationTimeUs: Long,
        flags: Int
    ) =
        codec.queueInputBuffer(index, offset, size, presentationTimeUs, flags)

    /**
     * Returns the index of an input buffer to be filled with valid
     * data or -1 if no such buffer is currently available.
     *
     * @see MediaCodec.dequeueInputBuffer
     */
    fun dequeueInputBuffer(timeoutUs: Long): Int =
        codec.dequeueInputBuffer(timeoutUs)

    /**
     * Call this before starting the codec. For encoder your also needs to configure
     * a [MediaMuxer]
     *
     * @see MediaCodec.start
     */
    fun start() = codec.start()

    /**
     * Call this to stop the codec. You also has to call this for decoder, but you have to make
     * sure that this was not still called from another thread
     *
     * @see MediaCodec.stop
     */
    fun stop() = codec.stop()

    /**
     * Call this when you don't need this codec any more
     *
     * @see MediaCodec.release
     */
    fun release() = codec.release()
}
