/*
 * Runs the sprite duration tool panel. On attach it pauses the video, remembering whether it was
 * playing, fills the quick option bar from UiConfigSpriteDuration and wires its play/pause, undo
 * and redo clicks. On detach it restarts playback only if it had been playing. Event handlers keep
 * the trim slider's controls disabled while video plays, refresh the option buttons on history and
 * playback events, and save a local history state at level -2 when sprite, trim or composition
 * timing changes. Show and exit animations fade and slide the panel vertically.
 */
package ly.img.android.pesdk_mobile_ui_sprite_duration.panels

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.view.View

import androidx.annotation.Keep

import ly.img.android.pesdk.annotations.OnEvent
import ly.img.android.pesdk.backend.model.state.HistoryState
import ly.img.android.pesdk.backend.model.state.LayerListSettings
import ly.img.android.pesdk.backend.model.state.VideoState
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.model.state.manager.StateObservable
import ly.img.android.pesdk.ui.adapter.DataSourceListAdapter
import ly.img.android.pesdk.ui.model.state.UiStateMenu
import ly.img.android.pesdk.ui.panels.AbstractToolPanel
import ly.img.android.pesdk.ui.panels.item.OptionItem
import ly.img.android.pesdk.ui.panels.item.ToggleOption
import ly.img.android.pesdk.ui.video_trim.R.styleable.TrimSlider_advancedInformationMode
import ly.img.android.pesdk.ui.widgets.HorizontalListView
import ly.img.android.pesdk.utils.SetHardwareAnimatedViews
import ly.img.android.pesdk_mobile_ui_sprite_duration.R
import ly.img.android.pesdk_mobile_ui_sprite_duration.model.state.UiConfigSpriteDuration
import ly.img.android.pesdk_mobile_ui_sprite_duration.widgets.TrimSpriteSlider

@Keep
open class SpriteDurationToolPanel @Keep constructor(stateHandler: StateHandler) : AbstractToolPanel(stateHandler) {

    /**
     * Assigned in the init block at the end of the class.
     */
    private val videoState: VideoState
    private val uiConfig: UiConfigSpriteDuration
    /**
     * Null until preAttach finds R.id.trimSlider, and it stays null if the layout lacks that view,
     * so every use goes through a safe call.
     */
    private var trimView: TrimSpriteSlider? = null
    private var quickListAdapter = DataSourceListAdapter()
    /**
     * Playback state captured in onAttached before the video is stopped; onDetached restarts the
     * video only when this is true.
     */
    var videoWasInitiallyPlayed = false

    override fun getLayoutResource() = LAYOUT


    override fun preAttach(context: Context?, view: View) {
        super.preAttach(context, view)
        trimView = view.findViewById(R.id.trimSlider)

        // Makes advancedInformationMode default to true for this slider when the theme gives no
        // value.
        trimView?.themeReader?.setDefaultValue(
                TrimSlider_advancedInformationMode,
                true)
    }

    override fun onDetachPrevented(detachPrevented: Boolean?) {
        super.onDetachPrevented(detachPrevented)
        stateHandler[UiStateMenu::class].notifyCloseClicked()
    }


    override fun onAttached(context: Context, panelView: View) {
        super.onAttached(context, panelView)
        // Must be read before stopVideo below, otherwise it would always be false.
        videoWasInitiallyPlayed = videoState.isPlaying
        videoState.stopVideo()

        val quickOptionList: HorizontalListView? = panelView.findViewById(R.id.quickOptionList)
        // if the layout has no quick option list we skip this step
        if (quickOptionList != null) {
            quickListAdapter.setData(createQuickOptionList())
            quickListAdapter.setOnItemClickListener { item ->
                when ((item as? OptionItem)?.id ?: -1) {
                    OPTION_UNDO -> undoLocalState()
                    OPTION_REDO -> redoLocalState()
                    OPTION_PLAY_PAUSE -> {
                        if (videoState.isPlaying) {
                            videoState.stopVideo()
                        } else {
                            videoState.startVideo()
                        }
                        // Trim controls are enabled only while paused: starting playback sets
                        // controlsEnabled to false, stopping it sets it to true.
                        trimView?.controlsEnabled = !videoState.isPlaying
                    }
                }
            }

            quickOptionList.adapter = quickListAdapter
        }
    }

