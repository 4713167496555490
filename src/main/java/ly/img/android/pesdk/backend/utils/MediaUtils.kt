package ly.img.android.pesdk.backend.utils

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaFormat
import android.util.Log
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.reflect.KClass
import ly.img.android.pesdk.backend.decoder.VideoSource
import ly.img.android.pesdk.backend.decoder.media.MediaCodecListCompat
import ly.img.android.pesdk.kotlin_extension.butMax
import ly.img.android.pesdk.kotlin_extension.butMin
import ly.img.android.pesdk.utils.PointerValue

object MediaUtils {

    const val MIME_TYPE_ENCODER = "[MIME_TYPE_ENCODER]"

    // AUDIO

    object Audio {
        const val AUDIO_MIME_TYPE = "audio/mp4a-latm"

        /**
         * Candidate values for one MediaFormat key. type selects the getter and setter, and a null
         * entry means leave the key unset.
         */
        private class AutoFallbackRule(
            val type: KClass<*>,
            vararg val fallbacks: Any?,
        )

        private val autoFormatRules = arrayOf(
            MediaFormat.KEY_MIME to AutoFallbackRule(String::class, AUDIO_MIME_TYPE),
            MediaFormat.KEY_SAMPLE_RATE to AutoFallbackRule(Int::class, 48000, 44100),
            MediaFormat.KEY_CHANNEL_COUNT to AutoFallbackRule(Int::class, 2, 1),
            MediaFormat.KEY_CHANNEL_MASK to AutoFallbackRule(Int::class, null),
            MediaFormat.KEY_BIT_RATE to AutoFallbackRule(Int::class, 128000),
        )

        private fun tryCount(i: Int) = autoFormatRules[i].second.fallbacks.size
        /**
         * Decodes attempt t as a mixed-radix number: digit i has base tryCount(i)+1, giving -1 for
         * "take the value from the source format" or an index into that rule's fallbacks. With
         * bases 2,3,3,2,2 (sample rate 48000/44100, channels 2/1), t=1 means the source value for
         * every key except the MIME string, which takes its fallback.
         */
        private fun tryIndex(t: Int, i: Int) = t / (0 until i).fold(1) { a, it -> a * (tryCount(it) + 1) } % (tryCount(i) + 1) - 1

        fun configureMatchingEncoderFor(bestAudioFormat: MediaFormat): MediaCodec {
            // Product of (fallbacks + 1) over all rules, one attempt per combination: 2*3*3*2*2 =
            // 72 with the current table.
            val totalTryCount = (0 until autoFormatRules.size).fold(1) { a, it -> a * (tryCount(it) + 1) }

            // Attempt 0 copies every key from bestAudioFormat, and later attempts swap in more
            // fallbacks. The first combination that configures without throwing wins.
            for (t in 0 until totalTryCount) {
                try {
                    val encodeFormat = MediaFormat()
                    autoFormatRules.indices.forEach { i ->
                        val (key, rule) = autoFormatRules[i]
                        val j = tryIndex(t, i)

                        when (rule.type) {
                            // A null result, from a null fallback or a key the source lacks,
                            // leaves the key unset so the encoder picks its own value.
                            String::class -> (if (j == -1) bestAudioFormat.getString(key) else rule.fallbacks[j] as String?)?.let { encodeFormat.setString(key, it) }
                            Int::class -> (if (j == -1) bestAudioFormat.getInteger(key) else rule.fallbacks[j] as Int?)?.let { encodeFormat.setInteger(key, it) }
                            else -> throw NotImplementedError("AutoFallbackRule type is not implemented.")
                        }
                    }
                    // Always forced to AAC after the loop, whatever MIME the source format
                    // carried.
                    encodeFormat.setString(MediaFormat.KEY_MIME, AUDIO_MIME_TYPE)
                    encodeFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 32768)
                    val codec = MediaCodec.createEncoderByType(AUDIO_MIME_TYPE)
                    try {
                        codec.configure(encodeFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
                    } catch (e: Exception) {
                        codec.release()
                        throw e
                    }
                    return codec
                } catch (e: Exception) {
                    // ignore
                }
            }

            // Reached only when every combination threw while creating or configuring the encoder.
            throw IllegalStateException("AudioEncoder not supported")
        }
    }

