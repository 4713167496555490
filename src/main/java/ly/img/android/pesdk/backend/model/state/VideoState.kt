package ly.img.android.pesdk.backend.model.state

import ly.img.android.pesdk.annotations.ImglyEvents
import ly.img.android.pesdk.annotations.OnEvent
import ly.img.android.pesdk.backend.decoder.VideoSource
import ly.img.android.pesdk.backend.model.CompositionPart
import ly.img.android.pesdk.backend.model.CompositionPartUpdateListener
import ly.img.android.pesdk.backend.model.state.manager.ImglyState
import ly.img.android.pesdk.utils.ImpulseNanosecondClock

/**
 * Shared playback state for the video preview and export. It listens to the selected
 * CompositionPart so the preview range follows its trim changes.
 */
open class VideoState : ImglyState(), CompositionPartUpdateListener {

    //////////////////////////////////////////////////////////
    // ****             SYSTEM SOURCE                   **** //
    //////////////////////////////////////////////////////////

    private val loadState by stateHandlerResolve<LoadState>()
    /**
     * Resolved lazily from the state handler. Its start time offsets the frame time, and its trim
     * range bounds the timer when no part is selected.
     */
    private val trimSettings by stateHandlerResolve<TrimSettings>()

    /**
     * This time is relative to the trim start. The event is sent only when the value really
     * changes, so writing the same value again sends nothing.
     */
    var resultFramePresentationTimeInNano: Long = 0L
        set(value) {
            if (field != value) {
                field = value
                dispatchEvent(Event.PRESENTATION_TIME)
            }
        }

    /**
     * Converts to source time by adding the trim start. For example, a result of 1,000,000 ns with
     * a trim start of 500,000,000 ns gives 501,000,000 ns.
     */
    val framePresentationTimeInNano: Long
        get() = resultFramePresentationTimeInNano + trimSettings.startTimeInNanoseconds

    val presentationTimeInNanoseconds: Long by this::framePresentationTimeInNano

    /**
     * Duration in nanoseconds, fetched from the video source while unknown (`-1`)
     */
    var durationInNano: Long = -1L
        get() {
            // The value -1 means not yet known. It stays -1 while there is no source or no format
            // info, so each read tries again.
            if (field == -1L) {
                val info: VideoSource.FormatInfo? = loadState.videoSource?.fetchFormatInfo()
                if (info != null) {
                    field = info.durationInNano
                }
            }
            return field
        }

    /**
     * Duration in nanoseconds
     */
    val durationInNanoseconds: Long by this::durationInNano


    /**
     * Playback time in nanoseconds of the preview time line
     */
    val previewPlayTimeInNano: Long
        get() = previewPlayTimer.time

    //////////////////////////////////////////////////////////
    // ****                 lifecycle                   **** //
    //////////////////////////////////////////////////////////

    @OnEvent("LoadSettings.SOURCE")
    protected fun onSourceChanged() {
        // force duration fetching
        durationInNano = -1L
        // A new source drops the old selection; the setter then resets the range and the timer.
        selectedPart = null
    }


    //////////////////////////////////////////////////////////
    // ****                Video state                  **** //
    //////////////////////////////////////////////////////////

    /**
     * Mark the current video state as *video is ready to display*
     */
    fun notifyVideoIsReadyToPlay() {
        // Only the first ready call resets the preview time to 0. Later calls only send the event
        // again.
        if (videoNotReady) {
            updatePreviewTime(0)
            videoNotReady = false
        }
        dispatchEvent(Event.VIDEO_READY)
    }

    /**
     * Mark the current video state as *video broken*
     */
    fun notifyVideoIsBroken(video: CompositionPart) {
        // The source-level event is sent only when the broken part decodes the loaded source. The
        // state is marked unsupported before the event goes out.
        if (loadState.videoSource == video.videoSource) {
            loadState.notifyVideoDecodingIsUnsupported()
            dispatchEvent(Event.SOURCE_VIDEO_BROKEN)
        } else {
            dispatchEvent(Event.VIDEO_BROKEN)
        }
    }

    /**
     * true until the video is ready to display
     */
    var videoNotReady = true
        /**
         * Only notifyVideoIsReadyToPlay clears this flag, and nothing here sets it back.
         */
        private set

    /**
     * true if the video is playing
     */
    private var playing: Boolean = true
        set(value) {
            field = value
            updatePreviewPlayTimerState()
        }

