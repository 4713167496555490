// Stand-in for the editor SDK's missing part (backend.model.state createCREATOR): a Parcelable.Creator
// from a parcel constructor.
package ly.img.android.pesdk.backend.model.state

import android.os.Parcel
import android.os.Parcelable

inline fun <reified T> createCREATOR(noinline create: (Parcel) -> T): Parcelable.Creator<T> =
  object : Parcelable.Creator<T> {
    override fun createFromParcel(source: Parcel): T = create(source)

    override fun newArray(size: Int): Array<T?> = arrayOfNulls<T>(size)
  }
