package ly.img.android.pesdk.ui.panels

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.view.View
import android.widget.TextView
import android.widget.ToggleButton
import androidx.annotation.Keep
import kotlin.math.floor
import ly.img.android.Feature
import ly.img.android.pesdk.annotations.OnEvent
import ly.img.android.pesdk.backend.model.state.TrimSettings
import ly.img.android.pesdk.backend.model.state.VideoState
import ly.img.android.pesdk.backend.model.state.manager.Settings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.kotlin_extension.butMin
import ly.img.android.pesdk.ui.model.state.UiStateMenu
import ly.img.android.pesdk.ui.video_trim.R
import ly.img.android.pesdk.ui.widgets.TrimSlider
import ly.img.android.pesdk.utils.SetHardwareAnimatedViews

/**
 * Video Trim UI Panel
 *
 */
open class VideoTrimToolPanel @Keep constructor(stateHandler: StateHandler)
  : AbstractToolPanel(stateHandler) {
  /**
   * Settings of this panel that are saved in the history
   */

  override fun getHistorySettings() = arrayOf<Class<out Settings<*>>>(TrimSettings::class.java)

  // Objects ==================================================================================
  // Final val Settings
  private val videoState = stateHandler[VideoState::class.java]
  /**
   * This is listed in getHistorySettings, so trim changes made in this panel are recorded in the
   * history.
   */
  private val trimSettings = stateHandler[TrimSettings::class.java]

  // Objects ==================================================================================
  /** Play or Pause the video  */
  private var playPauseToggle: ToggleButton? = null

  // Reference of the trim slider
  private var trimSlider: TrimSlider? = null

  /** Set the Current time of the video */
  private var currentTimeTextView: TextView? = null

  /** Set the Duration time of the video  */
  private var durationTextView: TextView? = null

  /** Return the Layout resource ID */
  override fun getLayoutResource() = LAYOUT

  /**
   * Compose: 1. Declare constant feature first.
   *
   * @return Feature
   */
  final override fun feature(): Feature = Feature.TRIM

  /**
   * Compose: 2. Should be used for last listener registration and operations
   * based on data that can only be fetched from container classes.
   *
   * @param context   activity context
   * @param panelView inflated view
   */
  override fun onAttached(context: Context, panelView: View) {
    super.onAttached(context, panelView)
    // initialize the references
    durationTextView = panelView.findViewById(R.id.duration) as TextView?
    currentTimeTextView = panelView.findViewById(R.id.currentTime) as TextView?
    trimSlider = panelView.findViewById(R.id.trimSlider) as TrimSlider?
    playPauseToggle = panelView.findViewById(R.id.playPauseToggle) as ToggleButton?
    playPauseToggle?.setOnClickListener {
      // The toggle starts or stops playback from the live state, not from its own checked state.
      if (videoState.isPlaying) videoState.stopVideo() else videoState.startVideo()
    }
  }

  /**
   * The [VideoState.VIDEO_START] and [VideoState.VIDEO_STOP]
   * will update the play or pause button.
   *
   *
   * It will change the Icon of the button to turn
   * the state in to play or pause.
   *
   */
  @OnEvent("VideoState.VIDEO_START", "VideoState.VIDEO_STOP")
  open fun updatePlayState() {
    // The toggle is checked while stopped. The checked state shows the play icon and the unchecked
    // state shows pause.
    playPauseToggle?.isChecked = !videoState.isPlaying
  }

  /**
   * Update the Current Time and the Duration of the trimmed video.
   *
   * Use [OnEvent] annotation to auto bind the state change with the update
   * method.
   */
  @OnEvent(
      "VideoState.PRESENTATION_TIME",
      "TrimSettings.START_TIME",
      "TrimSettings.END_TIME")
  open fun updateTimeViews() {
    // This is the time in the trimmed result, clamped so it never shows a negative time.
    val currentTimeInNano = videoState.resultFramePresentationTimeInNano.butMin(0)
    val durationTimeInNano =
        ((if (trimSettings.endTimeInNanoseconds < 0) videoState.durationInNano else trimSettings.endTimeInNanoseconds) - trimSettings.startTimeInNanoseconds).butMin(0)

    // Preview the current play time.
    currentTimeTextView?.let {
      // This uses the same split as below: whole seconds by Long division, then minutes and the
      // remaining seconds. For example, 61.9 s shows as 1 min 1 s.
      it.text = it.resources?.getString(
          R.string.vesdk_trim_current_time,
          floor((currentTimeInNano / 1000000000L).toFloat() / 60).toLong(),
          ((currentTimeInNano / 1000000000L).toFloat() - floor((currentTimeInNano / 1000000000L).toFloat() / 60) * 60).toLong())
    }

    // Preview the current Duration time.
    durationTextView?.let {
      it.text = it.resources?.getString(
          R.string.vesdk_trim_duration,
          floor((durationTimeInNano / 1000000000L).toFloat() / 60).toLong(),
          ((durationTimeInNano / 1000000000L).toFloat() - floor((durationTimeInNano / 1000000000L).toFloat() / 60) * 60).toLong())
    }
  }

  /**
   * Reset the time view of the trim slider once the source info is available.
   *
   * @see OnEvent
   */
  @OnEvent(value = ["LoadState.SOURCE_INFO"], doInitCall = false)
  open fun onSourceInfoAvailable() {
    // Called when the source info is available; resets the time slider.
    trimSlider?.resetTimeView()
  }

  /**
   * Compose: 3. Create a show animation
   *
   * @param panelView container view of panel
   * @return animator
   */

  override fun createShowAnimator(panelView: View): Animator {
    // When trim is the only tool, the panel appears at once with no slide-in.
    val toolId = stateHandler[UiStateMenu::class].singleToolId
    return AnimatorSet().apply {
      playTogether(
          ObjectAnimator.ofFloat(panelView, "alpha", 0f, 1f),
          ObjectAnimator.ofFloat(panelView, "translationY", panelView.height.toFloat(), 0f))
      addListener(SetHardwareAnimatedViews(panelView))
      // A duration of 0 makes the animator jump straight to its end values.
      duration = if (toolId == TOOL_ID) 0 else 300
    }
  }

  /**
   * Compose: 4. Create a exit animation
   *
   * @param panelView container view of panel
   * @return animator
   */
  override fun createExitAnimator(panelView: View): Animator {
    return AnimatorSet().apply {
      playTogether(
          ObjectAnimator.ofFloat(panelView, "alpha", 1f, 0f),
          ObjectAnimator.ofFloat(panelView, "translationY", 0f, panelView.height.toFloat()))
      addListener(SetHardwareAnimatedViews(panelView))
      duration = 300
    }
  }

  override fun onDetached() {}

  companion object {

    private val LAYOUT = R.layout.imgly_panel_tool_video_trim
    /**
     * Set the tool id of the video trim
     */
    const val TOOL_ID = "imgly_tool_trim"
  }
}
