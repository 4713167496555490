/*
 * Runs the video composition tool panel. It takes composition, trim, video, load and UI-config
 * state from the StateHandler and binds time labels and a trim slider while the view is prepared.
 * It fills a horizontal quick-option list whose clicks play or pause the video, undo or redo.
 * Methods annotated with @OnEvent keep the toggle options, the time labels and the local history
 * in step with state changes, and show or exit animators slide the panel in or out when the tool
 * stack changes. Leaving is refused while the composition has no videos and the loaded source is
 * empty, and a refused leave is forwarded to the menu as a close click.
 */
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
import ly.img.android.pesdk.backend.decoder.VideoSource
import ly.img.android.pesdk.backend.model.state.HistoryState
import ly.img.android.pesdk.backend.model.state.LoadState
import ly.img.android.pesdk.backend.model.state.TrimSettings
import ly.img.android.pesdk.backend.model.state.VideoCompositionSettings
import ly.img.android.pesdk.backend.model.state.VideoState
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.kotlin_extension.butMin
import ly.img.android.pesdk.ui.adapter.DataSourceListAdapter
import ly.img.android.pesdk.ui.model.state.UiConfigComposition
import ly.img.android.pesdk.ui.model.state.UiStateMenu
import ly.img.android.pesdk.ui.panels.item.OptionItem
import ly.img.android.pesdk.ui.panels.item.ToggleOption
import ly.img.android.pesdk.ui.video_composition.R
import ly.img.android.pesdk.ui.video_trim.R as TrimR
import ly.img.android.pesdk.ui.widgets.HorizontalListView
import ly.img.android.pesdk.ui.widgets.TrimSlider
import ly.img.android.pesdk.utils.SetHardwareAnimatedViews