    object Video {

        fun configureVideoEncoder(
            /** Width of the [Surface] we are drawing in, needs to match the values in the encoding-format.*/
            width: Int,

            /** Height of the [Surface] we are drawing in, needs to match the values in the encoding-format.*/
            height: Int,

            /** Bitrate hint for the encoder. */
            bitRate: Int,

            /** Frame rate hint for the encoder. */
            frameRate: Int,

            /** Length of GOP hint for the encoder. In seconds. */
            iFrameInterval: Int,

            mimeType: String = DEFAULT_MIME_TYPE,

            /** Count with rotated dimensions, return rotated if result is better. */
            tryRotated: Boolean = false,
        ): VideoEncoderInfo {
            val encoderInfo = internalConfigureVideoEncoder(width, height, bitRate, frameRate, iFrameInterval, mimeType, 0)
            if (!tryRotated) return encoderInfo

            val rotatedEncoderInfo = internalConfigureVideoEncoder(height, width, bitRate, frameRate, iFrameInterval, mimeType, 90)
            // On a pixel-count tie the unrotated setup is kept.
            return if (encoderInfo.pixelCount >= rotatedEncoderInfo.pixelCount) encoderInfo else rotatedEncoderInfo
        }

        private fun internalConfigureVideoEncoder(
            /** Width of the [Surface] we are drawing in, needs to match the values in the encoding-format.*/
            width: Int,
            /** Height of the [Surface] we are drawing in, needs to match the values in the encoding-format.*/
            height: Int,
            /** Bitrate hint for the encoder. */
            bitRate: Int,
            /** Frame rate hint for the encoder. */
            frameRate: Int,
            /** Length of GOP hint for the encoder. In seconds. */
            iFrameInterval: Int,
            mimeType: String,
            /** Rotation meta information. */
            rotation: Int,
        ): VideoEncoderInfo {
            // Holds names of encoders that failed to configure, so the next pass of the loop
            // selects a different one.
            val blackList = mutableListOf<String>()
            val chosenName = PointerValue<String?>(null)
            // We iterate till we set it up correctly
            while (true) {
                var created: MediaCodec? = null
                chosenName.value = null
                try {
                    // next codec to use.
                    val codec = createVideoEncoderCodec(mimeType, width, height, blackList, chosenName)
                        ?: throw RuntimeException("This device does not support video encoding, this is against the AOSP CTS requirements.")
                    created = codec

                    val capabilities = codec.codecInfo.getCapabilitiesForType(mimeType).videoCapabilities

                    // Rounds the requested width to a multiple of widthAlignment, then caps it at
                    // the largest supported width. The < 0.5 test compares width against the
                    // alignment itself, not the remainder, so in practice it rounds up. Example:
                    // width 1001 with alignment 16 gives 1008.
                    val videoWidth = capabilities.supportedWidths.upper.butMax(if (width.toDouble() / capabilities.widthAlignment < 0.5) {
                        width - width % capabilities.widthAlignment
                    } else {
                        width + (capabilities.widthAlignment - width % capabilities.widthAlignment) % capabilities.widthAlignment
                    })

                    val ratio = width.toFloat() / height
                    var widthResult = width
                    var heightResult = height

                    // test every with supported by the capabilities
                    var delta = Float.MAX_VALUE
                    // Walks every aligned width from the top down. The strict "delta > diff"
                    // comparison keeps the widest size when several match the ratio equally well.
                    for (capWidth in videoWidth downTo capabilities.supportedWidths.lower step capabilities.widthAlignment) {
                        val capHeight = (capWidth / ratio).roundToInt().let { unAligned ->
                            if (unAligned / capabilities.heightAlignment.toDouble() < 0.5) {
                                unAligned - unAligned % capabilities.heightAlignment
                            } else {
                                unAligned + (capabilities.heightAlignment - unAligned % capabilities.heightAlignment) % capabilities.heightAlignment
                            }
                        }.let { capabilities.getSupportedHeightsFor(capWidth)!!.clamp(it) }
                        val diff = abs(capWidth.toFloat() / capHeight - ratio)
                        if (delta > diff) {
                            widthResult = capWidth
                            heightResult = capHeight
                            delta = diff
                        }
                    }

                    // The bitrate is clamped into the encoder's range rather than rejected.
                    val bitRateResult = capabilities.bitrateRange.clamp(bitRate)

                    val format = MediaFormat.createVideoFormat(mimeType, widthResult, heightResult)
                    format.setInteger(
                            MediaFormat.KEY_COLOR_FORMAT,
                            MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface
                    )
                    format.setInteger(MediaFormat.KEY_BIT_RATE, bitRateResult)
                    format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate)
                    format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, iFrameInterval)
                    codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
                    return VideoEncoderInfo(codec, format, rotation)
                } catch (e: Exception) {
                    e.printStackTrace()
                    created?.release()
                    // we have an error so we adding this codec to the blacklist and try it over again in the while loop.
                    val failedName = chosenName.value ?: throw e
                    blackList.add(failedName)
                }
            }
        }

        /**
         * Finds an encoder that supports the given size, otherwise the one that supports the largest fitting resolution.
         *
         * @param mimeType The mime type to use.
         * @param width The width of the video.
         * @param height The height of the video.
         * @param codecBlackList Allows you to remove a list/blacklist of codec name, that shall not be use.
         * @return Returns the name of the codec it has found. Null if no codec was found.
         */
        @Suppress("DEPRECATION")
        private fun findVideoEncoderCodec(mimeType: String, width: Int, height: Int, codecBlackList: List<String>? = null): String? {
            var founded: String? = null
            val oldVideoSize = intArrayOf(0, 0)
            val newVideoSize = intArrayOf(0, 0)

            for (i in 0 until MediaCodecList.getCodecCount()) {
                val codecInfo = MediaCodecList.getCodecInfoAt(i)
                // Only encoders not on the blacklist are considered.
                if (!codecInfo.isEncoder || codecBlackList != null && codecBlackList.contains(codecInfo.name)) {
                    continue
                }

                for (type in codecInfo.supportedTypes) {
                    if (!type.equals(mimeType, ignoreCase = true)) {
                        continue
                    }

                    val videoCapabilities =
                        codecInfo.getCapabilitiesForType(mimeType).videoCapabilities

                    // If a codec supports the requested size then it's perfect.
                    if (videoCapabilities.isSizeSupported(width, height)) {
                        return codecInfo.name
                    }
                    // Try select the codec that supports the largest resolution
                    newVideoSize[0] = width
                    newVideoSize[1] = height
                    val maxWidth = videoCapabilities.supportedWidths.upper
                    val maxHeight = videoCapabilities.supportedHeights.upper

                    if (newVideoSize[0] > maxWidth || newVideoSize[1] > maxHeight) {
                        // Fit into MAX
                        if (newVideoSize[0] / butMin(maxWidth, 1f) <= newVideoSize[1] / butMin(maxHeight, 1f)) {
                            val srcW = newVideoSize[0]
                            newVideoSize[0] = maxWidth
                            newVideoSize[1] = (newVideoSize[1] * maxWidth / srcW.toDouble()).roundToInt()
                        } else {
                            val srcH = newVideoSize[1]
                            newVideoSize[1] = maxHeight
                            newVideoSize[0] = (newVideoSize[0] * maxHeight / srcH.toDouble()).roundToInt()
                        }
                    }

                    // The comparison is strict, so on equal area the earlier codec in the list
                    // stays chosen.
                    if (newVideoSize[0] * newVideoSize[1] > oldVideoSize[0] * oldVideoSize[1]) {
                        System.arraycopy(newVideoSize, 0, oldVideoSize, 0, 2)
                        founded = codecInfo.name
                    }
                }
            }
            return founded
        }

        /**
         * Filters the given list of decoders and returns the first decoder that support the requirement[s] of the video parameter.
         *
         * @param mimeType     The mime type to use.
         * @param width        The width of the video.
         * @param height       The height of the video.
         * @param frameRate    The frame rate to use.
         * @param codecBlackList Allows you to remove a list/blacklist of codec name, that shall not be use.
         * @return Returns the name of the codec it has found. Null if no codec was found.
         */
        fun findVideoDecoderCodec(
            mimeType: String,
            width: Int,
            height: Int,
            frameRate: Double,
            codecBlackList: List<String>? = null,
        ): String? {
            var founded: String? = null

            for (i in 0 until MediaCodecListCompat.getCodecCount()) {
                val codecInfo = MediaCodecListCompat[i]
                if (codecInfo.isEncoder || codecBlackList != null && codecBlackList.contains(codecInfo.name)) {
                    continue
                }

                for (type in codecInfo.supportedTypes) {
                    if (!type.equals(mimeType, ignoreCase = true)) {
                        continue
                    }

                    val videoCapabilities = codecInfo.getCapabilitiesForType(mimeType).videoCapabilities

                    // Accepts the size in either orientation, so portrait streams can use
                    // landscape-only decoders.
                    if (videoCapabilities.areSizeAndRateSupported(width, height, frameRate)
                        || videoCapabilities.areSizeAndRateSupported(height, width, frameRate)) {
                        return codecInfo.name
                    }

                    // If we do not find any compatible codec with the given size and frame rate, use the first that support the size
                    if (founded == null && videoCapabilities.supportedWidths.upper >= width
                        && videoCapabilities.supportedHeights.upper >= height) {
                        founded = codecInfo.name
                    }
                }

            }
            return founded
        }

        // proves a MediaCodec by given videoDimensions
        fun createVideoDecoderCodec(videoFormat: VideoSource.FormatInfo, codecBlackList: List<String>? = null): MediaCodec {
            val codecName = findVideoDecoderCodec(videoFormat.mimeType, videoFormat.width, videoFormat.height, videoFormat.frameRate, codecBlackList)
            if (codecName != null) {
                Log.i("VESDK", "Used codec is $codecName")
                return MediaCodec.createByCodecName(codecName)
            } else {
                // With no name found, the platform picks a decoder by MIME type.
                return MediaCodec.createDecoderByType(videoFormat.mimeType)
            }
        }

        private fun createVideoEncoderCodec(
            mimeType: String,
            width: Int,
            height: Int,
            codecBlackList: List<String>? = null,
            codecName: PointerValue<String?>? = null,
        ): MediaCodec? {
            val foundedCodecName = findVideoEncoderCodec(mimeType, width, height, codecBlackList)
            if (foundedCodecName != null) {
                codecName?.value = foundedCodecName
                MediaCodec.createByCodecName(foundedCodecName)?.let { return it }
            }

            // The generic by-type encoder is tried once per blacklist. MIME_TYPE_ENCODER stands
            // for it in the blacklist, so after it fails the function returns null. This fallback
            // always uses DEFAULT_MIME_TYPE, whatever mimeType was requested.
            if (codecBlackList != null && !codecBlackList.contains(MIME_TYPE_ENCODER)) {
                codecName?.value = MIME_TYPE_ENCODER
                return MediaCodec.createEncoderByType(DEFAULT_MIME_TYPE)
            }

            // Also reached when codecBlackList is null, because the by-type fallback needs a list
            // to record its failure.
            return null
        }

        /**
         * Width and height are read back from the format that was actually configured, which may
         * differ from the requested size after alignment and clamping.
         */
        class VideoEncoderInfo(val codec: MediaCodec, val format: MediaFormat, val rotation: Int = 0) {
            val width = format.getInteger(MediaFormat.KEY_WIDTH)
            val height = format.getInteger(MediaFormat.KEY_HEIGHT)
            val pixelCount = width * height
            val isRotated = rotation != 0
        }

        private const val DEFAULT_MIME_TYPE = "video/avc"
    }
}
