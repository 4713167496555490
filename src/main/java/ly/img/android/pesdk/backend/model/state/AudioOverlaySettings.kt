package ly.img.android.pesdk.backend.model.state

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.annotations.ImglyEvents
import ly.img.android.pesdk.backend.model.config.AudioTrackAsset
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings
import ly.img.android.pesdk.utils.clamp

/**
 * The audio settings used by the background music tool.
 * Configuration for the Video OverLay Audio.
 */
open class AudioOverlaySettings(parcel: Parcel? = null) :
  ImglySettings(parcel) {

  @Throws(CloneNotSupportedException::class)
  override fun clone(): Any = super.clone()

  /**
   * The audio overlay which is played with the video overlays. This track does overwrite
   * potential origin audio tracks of the video overlays.
   */
  var audioOverlay: AudioTrackAsset? by NullableValue(null, Event.AUDIO_OVERLAY_SOURCE)

  /**
   * The start time of the audio overlay in the video in nanoseconds.
   */
  var startInNanoseconds: Long by NonNullValue(0L, Event.START_TIME)

  /**
   * The loudness value to adjust the overlay audio level.
   */
  var audioLevel: Float
    get() = audioLevelValue
    set(value) {
      // Values outside -1..1 are clamped, so 1.5 is stored as 1 and -3 as -1.
      audioLevelValue = clamp(value, -1f, 1f)
    }

  private var audioLevelValue: Float by NonNullValue(0f, Event.AUDIO_LEVEL)

  /**
   * The duration of the audio overlay in nanoseconds, or 0 if it is unknown.
   */
  fun getDurationInNanoseconds(): Long = audioOverlay?.audioSource?.fetchFormatInfo()?.durationInNanoseconds
    ?: 0L

  override fun reset() {
    super.reset()
    // Without a license the fields keep their values, but the base reset still runs.
    if (!isAllowedWithLicensed()) return

    startInNanoseconds = 0L
    audioOverlay = null
    // This goes through the clamping setter, and 0 is the default level.
    audioLevel = 0f
  }

  companion object {
    /**
     * The createor is a default implementation of the Androids Creator. see [Parcelable.Creator]
     */
    @JvmField
    val CREATOR: Parcelable.Creator<AudioOverlaySettings> =
      object : Parcelable.Creator<AudioOverlaySettings> {
        override fun createFromParcel(source: Parcel): AudioOverlaySettings = AudioOverlaySettings(source)
        override fun newArray(size: Int): Array<AudioOverlaySettings?> = arrayOfNulls(size)
      }
  }

  /**
   * The list of [AudioOverlaySettings] events
   */
  @ImglyEvents
  object Event {
    private const val CLASS = "AudioOverlaySettings"
    const val AUDIO_LEVEL = "$CLASS.AUDIO_LEVEL"
    /**
     * The constant name and its string value differ ("SELECTED"), so listeners must match on the
     * value.
     */
    const val AUDIO_OVERLAY_SOURCE = "$CLASS.AUDIO_OVERLAY_SELECTED"
    const val START_TIME = "$CLASS.START_TIME"
    const val STATE_REVERTED = "$CLASS.STATE_REVERTED"
  }
}
