/*
 * Mixes several PCM streams into one stereo 16-bit AudioTrack that plays in stream mode at
 * outputSampleRate. Producers write interleaved sample blocks, each with a presentation time, into
 * a Track's bounded queue. Playing a track adds it to the shared set, and the first track to join
 * starts the audio track and a mixer thread. That thread repeatedly takes one block from every
 * registered track, resampled to the output rate, sums the blocks with clamping and writes the
 * result. A fair read-write lock guards the set; when the last track stops, the thread is
 * terminated and the audio track is stopped and flushed.
 */
package ly.img.android.pesdk.backend.encoder

import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.write
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.roundToInt
import ly.img.android.pesdk.kotlin_extension.butMax
import ly.img.android.pesdk.utils.SingletonReference
import ly.img.android.pesdk.utils.TerminableLoop
import ly.img.android.pesdk.utils.TerminableThread
import ly.img.android.pesdk.utils.clamp
import ly.img.android.pesdk.utils.convert

class MultiAudio(private val outputSampleRate: Int = 48000) {

    private data class SampleInfo(
        val samples: ShortArray,
        val presentationTimeUs: Long
    ) {
        operator fun get(i: Int) = samples[i]
        val size: Int
            get() = samples.size
    }

    /**
     * The size is in bytes; the mixer halves it to get the number of 16-bit values in each block.
     */
    private val bufferSize = AudioTrack.getMinBufferSize(
        outputSampleRate, AudioFormat.CHANNEL_OUT_STEREO,
        AudioFormat.ENCODING_PCM_16BIT
    )
    private val audioTrack = AudioTrack(
        AudioManager.STREAM_MUSIC, outputSampleRate,
        AudioFormat.CHANNEL_OUT_STEREO,
        AudioFormat.ENCODING_PCM_16BIT, bufferSize,
        AudioTrack.MODE_STREAM
    )

    /**
     * The writers are playTrack and stopTrack; the readers are the mixer loop and Track.playState.
     */
    private val trackLock = ReentrantReadWriteLock(true)
    private val tracks = HashSet<Track>()
    val playbackHeadPosition: Int
        get() {
            return if (audioTrack.playState == AudioTrack.PLAYSTATE_PLAYING) {
                audioTrack.playbackHeadPosition
            } else 0
        }

    /**
     * Returns true only when the track was not registered yet. The mixer is started only if the
     * audio track is not playing, so a later track joins the loop that is already running.
     */
    private fun playTrack(track: Track): Boolean {
        var result = false
        trackLock.write {
            result = tracks.add(track)

            if (result) {
                if (audioTrack.playState != AudioTrack.PLAYSTATE_PLAYING) {
                    mixerThread.acquireAndGenerate()
                }
            }
        }

        return result
    }

    /**
     * The mixer is torn down only when the set becomes empty while audio plays. This runs outside
     * the write lock, after terminateSync waits for the loop to end.
     */
    private fun stopTrack(track: Track) {
        var stopMixer = false
        trackLock.write {
            tracks.remove(track)
            stopMixer = tracks.size <= 0 && audioTrack.playState == AudioTrack.PLAYSTATE_PLAYING
        }
        if (stopMixer) {
            mixerThread.destroy {
                it.terminateSync()
                audioTrack.stop()
                audioTrack.flush()
                audioTrack.reloadStaticData()
            }
        }
    }

    val playState: State
        get() = State.get(audioTrack.playState)

