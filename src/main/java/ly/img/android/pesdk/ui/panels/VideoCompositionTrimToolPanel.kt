package ly.img.android.pesdk.ui.panels

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.annotation.Keep
import kotlin.math.floor
import ly.img.android.Feature
import ly.img.android.pesdk.annotations.OnEvent
import ly.img.android.pesdk.backend.model.state.HistoryState
import ly.img.android.pesdk.backend.model.state.TrimSettings
import ly.img.android.pesdk.backend.model.state.VideoCompositionSettings
import ly.img.android.pesdk.backend.model.state.VideoState
import ly.img.android.pesdk.backend.model.state.manager.Settings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.kotlin_extension.butMin
import ly.img.android.pesdk.ui.adapter.DataSourceListAdapter
import ly.img.android.pesdk.ui.model.state.UiConfigComposition
import ly.img.android.pesdk.ui.model.state.UiStateMenu
import ly.img.android.pesdk.ui.panels.item.OptionItem
import ly.img.android.pesdk.ui.panels.item.ToggleOption
import ly.img.android.pesdk.ui.video_composition.R
import ly.img.android.pesdk.ui.widgets.HorizontalListView
import ly.img.android.pesdk.ui.widgets.TrimSlider
import ly.img.android.pesdk.utils.SetHardwareAnimatedViews

/**
 * VideoComposition Composition Trim UI Panel
 *
 */
open class VideoCompositionTrimToolPanel @Keep constructor(stateHandler: StateHandler) : AbstractToolPanel(stateHandler) {
  /**
   * No settings of this panel are saved in the history.
   */

  override fun getHistorySettings() = emptyArray<Class<out Settings<*>>>()
  /**
   * The panel cannot be cancelled, so there is no rollback path. Edits such as a deleted part take
   * effect immediately.
   */
  override fun isCancelable() = false

  // Objects ==================================================================================
  // Final val Settings
  private val videoComposition: VideoCompositionSettings = stateHandler[VideoCompositionSettings::class]
  /**
   * This panel never writes it.
   */
  private val trimSettings: TrimSettings = stateHandler[TrimSettings::class]

  private val videoState: VideoState = stateHandler[VideoState::class]
  private val menuState: UiStateMenu = stateHandler[UiStateMenu::class]
  private val uiConfig: UiConfigComposition = stateHandler[UiConfigComposition::class]

  // Objects ==================================================================================

  // Reference of the trim slider
  private var trimSliderView: TrimSlider? = null

  /** Set the Current time of the video or video composition */
  private var currentTimeTextView: TextView? = null

  /** Set the Duration time of the video or video composition  */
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
   * Compose: 2. Prepare the trim slider and the time views.
   *
   * @param context activity context
   * @param view    inflated view
   */
  override fun preAttach(context: Context?, view: View) {
    super.preAttach(context, view)
    // The slider is themed to show the seek position before its selected video is set on the next
    // line.
    trimSliderView = view.findViewById<TrimSlider>(R.id.trimSlider)?.apply {
      // Show the current position of the seek slider on trim slider.
      themeReader.setDefaultValue(ly.img.android.pesdk.ui.video_trim.R.styleable.TrimSlider_advancedInformationMode, true)
    }
    // This may be null. The slider gets whatever part is selected when the panel attaches.
    trimSliderView?.selectedVideo = videoState.selectedPart
    durationTextView = view.findViewById<TextView>(ly.img.android.pesdk.ui.video_trim.R.id.duration)
    currentTimeTextView = view.findViewById<TextView>(ly.img.android.pesdk.ui.video_trim.R.id.currentTime)
  }

  /**
   * Updates the toggle options of the quick option list:
   * the play or pause option is enabled while the video is playing.
   *
   * Use [OnEvent] annotation to auto bind the state change with the update
   * method.
   *
   * @param historyState is the caused [HistoryState]
   */
  @OnEvent(
      "HistoryState.UNDO",
      "HistoryState.REDO",
      "HistoryState.HISTORY_CREATED",
      "TrimSettings.MUTE_STATE",
      "VideoState.VIDEO_START",
      "VideoState.VIDEO_STOP")
  protected open fun onMenuChanged(historyState: HistoryState) {
    for (item in quickOptionList) {
      if (item is ToggleOption) {
        // Only play/pause is updated here; it is on only while playing. Other toggles keep their
        // own state.
        if (item.id == OPTION_PLAY_PAUSE) {
          item.isEnabled = videoState.isPlaying
          // Each changed item is invalidated on its own so the list redraws it.
          quickListAdapter.invalidateItem(item)
        }
      }
    }
  }

