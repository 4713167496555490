// Stand-in for the editor SDK's missing part (backend.decoder.ImageSource): an image given by a
// drawable resource, a uri or decoded data, read with BitmapFactory when asked. The SDK's own decoders
// (vector drawables, animated images, variants) are missing: every source is a plain bitmap of one variant.
package ly.img.android.pesdk.backend.decoder

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import android.util.Base64
import androidx.annotation.DrawableRes
import java.io.InputStream
import ly.img.android.IMGLY
import ly.img.android.pesdk.backend.model.ImageSize

/** Format of an image file. */
enum class ImageFileFormat { UNKNOWN, JPEG, PNG, GIF, WEBP, HEIF }

class ImageSource private constructor(
  @DrawableRes val resourceId: Int,
  val uri: Uri?,
  private val data: ByteArray?,
  val metadata: Map<String, String>
) : Parcelable {
  private var context: Context? = null
  private var cachedSize: ImageSize? = null
  private var cachedFormat: String? = null

  fun setContext(context: Context?) {
    this.context = context
  }

  /** Forgets what was read, so the next read opens the source again. */
  fun invalidate() {
    cachedSize = null
  }

  /** Kept for callers that fix the orientation; BitmapFactory reads the pixels as stored. */
  fun fixExifRotation() {}

  private fun open(): InputStream? {
    val ctx = context ?: IMGLY.appContext
    return when {
      data != null -> data.inputStream()
      uri != null -> ctx.contentResolver.openInputStream(uri)
      resourceId != 0 -> ctx.resources.openRawResource(resourceId)
      else -> null
    }
  }

  private fun readBounds(): BitmapFactory.Options {
    val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    try {
      open()?.use { BitmapFactory.decodeStream(it, null, options) }
    } catch (e: Exception) {
      options.outWidth = -1
    }
    return options
  }

  /** Size of the image; ZERO if it can't be read. */
  val size: ImageSize
    get() = cachedSize ?: readBounds().let {
      if (it.outWidth > 0) ImageSize(it.outWidth, it.outHeight) else ImageSize.ZERO
    }.also {
      cachedSize = it
    }

  /** Whether the source decodes as an image. */
  val isSupportedImage: Boolean
    get() = size.width > 0

  val isVector: Boolean
    get() = false

  val imageFormat: ImageFileFormat
    get() = when (readBounds().outMimeType) {
      "image/jpeg" -> ImageFileFormat.JPEG
      "image/png" -> ImageFileFormat.PNG
      "image/gif" -> ImageFileFormat.GIF
      "image/webp" -> ImageFileFormat.WEBP
      "image/heif", "image/heic" -> ImageFileFormat.HEIF
      else -> ImageFileFormat.UNKNOWN
    }

  val variantCount: Int
    get() = 1

  fun getVariant(index: Int): ImageSource = this

  /** The image scaled down (by powers of two) to at least the given size; null if it can't be read. */
  fun getBitmap(width: Int, height: Int, @Suppress("UNUSED_PARAMETER") fitInside: Boolean): Bitmap? {
    val bounds = size
    var sample = 1
    while (bounds.width / (sample * 2) >= width && bounds.height / (sample * 2) >= height) sample *= 2
    return try {
      open()?.use { BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample }) }
    } catch (e: Exception) {
      null
    }
  }

  override fun describeContents(): Int = 0

  override fun writeToParcel(dest: Parcel, flags: Int) {
    dest.writeInt(resourceId)
    dest.writeParcelable(uri, flags)
    dest.writeByteArray(data)
    dest.writeInt(metadata.size)
    metadata.forEach { (k, v) -> dest.writeString(k); dest.writeString(v) }
  }

  companion object {
    @JvmStatic
    fun create(@DrawableRes resourceId: Int) = ImageSource(resourceId, null, null, emptyMap())

    @JvmStatic
    fun create(uri: Uri?) = ImageSource(0, uri, null, emptyMap())

    /** The same image with metadata attached. */
    @JvmStatic
    fun create(source: ImageSource, metadata: Map<String, String>) = ImageSource(source.resourceId, source.uri, source.data, metadata)

    @JvmStatic
    fun createFromBase64String(base64: String?) = ImageSource(0, null, Base64.decode(base64 ?: "", Base64.DEFAULT), emptyMap())

    @JvmField
    val CREATOR = object : Parcelable.Creator<ImageSource> {
      override fun createFromParcel(source: Parcel): ImageSource {
        val res = source.readInt()
        val uri = source.readParcelable<Uri>(Uri::class.java.classLoader)
        val data = source.createByteArray()
        val metadata = HashMap<String, String>()
        repeat(source.readInt()) { metadata[source.readString()!!] = source.readString()!! }
        return ImageSource(res, uri, data, metadata)
      }

      override fun newArray(size: Int): Array<ImageSource?> = arrayOfNulls(size)
    }
  }
}
