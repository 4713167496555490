// Stand-in for the editor SDK's missing part (backend.model.config.BlendModeAsset): a blend mode that
// the overlay tool offers.
package ly.img.android.pesdk.backend.model.config

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.model.constant.BlendMode

open class BlendModeAsset : AbstractAsset {
  val blendMode: BlendMode

  constructor(id: String, blendMode: BlendMode) : super(id) {
    this.blendMode = blendMode
  }

  protected constructor(parcel: Parcel) : super(parcel) {
    blendMode = BlendMode.values()[parcel.readInt()]
  }

  override fun getConfigType(): Class<out AbstractAsset> = BlendModeAsset::class.java

  override fun writeToParcel(dest: Parcel, flags: Int) {
    super.writeToParcel(dest, flags)
    dest.writeInt(blendMode.ordinal)
  }

  companion object {
    @JvmField
    val CREATOR = object : Parcelable.Creator<BlendModeAsset> {
      override fun createFromParcel(source: Parcel) = BlendModeAsset(source)
      override fun newArray(size: Int): Array<BlendModeAsset?> = arrayOfNulls(size)
    }
  }
}
