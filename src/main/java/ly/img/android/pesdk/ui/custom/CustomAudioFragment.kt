package ly.img.android.pesdk.ui.custom

import androidx.fragment.app.Fragment
import ly.img.android.pesdk.backend.model.config.AudioTrackAsset
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.ui.activity.ImgLyContext
import ly.img.android.pesdk.ui.activity.StateHandlerAware

/**
 * Base class for custom audio UI components
 */
abstract class CustomAudioFragment : Fragment(), StateHandlerAware {
  /**
   * Returns the [StateHandler] instance that can be used to communicate with the PhotoEditorSDK global
   * state [ly.img.android.pesdk.backend.model.state.manager.StateModel]
   * You have to call this function after your Fragment is added to its container because the StateHandler
   * belong to the Activity and are not accessible before your custom UI component innerclass is created.
   * So you can use this handler to read or manipulate data of the Backend.
   */
  override val stateHandler: StateHandler
    get() = (this.activity as? ImgLyContext)?.stateHandler
          ?: throw IllegalStateException("StateHandler only available the fragment is added to its container")

  /**
   * Shared by the get and set player state listeners as the value of audioPlayState.
   */
  enum class PlayState {
    PLAY,
    PAUSED,
    STOPPED
  }

  /**
   * This function will be called on audio select
   */
  internal var audioSelectedListener: (AudioTrackAsset, onlyPlay: Boolean) -> Unit = { _, _ -> }
  /**
   * Empty by default, so requestPause does nothing until a listener is assigned internally.
   */
  internal var requestPauseListener: () -> Unit = {}

  /**
   * A no-op until assigned, so setting audioPlayState before wiring is silently dropped.
   */
  internal var setPlayerStateListener: (PlayState) -> Unit = {}
  /**
   * Reports STOPPED until a real getter is assigned.
   */
  internal var getPlayerStateListener: () -> PlayState = { PlayState.STOPPED }

  abstract fun onAudioPanelClosed()

  abstract fun onPauseRequested()

  abstract fun onReleaseSelectionRequested()

  /**
   * JvmOverloads gives Java callers a one-argument form with onlyPlay = true.
   */
  @JvmOverloads
  fun selectAudio(asset: AudioTrackAsset, onlyPlay: Boolean = true) {
    // The default listener ignores the call, so selection has no effect before wiring.
    audioSelectedListener(asset, onlyPlay)
  }

  /**
   * Not stored here; every read and write goes through the current listeners.
   */
  var audioPlayState: PlayState
    get() = getPlayerStateListener()
    set(play) = setPlayerStateListener(play)

  fun requestPause() {
    requestPauseListener()
  }
}
