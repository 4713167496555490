/*
 * Holds the ui theme resource id as a parcelable setting. CREATOR rebuilds it through the
 * protected parcel constructor, and the no-argument constructor gives a fresh instance.
 */
package ly.img.android.pesdk.ui.model.state

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings

/**
 * Configures which theme will be applied to the ui.
 */
open class UiConfigTheme : ImglySettings {
  companion object {
    @JvmField
    val CREATOR = object : Parcelable.Creator<UiConfigTheme> {
      override fun createFromParcel(source: Parcel) = UiConfigTheme(source)
      override fun newArray(size: Int): Array<UiConfigTheme?> = arrayOfNulls(size)
    }
  }

  /**
   * Theme resource applied to the ui.
   */
  var theme by ValueImp(
    init = 0, clazz = Int::class.javaObjectType, revertTo = RevertStrategy.NONE,
    isSynchronizable = false)

  /**
   * A fresh instance starts with theme 0. Unlike the main menu values, theme is marked not
   * synchronizable.
   */
  constructor() : super()
  protected constructor(parcel: Parcel) : super(parcel)

}
