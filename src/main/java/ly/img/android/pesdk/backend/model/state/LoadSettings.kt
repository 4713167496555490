package ly.img.android.pesdk.backend.model.state

import android.net.Uri
import android.os.Parcel
import android.os.Parcelable

import ly.img.android.pesdk.annotations.ImglyEvents
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings

open class LoadSettings : ImglySettings {

  /** Set the source Uri of the [LoadState]. */
  var source by ValueImp<Uri?>(null, Uri::class.java, RevertStrategy.PRIMITIVE, false, arrayOf(Event.SOURCE), null, null, null, null, null)

  /** @suppress */
  constructor()

  /**
   * This always reports false, so a source Uri never counts as a non-default setting.
   */
  override fun hasNonDefaults(): Boolean {
    return false
  }

  /** @suppress */
  public override fun clone(): Any {
    return super.clone()
  }

  /** @suppress */
  protected constructor(parcel: Parcel) : super(parcel)

  @ImglyEvents
  object Event {
    private const val CLASS = "LoadSettings"

    /** Notified if the source changes. */
    const val SOURCE = "$CLASS.SOURCE"

    /** Notifies when the state was reverted. */
    const val STATE_REVERTED = "$CLASS.STATE_REVERTED"
  }

  companion object {

    @JvmField
    val CREATOR: Parcelable.Creator<LoadSettings> = object : Parcelable.Creator<LoadSettings> {
      /** @suppress */
      override fun createFromParcel(source: Parcel): LoadSettings {
        return LoadSettings(source)
      }

      /** @suppress */
      override fun newArray(size: Int): Array<LoadSettings?> {
        return arrayOfNulls(size)
      }
    }

    /**
     * Generates the composition source uri for the given width, height and frames per second.
     *
     * @param width of the composition
     * @param height of the composition
     * @param framesPerSecond of the composition
     */
    @JvmStatic
    fun compositionSource(width: Int, height: Int, framesPerSecond: Int): Uri {
      return Uri.parse("VESDK://composition_video?width=${width}&height=${height}&fps=$framesPerSecond")
    }
  }
}