    inner class Track(var sampleRate: Int) {
        private val bufferSize = AudioTrack.getMinBufferSize(
            sampleRate, AudioFormat.CHANNEL_OUT_STEREO,
            AudioFormat.ENCODING_PCM_16BIT
        )
        // The track's minimum buffer size over its sample rate, in nanoseconds; write uses it as
        // the tolerance before externalTickTime.
        private val bufferTime = bufferSize * 1L.convert(TimeUnit.SECONDS, TimeUnit.NANOSECONDS) / this.sampleRate

        val playState
            get() = trackLock.read {
                if (tracks.contains(this)) {
                    return@read AudioTrack.PLAYSTATE_PLAYING
                } else {
                    return@read AudioTrack.PLAYSTATE_STOPPED
                }
            }

        val state: Int
            get() = audioTrack.state
        val remainingCapacity
            get() = combineBuffer.remainingCapacity()


        var muted = false
        var playbackRate
            get() = sampleRate
            set(hz) {
                sampleRate = hz
            }


        var enableExternalTickTime = false
        var externalTickTime = 0L

        private var lastBufferIndex = 0

        // Holds at most five blocks. write blocks while it is full, and take polls it with only a
        // one-nanosecond wait.
        private val combineBuffer = LinkedBlockingQueue<SampleInfo>(5)
        private var currentBufferOffset = 0
        private var currentBuffersIndex = 0
        private var lastTakenTakeTime = 0L
        private var lastTakenPresentationTimeInNano = -1L

        // A one-sample silent block with a negative time, used when the queue is empty; take reads
        // the negative time as a signal to freeze the playback clock.
        private var dummyBuffer = SampleInfo(shortArrayOf(0), -1)

        // Two slots used in turn. The slot at currentBuffersIndex is being read, and the other
        // keeps the previous block for reads that reach back before the start of the current one.
        private val currentBuffers = arrayOf(dummyBuffer, dummyBuffer)

        // Extrapolates from the last block taken: its presentation time plus the time since it was
        // taken. While lastTakenTakeTime is -1, after play or filler, the value holds at the last
        // presentation time.
        val playbackPositionInNano: Long
            get() = if (lastTakenTakeTime >= 0) {
                System.nanoTime() - lastTakenTakeTime + lastTakenPresentationTimeInNano
            } else {
                lastTakenPresentationTimeInNano
            }

        val presentationTimeInNanoseconds: Double
            get() {
                // Example: a head position of 24000 frames at 48000 Hz gives 500,000,000 ns.
                return this@MultiAudio.playbackHeadPosition * 1_000_000_000.0 / this@MultiAudio.outputSampleRate
            }


        // The clock is reset only when the track was newly registered.
        fun play() {
            if (playTrack(this))
                lastTakenTakeTime = -1L
        }

        fun stop() {
            stopTrack(this)
        }

        fun flush() {
            combineBuffer.clear()
        }

        @Throws(InterruptedException::class)
        fun write(audioData: ShortArray, presentationTimeUs: Long): Int {
            // With external ticking on, a block whose time in ns is older than externalTickTime
            // minus bufferTime is dropped. Its size is still returned, so the caller cannot tell.
            if (!enableExternalTickTime || presentationTimeUs * 1000 >= (externalTickTime - bufferTime))
                combineBuffer.put(SampleInfo(audioData, presentationTimeUs))
            return audioData.size
        }

        fun reloadStaticData() {
            lastTakenTakeTime = -1
        }

        fun release() {}

        // Reads sample i relative to currentBufferOffset. An index past the end of the block moves
        // to the other slot, pulls the next block or the filler, lowers the offset by the old size
        // and records the clock. Example: offset 0, block size 4, i 5 gives offset -4 and index 1
        // in the next block.
        private fun take(i: Int): Short {
            val index = i + currentBufferOffset
            // This happens when interpolation reads a left sample after the right sample has
            // already moved on to the next block.
            if (index < 0) {
                val buffer = currentBuffers[(currentBuffersIndex + 1) % 2]
                // Stereo reads step back up to three samples, which can pass a one-sample filler.
                val lastIndex = (buffer.size + index).coerceAtLeast(0)
                return buffer[lastIndex]
            }
            var buffer = currentBuffers[currentBuffersIndex]

            val correctIndex = if (index < buffer.size) {
                index
            } else {
                currentBufferOffset -= buffer.size
                currentBuffersIndex = (currentBuffersIndex + 1) % 2
                currentBuffers[currentBuffersIndex] = combineBuffer.poll(1, TimeUnit.NANOSECONDS) ?: dummyBuffer

                buffer = currentBuffers[currentBuffersIndex]
                if (buffer.presentationTimeUs < 0) {
                    lastTakenTakeTime = -1
                } else {
                    lastTakenPresentationTimeInNano = buffer.presentationTimeUs * 1000
                    lastTakenTakeTime = System.nanoTime()
                }
                // Only one block is advanced per call, so an index beyond the new block is clamped
                // to its last sample.
                minOf(currentBufferOffset + i, buffer.size - 1)
            }
            lastBufferIndex = correctIndex
            return buffer[correctIndex]
        }

        // The next output block resumes at the index of the last sample read in the current block.
        private fun startNewIndex() {
            currentBufferOffset = lastBufferIndex
        }

        internal fun get16BitSamples(buffer: ShortArray, i: Int): Boolean {
            startNewIndex()

            // The number of source frames per output frame.
            val diff = sampleRate / i.toFloat()
            if (diff == 1f) {
                for (bufferIndex in buffer.indices) {
                    buffer[bufferIndex] = take(bufferIndex)
                }
            } else {
                // Interpolates each channel linearly between neighbouring source frames. Example:
                // 44100 Hz into 48000 Hz gives diff 0.91875; output frame 10 has pos 9.1875, so
                // its value is frame 9 × 0.8125 + frame 10 × 0.1875.
                for (bufferIndex in buffer.indices) {
                    val channel = bufferIndex % 2
                    val pos = (bufferIndex / 2) * diff
                    val decimal = pos - floor(pos.toDouble()).toFloat()
                    val indexLeft = pos.toInt()
                    val indexRight = ceil(pos.toDouble()).toFloat().toInt()
                    buffer[bufferIndex] =
                        (take(indexLeft * 2 + channel) * (1 - decimal) + take(indexRight * 2 + channel) * decimal).toInt().toShort()
                }
            }
            // Muting happens after reading, so a muted track still drains its queue and keeps its
            // clock running.
            for (bufferIndex in buffer.indices) {
                if (muted) buffer[bufferIndex] = 0
            }

            return true
        }
    }