    @OnEvent(
            "VideoState.VIDEO_START",
            "VideoState.VIDEO_STOP"
    )
    /**
     * Applies the same rule as the play/pause click, so playback started or stopped elsewhere also
     * locks or unlocks the trim controls.
     */
    fun onPlayStateChanged() {
        trimView?.controlsEnabled = !videoState.isPlaying
    }

    @OnEvent(
            "HistoryState.UNDO",
            "HistoryState.REDO",
            "HistoryState.HISTORY_CREATED",
            "VideoState.VIDEO_START",
            "VideoState.VIDEO_STOP"
    )
    /**
     * Only ToggleOption items are updated. Undo and redo are enabled when the history has a state
     * at this panel's level (-2), play/pause mirrors isPlaying, and any other toggle is enabled.
     * Each item is invalidated so the list redraws it.
     */
    protected open fun onMenuChanged(historyState: HistoryState) {
        quickListAdapter.data?.forEach { item ->
            if (item is ToggleOption) {
                item.isEnabled = when (item.id) {
                    OPTION_UNDO -> historyState.hasUndoState(historyLevel)
                    OPTION_REDO -> historyState.hasRedoState(historyLevel)
                    OPTION_PLAY_PAUSE -> videoState.isPlaying
                    else -> true
                }
                quickListAdapter.invalidateItem(item)
            }
        }

    }

    /**
     * Open so subclasses can supply a different list; by default it returns the list held by
     * UiConfigSpriteDuration.
     */
    protected open fun createQuickOptionList(): ArrayList<OptionItem> {
        return uiConfig.quickOptionListTrimView
    }

    @OnEvent(
            "SpriteLayer.START_TIME",
            "SpriteLayer.END_TIME",
            "TrimSettings.START_TIME",
            "TrimSettings.END_TIME",
            "VideoCompositionSettings.VIDEO_START_TIME",
            "VideoCompositionSettings.VIDEO_LIST_CHANGED",
            doInitCall = false, triggerDelay = 100, ignoreReverts = true
    )
    /**
     * Saves a local history state after any of the listed timing events. Per the annotation flags
     * it is not called on init, fires with a trigger delay of 100 and ignores reverts.
     */
    protected fun onSettingsChangedEvents() {
        saveLocalState()
    }

    /**
     * History level used by the undo and redo checks in onMenuChanged.
     */
    override fun getHistoryLevel() = -2

    /**
     * LayerListSettings is the only settings class listed for this panel's history.
     */
    override fun getHistorySettings() = arrayOf<Class<out StateObservable<*>>>(
            LayerListSettings::class.java
    )

    /**
     * Fades in and slides up from one panel height below its resting place over 300 ms. The height
     * is read when the animator is built, so a view not yet laid out (height 0) only fades.
     */
    override fun createShowAnimator(panelView: View): Animator {
        val set = AnimatorSet()

        set.playTogether(
                ObjectAnimator.ofFloat(panelView, "alpha", 0f, 1f),
                ObjectAnimator.ofFloat(panelView, "translationY", panelView.height.toFloat(), 0f)
        )
        set.addListener(SetHardwareAnimatedViews(panelView))
        set.duration = 300L
        return set
    }

    /**
     * Reverses the show animation: it fades out and slides down by the panel height over 300 ms.
     */
    override fun createExitAnimator(panelView: View): Animator {
        val set = AnimatorSet()

        set.playTogether(
                ObjectAnimator.ofFloat(panelView, "alpha", 1f, 0f),
                ObjectAnimator.ofFloat(panelView, "translationY", 0f, panelView.height.toFloat())
        )
        set.addListener(SetHardwareAnimatedViews(panelView))
        set.duration = 300L

        return set
    }

    override fun onDetached() {
        // Restores playback only when onAttached found the video playing; a video that was paused
        // stays paused.
        if (videoWasInitiallyPlayed)
            videoState.startVideo()
    }

    companion object {
        /**
         * These ids are shared with the default list in UiConfigSpriteDuration and matched by the
         * click and menu handlers, so they must stay distinct.
         */
        const val OPTION_UNDO = 1
        const val OPTION_REDO = 2
        const val OPTION_PLAY_PAUSE = 0

        private val LAYOUT = R.layout.imgly_panel_tool_sprite_duration

        const val TOOL_ID = "imgly_tool_sprite_duration"

    }

    init {
        // Resolved once during construction, before any attach callback or event handler reads
        // them.
        videoState = stateHandler[VideoState::class]
        uiConfig = stateHandler[UiConfigSpriteDuration::class]
    }
}
