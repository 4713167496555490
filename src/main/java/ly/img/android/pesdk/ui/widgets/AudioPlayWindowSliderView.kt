/*
 * Draws the waveform of the selected audio overlay behind a fixed, centred selection window and
 * lets a horizontal drag shift where the audio starts against the trimmed video. Assigning
 * audioSource wraps the source in PCMAudioData and starts updateWaveForm on a background thread,
 * which fills wavesCache with per-bar amplitudes while posting redraws. onDraw maps audio time to
 * x through nanosecondsPerPixel and startOffsetInPixel and colours each bar as outside the window,
 * already played, or ahead. Touch input turns the drag distance into milliseconds, snaps it and
 * writes it to AudioOverlaySettings.startInNanoseconds, whose START_TIME event triggers
 * updateView.
 */
package ly.img.android.pesdk.ui.widgets

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.os.SystemClock
import android.util.AttributeSet
import android.view.MotionEvent
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.thread
import kotlin.concurrent.withLock
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.roundToLong
import ly.img.android.pesdk.annotations.OnEvent
import ly.img.android.pesdk.backend.decoder.AudioSource
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.RecyclerMark
import ly.img.android.pesdk.backend.model.state.AudioOverlaySettings
import ly.img.android.pesdk.backend.model.state.TrimSettings
import ly.img.android.pesdk.backend.model.state.VideoState
import ly.img.android.pesdk.backend.views.abstracts.ImgLyUIView
import ly.img.android.pesdk.kotlin_extension.butMin
import ly.img.android.pesdk.kotlin_extension.d
import ly.img.android.pesdk.kotlin_extension.f
import ly.img.android.pesdk.kotlin_extension.i
import ly.img.android.pesdk.kotlin_extension.s
import ly.img.android.pesdk.ui.audio_composition.R
import ly.img.android.pesdk.utils.PCMAudioData
import ly.img.android.pesdk.utils.ThreadUtils
import ly.img.android.pesdk.utils.TransformedMotionEvent
import ly.img.android.pesdk.utils.VectorUtils
import ly.img.android.pesdk.utils.clamp
import ly.img.android.pesdk.utils.convert

/**
 * The selection window always spans the trim duration, so zooming is implied by the trim length
 * and the view width rather than by user input.
 */
class AudioPlayWindowSliderView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ImgLyUIView(context, attrs, defStyleAttr) {

    private val audioOverlaySettings by stateHandlerResolve<AudioOverlaySettings>()
    internal val trimSettings by stateHandlerResolve<TrimSettings>()
    internal val videoState by stateHandlerResolve<VideoState>()

    private var currentToolTip: ImgLyTooltip? = null
    internal var pcmAudioData: PCMAudioData? = null
    /**
     * One absolute amplitude per waveform bar, indexed through waveSampleRatePerNanosecond. A
     * one-element array means no waveform. It is replaced on the worker thread and read in onDraw
     * without the lock.
     */
    internal var wavesCache = ShortArray(1)

    // dragging
    private var seekStartPos = 0f
    /**
     * sourceLock serialises assignments of audioSource, and updateLock lets only one waveform scan
     * run at a time.
     */
    private var sourceLock = ReentrantLock()
    internal var updateLock = ReentrantLock()

    /**
     * Snap targets in milliseconds of start offset. Index 0 is zero; index 1 is set when a drag
     * begins to the start at which the remaining audio equals the trim duration.
     */
    private val snapPoints = floatArrayOf(0f, 0f)
    private val borderPaint: Paint
    private val linePaint: Paint
    private var selectionBorderLeft: Bitmap? = null
    private var selectionBorderRight: Bitmap? = null
    /**
     * Stays 1 when no source or no format info is available.
     */
    private var sourceDuration = 1L

    /**
     * Divisor for bar height in onDraw. The scan resets it to 500, so quiet audio is not stretched
     * to full height.
     */
    internal var maxSampleLoudness = 500
    /**
     * Bars per nanosecond; the initial 1e-7 equals 10 bars per second.
     */
    internal var waveSampleRatePerNanosecond = 1 / 10000000.0

    /**
     * The rect is registered with the optional mark so it is recycled together with the mark;
     * otherwise the caller must recycle it.
     */
    private fun obtainSelectionArea(mark: RecyclerMark? = null): MultiRect {
        val rect = MultiRect.obtainIn(mark, 0f, 0f, audioSelectionAreaSize, uiDensity * 46)
        rect.offsetTo((width - rect.width) / 2f, (height - rect.height) / 2f)
        return rect
    }