open class VideoCompositionToolPanel @Keep constructor(
        stateHandler: StateHandler
) : AbstractToolPanel(stateHandler) {

    /**
     * Each state object is fetched once at construction from the StateHandler, so the panel reads
     * and changes the same instances the rest of the editor sees.
     */
    private val videoComposition: VideoCompositionSettings = stateHandler[VideoCompositionSettings::class]
    private val trimSettings: TrimSettings = stateHandler[TrimSettings::class]
    private val videoState: VideoState = stateHandler[VideoState::class]
    private val loadState: LoadState = stateHandler[LoadState::class]
    private val uiConfig: UiConfigComposition = stateHandler[UiConfigComposition::class]

    /**
     * These view references stay null until preAttach finds them, and every use goes through a
     * safe call, so a layout lacking one of these ids just skips that update.
     */
    private var currentTimeTextView: TextView? = null
    private var durationTextView: TextView? = null
    private var trimView: TrimSlider? = null

    /**
     * Holds the animation currently running so that a new tool-stack change can cancel it before
     * starting the opposite one.
     */
    private var visibilityAnimationSet: Animator? = null

    /**
     * Both are set only in onAttached when the layout has a quick option list; onMenuChanged walks
     * the same list the adapter shows, so a toggled item can be invalidated in place.
     */
    private var quickListAdapter: DataSourceListAdapter? = null
    private var quickOptionList: ArrayList<OptionItem>? = null

    override fun getLayoutResource() = LAYOUT

    //region Life Cycle
    final override fun feature(): Feature {
        return Feature.COMPOSITION
    }

    override fun preAttach(activityContext: Context?, rootView: View) {
        super.preAttach(activityContext, rootView)

        durationTextView = rootView.findViewById(TrimR.id.duration)
        currentTimeTextView = rootView.findViewById(TrimR.id.currentTime)

        // The trim slider gets advanced information mode as its default theme value.
        trimView = rootView.findViewById<TrimSlider?>(R.id.trimSlider)?.apply {
            themeReader.setDefaultValue(TrimR.styleable.TrimSlider_advancedInformationMode, true)
        }
    }

    override fun canDetach(): Boolean {
        // The read lock keeps the part list stable while it is checked, and finally releases it
        // even if a read throws.
        videoComposition.acquirePartListReadLock()
        try {
            // Leaving is blocked while there is neither a video in the composition nor a real source
            val empty = videoComposition.videos.isEmpty() &&
                    loadState.videoSource?.sourceType == VideoSource.SOURCE_TYPE.EMPTY
            return !empty
        } finally {
            videoComposition.releasePartListReadLock()
        }
    }

    override fun onDetachPrevented(prevented: Boolean?) {
        super.onDetachPrevented(prevented)
        // A refused detach is turned into a close click on UiStateMenu, whatever value prevented
        // carries.
        stateHandler[UiStateMenu::class].notifyCloseClicked()
    }

    override fun onAttached(activityContext: Context, rootView: View) {
        super.onAttached(activityContext, rootView)

        rootView.findViewById<HorizontalListView?>(R.id.quickOptionList)?.let { optionListView ->
            quickOptionList = createQuickOptionList()

            quickListAdapter = DataSourceListAdapter().also { adapter ->
                adapter.data = quickOptionList
                adapter.setOnItemClickListener { dataSourceItem ->
                    val option = dataSourceItem as? OptionItem
                    // A clicked item that is not an OptionItem maps to -1, which matches no branch
                    // and is ignored.
                    when (option?.id ?: -1) {
                        OPTION_PLAY_PAUSE -> {
                            // The choice follows the current isPlaying flag; the VIDEO_START and
                            // VIDEO_STOP events then refresh the toggle through onMenuChanged.
                            if (videoState.isPlaying) {
                                videoState.stopVideo()
                            } else {
                                videoState.startVideo()
                            }
                        }
                        // Undo and redo act on the level returned by getHistoryLevel, which is 1.
                        OPTION_UNDO -> {
                            undoLocalState()
                        }
                        OPTION_REDO -> {
                            redoLocalState()
                        }
                    }
                }

                optionListView.adapter = adapter
            }
        }
    }
    //endregion

    protected override fun onDetached() {

    }

    /**
     * Open so a subclass can supply its own options; option ids must match the constants below for
     * clicks and toggle updates to have any effect.
     */
    protected open fun createQuickOptionList(): ArrayList<OptionItem> = uiConfig.quickOptionList

    override fun isCancelable() = false

    //region Animation
    @OnEvent("UiStateMenu.TOOL_STACK_CHANGED", doInitCall = false, ignoreReverts = true)
    fun onUpdateVisibility(menu: UiStateMenu) {
        // Without a tool view there is nothing to animate, so the event is dropped.
        val toolView = this.toolView ?: return
        visibilityAnimationSet?.cancel()
        // This is an identity check: the panel plays its show animation only when it is the
        // current tool, and otherwise plays its exit animation.
        val animator = if (menu.currentTool == this) {
            createShowAnimator(toolView)
        } else {
            createExitAnimator(toolView)
        }
        visibilityAnimationSet = animator
        animator.start()
    }

    override fun createShowAnimator(toolView: View): Animator {
        return AnimatorSet().apply {
            this.playTogether(
                    ObjectAnimator.ofFloat(toolView, "alpha", 0f, 1f),
                    ObjectAnimator.ofFloat(toolView, "translationY", toolView.height.toFloat(), 0f)
            )
            this.addListener(SetHardwareAnimatedViews(toolView))
            // When this tool is the single tool of the editor, the panel appears with zero
            // duration; otherwise the slide-in takes 300 ms.
            this.duration = if (stateHandler[UiStateMenu::class].singleToolId == TOOL_ID) 0L else 300L
        }
    }

    override fun createExitAnimator(toolView: View): Animator {
        return AnimatorSet().apply {
            this.playTogether(
                    ObjectAnimator.ofFloat(toolView, "alpha", 1f, 0f),
                    ObjectAnimator.ofFloat(toolView, "translationY", 0f, toolView.height.toFloat())
            )
            this.addListener(SetHardwareAnimatedViews(toolView))
            // The exit animation takes 600 ms, twice as long as the normal show animation.
            this.duration = 600L
        }
    }
    //endregion

    //region history handling
    override fun getHistorySettings(): Nothing? = null

    /**
     * Saving, undo, redo and the enabled checks in onMenuChanged all use this same level.
     */
    override fun getHistoryLevel() = 1
    //endregion

    @OnEvent(
            "HistoryState.UNDO",
            "HistoryState.REDO",
            "HistoryState.HISTORY_CREATED",
            "TrimSettings.MUTE_STATE",
            "VideoState.VIDEO_START",
            "VideoState.VIDEO_STOP"
    )
    /**
     * Each ToggleOption gets a new enabled flag. Play/pause mirrors isPlaying, undo and redo
     * mirror whether history exists at this panel's level, and any other id is set to false. Items
     * that are not toggles are left untouched.
     */
    protected open fun onMenuChanged(historyState: HistoryState) {
        quickOptionList?.forEach { item ->
            if (item is ToggleOption) {
                item.setEnabled(when (item.id) {
                    OPTION_PLAY_PAUSE -> {
                        videoState.isPlaying
                    }
                    OPTION_UNDO -> {
                        historyState.hasUndoState(historyLevel)
                    }
                    OPTION_REDO -> {
                        historyState.hasRedoState(historyLevel)
                    }
                    else -> {
                        false
                    }
                })
                // Before onAttached the adapter is null, so only the item model is updated.
                if (quickListAdapter != null) {
                    quickListAdapter?.invalidateItem(item)
                }
            }
        }
    }

    @OnEvent(
            "TrimSettings.START_TIME",
            "TrimSettings.END_TIME",
            "VideoCompositionSettings.VIDEO_START_TIME",
            "VideoCompositionSettings.VIDEO_LIST_CHANGED",
            doInitCall = false,
            ignoreReverts = true,
            triggerDelay = 100
    )
    /**
     * The 100 ms triggerDelay lets a burst of trim or list changes lead to fewer saved states, and
     * with ignoreReverts set, events raised by a revert do not call this.
     */
    open fun createHistoryEntry() {
        saveLocalState()
    }

    @OnEvent(
            "VideoState.PRESENTATION_TIME",
            "TrimSettings.START_TIME",
            "TrimSettings.END_TIME"
    )
    open fun updateTimeViews() {
        val currentNanoTime = (videoState.resultFramePresentationTimeInNano butMin 0)
        // A negative trim end time falls back to the video's full duration.
        val endTimeInNanoseconds = if (trimSettings.endTimeInNanoseconds < 0) videoState.durationInNano
        else trimSettings.endTimeInNanoseconds
        // The shown duration is the trimmed span; for example, a start of 2 s and an end of 10 s
        // give 8 s.
        val endTimeWithinBounds = endTimeInNanoseconds - trimSettings.startTimeInNanoseconds
        val totalVideoDurationNanos: Long = endTimeWithinBounds butMin 0

        currentTimeTextView?.let {
            // The nanoseconds are cut to whole seconds and then split into minutes and seconds:
            // 125.7 s becomes 125 s, floor(125/60) gives 2 minutes, and 125 - 120 gives 5 seconds.
            it.text = it.resources.getString(
                    TrimR.string.vesdk_trim_current_time,
                    currentNanoTime.div(1000 * 1000 * 1000.0).toLong().let { totalSec ->
                        floor(totalSec.div(60f)).toLong()
                    },
                    currentNanoTime.div(1000 * 1000 * 1000.0).toLong().let { totalSec ->
                        totalSec.toFloat().let { total ->
                            total.minus(floor(total.div(60f)).toLong() * 60).toLong()
                        }
                    }
            )
        }
        // The trimmed duration uses the same minute and second split as the current time above.
        durationTextView?.let {
            it.text = it.resources.getString(
                    TrimR.string.vesdk_trim_duration,
                    totalVideoDurationNanos.div(1000 * 1000 * 1000.0).toLong().let { totalSec ->
                        floor(totalSec.div(60f)).toLong()
                    },
                    totalVideoDurationNanos.div(1000 * 1000 * 1000.0).toLong().let { totalSec ->
                        totalSec.toFloat().let { total ->
                            total.minus(floor(total.div(60f)).toLong() * 60).toLong()
                        }
                    }
            )
        }
    }

    companion object {

        /**
         * Click handling and onMenuChanged compare these ids with OptionItem.id; play/pause is
         * public while undo and redo are private.
         */
        const val OPTION_PLAY_PAUSE = 0
        private const val OPTION_UNDO = 1
        private const val OPTION_REDO = 2

        /**
         * Static id of this tool.
         */
        const val TOOL_ID: String = "imgly_tool_composition"
        /**
         * The layout resource is returned by getLayoutResource.
         */
        private val LAYOUT = R.layout.imgly_panel_tool_video_composition
    }

}
