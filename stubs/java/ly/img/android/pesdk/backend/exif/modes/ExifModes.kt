// Stand-in for the editor SDK's missing part (backend.exif.modes: ExifMode, ExifModeCopyAll): how the
// EXIF data of the source is written into the exported JPEG. Written with androidx ExifInterface.
package ly.img.android.pesdk.backend.exif.modes

import android.os.Parcel
import android.os.Parcelable
import androidx.exifinterface.media.ExifInterface
import java.io.File
import java.io.InputStream
import java.io.OutputStream
import ly.img.android.pesdk.backend.exif.Exify

/** Writes EXIF data into a JPEG. */
abstract class ExifMode : Parcelable {
  private val tagValues = HashMap<Int, Short>()

  /** A value that replaces the source's value of the tag. */
  fun setExifTagValue(tag: Int, value: Short) {
    tagValues[tag] = value
  }

  /** Which tags of the source are copied (by ExifInterface tag name). */
  protected abstract fun copiesTag(tagName: String): Boolean

  /**
   * Writes the JPEG [jpegData] to [output] with the EXIF data of [original] (and the set values);
   * [hasHeader] tells that the JPEG data already starts with its own header.
   */
  fun writeExif(original: InputStream?, jpegData: InputStream, output: OutputStream?, hasHeader: Boolean) {
    output ?: return
    val file = File.createTempFile("exif", ".jpg")
    try {
      file.outputStream().use { jpegData.copyTo(it) }
      val source = original?.let { ExifInterface(it) }
      val target = ExifInterface(file.absolutePath)
      if (source != null) {
        EXIF_TAGS.filter(::copiesTag).forEach { name -> source.getAttribute(name)?.let { target.setAttribute(name, it) } }
      }
      tagValues.forEach { (tag, value) -> if (tag == Exify.TAG.ORIENTATION) target.setAttribute(ExifInterface.TAG_ORIENTATION, value.toString()) }
      target.saveAttributes()
      file.inputStream().use { it.copyTo(output) }
    } finally {
      file.delete()
    }
  }

  override fun describeContents() = 0

  override fun writeToParcel(dest: Parcel, flags: Int) {}

  companion object {
    private val EXIF_TAGS = ExifInterface::class.java.fields
      .filter { it.name.startsWith("TAG_") && it.type == String::class.java }
      .map { it.get(null) as String }
  }
}

/** Copies all EXIF data of the source. */
class ExifModeCopyAll() : ExifMode() {
  override fun copiesTag(tagName: String) = true

  companion object {
    @JvmField
    val CREATOR = object : Parcelable.Creator<ExifModeCopyAll> {
      override fun createFromParcel(source: Parcel) = ExifModeCopyAll()
      override fun newArray(size: Int): Array<ExifModeCopyAll?> = arrayOfNulls(size)
    }
  }
}
