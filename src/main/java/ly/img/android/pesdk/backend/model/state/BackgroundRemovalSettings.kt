package ly.img.android.pesdk.backend.model.state

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.annotations.ImglyEvents
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings

/**
 * The [BackgroundRemovalSettings] serializes the state of the background removal tool and contains whether the
 * background should be removed.
 */
open class BackgroundRemovalSettings(parcel: Parcel? = null) :
  ImglySettings(parcel) {

  /**
   * Whether the background of the image should be removed.
   */
  var removeBackground: Boolean by NonNullValue(false, Event.REMOVE_BACKGROUND, RevertStrategy.PRIMITIVE)

  @Throws(CloneNotSupportedException::class)
  override fun clone(): Any = super.clone()

  /** @suppress */
  override fun onCreate() {
    super.onCreate()

    // Set state model to be transparent
    if (removeBackground) {
      getStateModel(EditorShowState::class)
        .transparencyChanged(true)
    }
  }

  /**
   * Background removal is always allowed.
   * */
  final override fun isAllowedWithLicensed(): Boolean = true

  /**
   * Changes the remove background state.
   */
  fun toggleRemoveBackground() {
    // Each toggle goes through the delegate, so REMOVE_BACKGROUND is dispatched on every call.
    removeBackground = !removeBackground
  }

  /**
   * Needs to be called to reset the settings state.
   */
  override fun reset() {
    super.reset()
    // This guard never returns early here, because isAllowedWithLicensed is final and always true.
    if (!isAllowedWithLicensed()) return

    removeBackground = false
  }

  /**
   * The list of [BackgroundRemovalSettings] events
   */
  @ImglyEvents
  object Event {
    private const val CLASS = "BackgroundRemovalSettings"
    const val REMOVE_BACKGROUND = "$CLASS.REMOVE_BACKGROUND"
    const val STATE_REVERTED = "$CLASS.STATE_REVERTED"
  }

  companion object {
    /**
     * The createor is a default implementation of the Androids Creator. see [Parcelable.Creator]
     */
    @JvmField
    val CREATOR: Parcelable.Creator<BackgroundRemovalSettings> =
      object : Parcelable.Creator<BackgroundRemovalSettings> {
        override fun createFromParcel(source: Parcel): BackgroundRemovalSettings {
          return BackgroundRemovalSettings(source)
        }

        override fun newArray(size: Int): Array<BackgroundRemovalSettings?> {
          return arrayOfNulls(size)
        }
      }
  }
}
