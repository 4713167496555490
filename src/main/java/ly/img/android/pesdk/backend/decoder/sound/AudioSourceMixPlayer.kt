/*
 * Streams the audio of a video composition through one AudioTrack, mixing each composition part's
 * PCM data with an optional overlay track. The public play, pause, stop, seek, mute and
 * app-lifecycle calls only update shared flags and the seek time. A background decoder loop reads
 * those flags, picks a position near the video's presentation time, decodes one buffer and writes
 * it to the track. Lazily created references hold the track, the overlay PCM source and the
 * decoder thread, and are destroyed on stop or when the loop ends.
 */
package ly.img.android.pesdk.backend.decoder.sound

import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import ly.img.android.pesdk.backend.encoder.MultiAudio
import ly.img.android.pesdk.backend.model.DelegateWrapperList
import ly.img.android.pesdk.backend.model.state.AudioOverlaySettings
import ly.img.android.pesdk.backend.model.state.TrimSettings
import ly.img.android.pesdk.backend.model.state.VideoCompositionSettings
import ly.img.android.pesdk.backend.model.state.VideoState
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.model.state.manager.StateHandlerBindable
import ly.img.android.pesdk.backend.model.state.manager.stateHandlerResolve
import ly.img.android.pesdk.kotlin_extension.AtomicSleep
import ly.img.android.pesdk.utils.PCMAudioData
import ly.img.android.pesdk.utils.SingletonReference
import ly.img.android.pesdk.utils.TerminableLoop
import ly.img.android.pesdk.utils.TerminableThread

/**
 * Plays a whole video composition with multiple audio tracks that will be mixed together as one.
 */
class AudioSourceMixPlayer(override var stateHandler: StateHandler) : StateHandlerBindable {

  companion object {
    /**
     * Smallest stream buffer for 16-bit stereo at 44.1 kHz, in bytes; it sets both the write size
     * and the timing tolerance.
     */
    internal val bufferSize =
        AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT)
    /**
     * How long one such buffer plays, in nanoseconds; the decoder loop uses it as its drift
     * window.
     */
    private val bufferTime =
        PCMAudioData.bufferTimeInNanoseconds(bufferSize, SAMPLE_RATE, CHANNEL_COUNT)

