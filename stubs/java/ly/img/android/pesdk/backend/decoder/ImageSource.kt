// Stand-in for the editor SDK's missing part (backend.decoder.ImageSource): an image given by a
// drawable resource or a uri, loaded only when asked. The SDK's decoders are missing.
package ly.img.android.pesdk.backend.decoder

import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.DrawableRes
import ly.img.android.IMGLY
import ly.img.android.pesdk.backend.model.ImageSize

class ImageSource private constructor(@DrawableRes val resourceId: Int, val uri: Uri?) : Parcelable {

  /** Whether the source decodes as an image (its bounds can be read). */
  val isSupportedImage: Boolean
    get() = size.width > 0

  /** Size of the image, read from its header; ZERO if it can't be read. */
  val size: ImageSize
    get() {
      val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
      try {
        if (uri != null) {
          IMGLY.appContext.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, options) }
        } else if (resourceId != 0) {
          BitmapFactory.decodeResource(IMGLY.getAppResource(), resourceId, options)
        }
      } catch (e: Exception) {
        return ImageSize.ZERO
      }
      return if (options.outWidth > 0) ImageSize(options.outWidth, options.outHeight) else ImageSize.ZERO
    }

  override fun describeContents(): Int = 0

  override fun writeToParcel(dest: Parcel, flags: Int) {
    dest.writeInt(resourceId)
    dest.writeParcelable(uri, flags)
  }

  companion object {
    @JvmStatic
    fun create(@DrawableRes resourceId: Int) = ImageSource(resourceId, null)

    @JvmStatic
    fun create(uri: Uri) = ImageSource(0, uri)

    @JvmField
    val CREATOR = object : Parcelable.Creator<ImageSource> {
      override fun createFromParcel(source: Parcel) =
        ImageSource(source.readInt(), source.readParcelable(Uri::class.java.classLoader))
      override fun newArray(size: Int): Array<ImageSource?> = arrayOfNulls(size)
    }
  }
}
