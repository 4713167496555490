// Stand-in for the editor SDK's missing part (backend.model.state.SaveSettings): how the editor saves.
package ly.img.android.pesdk.backend.model.state

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.model.constant.OutputMode
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings

open class SaveSettings(parcel: Parcel? = null) : ImglySettings(parcel) {

  /** When the editor writes an output file. */
  var outputMode: OutputMode by value(OutputMode.EXPORT_ALWAYS)

  companion object {
    @JvmField
    val CREATOR = object : Parcelable.Creator<SaveSettings> {
      override fun createFromParcel(source: Parcel) = SaveSettings(source)
      override fun newArray(size: Int): Array<SaveSettings?> = arrayOfNulls(size)
    }
  }
}
