package ly.img.android.pesdk.ui.widgets

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.Typeface
import android.os.Build
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.animation.DecelerateInterpolator
import java.io.Closeable
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.ReentrantLock
import java.util.concurrent.locks.ReentrantReadWriteLock
import kotlin.concurrent.read
import kotlin.concurrent.withLock
import kotlin.concurrent.write
import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.math.roundToLong
import ly.img.android.pesdk.annotations.OnEvent
import ly.img.android.pesdk.backend.decoder.VideoSource
import ly.img.android.pesdk.backend.decoder.video.VideoThumbnailGenerator
import ly.img.android.pesdk.backend.model.CompositionPart
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.chunk.RectRecycler
import ly.img.android.pesdk.backend.model.chunk.RecyclerMark
import ly.img.android.pesdk.backend.model.chunk.setRecycler
import ly.img.android.pesdk.backend.model.state.LoadState
import ly.img.android.pesdk.backend.model.state.TrimSettings
import ly.img.android.pesdk.backend.model.state.VideoCompositionSettings
import ly.img.android.pesdk.backend.model.state.VideoState
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.text_design.type.DrawableFont
import ly.img.android.pesdk.backend.views.abstracts.ImgLyUIView
import ly.img.android.pesdk.kotlin_extension.ThemeReader
import ly.img.android.pesdk.kotlin_extension.butMax
import ly.img.android.pesdk.kotlin_extension.butMin
import ly.img.android.pesdk.kotlin_extension.upscaleToLog2
import ly.img.android.pesdk.ui.video_trim.R
import ly.img.android.pesdk.utils.BitmapFactoryUtils
import ly.img.android.pesdk.utils.ForgettableTreeMap
import ly.img.android.pesdk.utils.MathUtils
import ly.img.android.pesdk.utils.NumberAnimator
import ly.img.android.pesdk.utils.ResourceUtils
import ly.img.android.pesdk.utils.TimeUtils
import ly.img.android.pesdk.utils.TransformedMotionEvent
import ly.img.android.pesdk.utils.clamp
import ly.img.android.pesdk.utils.convert

/**
 * This View represents the Trim Slider.
 */
