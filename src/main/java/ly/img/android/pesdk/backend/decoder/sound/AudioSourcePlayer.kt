package ly.img.android.pesdk.backend.decoder.sound

import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.os.Process
import android.util.Log

import java.util.concurrent.locks.ReentrantLock

import kotlin.concurrent.withLock

import ly.img.android.pesdk.annotations.OnEvent
import ly.img.android.pesdk.backend.model.state.TrimSettings
import ly.img.android.pesdk.backend.model.state.VideoState
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.model.state.manager.StateHandlerBindable
import ly.img.android.pesdk.backend.model.state.manager.stateHandlerResolve
import ly.img.android.pesdk.kotlin_extension.AtomicSleep
import ly.img.android.pesdk.utils.FastArrayOp
import ly.img.android.pesdk.utils.IPCMAudioData
import ly.img.android.pesdk.utils.PCMAudioData.Companion.nanoTimeToSampleIndex
import ly.img.android.pesdk.utils.PCMAudioData.Companion.sampleIndexToNanoTime
import ly.img.android.pesdk.utils.SingletonReference
import ly.img.android.pesdk.utils.TerminableLoop
import ly.img.android.pesdk.utils.TerminableThread

/**
 * This class can play a single [IPCMAudioData] source using an extra
 * [Thread]. The play is non blocking and, can be interrupted or paused.
 */
class AudioSourcePlayer
/**
 * Creates and AudioSourcePlayer
 *
 * @param stateHandler        that contains all relevant settings for this player
 *                            (mute state, trim)
 * @param audioSource  is the source of this player
 * @param usePreviewTime if true, the playback follows the preview play time
 * of the video state
 * @param listenToGlobalMuteState will mute the player when the global active
 * mute state of the stateHandler is true
 */
