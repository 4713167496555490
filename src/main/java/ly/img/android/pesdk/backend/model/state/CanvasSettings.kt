package ly.img.android.pesdk.backend.model.state

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings

/**
 * Define the Settings for the CanvasAction.
 *
 */
open class CanvasSettings: ImglySettings {

  companion object {
    /**
     * Used by the Parcelable machinery to rebuild instances through the parcel constructor.
     */
    @JvmField val CREATOR: Parcelable.Creator<CanvasSettings> = object : Parcelable.Creator<CanvasSettings> {

      override fun newArray(size: Int): Array<CanvasSettings?> = arrayOfNulls(size)

      override fun createFromParcel(source: Parcel): CanvasSettings = CanvasSettings(source)
    }
  }

  /** Option if it is allowed to move sprite without an active selection. */
  var moveSpritesWithoutSelection : Boolean by ValueImp(false, Boolean::class.javaObjectType, RevertStrategy.PRIMITIVE, true)

  /** Option should as soon we added a sprits it will get selected. */
  var autoSelectSprites : Boolean by ValueImp(true, Boolean::class.javaObjectType, RevertStrategy.PRIMITIVE, true)

  /**
   * Standard [Parcelable] constructor
   */
  constructor(parcel: Parcel? = null) : super(parcel)
}