    /**
     * true if the video is playing and not waiting for an audio buffer
     */
    val isPlaying: Boolean
        get() = playing && !waitForAudioBuffer

    /**
     * true if the composition has a non decoded frame
     */
    @Volatile
    var hasNextFrame = true

    /**
     * The current selected video part in the composition.
     */
    var selectedPart: CompositionPart? = null
        set(value) {
            if (field != value) {
                // Assigning the same part again keeps its listener.
                field?.removeListener(this@VideoState)
                field = value

                if (value != null) {
                    value.addListener(this@VideoState)

                    // Update Range
                    onCompositionPartTrimUpdated(value)

                    // Update Time if not running
                    if (!previewPlayTimer.running) {
                        // While paused, the preview jumps to the start of the new part. While
                        // running, it is reset to 0.
                        previewPlayTimer.update(value.globalStartInNano)
                    } else {
                        previewPlayTimer.update(0)
                    }
                } else {
                    // With no selection, the timer falls back to the trim range of the whole
                    // video.
                    disableTemporaryRange()
                    previewPlayTimer.update(0)
                }

                dispatchEvent(Event.VIDEO_SELECTED)
            }
        }

    /**
     * true if the video decoding waits for an audio buffer
     */
    var waitForAudioBuffer: Boolean = false
        set(wait) {
            field = wait
            updatePreviewPlayTimerState()
        }

    //////////////////////////////////////////////////////////
    // ****                  events                     **** //
    //////////////////////////////////////////////////////////

    /**
     * Next video decoder request to seek at a specific global time
     */
    var seekTimeInNano: Long = -1L
        set(timeInNano) {
            // The preview clock moves at once, before the decoder handles REQUEST_SEEK.
            field = timeInNano
            previewPlayTimer.update(timeInNano)
            dispatchEvent(Event.REQUEST_SEEK)
        }

    var seekTimeInNanoseconds: Long by this::seekTimeInNano

    /**
     * Request the next frame of the video decoding pipeline
     */
    open fun wantNextFrame() {
        dispatchEvent(Event.REQUEST_NEXT_FRAME)
    }

    //////////////////////////////////////////////////////////
    // ****         inner seeking  private-api          **** //
    //////////////////////////////////////////////////////////

    /**
     * true if a seek interaction is in progress
     */
    val inSeekMode: Boolean
        get() = inSeekMode0
    /**
     * Only startSeek and stopSeek write this; outside code can only read it through inSeekMode.
     */
    private var inSeekMode0 = false

    /**
     * Start a seek interaction
     *
     * @param stopTime   set this to true to stop the video, otherwise only the preview time is paused
     * @param inTrimMode set this to true if the seek interaction is a trim interaction
     */
    @JvmOverloads
    open fun startSeek(stopTime: Boolean = true, inTrimMode: Boolean = false) {
        // When stopTime is true, playing becomes false. Otherwise only the clock pauses and
        // playing stays true, so stopSeek starts the clock again.
        if (isPlaying) {
            if (stopTime)
                stopVideo()
            else
                previewPlayTimer.pause()
        }

        inSeekMode0 = true
        this.inTrimMode = inTrimMode
        dispatchEvent(Event.SEEK_START)
    }

    /**
     * Stop a seek interaction
     */
    open fun stopSeek() {
        inSeekMode0 = false
        inTrimMode = false
        updatePreviewPlayTimerState()
        dispatchEvent(Event.SEEK_STOP)
    }

    /**
     * The clock runs only while playing, not waiting for audio, and not seeking.
     */
    private fun updatePreviewPlayTimerState() {
        if (isPlaying && !inSeekMode) {
            previewPlayTimer.start()
        } else {
            previewPlayTimer.pause()
        }
    }

    //////////////////////////////////////////////////////////
    // ****         Play video  private-api              **** //
    //////////////////////////////////////////////////////////

    /**
     * Start the preview play time.
     */
    open fun startVideo() {
        playing = true
        dispatchEvent(Event.VIDEO_START)
    }

    /**
     * Stop the preview play time.
     */
    open fun stopVideo() {
        playing = false
        dispatchEvent(Event.VIDEO_STOP)
    }

    //////////////////////////////////////////////////////////
    // ****          seeking range  private-api         **** //
    //////////////////////////////////////////////////////////

    /**
     * true if the current seek interaction is a trim interaction
     */
    var inTrimMode = false
        private set