  /**
   * Both lateinit fields are set only when quickOptionList is found in the layout. The events
   * above read them, so they must not fire before onAttached has set them.
   */
  private lateinit var quickListAdapter: DataSourceListAdapter
  private lateinit var quickOptionList: ArrayList<OptionItem>

  /**
   * Compose: 3. This method will be called after panel was attached to view.
   * This method should be used for last listener registration and operations
   * based on data that can only be fetched from container classes.
   *
   * @param context   activity context
   * @param panelView inflated view
   */

  override fun onAttached(context: Context, panelView: View) {
    super.onAttached(context, panelView)
    panelView.findViewById<HorizontalListView>(R.id.quickOptionList)?.apply {
      quickListAdapter = DataSourceListAdapter()
      quickOptionList = createQuickOptionList()
      quickListAdapter.setData(quickOptionList)
      quickListAdapter.setOnItemClickListener {
        // A click on anything that is not an OptionItem maps to -1 and matches no branch.
        when ((it as? OptionItem)?.id ?: -1) {
          OPTION_PLAY_PAUSE -> {
            if (videoState.isPlaying) videoState.stopVideo() else videoState.startVideo()
          }
          OPTION_DELETE -> {
            // The selected part is removed and the panel then accepts and closes. Otherwise it
            // would stay open on a part that no longer exists.
            videoComposition.removeCompositionPart(videoState.selectedPart)
            menuState.notifyAcceptClicked()
          }
        }
      }
      setAdapter(quickListAdapter)
    }
  }

  override fun onDetach() {
    // Release the selected part, the trim slider no longer needs it
    videoState.selectedPart = null
    super.onDetach()
  }

  override fun onDetached() {}


  protected open fun createQuickOptionList(): ArrayList<OptionItem> {
    return uiConfig.quickOptionListTrimView
  }

  /**
   * Update the Current Time and the Duration of the selected part
   * of the video composition.
   *
   * Use [OnEvent] annotation to auto bind the state change with the update
   * method.
   */
  @OnEvent(
      "VideoState.PRESENTATION_TIME",
      "TrimSettings.START_TIME",
      "TrimSettings.END_TIME")
  open fun updateTimeViews() {
    // The times are updated only while a part is selected. Otherwise the views keep their last
    // text.
    videoState.selectedPart?.let { selectedPart ->
      val currentTimeInNano =
          (selectedPart.getInternalPresentationTimeInNano(videoState.framePresentationTimeInNano) -
              selectedPart.globalStartInNano).butMin(0)

      // The part's global end minus its global start, clamped at 0 so it never goes negative.
      val durationTimeInNano =
          (selectedPart.globalEndInNano - selectedPart.globalStartInNano).butMin(0)

      // The time is cut to whole seconds by Long division, then split into minutes and seconds.
      // For example, 125,700,000,000 ns gives 125 s, which is 2 min 5 s.
      currentTimeTextView?.text = currentTimeTextView?.resources?.getString(
          R.string.vesdk_trim_current_time.let { ly.img.android.pesdk.ui.video_trim.R.string.vesdk_trim_current_time },
          floor((currentTimeInNano / 1000000000L).toFloat() / 60).toLong(),
          ((currentTimeInNano / 1000000000L).toFloat() - floor((currentTimeInNano / 1000000000L).toFloat() / 60) * 60).toLong())

      // Preview the current Duration time.
      durationTextView?.text = durationTextView?.resources?.getString(
          ly.img.android.pesdk.ui.video_trim.R.string.vesdk_trim_duration,
          floor((durationTimeInNano / 1000000000L).toFloat() / 60).toLong(),
          ((durationTimeInNano / 1000000000L).toFloat() - floor((durationTimeInNano / 1000000000L).toFloat() / 60) * 60).toLong())
    }
  }

  /**
   * Compose: 6. Create a show animation
   *
   * @param panelView container view of panel
   * @return animator
   */

  override fun createShowAnimator(panelView: View): Animator {
    return AnimatorSet().apply {
      playTogether(
          ObjectAnimator.ofFloat(panelView, "alpha", 0f, 1f),
          ObjectAnimator.ofFloat(panelView, "translationY", panelView.height.toFloat(), 0f))
      addListener(SetHardwareAnimatedViews(panelView))
      duration = 300
    }
  }

  /**
   * Compose: 7. Create a exit animation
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
      // The exit takes 600 ms, twice as long as the 300 ms show animation.
      duration = 600
    }
  }

  companion object {

    private val LAYOUT = R.layout.imgly_panel_tool_video_composition_trim
    /**
     * Set the VideoComposition Tool ID
     */
    const val TOOL_ID = "imgly_tool_composition_trim"

    /**
     * These ids are matched against OptionItem.id in the click handler and in onMenuChanged.
     */
    const val OPTION_PLAY_PAUSE = 2
    const val OPTION_DELETE = 3
  }
}