    private val mixerRunnable = fun(terminableThread: TerminableLoop) {
        while (terminableThread.isAlive && tracks.size > 0) {
            if (audioTrack.playState != AudioTrack.PLAYSTATE_PLAYING) continue
            // bufferSize is in bytes, and each Short takes two.
            val bufferBlockSize = bufferSize / 2
            val mixBuffer = ShortArray(bufferBlockSize)
            // tempBuffer is shared by all tracks, because get16BitSamples overwrites every
            // element.
            val tempBuffer = ShortArray(bufferBlockSize)
            trackLock.read {
                for (track in tracks) {
                    if (track.get16BitSamples(tempBuffer, outputSampleRate)) {
                        mixSample(mixBuffer, tempBuffer)
                    }
                }
            }
            // In stream mode this write blocks until the audio track has room, which paces the
            // loop.
            audioTrack.write(mixBuffer, 0, bufferBlockSize)
        }
    }


    /**
     * Built on the first acquireAndGenerate from playTrack. The audio track is started before the
     * thread, so the loop's play-state check passes.
     */
    private val mixerThread = SingletonReference<TerminableThread> {
        TerminableThread("audio mixer", mixerRunnable).also {
            audioTrack.play()
            it.start()
        }
    }


    enum class State(val value: Int) {
        PAUSED(AudioTrack.PLAYSTATE_PAUSED),
        PLAYING(AudioTrack.PLAYSTATE_PLAYING),
        STOPPED(AudioTrack.PLAYSTATE_STOPPED);

        companion object {
            /**
             * Any other value throws RuntimeException.
             */
            fun get(value: Int): State = when (value) {
                AudioTrack.PLAYSTATE_PAUSED -> PAUSED
                AudioTrack.PLAYSTATE_PLAYING -> PLAYING
                AudioTrack.PLAYSTATE_STOPPED -> STOPPED
                else -> throw RuntimeException()
            }
        }
    }

    companion object {
        const val MAX_POSSIBLE_SAMPLE_RATE = 384000
        /**
         * Created when the companion is initialised; every track made by createTrack shares this
         * 48000 Hz instance.
         */
        private val instance = MultiAudio()
        fun getInstance() = instance

        @JvmStatic
        fun createTrack(sampleRate: Int): Track {
            return getInstance().internalCreateTrack(sampleRate)
        }

        @JvmStatic
        fun mixSample(
            result: ShortArray,
            samplesToAdd: ShortArray,
            padding: Float = 0f
        ) {
            // Mismatched sizes make require throw IllegalArgumentException.
            require(result.size == samplesToAdd.size) { "array size must be equal" }

            for (i in result.indices) {
                result[i] = mixSample(result[i], samplesToAdd[i], padding).toShort()
            }
        }

        /**
         * Weights a by 1 - padding and b by 1 + padding, each passed through butMax(1f), then
         * rounds and clamps to the Short range. With padding 0, 30000 and 10000 give 40000,
         * clamped to 32767.
         */
        @JvmStatic
        fun mixSample(a: Short, b: Short, padding: Float = 0f): Int {
            return (((a * (1f - padding).butMax(1f)) +
                    (b * (1f + padding).butMax(1f)))
                .roundToInt()).clamp(
                Short.MIN_VALUE.toInt(),
                Short.MAX_VALUE.toInt()
            )
        }
    }

    private fun internalCreateTrack(sampleRate: Int): Track {
        return Track(sampleRate)
    }
}
