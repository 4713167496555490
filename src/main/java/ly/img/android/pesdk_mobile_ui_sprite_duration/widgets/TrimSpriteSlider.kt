/*
 * Edits the start and end time of the currently selected sprite layer through a trim slider whose
 * visible range is the video's trim range. The base TrimSlider works through the getter and setter
 * lambdas assigned in init. Those lambdas read and write the sprite's SpriteLayerSettings, clamp
 * values against TrimSettings, and map the playhead to VideoState's preview and seek times. When
 * no sprite layer is selected, the setters change nothing and the start and end getters fall back
 * on the trim bounds.
 */
package ly.img.android.pesdk_mobile_ui_sprite_duration.widgets

import android.content.Context
import android.util.AttributeSet
import ly.img.android.pesdk.backend.model.state.LayerListSettings
import ly.img.android.pesdk.backend.model.state.TrimSettings
import ly.img.android.pesdk.backend.model.state.VideoState
import ly.img.android.pesdk.backend.model.state.layer.SpriteLayerSettings
import ly.img.android.pesdk.kotlin_extension.butMax
import ly.img.android.pesdk.kotlin_extension.butMin
import ly.img.android.pesdk.ui.video_trim.R
import ly.img.android.pesdk.ui.widgets.TrimSlider
import ly.img.android.pesdk.utils.clamp

open class TrimSpriteSlider(context: Context, set: AttributeSet? = null, defStyleAttr: Int = 0)
  : TrimSlider(context, set, defStyleAttr) {
  constructor(context: Context, set: AttributeSet?) : this(context, set, 0)


  private val layerSettings by stateHandlerResolve<LayerListSettings>()
  private val trimSettings by stateHandlerResolve<TrimSettings>()
  private val videoState by stateHandlerResolve<VideoState>()

  /**
   * Labels count from the trim start, so a time of 5 s with a trim start of 2 s reads as 3 s.
   */
  override fun convertTimeToText(time: Long) = super.convertTimeToText(time - trimSettings.startTimeInNanoseconds)

  private val spriteTrimSettings: SpriteLayerSettings?
    get() = layerSettings.selected as? SpriteLayerSettings

  init {
    checkLimits = false
    themeReader.setDefaultValue(
      R.styleable.TrimSlider_autoZoomEnabled to false,
      R.styleable.TrimSlider_pauseWhenSeeking to true,

      R.styleable.TrimSlider_drawInsideSelectedArea to true,
      R.styleable.TrimSlider_drawOutsideSelectedArea to false
    )

    // The visible window is fixed to the video's trim range at construction.
    minVisibleTimeInNano = trimSettings.startTimeInNanoseconds
    maxVisibleTimeInNano = trimSettings.endTimeInNanoseconds

    getStartTimeInNanoseconds = { (spriteTrimSettings?.startTimeInNano ?: 0L) butMin trimSettings.startTimeInNanoseconds }
    // The start is moved back by one frame minus one nanosecond, then clamped into the trim range
    // before it is stored on the sprite.
    setStartTimeInNanoseconds = { startTimeInNanoseconds ->
      spriteTrimSettings?.startTimeInNano = startTimeInNanoseconds
        .minus(singleFrameDuration - 1)
        .clamp(trimSettings.startTimeInNanoseconds, trimSettings.endTimeInNanoseconds.butMax(
          (endTimeInNanoseconds - 1_000_000_000).butMin(0)
        ))
    }

    getCurrentTimeInNanoseconds = { videoState.previewPlayTimeInNano }
    setCurrentTimeInNanoseconds = { currentTimeInNanoseconds ->
      currentTimeInNanoseconds.clamp(trimSettings.startTimeInNanoseconds, trimSettings.endTimeInNanoseconds).also {
        // The seek target is converted to global presentation time when a selected video exists,
        // then pushed forward by one frame minus one nanosecond.
        videoState.seekTimeInNano = (selectedVideo?.getGlobalPresentationTimeInNano(currentTimeInNanoseconds) ?: currentTimeInNanoseconds) + singleFrameDuration - 1
      }
    }

    getEndTimeInNanoseconds = {
      (spriteTrimSettings?.endTimeInNano ?: -1L).let {
        // A negative stored end means no end is set, so the trim end is used instead.
        if (it < 0) trimSettings.endTimeInNanoseconds else it butMax trimSettings.endTimeInNanoseconds
      }
    }
    setEndTimeInNanoseconds = { endTimeInNanoseconds ->
      spriteTrimSettings?.endTimeInNano = endTimeInNanoseconds
        .clamp(
          trimSettings.startTimeInNanoseconds.butMin(startTimeInNanoseconds),
          trimSettings.endTimeInNanoseconds
        )
    }
    setStartAndDuration = { start, duration ->
      spriteTrimSettings?.apply {
        // The duration is kept by clamping only the start. With a trim of 0 to 10 s, a duration of
        // 3 s and a start of 9 s, the stored span becomes 7 to 10 s.
        val clampedStart = start.clamp(trimSettings.startTimeInNanoseconds, trimSettings.endTimeInNanoseconds - duration)
        startTimeInNano = clampedStart
        endTimeInNano = clampedStart + duration
      }
    }
    // After the end handle is dragged, the preview seeks one nanosecond before the sprite's end.
    onSeekDone = { draggedThump ->
      val spriteTrim = spriteTrimSettings
      if (draggedThump == DraggedThump.END && spriteTrim != null)
        videoState.seekTimeInNano = spriteTrim.endTimeInNano - 1
    }

  }

}