    const val CHANNEL_COUNT = 2
    const val SAMPLE_RATE = 44100
  }

  private val trimSettings by stateHandlerResolve<TrimSettings>()
  private val videoPlayState by stateHandlerResolve<VideoState>()
  private val videoComposition by stateHandlerResolve<VideoCompositionSettings>()
  private val audioOverlay by stateHandlerResolve<AudioOverlaySettings>()

  private val audioTrack = SingletonReference<AudioTrack>(
      { it?.state != AudioTrack.STATE_INITIALIZED },
      { it.release() },
      {
        AudioTrack(AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_STEREO,
            AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM)
      }
  )
  private var currentAudio: PCMAudioData? = null
  /**
   * Read once at construction; onMuteChange refreshes it.
   */
  private var isMuted = trimSettings.isMuted
  private var appIsInForeground = true

  // Recreated whenever the selected overlay audio source changes
  private val overlayPcmPart = SingletonReference<PCMAudioData?>(
      { it?.source != audioOverlay.audioOverlay?.audioSource },
      { it?.release() },
      { audioOverlay.audioOverlay?.audioSource?.let { PCMAudioData(it) } }
  )

  private val startLock = ReentrantLock(true)
  var isPlaying = false
    private set
  /**
   * Starts as false because isPlaying is false at this point.
   */
  private var doDecodeAndPlay = AtomicSleep(!isMuted && appIsInForeground && isPlaying)
  private var currentGlobalTimeNanoseconds = 0L
  /**
   * Volatile because seek() writes it from a caller thread while the decoder thread reads and
   * clears it; -1 means no pending seek.
   */
  @Volatile private var seekTime = -1L


  private var decoderThread = SingletonReference<TerminableThread>(
      finalize = {
        doDecodeAndPlay.set(true)
        it.terminateSync()
      },
      creator = {
        TerminableThread("audio mix decoder", audioDecoderRunnable).apply { start() }
      }
  )


  private val audioDecoderRunnable = { thread: TerminableLoop ->
    while (thread.isAlive) {
      // When this condition is false, the loop only waits on the pause lock.
      if (appIsInForeground && !isMuted && isPlaying) {
        var playAt = videoPlayState.presentationTimeInNanoseconds

        // Keeps the decoder's own clock while it is within one buffer of the video time, so
        // playback does not jump each pass. For example, with a 20 ms buffer, a video time of
        // 1.000 s and a decoder time of 1.015 s, it continues from 1.015 s.
        if (currentGlobalTimeNanoseconds in playAt - bufferTime..playAt + bufferTime) {
          playAt = currentGlobalTimeNanoseconds
        }

        val track = audioTrack.value
        if (track.playState != AudioTrack.PLAYSTATE_PLAYING) {
          track.play()
        }

        // A pending seek overrides both times and is cleared so it applies only once.
        if (seekTime >= 0) {
          playAt = seekTime
          seekTime = -1
        }
        currentGlobalTimeNanoseconds = playAudioAt(track, playAt)
      }
      synchronized(thread.pauseLock) {
        if (thread.isAlive && thread.sleepEnacted) {
          // Waits at most 1000 ms, so isAlive is rechecked even without a notify.
          try {
            (thread.pauseLock as Object).wait(1000)
          } catch (ignore: InterruptedException) {
          }

        }
      }
    }
    audioTrack.forceDestroy(true)
  }
  private var audioSources = audioSourceFactory.let {
    DelegateWrapperList(videoComposition.videos, null, 0, { it(0, this) })
  }

  init {
    stateHandler.registerSettingsEventListener(this)
  }

  private val audioSourceFactory: (Int, ly.img.android.pesdk.backend.model.CompositionPart?) -> PCMAudioData?
    get() = { _, source -> source?.audioSource?.let { PCMAudioData(it) } }

  private fun getAudioPart(globalPresentationTimeInNano: Long): PCMAudioData? {
    val index = videoComposition.getPartIndex(globalPresentationTimeInNano)
    // getOrNull yields null for an index outside the list, such as -1.
    return audioSources.getOrNull(index)
  }

  private fun getCompositionPart(globalPresentationTimeInNano: Long)
      : ly.img.android.pesdk.backend.model.CompositionPart? {
    return videoComposition.getPart(globalPresentationTimeInNano)
  }

  fun seek(seekTime: Long = Long.MAX_VALUE) {
    this.seekTime = seekTime
  }

  fun play() {
    isPlaying = true
    updateShouldDecodeAndPlay()
    // The fair lock keeps concurrent play() calls from racing on thread creation.
    startLock.withLock {
      decoderThread.value
    }
  }

  fun pause() {
    isPlaying = false
    updateShouldDecodeAndPlay()
  }

  fun stop() {
    isPlaying = false
    updateShouldDecodeAndPlay()
    decoderThread.forceDestroy()
    // Cached per-part PCM sources are released so a later play() rebuilds them.
    audioSources.releaseWrapperCache()
  }

  /**
   * Plays the current PCM data through audio track
   * @param track The target [AudioTrack]
   * @param desiredTime The target time in nanoseconds
   * @return the new time in nanoseconds
   */
  private fun playAudioAt(track: AudioTrack, desiredTime: Long = Long.MAX_VALUE): Long {
    val pcmData = getAudioPart(desiredTime)
    if (pcmData != null) {
      val part = getCompositionPart(desiredTime)
      val overlay = overlayPcmPart.value

      try {
        // Each 16-bit sample takes 2 bytes, so a 3528-byte buffer holds 1764 shorts.
        val sampleCount = bufferSize / 2
        val buffer = ShortArray(sampleCount)
        val overlayBuffer = if (overlay != null) {
          ShortArray(bufferSize / 2)
        } else null

        val newTime = part?.let {
          val start = part.getInternalPresentationTimeInNano(desiredTime)

          // The source is seeked only when switching to another part's PCM data, not on every
          // buffer.
          if (pcmData != currentAudio) {
            pcmData.seek(start)
            currentAudio = pcmData
          }

          overlay?.let {
            // Overlay time is composition time minus the trim start plus the overlay's own offset.
            // For example, 5 s − 2 s + 1 s reads the overlay at 4 s.
            val startOffset = desiredTime - trimSettings.startTimeInNanoseconds
            it.readData(overlayBuffer!!, startOffset + audioOverlay.startInNanoseconds,
                SAMPLE_RATE, CHANNEL_COUNT)
          }

          val newTimeNanoseconds = pcmData.readData(buffer, start, SAMPLE_RATE, CHANNEL_COUNT)
          overlayBuffer?.let {
            MultiAudio.mixSample(buffer, it, audioOverlay.audioLevel)
          }

          // Converts the part-internal end time back to composition time for the next pass.
          part.getGlobalPresentationTimeInNano(newTimeNanoseconds)
        } ?: -1L

        // If part was null, the zero-filled buffer is still written, which plays as silence.
        track.write(buffer, 0, sampleCount)

        return newTime
      } catch (e: Exception) {
        e.printStackTrace()
        // On failure the clock stays where it was, so the next pass retries near the same time.
        return currentGlobalTimeNanoseconds
      }

    }
    // With no PCM source for this time, nothing is written and the clock advances 1000 ns.
    return desiredTime + 1000
  }

  fun onAppPause() {
    appIsInForeground = false
    updateShouldDecodeAndPlay()
  }

  fun onAppResume() {
    appIsInForeground = true
    updateShouldDecodeAndPlay()
  }

  fun onAppStop() {
    stop()
  }

  /**
   * Removes the event-listener registration made in init.
   */
  protected fun finalize() {
    stateHandler.unregisterSettingsEventListener(this)
  }

  fun onMuteChange() {
    isMuted = trimSettings.isMuted
    updateShouldDecodeAndPlay()
  }

  private fun updateShouldDecodeAndPlay() {
    // Decoding is wanted only when unmuted, in the foreground and playing.
    doDecodeAndPlay.set(!isMuted && appIsInForeground && isPlaying)
  }
}