    var audioSource: AudioSource?
        get() = pcmAudioData?.source
        set(source) {
            // Work happens only when the source actually changes. A null source, or one without
            // format info, clears the data and resets sourceDuration to 1; either way the waveform
            // job is restarted.
            sourceLock.withLock {
                if (pcmAudioData?.source != source) {
                    val sourceFormatInfo = source?.fetchFormatInfo()
                    if (sourceFormatInfo == null) {
                        pcmAudioData = null
                        sourceDuration = 1L
                    } else {
                        pcmAudioData = PCMAudioData(source, false)
                        sourceDuration = sourceFormatInfo.durationInNanoseconds
                    }
                    updateWaveForm()
                }
            }
        }

    /**
     * Inverse of convertTimeToPos. With 1e7 ns per pixel and an offset of 100 px, pos 150 gives 50
     * * 1e7 = 5e8 ns.
     */
    private fun convertPosToTime(pos: Float): Long {
        val offset = pos - startOffsetInPixel
        return (offset * nanosecondsPerPixel).roundToLong()
    }

    private fun convertTimeToPos(time: Long): Float {
        return time / nanosecondsPerPixel + startOffsetInPixel
    }

    private val updateWaveForm = object : ThreadUtils.ReplaceThreadRunnable("updateWaveForm" + System.identityHashCode(null)) {
        override fun run() {
            updateLock.withLock {
                val pcmAudioData = pcmAudioData
                // Clips shorter than the trim minimum, or a missing source, get an empty waveform.
                if (pcmAudioData == null || audioSource == null || videoState.durationInNano < trimSettings.minimalVideoLengthInNanoseconds) {
                    wavesCache = ShortArray(1)
                    invalidate()
                    return@withLock
                } else {
                    // The width is read on the main thread, retrying while attached until it is
                    // positive or the retries run out.
                    var retryWidth = 10
                    var framePlayerWidth: Int
                    do {
                        framePlayerWidth = ThreadUtils.syncWithMainThread { width }
                    } while (isAttached && framePlayerWidth <= 0 && retryWidth-- > 0)

                    if (framePlayerWidth <= 0) {
                        wavesCache = ShortArray(1)
                        return@withLock
                    }

                    val sourceFormatInfo = audioSource?.fetchFormatInfo() ?: return@withLock

                    val duration = sourceFormatInfo.durationInNanoseconds.takeIf { it > 1 } ?: return@withLock

                    // Only whole seconds get slots. Bars in the remaining fraction fall outside
                    // the array, and onDraw draws them at height 1.
                    val durationInSeconds = convert(duration, TimeUnit.NANOSECONDS, TimeUnit.SECONDS).toInt()

                    // Despite the name, this is pixels per second of audio; dividing by the bar
                    // spacing in pixels gives bars per second.
                    val sampleRate = 1000000000 / nanosecondsPerPixel

                    val sampleCount = sampleRate / (uiDensity * sampleWidthInDP)

                    val samplePerSecond = butMin(sampleCount.roundToInt(), 10)
                    val size = butMin(samplePerSecond * durationInSeconds, 0)
                    val samples = ShortArray(size)

                    // Each readData call fills roughly a tenth of a second of bars.
                    val sampleBufferSize = butMin(samplePerSecond / 10, 2)
                    val sampleBuffer = ShortArray(sampleBufferSize)

                    waveSampleRatePerNanosecond = samplePerSecond.d / ONE_SECONDS_IN_NANOSECONDS

                    // The array is published before it is filled, so onDraw shows the waveform
                    // growing during the scan.
                    wavesCache = samples
                    // Holds an uptimeMillis deadline 100 ms ahead, used to throttle redraws.
                    var nextUpdateTimeInNano = SystemClock.uptimeMillis() + 100

                    maxSampleLoudness = 500
                    val maxSamplePos = PCMAudioData.nanoTimeToSampleIndex(duration, samplePerSecond)
                    var posInSample = 0L

                    var samplePos = 0
                    while (posInSample < maxSamplePos) {
                        // readData returns the next read position, which drives the loop toward
                        // maxSamplePos.
                        posInSample = pcmAudioData.readData(sampleBuffer, posInSample, samplePerSecond, 1)

                        // The outer check skips a whole buffer once the array is full; the inner
                        // check stops a partly fitting buffer from overflowing.
                        if (samplePos < samples.lastIndex) {
                            sampleBuffer.forEach { sample ->
                                val sampleValue = abs(sample.i)
                                if (samplePos <= samples.lastIndex) {
                                    samples[samplePos] = butMin(sampleValue, 1).s
                                    maxSampleLoudness = max(sampleValue, maxSampleLoudness)
                                    samplePos++
                                }
                            }
                        }

                        if (nextUpdateTimeInNano >= SystemClock.uptimeMillis()) {
                            // The scan stops and releases its data if the view has been given a
                            // new source or was detached.
                            if (pcmAudioData != this@AudioPlayWindowSliderView.pcmAudioData || !isAttached) {
                                pcmAudioData.release()
                                return
                            }
                            postInvalidate()
                            nextUpdateTimeInNano = SystemClock.uptimeMillis() + 100
                        }
                    }
                    // A final redraw shows the complete waveform; the PCM data is then released
                    // because the scan owns it.
                    postInvalidate()
                    pcmAudioData.release()
                }
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(rawEvent: MotionEvent): Boolean {
        // Every pooled object is chained onto mark.last, so the single mark.recycle() at the end
        // returns them all.
        val mark = RecyclerMark.obtain()

        val event = TransformedMotionEvent.obtain(rawEvent)
        mark.last.setAlsoRecyclable(event)
        mark.last = event

        when {
            // At gesture start the current offset becomes the drag origin in snap space, and a
            // tooltip is placed 28 dp above the selection's left edge.
            event.isCheckpoint -> {
                videoState.startSeek(false)
                snapPoints[1] = ((sourceDuration - trimSettings.trimDurationInNanoseconds) / ONE_MILLISECONDS_IN_NANOSECONDS).f
                seekStartPos = VectorUtils.mapToSnapSystem(
                    (startInNanoseconds / ONE_MILLISECONDS_IN_NANOSECONDS).f,
                    snapPoints,
                    SNAP_RANGE_IN_DP * uiDensity * millisecondsPerPixel,
                    true)

                currentToolTip = ImgLyTooltip.showIn(this, "").also {
                    val selectionArea = obtainSelectionArea(mark)
                    it.updatePos(selectionArea.left, selectionArea.centerY() - 28 * uiDensity)
                }
            }
            // On release, playback seeks back to the trim start before seeking ends.
            event.isRelease -> {
                videoState.seekTimeInNano = trimSettings.startTimeInNanoseconds
                videoState.stopSeek()

                currentToolTip?.remove()
                currentToolTip = null
            }
            else -> {
                val diff = event.obtainTransformDifference()
                mark.last.setAlsoRecyclable(diff)
                mark.last = diff

                // Subtracting means a drag to the right lowers the start offset, which raises
                // startOffsetInPixel so the waveform follows the finger.
                val value = VectorUtils.mapFromSnapSystem(
                    seekStartPos - diff.xDiff * millisecondsPerPixel,
                    snapPoints,
                    SNAP_RANGE_IN_DP * uiDensity * millisecondsPerPixel,
                    true)

                startInNanoseconds = (value * ONE_MILLISECONDS_IN_NANOSECONDS).roundToLong()

                currentToolTip?.update(convertTimeToText(startInNanoseconds))
            }
        }

        val result = super.onTouchEvent(rawEvent)
        mark.recycle()
        return result
    }

    private var startInNanoseconds: Long
        get() = audioOverlaySettings.startInNanoseconds
        set(value) {
            // The start is clamped to between minus the trim duration and the overlay's duration.
            // With a 10 s trim, -12 s becomes -10 s.
            val minSelectStartInNano = audioOverlaySettings.getDurationInNanoseconds()
            audioOverlaySettings.startInNanoseconds = value.clamp(-trimSettings.trimDurationInNanoseconds, minSelectStartInNano)
        }

    private val audioSelectionAreaSize: Float
        get() = width * selectionAreaSizeInPercentage

    private fun convertTimeToSamplePos(time: Long): Int {
        return (time * waveSampleRatePerNanosecond).roundToInt()
    }

    /**
     * Spreads the trim duration over the selection width. A 10 s trim on a 900 px view (600 px
     * window) gives about 1.67e7 ns per pixel.
     */
    internal val nanosecondsPerPixel: Float
        get() = butMin(trimSettings.trimDurationInNanoseconds / audioSelectionAreaSize, 10000f)

    private val millisecondsPerPixel: Float
        get() = nanosecondsPerPixel / ONE_MILLISECONDS_IN_NANOSECONDS

    /**
     * X of audio time zero: the window's left edge minus the start offset in pixels. Width 900 and
     * a 2 s start at 1.67e7 ns/px give 150 - 120 = 30.
     */
    private val startOffsetInPixel: Float
        get() = (width - width * selectionAreaSizeInPercentage) / 2 -
                (audioOverlaySettings.startInNanoseconds / nanosecondsPerPixel)

    private fun convertTimeToText(time: Long): String {
        // Holds whole seconds, not minutes. -75 s gives the prefix "- ", minutes 1 and seconds 15
        // for the format string.
        val durationMinutes = abs(convert(time, TimeUnit.NANOSECONDS, TimeUnit.SECONDS))
        val inverseDuration = time < 0
        val minutes = durationMinutes / 60
        val seconds = abs(durationMinutes - minutes * 60)
        val prefix = if (inverseDuration) "- " else ""
        return prefix + resources.getString(R.string.vesdk_audio_trim_duration, minutes, seconds)
    }

    init {
        // The border bitmaps load off the main thread; onDraw skips each one until it is set.
        thread {
            selectionBorderLeft = ImageSource.create(R.drawable.imgly_audio_select_left).bitmap
            selectionBorderRight = ImageSource.create(R.drawable.imgly_audio_select_right).bitmap
        }

        borderPaint = Paint().apply {
            isFilterBitmap = true
        }
        linePaint = Paint().apply {
            color = 0xffffffff.i
            strokeCap = Paint.Cap.ROUND
            strokeWidth = lineWidthInDP * uiDensity
            isAntiAlias = true
        }
        // Needed so onDraw is called for this view.
        setWillNotDraw(false)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)


        val selectionBox = obtainSelectionArea()
        if (audioSource != null && nanosecondsPerPixel > 0) {
            val width = width
            val waves = wavesCache
            val centerY = selectionBox.centerY()
            // Scales the loudest sample to half the box height.
            val amp = selectionBox.height / 2 / maxSampleLoudness
            // X of the current playback point in audio time, so bars to its left are coloured as
            // played.
            val playedInPos = convertTimeToPos(videoState.resultFramePresentationTimeInNano + audioOverlaySettings.startInNanoseconds)

            // Nanoseconds between neighbouring bars, i.e. the bar spacing in pixels converted to
            // time.
            val drawCount = (nanosecondsPerPixel * sampleWidthInDP * uiDensity).toLong()
            if (drawCount > 0) {
                // Aligning the first bar to a multiple of drawCount keeps bars at fixed audio
                // times, so they slide with the drag instead of shifting between frames.
                val startTime = convertPosToTime(0f).let { it - it % drawCount }
                val endTime = convertPosToTime(width.f)
                var time = startTime
                while (time < endTime) {
                    val pos = convertTimeToPos(time)

                    linePaint.color = if (pos < selectionBox.left || pos > selectionBox.right) {
                        outsideSelectionLineColor
                    } else if (pos < playedInPos) {
                        playedLineColor
                    } else {
                        lineColor
                    }

                    // Indexes outside the cache, including all of them while it is a one-element
                    // array, draw a height-1 bar.
                    val sampleValue = waves.getOrNull(convertTimeToSamplePos(time)) ?: 1.toShort()
                    val sampleHeight = sampleValue * amp

                    canvas.drawLine(
                        pos, centerY - sampleHeight,
                        pos, centerY + sampleHeight,
                        linePaint
                    )
                    time += drawCount
                }
            }
        }

        selectionBorderLeft?.let { selectionBorderLeft ->
            canvas.drawBitmap(selectionBorderLeft, selectionBox.left, (height.f - selectionBorderLeft.height) / 2, borderPaint)
        }

        selectionBorderRight?.let { selectionBorderRight ->
            canvas.drawBitmap(
                selectionBorderRight,
                selectionBox.right - selectionBorderRight.width,
                (height.f - selectionBorderRight.height) / 2,
                borderPaint
            )
        }

        selectionBox.recycle()
    }

    @OnEvent(
        "VideoState.PRESENTATION_TIME",
        "AudioOverlaySettings.START_TIME"
    )
    /**
     * Redraws on playback progress or a change of start offset.
     */
    fun updateView() {
        postInvalidate()
    }

    @OnEvent(
        "AudioOverlaySettings.AUDIO_OVERLAY_SELECTED"
    )
    /**
     * Follows the overlay selection; the audioSource setter ignores a source equal to the current
     * one.
     */
    fun updateSource() {
        audioSource = audioOverlaySettings.audioOverlay?.audioSource
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Picks up an overlay that was selected while the view was detached.
        updateSource()
    }

    companion object {
        private const val ONE_SECONDS_IN_NANOSECONDS = 1000000000
        private const val ONE_MILLISECONDS_IN_NANOSECONDS = 1000000
        /**
         * These JvmField values are mutable and shared by every instance; changes apply from the
         * next draw or scan.
         */
        @JvmField
        var lineColor = 0xffffffff.i
        @JvmField
        var playedLineColor = 0xff2677fd.i
        @JvmField
        var outsideSelectionLineColor = 0xff606060.i
        /**
         * Fraction of the view width taken by the selection window.
         */
        @JvmField
        var selectionAreaSizeInPercentage = 2f / 3
        /**
         * Spacing between waveform bars, in dp.
         */
        @JvmField
        var sampleWidthInDP = 7f
        @JvmField
        var lineWidthInDP = 3f
        @JvmField
        var SNAP_RANGE_IN_DP = 10f
    }
}
