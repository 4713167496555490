/*
 * Edits the audio overlay of a video composition: a slider sets the overlay's mix level, a title
 * line shows the track, and a quick option list offers play/pause and delete. All data lives in
 * settings fetched from the shared StateHandler; the panel only reads and writes them. preAttach
 * binds the title and slider, and onAttached builds the option list or opens the audio gallery
 * when no overlay is set yet. Event handlers keep the title, the toggle states and the panel's
 * show/hide animation in step with state changes.
 */
package ly.img.android.pesdk.ui.panels

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.annotation.Keep
import ly.img.android.Feature
import ly.img.android.pesdk.annotations.OnEvent
import ly.img.android.pesdk.backend.decoder.VideoSource
import ly.img.android.pesdk.backend.model.state.AudioOverlaySettings
import ly.img.android.pesdk.backend.model.state.HistoryState
import ly.img.android.pesdk.backend.model.state.LoadState
import ly.img.android.pesdk.backend.model.state.VideoCompositionSettings
import ly.img.android.pesdk.backend.model.state.VideoState
import ly.img.android.pesdk.backend.model.state.manager.Settings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.ui.adapter.DataSourceListAdapter
import ly.img.android.pesdk.ui.audio_composition.R
import ly.img.android.pesdk.ui.model.state.UiConfigAudio
import ly.img.android.pesdk.ui.model.state.UiStateMenu
import ly.img.android.pesdk.ui.panels.item.OptionItem
import ly.img.android.pesdk.ui.panels.item.ToggleOption
import ly.img.android.pesdk.ui.widgets.HorizontalListView
import ly.img.android.pesdk.ui.widgets.SeekSlider
import ly.img.android.pesdk.utils.SetHardwareAnimatedViews
import ly.img.android.pesdk.utils.ThreadUtils

/**
 * Tool panel to apply settings to an overlay audio file
 */
open class AudioOverlayOptionsToolPanel @Keep constructor(stateHandler: StateHandler) : AbstractToolPanel(stateHandler) {
    private val videoComposition: VideoCompositionSettings = stateHandler[VideoCompositionSettings::class]
    private val audioComposition: AudioOverlaySettings = stateHandler[AudioOverlaySettings::class]
    private val videoState: VideoState = stateHandler[VideoState::class]
    private val menuState: UiStateMenu = stateHandler[UiStateMenu::class]
    private val loadState: LoadState = stateHandler[LoadState::class]

    private val uiConfig: UiConfigAudio = stateHandler[UiConfigAudio::class]

    /**
     * Views stay null until preAttach finds them in the layout; every use goes through a null-safe
     * call.
     */
    private var seekBar: SeekSlider? = null
    private var titleTextView: TextView? = null
    /**
     * Holds the running show or exit animation so the next visibility change can cancel it first.
     */
    private var visibilityAnimationSet: Animator? = null

    /**
     * Stays null when the layout has no quick option list, which turns onMenuChanged into a no-op.
     */
    private var quickOptionList: ArrayList<OptionItem>? = null
    private var quickListAdapter: DataSourceListAdapter = DataSourceListAdapter()

    override fun getLayoutResource() = LAYOUT

    final override fun feature(): Feature = Feature.AUDIO

    override fun preAttach(context: Context?, view: View) {
        super.preAttach(context, view)

        titleTextView = view.findViewById<TextView?>(R.id.title)?.apply {
            text = ""
        }

        // Fills the title once here, because the event handler is declared with doInitCall =
        // false.
        onOverlayAudioChange()

        seekBar = view.findViewById<SeekSlider?>(R.id.seekBar)?.apply {
            // Picks the tooltip by sign only: -0.4 gives the video-level string, 0 the equal-level
            // string and 0.4 the overlay-level string.
            toolTipLabelMaker = { it: Float ->
                when {
                    it < 0f -> view.resources.getString(R.string.vesdk_audio_composition_video_level)
                    it == 0f -> view.resources.getString(R.string.vesdk_audio_composition_equal_level)
                    else -> view.resources.getString(R.string.vesdk_audio_composition_overlay_level)
                }
            }
        }
        seekBar?.apply {
            // Snapping and the neutral start point both sit at 0, the equal-level position in the
            // -1..1 range.
            min = -1f
            max = +1f
            snapValue = +0f
            neutralStartPoint = +0f
            value = audioComposition.audioLevel

            setOnSeekBarChangeListener(object : SeekSlider.OnSeekBarChangeListener {
                override fun onOnSeekBarValueChange(slider: SeekSlider, value: Float) {
                    // Every slider move is written straight into AudioOverlaySettings, with no
                    // separate apply step.
                    audioComposition.audioLevel = value
                }

                override fun onOnSeekBarThumbLeaved(slider: SeekSlider, value: Float) {}
            })
        }
    }

    @OnEvent("AudioOverlaySettings.AUDIO_OVERLAY_SELECTED", doInitCall = false)
    fun onOverlayAudioChange() {
        titleTextView?.apply {
            val audioOverlay = audioComposition.audioOverlay
             // Empty strings count as missing, so a blank artist falls back to showing the title
             // alone.
             val title = audioOverlay?.fetchTitle()?.takeIf { it.isNotEmpty() }
             val artist = audioOverlay?.fetchArtist()?.takeIf { it.isNotEmpty() }

            object : ThreadUtils.MainThreadRunnable() {
                override fun run() {
                    // Both present gives the formatted title-and-artist string; one present gives
                    // just that one; neither gives null, leaving the view empty.
                    text = when {
                        title != null && artist != null -> {
                            resources.getString(R.string.vesdk_audio_composition_title, title, artist)
                        }
                        else -> title ?: artist
                    }
                }
            }()
        }
    }