@Suppress("SetterBackingFieldAssignment")
open class TrimSlider @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0
) : ImgLyUIView(context, attrs, defStyleAttr, defStyleRes) {

  val themeReader: ThemeReader = ThemeReader(R.styleable.TrimSlider)

  /** If the advancedInformationMode is enabled the duration of the selected range is shown */
  var advancedInformationMode by themeReader.bool(
      false,
      R.styleable.TrimSlider_advancedInformationMode
  )

  /** It enables a label witch displays the minimal time limit of the range */
  var showTimeInMinLabel by themeReader.bool(
      SHOW_TIME_IN_MIN_LABEL,
      R.styleable.TrimSlider_showTimeInMinLabel
  )

  /** It enables a label witch displays the maximal time limit of the range */
  var showTimeInMaxLabel by themeReader.bool(
      SHOW_TIME_IN_MAX_LABEL,
      R.styleable.TrimSlider_showTimeInMaxLabel
  )

  /** Width is equal width to height times this value */
  var targetFrameImageAspect by themeReader.float(
      TARGET_FRAME_IMAGE_ASPECT,
      R.styleable.TrimSlider_targetFrameImageAspect
  )

  /** If the image fade to the outside of the range is must be enough to only show a transparent version of the frame */
  var timeLineOutsideAlpha by themeReader.float(
      TIME_LINE_OUTSIDE_ALPHA,
      R.styleable.TrimSlider_timeLineOutsideAlpha
  )

  /** The padding of the progress thumb */
  var timeLineThumpPadding by themeReader.size(
      TIME_LINE_THUMB_PADDING_IN_DP * uiDensity,
      R.styleable.TrimSlider_timeLineThumpPadding
  )

  /** The width of the progress thumb */
  var timeLineThumbWidth by themeReader.size(
      TIME_LINE_THUMB_WIDTH_IN_DP * uiDensity,
      R.styleable.TrimSlider_timeLineThumbWidth
  )

  /** The range is rendered as rounded rectangle. The corner radius of this data */
  var timeLineRangeCornerRadius by themeReader.size(
      TIME_LINE_RANGE_CORNER_RADIUS_IN_DP * uiDensity,
      R.styleable.TrimSlider_timeLineRangeCornerRadius
  )

  /** The width of the range thumb. This is not the Stroke Width it is the size outside the inner rectangle */
  var timeLineRangeThumbWidth by themeReader.size(
      TIME_LINE_RANGE_THUMB_WIDTH_IN_DP * uiDensity,
      R.styleable.TrimSlider_timeLineRangeThumbWidth
  )

  /** The Border Thickness of the range. All data is outside of it. */
  var timeLineRangeBorderThickness by themeReader.size(
      TIME_LINE_RANGE_BORDER_THICKNESS_IN_DP * uiDensity,
      R.styleable.TrimSlider_timeLineRangeBorderThickness
  )

  var timeLineRangeThumbMarkWidth by themeReader.size(
      TIME_LINE_RANGE_THUMB_MARK_WIDTH_IN_DP * uiDensity,
      R.styleable.TrimSlider_timeLineRangeThumbMarkWidth
  )
  var timeLineRangeThumbMarkHeight by themeReader.size(
      TIME_LINE_RANGE_THUMB_MARK_HEIGHT_IN_DP * uiDensity,
      R.styleable.TrimSlider_timeLineRangeThumbMarkHeight
  )
  var timeLineRangeThumbMarkThickness by themeReader.size(
      TIME_LINE_RANGE_THUMB_MARK_THICKNESS_IN_DP * uiDensity,
      R.styleable.TrimSlider_timeLineRangeThumbMarkThickness
  )
  var timeLineRangeThumbTouchOffset by themeReader.size(
      TIME_LINE_RANGE_THUMB_TOUCH_OFFSET_IN_DP * uiDensity,
      R.styleable.TrimSlider_timeLineRangeThumbTouchOffset
  )

  /** Distance outside the time line from which dragging a range thumb starts shifting the time view. */
  var accelerationOffset by themeReader.size(
      ACCELERATION_OFFSET_IN_DP * uiDensity,
      R.styleable.TrimSlider_accelerationOffset
  )

  /** The range auto focus can zoom in in higher ranges. It let a border where the range can be dragged outside the view bound */
  var rubberBandOffset by themeReader.size(
      10f * uiDensity,
      R.styleable.TrimSlider_rubberBandOffset
  )

  /** Display Frame Instead Of Fraction of second in time label */
  var displayFrameInsteadOfFractionOfSecond by themeReader.bool(
      DISPLAY_FRAME_INSTEAD_OF_FRACTION_OF_SECOND,
      R.styleable.TrimSlider_displayFrameInsteadOfFractionOfSecond
  )

  /** If the range thumb is at the limit it fades the thumb color to the 'limit reached' color.
   * This set up the time of this transition animation */
  var limitReachedColorAnimationTime by themeReader.int(
      LIMIT_REACHED_COLOR_ANIMATION_TIME.toInt(),
      R.styleable.TrimSlider_limitReachedColorAnimationTime
  )

  /** Color for: the progress thumb */
  var timeLineThumbColor by themeReader.int(
      ResourceUtils.getStyledColor(context, TIME_LINE_THUMB_COLOR_ATTR, null),
      R.styleable.TrimSlider_timeLineThumbColor
  )

  /** Color for: the range thumb if no range is selected */
  var timeLineRangeThumbHasDefaultColor by themeReader.int(
      ResourceUtils.getStyledColor(
          context,
          TIME_LINE_RANGE_THUMB_MARK_HAS_DEFAULT_COLOR_ATTR,
          null
      ),
      R.styleable.TrimSlider_timeLineRangeThumbHasDefaultColor
  )

  /** Color for: the range thumb if the drag limit is reached and `interpolateIndicatorColor`is false */
  var timeLineRangeThumbLimitReachedColor by themeReader.int(
      ResourceUtils.getStyledColor(
          context,
          TIME_LINE_RANGE_THUMB_LIMIT_REACHED_COLOR_ATTR,
          null
      ),
      R.styleable.TrimSlider_timeLineRangeThumbLimitReachedColor
  )

  /** Color for: the range marks if the drag limit is reached and `interpolateIndicatorColor`is false */
  var timeLineRangeThumbMarkLimitColor by themeReader.int(
      ResourceUtils.getStyledColor(
          context,
          TIME_LINE_RANGE_THUMB_MARK_LIMIT_MARK_COLOR_ATTR,
          null
      ),
      R.styleable.TrimSlider_timeLineRangeThumbMarkLimitColor
  )

  /** Color for: the range thumb */
  var timeLineRangeThumbColor by themeReader.int(
      ResourceUtils.getStyledColor(context, TIME_LINE_RANGE_THUMB_COLOR_ATTR, null),
      R.styleable.TrimSlider_timeLineRangeThumbColor
  )

  var timeLineRangeThumbMarkColor by themeReader.int(
      ResourceUtils.getStyledColor(context, TIME_LINE_RANGE_THUMB_MARK_COLOR_ATTR, null),
      R.styleable.TrimSlider_timeLineRangeThumbMarkColor
  )
  var durationTimeBackgroundColor by themeReader.int(
      ResourceUtils.getStyledColor(context, DURATION_TIME_BACKGROUND_COLOR_ATTR, null),
      R.styleable.TrimSlider_durationTimeBackgroundColor
  )
  var durationTimeTextColor by themeReader.int(
      ResourceUtils.getStyledColor(context, DURATION_TIME_TEXT_COLOR_ATTR, null),
      R.styleable.TrimSlider_durationTimeTextColor
  )
  var timeLineSelectedAreaColor by themeReader.int(
      ResourceUtils.getStyledColor(
          context,
          TIME_LINE_SELECTED_AREA_COLOR_ATTR,
          null
      ),
      R.styleable.TrimSlider_timeLineSelectedAreaColor
  )

  /** If enabled the seekbar is allowed to make a auto focus on a range ( like video trim ) */
  var autoZoomEnabled by themeReader.bool(
      true,
      R.styleable.TrimSlider_autoZoomEnabled
  )

  /** If this is set the video will be paused while seeking ( use also start and end seeking )*/
  var pauseWhenSeeking by themeReader.bool(
      true,
      R.styleable.TrimSlider_pauseWhenSeeking
  )

  /** Set it to fill the selected range with [timeLineSelectedAreaColor] */
  var drawInsideSelectedArea by themeReader.bool(
      false,
      R.styleable.TrimSlider_drawInsideSelectedArea
  )

  /** Set it to faded out outside the range thump area.
   * Set it to false if you draw a lower time line and you let [drawInsideSelectedArea] enabled */
  var drawOutsideSelectedArea by themeReader.bool(
      true,
      R.styleable.TrimSlider_drawOutsideSelectedArea
  )

  /** Should the indicator color interpolate between [timeLineRangeThumbColor] and [timeLineRangeThumbLimitReachedColor] */
  var interpolateIndicatorColor by themeReader.bool(
      true,
      R.styleable.TrimSlider_interpolateIndicatorColor
  )

  init {
    themeReader.load(context, attrs, defStyleAttr, defStyleRes)
  }

  private var currentToolTip: ImgLyTooltip? = null
  private var dragTrimDuration: Long = 0
  private var dragTrimStartPos: Float = 0f
  private var dragTrimStartTime: Long = 0
  private var isLimitReached: Boolean = false
  private var isLimitReachedTime: Long = 0
  private var keepFocusAnimation: Animator? = null
  var minVisibleTimeInNano: Long = 0

  /**
   * Sets this view to work on this video.
   */
  var selectedVideo: CompositionPart? = null
    set(value) {
      field = value
      invalidate()
    }

  /**
   * Generates the thumbnails of the time line.
   */
  private var thumbnailGenerator: VideoThumbnailGenerator? = null
  private var timeShiftInPixelPerSecond: Long = 0

  /**
   * Defines the time position that is displayed to the time slider on zero position
   */
  private var timeViewOffset: Long = 0
    set(value) {
      field = value
      invalidate()
    }

  /**
   * The maximal visible range of the time slider. The default is Long.MAX_VALUE and will
   * result to the full video duration.
   */
  var maxVisibleTimeInNano: Long = Long.MAX_VALUE
    set(value) {
      // A value of zero or below resets to Long.MAX_VALUE, which means "no limit".
      field = if (value > 0) value else Long.MAX_VALUE
    }


  private val videoComposition: VideoCompositionSettings by stateHandlerResolve<VideoCompositionSettings>()

  private val trimSettings: TrimSettings by stateHandlerResolve<TrimSettings>()

  private val videoState: VideoState by stateHandlerResolve<VideoState>()

  private val loadState: LoadState by stateHandlerResolve<LoadState>()

  /**
   * This Reentrant lock makes the stored frames thread safe.
   * [frameThumbnails]
   */
  private val frameMapLock: ReentrantReadWriteLock = ReentrantReadWriteLock(true)


  /**
   * This Hash Map saves a sorted Tree Map of time code frames with frame images.
   * [frameMapLock]
   */
  private val frameThumbnails = HashMap<VideoSource, ForgettableTreeMap<Long, Bitmap?>>()

  private val exclusionRects = listOf(Rect(), Rect())

  /**
   * If the controls are disabled, the range thumbs are hidden and can not be dragged.
   */
  var controlsEnabled: Boolean = true
    set(value) {
      field = value
      invalidate()
    }

  protected val singleFrameDuration by lazy {
    VideoSource.framesDurationInNano(1, loadState.videoSource?.fetchFormatInfo()?.frameRate ?: 60.0)
  }

  private val thumbnailRequests = mutableMapOf<Int, Closeable>()
  private val thumbnailRequestsLock = ReentrantLock()

  /**
   * Results are stored per source under the write lock, which also takes the request lock to drop
   * the finished id, so the order is frameMapLock, then thumbnailRequestsLock. The payload carries
   * the frame index. postInvalidate is used because the callback may arrive off the UI thread.
   */
  private val onThumbnailGenerated: (VideoThumbnailGenerator.FrameRequest) -> Unit = { fr ->
    val id = fr.payload.toInt()
    frameMapLock.write {
      frameThumbnails.getOrPut(fr.videoSource) {
        ForgettableTreeMap(1000)
      }.put(fr.timeInNanoseconds, fr.result)
      thumbnailRequestsLock.withLock { thumbnailRequests.remove(id) }
    }
    postInvalidate()
  }

  /**
   * This abstracts the TrimSlider zoom factor.
   */
  var timeViewZoom: Float = 1f
    set(value) {
      field = value
      invalidate()
    }

  /**
   * If set, the trim duration is checked against the limits of the [TrimSettings].
   */
  var checkLimits: Boolean = true

  private var hasDefaultSetter = true

  private val frameThumbnailPaint: Paint = Paint().apply {
    isAntiAlias = true
    style = Paint.Style.FILL
  }

  private val outSideAlphaCleanPaint = Paint().apply {
    xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_IN)
    // The alpha comes from timeLineOutsideAlpha and the RGB is white. Under DST_IN only the alpha
    // changes the destination. Example: 0.3 * 255 rounds to 77, which gives 0x4DFFFFFF.
    color = (timeLineOutsideAlpha * 0xFF).roundToInt().shl(24).or(0xFFFFFF)
  }

  private var timeLineSelectedAreaOverlayPaint: Paint = Paint().apply {
    xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_OVER)
    color = timeLineSelectedAreaColor
    style = Paint.Style.FILL
  }
  private var timeLineBoundsPaint: Paint = Paint().apply {
    isAntiAlias = true
    color = timeLineRangeThumbColor
    style = Paint.Style.FILL
  }
  private var timeLineRangeThumbMarkPaint: Paint = Paint().apply {
    isAntiAlias = true
    strokeWidth = timeLineRangeThumbMarkThickness
    color = timeLineRangeThumbMarkColor
  }
  private var durationTimeBackgroundPaint: Paint = Paint().apply {
    isAntiAlias = true
    strokeWidth = timeLineRangeThumbMarkThickness
    color = durationTimeBackgroundColor
    style = Paint.Style.FILL
  }
  private var durationTimeTextPaint: Paint = Paint().apply {
    isAntiAlias = true
    strokeWidth = timeLineRangeThumbMarkThickness
    color = durationTimeTextColor
  }
  private var cutOutPaint: Paint = Paint().apply {
    isAntiAlias = true
    xfermode = PorterDuffXfermode(PorterDuff.Mode.DST_OUT)
  }
  private val timeLineThumpPaint: Paint = Paint().apply {
    isAntiAlias = true
    color = timeLineThumbColor
  }

  /**
   * Is called to pass a ranged trim start time to the slider.
   * Default: Gets the start time of the selected video. Or gets start time of the [TrimSettings].
   */
  var getStartTimeInNanoseconds: () -> Long = {
    selectedVideo?.trimStartInNano ?: trimSettings.startTimeInNanoseconds
  }

  /**
   * Is called to pass the new trim start time range to an redirect class.
   * Default implementation is: if [selectedVideo] is set it modifies the trim start of this video.
   * Otherwise, it modifies [TrimSettings.startTimeInNanoseconds] instead
   */
  var setStartTimeInNanoseconds: (Long) -> Unit = {
    val video = selectedVideo
    if (video != null) {
      // The start is kept at least half a second before the trim end and never below 0. butMin
      // stops the upper bound from going negative for clips shorter than half a second.
      video.trimStartInNano = it.clamp(0, butMin(video.trimEndInNano - ONE_SECOND_IN_NANOSECONDS / 2, 0))
    } else {
      trimSettings.startTimeInNanoseconds = it.clamp(0, butMin(endTimeInNanoseconds - ONE_SECOND_IN_NANOSECONDS / 2, 0))
    }
  }
    get() = field
    set(value) {
      hasDefaultSetter = false
      field = value
    }

  /**
   * Is called if the current seek change value should be displayed or changed.
   * Default: Gets the position of the selected video or of the videoState.
   */
  var getCurrentTimeInNanoseconds: () -> Long = {
    butMin(selectedVideo?.getInternalPresentationTimeInNano(videoState.previewPlayTimeInNano) ?: videoState.previewPlayTimeInNano, startTimeInNanoseconds)
  }

  /**
   * Is called if the current seek change should be changed to the new value.
   * Default implementation is: Seeks the [VideoState] to the new position.
   * @return Returns the new value
   */
  var setCurrentTimeInNanoseconds: (Long) -> Long = {
    val newTime = it.clamp(startTimeInNanoseconds, endTimeInNanoseconds)
    videoState.seekTimeInNano =
        (selectedVideo?.getGlobalPresentationTimeInNano(newTime)
            ?: newTime) + singleFrameDuration - 1
    (newTime)
  }

  /**
   * Is called to pass a ranged trim end time to the slider.
   * Default: Gets the trim end of the selected video. Or of the [TrimSettings] if no selection is set.
   * A negative end time results in the video duration.
   */
  var getEndTimeInNanoseconds: () -> Long = {
    val trimEnd = selectedVideo?.trimEndInNano ?: trimSettings.endTimeInNanoseconds
    if (trimEnd < 0) videoDurationInNanoseconds else trimEnd
  }

  /**
   * Is called to pass the new end time of the ranged trim to an redirect class.
   * Default implementation is: if [selectedVideo] is set it modifies the trim end of this video.
   * Otherwise, it modifies [TrimSettings.endTimeInNanoseconds] instead.
   */
  var setEndTimeInNanoseconds: (Long) -> Unit = {
    val video = selectedVideo
    if (video != null) {
      // The end is kept at least half a second after the start, but that bound is capped at the
      // duration.
      video.trimEndInNano = it.clamp(
          butMax(video.trimStartInNano + ONE_SECOND_IN_NANOSECONDS / 2, videoDurationInNanoseconds),
          video.durationInNano
      )
    } else {
      trimSettings.endTimeInNanoseconds = it.clamp(
          butMax(startTimeInNanoseconds + ONE_SECOND_IN_NANOSECONDS / 2, videoDurationInNanoseconds),
          videoDurationInNanoseconds
      )
    }
  }
    get() = field
    set(value) {
      hasDefaultSetter = false
      field = value
    }

  protected val drawableFont: DrawableFont by lazy {
    DrawableFont(Typeface.DEFAULT).also {
      it.paint.set(durationTimeTextPaint)
    }
  }

  /**
   * Is called once a seek change is done.
   * Default: It does nothing.
   */
  var onSeekDone: (DraggedThump) -> Unit = {}

  /**
   * Is called when the Ranged Position and Length is changed, ether via panning or via dragging
   * Default: Sets the start and duration range to the new values.
   */
  var setStartAndDuration: (Long, Long) -> Unit = { start, duration ->
    if (selectedVideo == null && hasDefaultSetter) {
      // This passes dragTrimDuration, the length captured when the touch began, not the duration
      // argument. The range length therefore stays fixed while scrolling.
      trimSettings.setStartAndDuration(
          start,
          dragTrimDuration,
          TimeUnit.NANOSECONDS
      )
    } else {
      // The start is capped so that start + duration never passes the video end when the range is
      // panned.
      val newStart = butMax(start, videoDurationInNanoseconds - duration)
      startTimeInNanoseconds = newStart
      endTimeInNanoseconds = newStart + duration
    }
  }

  private val cancelRequest = ArrayList<Int>(10000)

  init {
    setWillNotDraw(false)
    // The timeline math assumes left-to-right.
    layoutDirection = LAYOUT_DIRECTION_LTR
  }

  private fun updateFocus(animate: Boolean = true) {
    if (!autoZoomEnabled) {
      return
    }
    keepFocusAnimation?.cancel()
    // The range is at least 1 ns long so the zoom division cannot divide by zero. The zoom makes
    // the selected range fill the width. Example: a 60 s video with a 15 s range gives zoom 4.
    val rangeDuration = butMin(endTimeInNanoseconds - startTimeInNanoseconds, 1L)
    val newZoom = (videoDurationInNanoseconds / rangeDuration.toFloat())
    val newOffset = startTimeInNanoseconds
    if (animate) {
      keepFocusAnimation = AnimatorSet().apply {
        playTogether(
            ObjectAnimator.ofFloat(this@TrimSlider, "timeViewZoom", timeViewZoom, newZoom).apply {
              interpolator = AccelerateDecelerateInterpolator()
            },
            NumberAnimator.of(timeViewOffset, newOffset) {
              timeViewOffset = it
            }.apply {
              interpolator = DecelerateInterpolator()
            }
        )
        duration = 500
        startDelay = 100
        start()
      }
    } else {
      timeViewZoom = newZoom
      timeViewOffset = newOffset
    }
  }

  /**
   * Interpolates each ARGB channel from this color to [targetColor] by the clamped [progress].
   */
  private fun Int.interpolate(targetColor: Int, progress: Float): Int {
    val fraction = clamp(progress, 0f, 1f)
    return Color.argb(
        (Color.alpha(this) + (Color.alpha(targetColor) - Color.alpha(this)) * fraction).roundToInt(),
        (Color.red(this) + (Color.red(targetColor) - Color.red(this)) * fraction).roundToInt(),
        (Color.green(this) + (Color.green(targetColor) - Color.green(this)) * fraction).roundToInt(),
        (Color.blue(this) + (Color.blue(targetColor) - Color.blue(this)) * fraction).roundToInt()
    )
  }

  private fun drawRangeMarker(canvas: Canvas, thumbRect: MultiRect) {
    val halfThumbWidth = timeLineRangeThumbMarkPaint.strokeWidth / 2f
    if (interpolateIndicatorColor) {
      timeLineRangeThumbMarkPaint.color = timeLineRangeThumbMarkColor.interpolate(
          timeLineRangeThumbMarkLimitColor,
          clamp(isLimitReachedProgress(), 0f, 1f)
      )
    } else {
      timeLineRangeThumbMarkPaint.color = timeLineRangeThumbMarkColor
    }

    canvas.drawLine(
        thumbRect.left + halfThumbWidth,
        thumbRect.top,
        thumbRect.left + halfThumbWidth,
        thumbRect.bottom,
        timeLineRangeThumbMarkPaint
    )
    canvas.drawLine(
        thumbRect.right - halfThumbWidth,
        thumbRect.top,
        thumbRect.right - halfThumbWidth,
        thumbRect.bottom,
        timeLineRangeThumbMarkPaint
    )
  }

  override fun draw(canvas: Canvas) {
    RecyclerMark.obtain().let { objectPool ->
      super.draw(canvas)
      val rangeDefaultsValues = hasDefaultValues
      val shouldDrawInSideArea = drawInsideSelectedArea && !rangeDefaultsValues
      val timeRangeMarkerRadius = timeLineRangeCornerRadius
      val viewArea = obtainViewArea()
      viewArea setRecycler objectPool
      val timeLineArea = obtainTimeLineArea()
      timeLineArea setRecycler objectPool
      val timeLineSelectionArea = obtainTimeLineSelectionArea()
      timeLineSelectionArea setRecycler objectPool
      val timeLineBounds = obtainTimeLineBounds()
      timeLineBounds setRecycler objectPool
      val thumbRect = obtainThumbRect()
      thumbRect setRecycler objectPool

      val leftTrimTimerMarker = obtainThumbMarkRect(
          (timeLineSelectionArea.left + timeLineBounds.left) / 2f,
          timeLineBounds.centerY()
      )
      leftTrimTimerMarker setRecycler objectPool

      val rightThumbRect = obtainThumbMarkRect(
          (timeLineSelectionArea.right + timeLineBounds.right) / 2f,
          timeLineBounds.centerY()
      )
      rightThumbRect setRecycler objectPool

      val targetFrameWidth = timeLineArea.height * targetFrameImageAspect
      val numFrames = timeLineArea.width / targetFrameWidth

      val totalFrameCount = totalFrameCount

      // numBlockFrames is how many video frames share one thumbnail slot at zoom 1. Example: 300
      // frames over 10 slots gives 30, rounded up to 32.
      val numBlockFrames = upscaleToLog2((totalFrameCount / numFrames).roundToInt())
      // The frame count is rounded up to a power of two for both the zoom and the block size, so
      // thumbnail indices stay on a stable grid as the zoom changes and cached frames are reused.
      // butMin(numBlockFrames, 1) keeps the divisor at one or more when the video is shorter than
      // the visible slots.
      val numDrawFrames = upscaleToLog2(timeViewZoom.roundToInt()) * (totalFrameCount / butMin(numBlockFrames, 1))
      val frameWidth = (timeLineArea.width * timeViewZoom) / numDrawFrames

      val videoDuration = videoDurationInNanoseconds
      val visibleStart =
        butMin(
            convertTimeToScreenPos(0),
            convertTimeToScreenPos(minVisibleTimeInNano)
        )
      val timelineEnd = convertTimeToScreenPos(videoDuration)
      val visibleEnd = butMax(
          timelineEnd,
          convertTimeToScreenPos(maxVisibleTimeInNano).takeIf { it > -1f } ?: Float.MAX_VALUE
      )

      // A negative start is reduced modulo the frame width, so the first tile starts at most one
      // width left of the view. Without it the loop would step through every off-screen tile.
      val offsetX = if (visibleStart < 0.0f) visibleStart % frameWidth else visibleStart
      val draw = RectRecycler.obtain()
      draw setRecycler objectPool

      var newOffset = MultiRect.obtain(offsetX, timeLineArea.top, offsetX + frameWidth, timeLineArea.bottom)
      newOffset setRecycler objectPool

      val hasSingleVideo = selectedVideo != null

      if (numDrawFrames > 0) {
        if (isVideoLoaded()) {
          canvas.saveLayer(viewArea, null, Canvas.ALL_SAVE_FLAG)

          // Every request that is pending before this pass starts out as a candidate for
          // cancellation. A frame index requested again in the loop is taken back out, so only
          // frames that are no longer visible get cancelled by cancelOutdatedRequests.
          cancelRequest.clear()
          thumbnailRequestsLock.withLock {
            cancelRequest.addAll(thumbnailRequests.keys)
          }

          try {
            while (newOffset.left < viewArea.right) {
              val time = convertPosToTime(newOffset.left, false)
              // The time is snapped onto the numDrawFrames grid and then scaled to a video frame
              // index. This keeps neighbouring pixels on the same index, so the same cached
              // thumbnail is reused.
              val basePos = (time.toDouble() * numDrawFrames / videoDuration).roundToInt()

              val frame = (basePos * totalFrameCount) / numDrawFrames
              val part = getPartAtNanoTime(butMin(time, 1))
              if (part != null) {
                val nextVideoStart = if (hasSingleVideo) visibleEnd else butMax(visibleEnd, convertTimeToScreenPos(part.globalEndInNano))
                val needClipping = newOffset.left < visibleStart || newOffset.right > nextVideoStart

                val newOffsetFrame = if (!hasSingleVideo) {
                  // In a composition the index is kept inside the part's own frame range. The
                  // lower bound is 1 above the part start, so a tile on a part boundary never
                  // samples the previous clip.
                  clamp(
                      frame,
                      1 + (part.globalStartInNano * totalFrameCount / videoDuration).toInt(),
                      (part.globalEndInNano * totalFrameCount / videoDuration).toInt()
                  )
                } else {
                  frame
                }

                cancelRequest.remove(newOffsetFrame)

                val thumb = getFrame(newOffsetFrame) ?: BitmapFactoryUtils.NOTHING_BITMAP

                // A recycled bitmap cannot be drawn. The tile is skipped and the loop moves on to
                // the next position.
                if (thumb.isRecycled) {
                  newOffset.offset(newOffset.width, 0f)
                  continue
                }

                val bitmapWidth = try {
                  thumb.width
                } catch (e: Exception) {
                  draw.width()
                }
                val bitmapHeight = try {
                  thumb.height
                } catch (e: Exception) {
                  draw.height()
                }

                // When the bitmap size differs from the source rect, a centred crop of the bitmap
                // with the tile's aspect ratio is rounded into draw. The thumbnail then fills the
                // tile without being stretched.
                if (bitmapWidth != draw.width() || bitmapHeight != draw.height()) {
                  val offsetDrawingArea = MultiRect.obtainIn(objectPool)
                  MultiRect.generateCenteredRect(
                      offsetDrawingArea,
                      newOffset.width.roundToInt(),
                      newOffset.height.roundToInt(),
                      bitmapWidth,
                      bitmapHeight,
                      true
                  ).round(draw)
                }

                // A tile that crosses the visible start or the end of its part is drawn inside a
                // clipped layer, so it does not spill over the neighbouring part or the leading
                // gap.
                if (needClipping) {
                  val clip = MultiRect.obtainIn(objectPool, newOffset).apply {
                    left = butMin(left, visibleStart)
                    right = butMax(right, nextVideoStart)
                  }
                  canvas.saveLayer(clip, null, Canvas.ALL_SAVE_FLAG)
                  try {
                    canvas.drawBitmap(thumb, draw, newOffset, frameThumbnailPaint)
                  } catch (e: Exception) {
                    // getting a exception here means that the bitmap has been recycled
                  } finally {
                    canvas.restore()
                  }

                  // After a clipped tile the next tile starts exactly at the part boundary. If it
                  // is already past that boundary, it jumps to the start of the next part plus 1
                  // px. With no next part the loop ends.
                  if (newOffset.left < nextVideoStart) {
                    newOffset.offsetTo(nextVideoStart, newOffset.top)
                  } else {
                    val nextPart = getPartAtNanoTime(butMin(time, 1), 1)
                    if (nextPart != null && nextPart.globalStartInNano >= part.globalEndInNano) {
                      newOffset.offsetTo(convertTimeToScreenPos(nextPart.globalStartInNano) + 1, newOffset.top)
                    } else {
                      break
                    }
                  }

                } else {
                  try {
                    canvas.drawBitmap(thumb, draw, newOffset, frameThumbnailPaint)
                  } catch (e: Exception) {
                    // getting a exception here means that the bitmap has been recycled
                  }
                  newOffset.offset(newOffset.width, 0f)
                }
              } else {
                newOffset.offset(newOffset.width, 0f)
              }
            }
          } finally {
            // These rects cover the area outside the selection, despite their names. The DST_IN
            // paint scales the alpha of the thumbnails already drawn there down to
            // timeLineOutsideAlpha. This only works while the saveLayer from above is still open,
            // so it has to run before restore().
            if (drawOutsideSelectedArea) {
              val rightSide = MultiRect.obtainIn(objectPool, viewArea).apply { right = timeLineSelectionArea.left }
              canvas.drawRect(rightSide, outSideAlphaCleanPaint)

              val leftSide = MultiRect.obtainIn(objectPool, viewArea).apply { left = timeLineSelectionArea.right }
              canvas.drawRect(leftSide, outSideAlphaCleanPaint)
            }

            canvas.restore()
          }
        }
      }


      cancelOutdatedRequests(cancelRequest)


      // Draw the range outline
      canvas.saveLayer(timeLineBounds, null, Canvas.ALL_SAVE_FLAG)
      if (controlsEnabled) {
        when {
          rangeDefaultsValues -> timeLineBoundsPaint.color = timeLineRangeThumbHasDefaultColor
          interpolateIndicatorColor -> timeLineBoundsPaint.color = timeLineRangeThumbColor.interpolate(timeLineRangeThumbLimitReachedColor, isLimitReachedProgress())
          isLimitReachedProgress() > 0.9 -> timeLineBoundsPaint.color = timeLineRangeThumbLimitReachedColor
          else -> timeLineBoundsPaint.color = timeLineRangeThumbColor
        }


        canvas.drawRoundRect(timeLineBounds, timeRangeMarkerRadius, timeRangeMarkerRadius, timeLineBoundsPaint)
        // DST_OUT punches the selection out of the rounded bounds inside the layer, so only the
        // border frame around the range stays visible.
        canvas.drawRect(timeLineSelectionArea, cutOutPaint)
      }
      if (shouldDrawInSideArea) {
        // DST_OVER fills only behind what is already in the layer, so the selected area is tinted
        // without covering the border.
        canvas.drawRect(timeLineSelectionArea, timeLineSelectedAreaOverlayPaint)
      }
      canvas.restore()
      if (controlsEnabled) {
        drawRangeMarker(canvas, leftTrimTimerMarker)
        drawRangeMarker(canvas, rightThumbRect)
      }

      if (advancedInformationMode && controlsEnabled) {
        val duration = butMin(endTimeInNanoseconds - startTimeInNanoseconds, 0)
        if (duration > 0) {
          val durationText = convertTimeToText(duration)
          val textArea = drawableFont.boundsOf(durationText, 12 * uiDensity)
          textArea setRecycler objectPool

          val textBackgroundArea = MultiRect.obtain(textArea).apply { addMargin(8f * uiDensity, 8f * uiDensity) }
          textBackgroundArea setRecycler objectPool

          canvas.save()
          try {
            canvas.translate(butMax(timeLineSelectionArea.right, viewArea.right) - textBackgroundArea.width - textBackgroundArea.left, timeLineSelectionArea.top - textBackgroundArea.top)
            canvas.drawRect(textBackgroundArea, durationTimeBackgroundPaint)
            canvas.drawText(durationText, 0f, 0f, drawableFont.paint)
          } finally {
            canvas.restore()
          }
        }
      }

      // Draw the time thump
      if (currentDraggingThump == DraggedThump.TIME || currentDraggingThump == null) {
        canvas.drawRoundRect(thumbRect, thumbRect.width(), thumbRect.width(), timeLineThumpPaint)
      }

      // While the limit-reached colour is fading, the view keeps asking for redraws until the
      // progress reaches about zero.
      if (isLimitReachedProgress() > 0.0001f) {
        postInvalidate()
      }

      objectPool.recycle()
    }
  }

  @SuppressLint("ClickableViewAccessibility")
  override fun onTouchEvent(rawEvent: MotionEvent): Boolean {
    var hasHit = false
    val objectPool = RecyclerMark.obtain()
    if (isVideoLoaded()) {
      val event = TransformedMotionEvent.obtain(rawEvent) setRecycler objectPool

      // On Checkpoint check what is the target, which thump is at the position
      if (event.isCheckpoint) {
        // The start position, start time and length of the range are captured when the touch
        // begins. Later moves are relative to these values.
        dragTrimStartPos = convertTimeToScreenPos(startTimeInNanoseconds)
        dragTrimStartTime = startTimeInNanoseconds
        dragTrimDuration = endTimeInNanoseconds - startTimeInNanoseconds

        if (controlsEnabled && event.isPositionHitting((obtainLeftThumbRect() setRecycler objectPool).apply { setMinSize(timeLineRangeThumbTouchOffset) })) {
          hasHit = true
          currentDraggingThump = DraggedThump.START
        } else if (controlsEnabled && event.isPositionHitting((obtainRightThumbRect() setRecycler objectPool).apply { setMinSize(timeLineRangeThumbTouchOffset) })) {
          hasHit = true
          currentDraggingThump = DraggedThump.END
        } else if (!autoZoomEnabled || event.isPositionHitting((obtainThumbRect() setRecycler objectPool).apply { setMinSize(timeLineRangeThumbTouchOffset) })) {
          hasHit = true
          currentDraggingThump = DraggedThump.TIME
        } else if (controlsEnabled) {
          hasHit = true
          currentDraggingThump = DraggedThump.SCROLL
        } else {
          currentDraggingThump = null
        }

        startHandleUpdateLoop()

        if (hasHit) {
          currentToolTip?.remove()
          currentToolTip = ImgLyTooltip.showIn(this, "")
          // The second flag is true for everything except TIME. This tells the video state whether
          // a trim is being changed or only the seek position.
          videoState.startSeek(
              pauseWhenSeeking && currentDraggingThump != null,
              currentDraggingThump != DraggedThump.TIME
          )
        }

        // On release stop seeking
      } else if (event.isRelease) {
        currentToolTip?.remove()
        currentToolTip = null

        currentDraggingThump?.let {
          videoState.stopSeek()
          onSeekDone.invoke(it)

          currentDraggingThump = null
        }
        updateFocus()

        // on move update thump position
      } else {
        val timeLineArea = obtainTimeLineArea() setRecycler objectPool
        val transformational = event.obtainTransformDifference() setRecycler objectPool

        // Nanoseconds of range per pixel. The push speed grows by 20 times this for each pixel the
        // finger is beyond accelerationOffset, and it is at least 1.
        val amountPerSecond = dragTrimDuration / timeLineArea.width
        val leftLimit = timeLineArea.left - accelerationOffset
        val rightLimit = timeLineArea.right + accelerationOffset

        timeShiftInPixelPerSecond = when {
          transformational.currentX < leftLimit -> -butMin(
              amountPerSecond * (leftLimit - transformational.currentX) * 20,
              1.0f
          )
          transformational.currentX > rightLimit -> butMin(
              amountPerSecond * (transformational.currentX - rightLimit) * 20,
              1.0f
          )
          else -> 0.0f
        }.roundToLong()

        val newTime = convertPosToTime(transformational.currentX)

        when (currentDraggingThump) {
          null -> {
            // When nothing is grabbed, the time is set 1 ns earlier. This is why
            // setCurrentTimeInNanoseconds's one-frame forward shift does not skip past the frame.
            currentTimeInNanoseconds = newTime - 1L
          }

          DraggedThump.TIME -> {
            hasHit = true
            currentTimeInNanoseconds = newTime
          }

          DraggedThump.SCROLL -> {
            hasHit = true
            // The pixel delta is converted to time at the current zoom. The sign flips with
            // autoZoomEnabled, so on a zoomed view dragging moves the range and otherwise it moves
            // the content.
            val newOffset = (
                if (autoZoomEnabled) transformational.xDiff else -transformational.xDiff
                ) * maxVisibleDurationInNano / (spanWidth * timeViewZoom)
            val last = butMin(dragTrimStartTime - newOffset.roundToLong(), 0)

            setStartAndDuration(last, dragTrimDuration)
            currentTimeInNanoseconds = startTimeInNanoseconds
            updateFocus(false)
          }

          DraggedThump.START -> {
            hasHit = true
            startTimeInNanoseconds = newTime
            currentTimeInNanoseconds = startTimeInNanoseconds
          }

          DraggedThump.END -> {
            hasHit = true
            endTimeInNanoseconds = newTime
            currentTimeInNanoseconds = endTimeInNanoseconds
          }
        }
      }
    }

    postInvalidate()
    val returnValue = hasHit || super.onTouchEvent(rawEvent)
    objectPool.recycle()
    return returnValue
  }

  private val frameRate: Int
    get() {
      return (loadState.videoSource?.fetchFormatInfo()?.frameRate ?: 60.0).roundToInt()
    }

  private val totalFrameCount: Int
    get() = (videoDurationInNanoseconds * frameRate).convert(TimeUnit.NANOSECONDS, TimeUnit.SECONDS).toInt()

  private fun cancelOutdatedRequests(ids: List<Int>) {
    thumbnailRequestsLock.withLock {
      val keysToRemove = ArrayList<Int>()
      for ((key, closeable) in thumbnailRequests) {
        if (ids.contains(key)) {
          closeable.close()
          keysToRemove.add(key)
        }
      }
      keysToRemove.forEach { key ->
        thumbnailRequests.remove(key)
      }
    }
  }

  /**
   * Defines the current seek value.
   */
  open var currentTimeInNanoseconds: Long = 0
    get() = if (currentDraggingThump == DraggedThump.TIME) field else getCurrentTimeInNanoseconds()
    set(value) {
      field = setCurrentTimeInNanoseconds(value)
      invalidate()
    }

  /**
   * Defines the start time of the trim range.
   */
  open var startTimeInNanoseconds: Long
    get() = getStartTimeInNanoseconds()
    set(value) {
      setStartTimeInNanoseconds(value)
      invalidate()
    }

  /**
   * Defines the end time of the trim range.
   */
  open var endTimeInNanoseconds: Long
    get() = getEndTimeInNanoseconds()
    set(value) {
      setEndTimeInNanoseconds(value)
      invalidate()
    }

  protected val videoDurationInNanoseconds: Long
    get() = selectedVideo?.durationInNano ?: videoState.durationInNano

  protected val maxVisibleDurationInNano: Long
    get() = butMax(videoDurationInNanoseconds, maxVisibleTimeInNano - minVisibleTimeInNano)

  private val trimDurationInNanoseconds: Long
    get() = endTimeInNanoseconds - startTimeInNanoseconds

  /**
   * Returns true if the current Range is the default value. It is based on the [maxVisibleDurationInNano]
   */
  val hasDefaultValues: Boolean
    get() {
      val start = getStartTimeInNanoseconds()
      val end = getEndTimeInNanoseconds()
      // The range counts as default when it starts at 0 and spans the whole visible duration. It
      // is drawn in timeLineRangeThumbHasDefaultColor and never counts as a limit.
      return start <= 0 && end - start >= maxVisibleDurationInNano
    }

  private fun isVideoLoaded(): Boolean = videoDurationInNanoseconds > 1L

  /**
   * Progress drops linearly from 1 to 0 over limitReachedColorAnimationTime after the last time a
   * limit was hit. Example: 500 ms animation, hit 100 ms ago gives 1 - 100/500 = 0.8.
   */
  private fun isLimitReachedProgress() = if (isLimitReached()) {
    1f - butMax(
        abs(System.currentTimeMillis() - isLimitReachedTime),
        limitReachedColorAnimationTime.toLong()
    ).toFloat() / limitReachedColorAnimationTime
  } else {
    0f
  }

  /**
   * This uses only the timestamp, not the isLimitReached field. It is always false while a single
   * video is selected.
   */
  private fun isLimitReached(): Boolean = selectedVideo == null &&
      System.currentTimeMillis() - isLimitReachedTime < limitReachedColorAnimationTime

  /**
   * The timestamp is refreshed only when value is true. Each update-loop tick that still detects
   * the limit restarts the fade.
   */
  private fun setLimitReached(value: Boolean) {
    isLimitReached = value

    if (value) {
      isLimitReachedTime = System.currentTimeMillis()
    }
  }

  private fun getPartAtNanoTime(nanoTime: Long, offset: Int = 0): CompositionPart? {
    return selectedVideo
        ?: videoComposition.getPart(
            nanoTime,
            offset = offset,
            ignoreTrim = true
        )
  }

  private fun getFrame(frameIndex: Int): Bitmap? {
    // A frame index is turned back into time: index * 1e9 / frameRate. Example: index 90 at 30 fps
    // gives 3 s.
    var nanoTime = (frameIndex
        .toLong()
        .convert(TimeUnit.SECONDS, TimeUnit.NANOSECONDS)) / frameRate

    val source: VideoSource
    val video = selectedVideo
    if (video != null) {
      source = video.videoSource
    } else {
      val part: CompositionPart? = getPartAtNanoTime(nanoTime)
      if (part == null) return null

      nanoTime = part.getInternalPresentationTimeInNano(nanoTime)
      source = part.videoSource
    }

    val cache = frameThumbnails[source]
    val cachedFrame = frameMapLock.read { cache?.get(nanoTime) }

    // A new thumbnail is requested when it is missing or recycled and not already pending. The
    // nearest cached entry is returned in the meantime, so a neighbouring frame fills the slot.
    if (cachedFrame == null || cachedFrame.isRecycled) {
      thumbnailRequestsLock.withLock {
        if (frameIndex !in thumbnailRequests) thumbnailGenerator?.requestThumbnail(
            source,
            nanoTime,
            height,
            height,
            frameIndex.toLong(),
            onThumbnailGenerated
        )?.let {
          thumbnailRequests[frameIndex] = it
        }
      }
    }

    val entry = frameMapLock.read { frameThumbnails[source]?.nearestEntry(nanoTime) }
    return entry?.value
  }

  @Suppress("unused")
  @OnEvent("VideoState.PRESENTATION_TIME")
  protected fun onUpdateCurrentTime() {
    invalidate()
  }

  @Suppress("unused")
  @OnEvent(
      "VideoCompositionSettings.VIDEO_LIST_CHANGED",
      "VideoCompositionSettings.VIDEO_START_TIME"
  )
  protected fun updateVideoList() {
    if (selectedVideo == null) {
      frameMapLock.write {
        // Cached thumbnails are dropped for sources that are no longer in the composition.
        val allVideos: ArrayList<VideoSource?> = ArrayList(frameThumbnails.keys)

        for (part in videoComposition.videos) {
          allVideos.remove(part.videoSource)
        }

        for (key in allVideos) {
          frameThumbnails.remove(key)
        }
      }
    }
    updateFocus(true)
  }

  override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
    super.onSizeChanged(w, h, oldw, oldh)

    if (getParent() != null) {
      isAttached = true
    }

    updateFocus(false)
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()

    if (thumbnailGenerator == null) {
      thumbnailGenerator = VideoThumbnailGenerator.acquire()
    }
    post { requestLayout() }
  }

  /**
   * Pending requests are closed and the generator is released. A later attach acquires a new one.
   */
  override fun onDetachedFromUI(stateHandler: StateHandler) {
    isAttached = false
    thumbnailGenerator?.release()
    thumbnailGenerator = null
    thumbnailRequestsLock.withLock {
      thumbnailRequests.onEach { (_, closeable) ->
        closeable.close()
      }
      thumbnailRequests.clear()
    }

    super.onDetachedFromUI(stateHandler)
  }

  /**
   * Returns the current view width without the padding sides
   */
  private val spanWidth: Int
    get() = width - paddingRight - paddingLeft

  /**
   * Converts a distance on the slider into a duration in nanoseconds.
   */
  private fun convertDisplayDistanceInTime(distance: Float): Long {
    return (distance * maxVisibleDurationInNano / (spanWidth * timeViewZoom)).roundToLong()
  }

  /**
   * This converts a X Position of this sliders into the Time value it is represented for the video
   */
  private fun convertPosToTime(pos: Float, clamp: Boolean = true): Long {
    val startTime = minVisibleTimeInNano + timeViewOffset
    // Converts pixels past the left padding into nanoseconds at the current zoom. Example: span
    // 1000 px, zoom 1, visible duration 10 s, pos 250 px with no padding gives 2.5 s, which is
    // then added to the visible start and offset.
    val fraction = (pos - paddingLeft) * maxVisibleDurationInNano / (spanWidth * timeViewZoom)
    return startTime + fraction.roundToLong().let {
      if (clamp) {
        // Clamping keeps the result inside the video. draw() passes clamp = false so that frame
        // positions left of zero or past the end still map to a time.
        MathUtils.clamp(it, 0L, videoDurationInNanoseconds)
      } else {
        it
      }
    }
  }

  /**
   * This converts a Position in time to a X Position on the slider.
   * This is the opposite of [convertPosToTime].
   */
  private fun convertTimeToScreenPos(time: Long): Float {
    // Maps a time to an x position, the inverse of convertPosToTime. The divisor is raised to at
    // least 1.0 so a zero visible duration never divides by zero. Example: padding 0, span 1000
    // px, zoom 2, visible duration 10 s, offset 2 s, time 4 s gives 1000 * 2 * 2 s / 10 s = 400
    // px.
    return (paddingLeft + (spanWidth * timeViewZoom) * (time - timeViewOffset - minVisibleTimeInNano) / butMin(
        maxVisibleDurationInNano.toDouble(),
        1.0
    )).toFloat()
  }

  /**
   * Default views area. Includes Padding
   */
  private fun obtainViewArea(): MultiRect = MultiRect.obtain(
      0,
      0,
      paddingLeft + spanWidth + paddingRight,
      paddingTop + (height - paddingTop - paddingBottom) + paddingBottom
  )

  /**
   * This is the area where the Video is drawn. And where the progress bar is shown.
   * This area is smaller than the viewArea because of Padding.
   */
  private fun obtainTimeLineArea(): MultiRect = MultiRect.obtain(
      paddingLeft,
      paddingTop,
      paddingLeft + spanWidth,
      paddingTop + (height - paddingTop - paddingBottom)
  )

  /**
   * This is the area from the start time to end time
   */
  private fun obtainTimeLineSelectionArea(): MultiRect {
    val height = (height - paddingTop) - paddingBottom.toFloat()
    val startX = convertTimeToScreenPos(startTimeInNanoseconds)
    val endX = butMin(convertTimeToScreenPos(butMin(endTimeInNanoseconds, 1)), startX)

    return MultiRect.obtain(
        startX,
        paddingTop.toFloat(),
        endX,
        paddingTop + height
    )
  }

  /**
   * Same as [obtainTimeLineSelectionArea] but adds a Border around it.
   */
  private fun obtainTimeLineBounds(): MultiRect =
    obtainTimeLineSelectionArea().apply { addMargin(timeLineRangeThumbWidth, timeLineRangeBorderThickness) }


  /**
   * Current Time Thumb
   */
  private fun obtainThumbRect(): MultiRect {
    val pivotX = convertTimeToScreenPos(currentTimeInNanoseconds)
    val pivotY = timeLineThumpPadding

    return MultiRect.obtain(
        pivotX - timeLineThumbWidth / 2f,
        pivotY,
        pivotX + timeLineThumbWidth / 2f,
        height - pivotY
    )
  }

  /**
   * Left trim markers thumb
   */
  private fun obtainLeftThumbRect(): MultiRect =
    obtainTimeLineSelectionArea().apply {
      this.right = this.left
      this.left -= timeLineRangeThumbWidth
    }

  /**
   * Right trim markers thumb
   */
  private fun obtainRightThumbRect(): MultiRect =
    obtainTimeLineSelectionArea().apply {
      this.left = this.right
      this.right += timeLineRangeThumbWidth
    }

  /**
   * Generate a marker draw area with center point
   */
  private fun obtainThumbMarkRect(centerX: Float, centerY: Float): MultiRect = MultiRect.obtain(
      centerX - timeLineRangeThumbMarkWidth / 2f,
      centerY - timeLineRangeThumbMarkHeight / 2f,
      centerX + timeLineRangeThumbMarkWidth / 2f,
      centerY + timeLineRangeThumbMarkHeight / 2f
  )

  /**
   * Value which determine which thump currently is draged by the user.
   */
  protected var currentDraggingThump: DraggedThump? = null
    get() = field
    set(value) {
      field = value
    }

  /**
   * This method will update the ImgLyTooltip witch shows information about a dragged thumb.
   * If the currentDraggingThump is START or END this method will check if a limit is reached and
   * show a tooltip witch indicated that.
   *
   * This method runs in a loop. If the loop detect the
   * currentDraggingThump is stopped, it will stop himself.
   */
  private fun startHandleUpdateLoop(lastCall: Long = System.currentTimeMillis()) {
    val now = System.currentTimeMillis()

    if (currentDraggingThump == DraggedThump.START || currentDraggingThump == DraggedThump.END) {
      val pixelPerSecond = timeShiftInPixelPerSecond
      val passedTime = now - lastCall

      // While a range thumb is held past the edge, the start or end is pushed by the shift scaled
      // to the elapsed milliseconds. The view offset follows, kept within rubberBandOffset of the
      // range.
      if (autoZoomEnabled && passedTime > 0 && pixelPerSecond != 0L) {
        val currentTimeShiftInMilliseconds = (pixelPerSecond / (1000.0f / passedTime)).roundToLong()

        if (currentTimeShiftInMilliseconds < 0) {
          startTimeInNanoseconds += (currentTimeShiftInMilliseconds)
        } else {
          endTimeInNanoseconds += (currentTimeShiftInMilliseconds)
        }

        timeViewOffset =
            (timeViewOffset + (currentTimeShiftInMilliseconds)).clamp(
                startTimeInNanoseconds - convertDisplayDistanceInTime(rubberBandOffset),
                endTimeInNanoseconds - convertDisplayDistanceInTime(
                    spanWidth - rubberBandOffset
                )
            )
      }
    }

    val tooltip = currentToolTip

    val infoTime: Long = when (currentDraggingThump) {
      null -> -1L
      DraggedThump.SCROLL, DraggedThump.START -> startTimeInNanoseconds
      DraggedThump.TIME -> currentTimeInNanoseconds
      DraggedThump.END -> endTimeInNanoseconds
    }

    val trimDuration = trimDurationInNanoseconds

    // The trim limits apply only to TrimSettings, not to a single selected composition part. The
    // ±1 ns margins let a value at the limit count as reached despite rounding.
    val isMinLimitReached = checkLimits
        && selectedVideo == null
        && trimDuration < trimSettings.minimalVideoLengthInNanoseconds
    val isMinLimitExactly = checkLimits
        && selectedVideo == null
        && trimDuration <= trimSettings.minimalVideoLengthInNanoseconds + 1L
    val isMaxLimitReached = checkLimits
        && selectedVideo == null
        && trimDuration >= trimSettings.maximumVideoLengthInNanoseconds - 1L

    val isStartAtBounds = startTimeInNanoseconds <= 0
    val isEndAtBounds = endTimeInNanoseconds >= videoDurationInNanoseconds

    val isLimitReached = !hasDefaultValues && when (currentDraggingThump) {
      null -> false
      DraggedThump.SCROLL -> isStartAtBounds || isEndAtBounds
      DraggedThump.START -> isStartAtBounds || isMinLimitExactly || isMaxLimitReached
      DraggedThump.TIME -> isStartAtBounds || isEndAtBounds
      DraggedThump.END -> isEndAtBounds || isMinLimitExactly || isMaxLimitReached
    }

    setLimitReached(isLimitReached)

    if (tooltip != null) {
      // The tooltip shows the min/max text unless the thumb is also stuck at the video bounds
      // while at the maximum.
      if (
        (isMinLimitExactly || isMaxLimitReached) &&
        (currentDraggingThump == DraggedThump.START && (!isStartAtBounds || !isMaxLimitReached) ||
            currentDraggingThump == DraggedThump.END && (!isEndAtBounds || !isMaxLimitReached))
      ) {
        tooltip.text = getLimitText(isMinLimitExactly)
        tooltip.updatePos(convertTimeToScreenPos(infoTime), -5f * uiDensity)
      } else if (isMinLimitReached && (currentDraggingThump != DraggedThump.TIME)) {
        tooltip.text = context.getString(R.string.vesdk_trim_too_short)
        tooltip.updatePos(convertTimeToScreenPos(infoTime), -5f * uiDensity)
      } else if (infoTime >= 0L) {
        tooltip.text = convertTimeToText(infoTime)
        tooltip.updatePos(convertTimeToScreenPos(infoTime), -5f * uiDensity)
      }
    }

    if (currentDraggingThump != null) {
      // The loop reschedules itself on the UI thread each frame until the drag ends, passing now
      // as the next lastCall.
      post { startHandleUpdateLoop(now) }
    }
  }

  @SuppressLint("StringFormatInvalid")
  private fun getLimitText(isMinLimitExactly: Boolean): String = if (isMinLimitExactly) {
    if (showTimeInMinLabel) {
      context.getString(
          R.string.vesdk_trim_min_reached,
          TimeUtils.convertDurationInText(trimSettings.minimalVideoLengthInNanoseconds)
      )
    } else {
      context.getString(R.string.vesdk_trim_min_reached)
    }
  } else {
    if (showTimeInMaxLabel) {
      context.getString(
          R.string.vesdk_trim_max_reached,
          TimeUtils.convertDurationInText(trimSettings.maximumVideoLengthInNanoseconds)
      )
    } else {
      context.getString(R.string.vesdk_trim_max_reached)
    }
  }

  /**
   * Returns the time as text, built from:
   * * minutes
   * * seconds
   * * tenth of a second, or the frame if [displayFrameInsteadOfFractionOfSecond] is set
   */
  protected open fun convertTimeToText(selectedTime: Long): String {
    val totalSeconds = selectedTime.convert(TimeUnit.NANOSECONDS, TimeUnit.SECONDS)
    val minutes = totalSeconds / 60

    val seconds = totalSeconds - minutes * 60
    val frame = (if (displayFrameInsteadOfFractionOfSecond) {
      (selectedTime % 1_000_000_000) / singleFrameDuration
    } else {
      (selectedTime.convert(TimeUnit.NANOSECONDS, TimeUnit.MILLISECONDS) % 1000) / 100
    }).toInt()

    return resources.getString(
        R.string.vesdk_trim_slider_duration,
        minutes,
        seconds,
        frame
    )
  }

  internal fun resetTimeView() {
    updateFocus(false)
  }

  override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
    super.onLayout(changed, left, top, right, bottom)

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      // From Android Q the left and right system gesture areas are excluded, so edge drags reach
      // the slider instead of back navigation.
      rootView.rootWindowInsets.systemGestureInsets.also { insets ->
        exclusionRects.also {
          it[0].set(0, 0, insets.left, height)
          it[1].set(width - insets.right, 0, width, height)
        }

        systemGestureExclusionRects = exclusionRects
      }
    }
  }

  /**
   * Defines which thumb is dragged the user. If the value is null
   * none is dragged.
   */
  enum class DraggedThump {
    /**
     * The time line is dragged
     */
    SCROLL,

    /**
     * Start time thumb of the selected range is dragged
     */
    START,

    /**
     * Seek time thumb is dragged
     */
    TIME,

    /**
     * End time thumb of the selected range is dragged
     */
    END
  }

  companion object {
    const val ONE_SECOND_IN_NANOSECONDS = 1_000_000_000L
    const val HALF_SECOND_IN_NANOSECONDS = ONE_SECOND_IN_NANOSECONDS / 2L

    /** Display Frame Instead Of Fraction of second in time label */
    @JvmField
    var DISPLAY_FRAME_INSTEAD_OF_FRACTION_OF_SECOND = false

    /** It enables a label witch displays the minimal time limit of the range */
    @JvmField
    var SHOW_TIME_IN_MIN_LABEL = false

    /** It enables a label witch displays the maximal time limit of the range */
    @JvmField
    var SHOW_TIME_IN_MAX_LABEL = false

    /** Width is equal width to height times this value */
    @JvmField
    var TARGET_FRAME_IMAGE_ASPECT: Float = 0.34090909090909090909090909090909f

    /** If the image fade to the outside of the range is must be enough to only show a transparent version of the frame */
    @JvmField
    var TIME_LINE_OUTSIDE_ALPHA = 0.3f

    /** The padding of the progress thumb */
    @JvmField
    var TIME_LINE_THUMB_PADDING_IN_DP = 4f

    /** The width of the progress thumb */
    @JvmField
    var TIME_LINE_THUMB_WIDTH_IN_DP = 4f

    /** The range is rendered as rounded rectangle. The corner radius of this data */
    @JvmField
    var TIME_LINE_RANGE_CORNER_RADIUS_IN_DP = 4f

    /** The width of the range thumb. This is not the Stroke Width it is the size outside the inner rectangle */
    @JvmField
    var TIME_LINE_RANGE_THUMB_WIDTH_IN_DP = 24f

    /** The Border Thickness of the range. All data is outside of it. */
    @JvmField
    var TIME_LINE_RANGE_BORDER_THICKNESS_IN_DP = 4f

    @JvmField
    var TIME_LINE_RANGE_THUMB_MARK_WIDTH_IN_DP = 8f
    @JvmField
    var TIME_LINE_RANGE_THUMB_MARK_HEIGHT_IN_DP = 20f
    @JvmField
    var TIME_LINE_RANGE_THUMB_MARK_THICKNESS_IN_DP = 2f
    @JvmField
    var TIME_LINE_RANGE_THUMB_TOUCH_OFFSET_IN_DP = 46f

    /** Distance outside the time line from which dragging a range thumb starts shifting the time view. */
    @JvmField
    var ACCELERATION_OFFSET_IN_DP = 23f

    /** If the range thumb is at the limit it fades the thumb color to the 'limit reached' color.
     * This set up the time of this transition animation */
    @JvmField
    var LIMIT_REACHED_COLOR_ANIMATION_TIME = 500L

    @JvmField
    var TIME_LINE_THUMB_COLOR_ATTR: Int = ly.img.android.pesdk.ui.R.attr.imgly_thumb_handle_color
    @JvmField
    var TIME_LINE_RANGE_THUMB_MARK_HAS_DEFAULT_COLOR_ATTR: Int = ly.img.android.pesdk.ui.R.attr.imgly_thumb_handle_has_default_value
    @JvmField
    var TIME_LINE_RANGE_THUMB_LIMIT_REACHED_COLOR_ATTR: Int = ly.img.android.pesdk.ui.R.attr.imgly_time_line_range_limit_reached_color
    @JvmField
    var TIME_LINE_RANGE_THUMB_MARK_LIMIT_MARK_COLOR_ATTR: Int = ly.img.android.pesdk.ui.R.attr.imgly_thumb_handle_limit_reached_color
    @JvmField
    var TIME_LINE_RANGE_THUMB_COLOR_ATTR: Int = ly.img.android.pesdk.ui.R.attr.imgly_time_line_range_color
    @JvmField
    var TIME_LINE_RANGE_THUMB_MARK_COLOR_ATTR: Int = TIME_LINE_THUMB_COLOR_ATTR
    @JvmField
    var DURATION_TIME_BACKGROUND_COLOR_ATTR: Int = ly.img.android.pesdk.ui.R.attr.imgly_tooltip_background_color
    @JvmField
    var DURATION_TIME_TEXT_COLOR_ATTR: Int = ly.img.android.pesdk.ui.R.attr.imgly_text_on_image_color
    @JvmField
    var TIME_LINE_SELECTED_AREA_COLOR_ATTR: Int = ly.img.android.pesdk.ui.R.attr.imgly_time_line_selected_area_color
  }
}