    /**
     * maxTimeInNano <= 0 means no part range is active, so the trim settings drive the timer
     * range.
     */
    private var minTimeInNano: Long = 0
    private var maxTimeInNano: Long = 0

    private fun enableTemporaryRange(min: Long, max: Long) {
        minTimeInNano = min
        maxTimeInNano = max
        previewPlayTimer.setRange(minTimeInNano, maxTimeInNano)
    }

    /**
     * The max is set to -1 so that onVideoTrimLengthChanges applies trim updates again.
     */
    private fun disableTemporaryRange() {
        minTimeInNano = 0
        maxTimeInNano = -1
        previewPlayTimer.setRange(trimSettings.startTimeInNanoseconds, trimSettings.endTimeInNanoseconds)
    }

    /**
     * It returns early without a selected part, so the range is left as it was.
     */
    override fun onCompositionPartTrimUpdated(part: CompositionPart) {
        enableTemporaryRange(
                selectedPart?.globalStartInNano ?: return,
                selectedPart?.globalEndInNano ?: return
        )
    }


    @OnEvent("TrimSettings.START_TIME", "TrimSettings.END_TIME", "TrimSettings.MIN_TIME", "TrimSettings.MAX_TIME", "LoadState.SOURCE_INFO")
    protected fun onVideoTrimLengthChanges() {
        // This is skipped while a part range is active, so trim events do not override the range
        // of the selected part.
        if (maxTimeInNano <= 0) {
            previewPlayTimer.setRange(
                    trimSettings.startTimeInNanoseconds,
                    trimSettings.endTimeInNanoseconds
            )
        }
    }

    private val previewPlayTimer = ImpulseNanosecondClock()

    /**
     * Updates the preview time and starts or pauses the preview timer.
     *
     * @param timeNanos the new preview time in nanoseconds
     * @param playing   true to start the preview timer, false to pause it
     */
    @JvmOverloads
    fun updatePreviewTime(timeNanos: Long, playing: Boolean = this.isPlaying) {
        // Passing playing=false pauses the clock at timeNanos. The default follows the current
        // isPlaying state.
        if (playing) {
            previewPlayTimer.start(timeNanos)
        } else {
            previewPlayTimer.pause(timeNanos)
        }
    }

    //////////////////////////////////////////////////////////
    // ****       private playback utils api            **** //
    //////////////////////////////////////////////////////////

    @OnEvent("EditorSaveState.EXPORT_START")
    protected fun onStartExport() {
        // Export starts from time 0 with frames still pending. This also sends PRESENTATION_TIME
        // if the time was not already 0.
        updatePreviewTime(0)
        hasNextFrame = true
        resultFramePresentationTimeInNano = 0
    }

    @ImglyEvents
    object Event {
        private const val CLASS = "VideoState"

        /**
         * Dispatches when the video is ready to play
         */
        const val VIDEO_READY = "$CLASS.VIDEO_READY"

        /**
         * Dispatches when the video seek starts
         */
        const val SEEK_START = "$CLASS.SEEK_START"

        /**
         * Dispatches when the video seek stops
         */
        const val SEEK_STOP = "$CLASS.SEEK_STOP"

        /**
         * Dispatches when the video start to play
         */
        const val VIDEO_START = "$CLASS.VIDEO_START"

        /**
         * Dispatches when the video stops to play
         */
        const val VIDEO_STOP = "$CLASS.VIDEO_STOP"

        /**
         * Dispatches when the video selection state was updated
         */
        const val VIDEO_SELECTED = "$CLASS.VIDEO_SELECTED"

        /**
         * Dispatches when a new frame of the video can be requested
         */
        const val REQUEST_NEXT_FRAME = "$CLASS.REQUEST_NEXT_FRAME"

        /**
         * Dispatches when the video can seek to a new position
         */
        const val REQUEST_SEEK = "$CLASS.REQUEST_SEEK"

        /**
         * Dispatches when the current video part is broken
         */
        const val VIDEO_BROKEN = "$CLASS.VIDEO_BROKEN"

        /**
         * Dispatches when the video source is broken
         */
        const val SOURCE_VIDEO_BROKEN = "$CLASS.SOURCE_VIDEO_BROKEN"

        /**
         * Dispatches when the result frame presentation time changes
         */
        const val PRESENTATION_TIME = "$CLASS.PRESENTATION_TIME"
    }
}