    override fun canDetach(): Boolean {
        // Reading the part list needs the read lock; the finally block releases it on both return
        // paths.
        videoComposition.acquirePartListReadLock()
        try {
            videoComposition.videos

            // Detaching is refused only when there are no videos and the loaded source type is
            // EMPTY; every other case returns true.
            if (videoComposition.videos.isEmpty()) {
                if (loadState.videoSource?.sourceType == VideoSource.SOURCE_TYPE.EMPTY) {
                    return false
                }
            }

            return true
        } finally {
            videoComposition.releasePartListReadLock()
        }
    }

    override fun onDetachPrevented(result: Boolean?) {
        super.onDetachPrevented(result)
        val stateHandler = stateHandler
        val menuState = stateHandler[UiStateMenu::class]
        // A refused detach is turned into a close request on the menu state.
        menuState.notifyCloseClicked()
    }

    override fun onAttached(context: Context, panelView: View) {
        super.onAttached(context, panelView)

        panelView.findViewById<HorizontalListView?>(R.id.quickOptionList)?.let { list ->
            quickOptionList = createQuickOptionList()
            quickListAdapter.data = quickOptionList

            quickListAdapter.setOnItemClickListener {
                // Clicks on anything that is not an OptionItem map to -1 and match no branch.
                when ((it as? OptionItem)?.id ?: -1) {
                    OPTION_PLAY_PAUSE -> {
                        if (videoState.isPlaying) {
                            videoState.stopVideo()
                        } else {
                            videoState.startVideo()
                        }
                    }
                    OPTION_DELETE -> {
                        // Delete clears the overlay, resets start offset and level to 0, then
                        // leaves for the main menu.
                        audioComposition.audioOverlay = null
                        audioComposition.startInNanoseconds = 0L
                        audioComposition.audioLevel = 0f
                        menuState.openMainMenu()
                    }
                }
            }
            list.adapter = quickListAdapter
        }

        if (audioComposition.audioOverlay == null) {
            // With no overlay chosen yet, the audio gallery sub tool opens right away.
            menuState.openSubTool("imgly_tool_audio_gallery")
        }
    }

    /**
     * Subclasses can override this to supply their own options; the default comes from
     * UiConfigAudio.
     */
    protected open fun createQuickOptionList(): ArrayList<OptionItem> = uiConfig.quickOptionList

    @OnEvent("UiStateMenu.TOOL_STACK_CHANGED",
            "AudioOverlaySettings.AUDIO_OVERLAY_SELECTED",
            doInitCall = false,
            ignoreReverts = true)
    fun onUpdateVisibility(menu: UiStateMenu) {
        val toolView = toolView ?: return

        // The previous animation is cancelled so a show and an exit never run at once on the same
        // view.
        visibilityAnimationSet?.cancel()
        visibilityAnimationSet = if (menu.currentTool == this) {
            createShowAnimator(toolView)
        } else {
            createExitAnimator(toolView)
        }.also { animation ->
            animation.start()
        }

    }

    @OnEvent("HistoryState.UNDO",
            "HistoryState.REDO",
            "HistoryState.HISTORY_CREATED",

            "TrimSettings.MUTE_STATE",

            "VideoState.VIDEO_START",
            "VideoState.VIDEO_STOP")
    protected open fun onMenuChanged(historyState: HistoryState) {
        quickOptionList?.forEach { option ->
            if (option is ToggleOption) {
                // Every toggle is enabled only if it is play/pause and the video is playing: after
                // VIDEO_STOP play/pause turns false, and any other toggle is always false.
                option.setEnabled(option.id == OPTION_PLAY_PAUSE && videoState.isPlaying)
                quickListAdapter.invalidateItem(option)
            }
        }
    }

    override fun createShowAnimator(panelView: View): Animator {
        // Without an overlay the view is set to GONE, so the show animation runs on a view that
        // stays hidden.
        panelView.visibility = if (audioComposition.audioOverlay == null) View.GONE else View.VISIBLE

        // Fades in from 0 and slides up from its own height to 0 over 300 ms.
        return AnimatorSet().also {
            it.playTogether(
                    ObjectAnimator.ofFloat(panelView, "alpha", 0f, 1f),
                    ObjectAnimator.ofFloat(panelView, "translationY", panelView.height.toFloat(), 0f)
            )
            it.addListener(SetHardwareAnimatedViews(panelView))
            it.duration = 300
        }
    }

    override fun createExitAnimator(panelView: View): Animator {
        return AnimatorSet().also {
            it.playTogether(
                    ObjectAnimator.ofFloat(panelView, "alpha", panelView.alpha, 0f),
                    ObjectAnimator.ofFloat(panelView, "translationY", 0f, panelView.height.toFloat())
            )
            it.addListener(SetHardwareAnimatedViews(panelView))
            it.duration = 600
        }
    }

    override fun getHistorySettings(): Array<Class<out Settings<*>>> {
        return arrayOf()
    }

    override fun onDetached() {
    }

    override fun isCancelable(): Boolean {
        return false
    }

    /**
     * Constants
     */
    companion object {
        private val LAYOUT = R.layout.imgly_panel_tool_audio_composition
        const val TOOL_ID = "imgly_tool_audio_overlay_options"

        /**
         * These ids are matched against OptionItem.id in the click handler and in onMenuChanged.
         */
        const val OPTION_PLAY_PAUSE = 0
        const val OPTION_DELETE = 1
    }
}
