/*
 * Holds the editor's screen-orientation choice as a parcelable settings object whose values are
 * stored through ValueImp delegates. Mode pairs each choice with an Android ActivityInfo
 * orientation constant. The mode property starts at MANIFEST and is declared with the
 * ORIENTATION_MODE_CHANGE event name. CREATOR rebuilds an instance by passing the Parcel to the
 * same constructor used without one.
 */
package ly.img.android.pesdk.ui.model.state

import android.content.pm.ActivityInfo
import android.os.Parcel
import android.os.Parcelable

import ly.img.android.pesdk.annotations.ImglyEvents
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings

open class UIConfigScreenOrientation(parcel: Parcel? = null) : ImglySettings(parcel), Parcelable {
  @ImglyEvents
  object Event {
    const val ORIENTATION_MODE_CHANGE = "UIConfigScreenOrientation.ORIENTATION_MODE_CHANGE"
    private const val CLASS = "UIConfigScreenOrientation"
  }

  /**
   * MANIFEST maps to SCREEN_ORIENTATION_UNSPECIFIED, so callers that read activityInfoId get no
   * fixed orientation for that choice.
   */
  enum class Mode(val activityInfoId: Int) {
    PORTRAIT(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT),
    LANDSCAPE(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE),
    SENSOR(ActivityInfo.SCREEN_ORIENTATION_SENSOR),
    LOCKED(ActivityInfo.SCREEN_ORIENTATION_LOCKED),
    MANIFEST(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
  }

  var mode: Mode by ValueImp(
    Mode.MANIFEST, Mode::class.java, RevertStrategy.NONE, true,
    arrayOf("UIConfigScreenOrientation.ORIENTATION_MODE_CHANGE"),
    null, null, null, null, null
  )

  /**
   * The boxed Integer class is given because this value starts as null, which a primitive int type
   * cannot hold.
   */
  internal var manifestValue: Int? by ValueImp(
    null, Int::class.javaObjectType, RevertStrategy.NONE, true,
    arrayOf<String>(),
    null, null, null, null, null
  )


  companion object {
    @JvmField
    val CREATOR: Parcelable.Creator<UIConfigScreenOrientation> =
      object : Parcelable.Creator<UIConfigScreenOrientation> {
        override fun newArray(size: Int): Array<UIConfigScreenOrientation?> {
          return arrayOfNulls(size)
        }

        override fun createFromParcel(source: Parcel): UIConfigScreenOrientation {
          return UIConfigScreenOrientation(source)
        }
      }
  }

  /**
   * Widens clone to public and delegates to the settings base class.
   */
  @Throws(CloneNotSupportedException::class)
  public override fun clone(): Any {
    return super.clone()
  }

}