constructor(override var stateHandler: StateHandler,
    audioSource: IPCMAudioData? = null,
    private val usePreviewTime: Boolean = false,
    private val listenToGlobalMuteState: Boolean = false) : StateHandlerBindable {

  /**
   * Each source that can be used, must extend the [IPCMAudioData]
   * interface
   */
  var audioSource: IPCMAudioData? = audioSource
    set(audioSource) {
      field = audioSource
      // A new source always starts from its beginning.
      seekTime = 0L
      updateShouldDecodeAndPlay()
    }

  private val trimSettings by stateHandlerResolve<TrimSettings>()
  private val videoPlayState by stateHandlerResolve<VideoState>()

  /**
   * The sample index from which the decoder loop plays next.
   */
  private var currentIndex: Long = 0

  private var isMuted = listenToGlobalMuteState && trimSettings.isMuted
    private set(isMuted) {
      field = isMuted
      updateShouldDecodeAndPlay()
    }

  /**
   * Check if this player is currently playing
   *
   * @return true if player is playing
   */
  var isPlaying : Boolean = false
    private set(isPlaying) {
      field = isPlaying
      updateShouldDecodeAndPlay()
    }

  private var appIsInForeground = true
    set(appIsInForeground) {
      field = appIsInForeground
      updateShouldDecodeAndPlay()
    }

  private val startLock = ReentrantLock(true)
  // Every setter that changes one of these flags re-evaluates this gate, so the loop sleeps
  // whenever playback cannot produce sound.
  private val doDecodeAndPlay = AtomicSleep(!isMuted && appIsInForeground && isPlaying)

  private var recentlyPlayedIndex: Long = -1

  private var lastPreviewTime: Long = -1

  @Volatile
  private var seekTime = -1L

  /**
   * Return true if this player was stopped. By pause or play in between this
   * is not true. Just calling [.stop]
   *
   * @return true if was stopped
   */
  /**
   * Set this is true if the Player was stopped.
   *
   * @param isStopped the flag if this object was stopped
   */
  var isStopped = false

  /**
   * The thread that decodes and plays the audio source
   */
  private val decoderThread = SingletonReference(null, { thread: TerminableThread ->
    doDecodeAndPlay.set(true)
    // The sleep gate is opened first so a paused loop wakes up and can see it was terminated.
    thread.terminateAsync()
  }, {
    TerminableThread("AudioSourceMixPlayer decoder", audioDecoderRunnable).also { it.start() }
  })

  /**
   * This is used only by the Thread that plays the player
   */
  private val sourceSampleBuffer = ShortArray(AudioSourcePlayer.bufferSize / 2)

  private var lastPlayedIndex: Long = -1

  private val audioDecoderRunnable: (TerminableLoop) -> Unit = { loop: TerminableLoop ->

    Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO)

    val pcmTrack = AudioTrack(
        AudioManager.STREAM_MUSIC,
        AudioSourcePlayer.SAMPLE_RATE,
        AudioFormat.CHANNEL_OUT_STEREO,
        AudioFormat.ENCODING_PCM_16BIT,
        AudioSourcePlayer.bufferSize,
        AudioTrack.MODE_STREAM
    )

    while (loop.isAlive) {
      // Checked again here because the gate only controls sleeping, while the video state can
      // change without going through a setter.
      if (appIsInForeground && !isMuted && isPlaying && !videoPlayState.videoNotReady) {
        var nextIndex = currentIndex

        // Despite the name, this holds a time in nanoseconds for the next sample index.
        val correctSampleIndex = sampleIndexToNanoTime(nextIndex, AudioSourcePlayer.SAMPLE_RATE)

        if (usePreviewTime) {
          val previewPlayTimeInNano = videoPlayState.previewPlayTimeInNano
          // An unchanged preview time replays the last index, which the check below then skips, so
          // audio holds until the video moves.
          if (previewPlayTimeInNano == lastPreviewTime) {
            nextIndex = lastPlayedIndex
          } else if (correctSampleIndex < previewPlayTimeInNano - bufferTime || correctSampleIndex > previewPlayTimeInNano + bufferTime) {
            nextIndex = nanoTimeToSampleIndex(videoPlayState.previewPlayTimeInNano, AudioSourcePlayer.SAMPLE_RATE)
            Log.i("audio-play", "Correct time shifted index " +
                nanoTimeToSampleIndex(videoPlayState.previewPlayTimeInNano, AudioSourcePlayer.SAMPLE_RATE) + " " + currentIndex)
          }
          lastPreviewTime = previewPlayTimeInNano
        }
        else if (seekTime >= 0) {
          // A pending seek is consumed once and reset, so later loop passes continue from
          // currentIndex.
          nextIndex = nanoTimeToSampleIndex(seekTime, AudioSourcePlayer.SAMPLE_RATE)
          seekTime = -1L
        }

        if (pcmTrack.playState != AudioTrack.PLAYSTATE_PLAYING) pcmTrack.play()

        if (recentlyPlayedIndex != nextIndex) {
          // Writing blocks on the AudioTrack, which paces this loop at the playback rate.
          currentIndex = playAudioAt(pcmTrack, nextIndex)
        }

      }
      synchronized(loop.pauseLock) {
        // pause the thread while sleepEnacted is true
        if (loop.isAlive && loop.sleepEnacted) {
          try {
            (loop.pauseLock as java.lang.Object).wait(1000)
          } catch (e: java.lang.InterruptedException) {
          }

        }
      }
    }
    pcmTrack.flush()
    pcmTrack.release()

  }


  init {
    stateHandler.registerSettingsEventListener(this)
  }

  private fun updateShouldDecodeAndPlay() {
    doDecodeAndPlay.set(!isMuted && appIsInForeground && isPlaying && audioSource != null)
  }

  private fun playAudioAt(pcmTrack: AudioTrack, index: Long = Long.MAX_VALUE): Long {
    try {
      FastArrayOp.clear(sourceSampleBuffer)
      // Without a source, or on a repeated index, silence is written and the index still advances
      // by one buffer of stereo frames.
      var nextIndex: Long = sourceSampleBuffer.size / 2 + index
      val audioSource = audioSource
      if (audioSource != null && lastPlayedIndex != index) {
        nextIndex = audioSource.readData(sourceSampleBuffer, index,
            AudioSourcePlayer.SAMPLE_RATE, AudioSourcePlayer.CHANNEL_COUNT)
        lastPlayedIndex = index
      }

      // The cleared buffer means a short read leaves silence rather than stale samples.
      pcmTrack.write(sourceSampleBuffer, 0, sourceSampleBuffer.size)

      return nextIndex
    } catch (e: Exception) {
      e.printStackTrace()
    }

    // On failure the same index is returned, so the next pass retries it.
    return index
  }

  /**
   * Starts the async decoding loop
   */
  fun play() {
    isStopped = false
    isPlaying = true
    // Guards against two threads creating the decoder thread at once.
    startLock.withLock {
      decoderThread.value
    }
  }

  /**
   * Pauses the async decoding loop
   */
  fun pause() {
    isStopped = false
    isPlaying = false
  }

  /**
   * Stop player and release thread.
   */
  fun stop() {
    seekTime = 0
    isPlaying = false
    isStopped = true
    // The thread is torn down here and recreated by the next play call.
    decoderThread.forceDestroy()
    audioSource?.release()
  }

  fun release() {
    // Unregisters from state events before stopping, so no event reaches a released player.
    finalize()
    stop()
  }

  @OnEvent(value = arrayOf("EditorShowState.PAUSE"), doInitCall = false)
  fun onAppPause() {
    appIsInForeground = false
  }

  @OnEvent(value = arrayOf("EditorShowState.RESUME"), doInitCall = false)
  fun onAppResume() {
    appIsInForeground = true
  }

  @OnEvent(value = arrayOf("EditorShowState.SHUTDOWN"), doInitCall = false)
  fun onAppStop() {
    stop()
  }

  @OnEvent(value = arrayOf("TrimSettings.MUTE_STATE"), doInitCall = false)
  fun onMuteChange() {
    if (listenToGlobalMuteState) {
      // The global mute only applies to players built to follow it.
      isMuted = trimSettings.isMuted
    }
  }

  protected fun finalize() {
    stateHandler.unregisterSettingsEventListener(this)
  }

  companion object {

    /** The sample rate of the played audio.  */
    const val SAMPLE_RATE = 44100
    const val CHANNEL_COUNT = 2
    private val bufferSize: Int

    init {
      // The smallest buffer AudioTrack accepts for this format is used, keeping latency low.
      bufferSize = AudioTrack.getMinBufferSize(SAMPLE_RATE,
          AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT)
    }

    /**
     * The buffer length expressed as time, used as the allowed drift against the preview clock.
     */
    private val bufferTime = sampleIndexToNanoTime(bufferSize.toLong(), SAMPLE_RATE, CHANNEL_COUNT)
  }

}
