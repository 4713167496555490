// Stand-in for the editor SDK's missing part (backend.decoder.ImageSource): an image given by a
// drawable resource, a uri, decoded data, a video frame or a drawing class (CanvasDecoderDrawable),
// read through a Decoder when asked (BitmapFactory for pixel images, CanvasDecoder for drawing
// classes). The SDK's own decoders (vector drawables, animated images, variants) are missing: every
// source has one variant.
package ly.img.android.pesdk.backend.decoder

import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.StateListDrawable
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Parcel
import android.os.Parcelable
import android.util.Base64
import android.util.Log
import androidx.annotation.DrawableRes
import java.io.ByteArrayOutputStream
import java.io.InputStream
import ly.img.android.IMGLY
import ly.img.android.pesdk.backend.decoder.vector.CanvasDecoder
import ly.img.android.pesdk.backend.decoder.vector.CanvasDecoderDrawable
import ly.img.android.pesdk.backend.model.ImageSize
import ly.img.android.pesdk.backend.model.constant.DrawableState
import ly.img.android.pesdk.utils.BitmapFactoryUtils

/** Format of an image file. */
enum class ImageFileFormat(val mimeType: String?) {
  UNSUPPORTED(null), JPEG("image/jpeg"), PNG("image/png"), GIF("image/gif"), WEBP("image/webp"), HEIF("image/heif")
}

class ImageSource private constructor(
  @DrawableRes val resourceId: Int,
  val uri: Uri?,
  private val data: ByteArray?,
  private val drawClass: Class<out CanvasDecoderDrawable>?,
  private val videoFrameTimeInUs: Long,
  val metadata: Map<String, String>
) : Parcelable {
  private var context: Context? = null
  private var decoderInstance: Decoder? = null

  fun setContext(context: Context?) {
    this.context = context
  }

  private val appContext: Context
    get() = context ?: IMGLY.appContext

  private fun open(): InputStream? = when {
    data != null -> data.inputStream()
    uri != null -> appContext.contentResolver.openInputStream(uri)
    resourceId != 0 -> appContext.resources.openRawResource(resourceId)
    else -> null
  }

  /** The decoder of the source. */
  private val decoder: Decoder
    @Synchronized get() = decoderInstance ?: when {
      drawClass != null -> CanvasDecoder(appContext, drawClass, metadata)
      videoFrameTimeInUs >= 0 -> VideoFrameDecoder(uri, videoFrameTimeInUs)
      else -> BitmapFactoryDecoder(::open)
    }.also { decoderInstance = it }

  /** Forgets what was read, so the next read opens the source again. */
  fun invalidate() {
    decoderInstance = null
  }

  /** Kept for callers that fix the orientation; BitmapFactory reads the pixels as stored. */
  fun fixExifRotation() {}

  /** Size of the image; ZERO if it can't be read. */
  val size: ImageSize
    get() = try {
      decoder.size
    } catch (e: Exception) {
      ImageSize.ZERO
    }

  /** Whether the source decodes as an image. */
  val isSupportedImage: Boolean
    get() = size.width > 0

  val isVector: Boolean
    get() = decoder.isVector

  val imageFormat: ImageFileFormat
    get() {
      if (drawClass != null || videoFrameTimeInUs >= 0) return ImageFileFormat.UNSUPPORTED
      val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
      try {
        open()?.use { BitmapFactory.decodeStream(it, null, options) }
      } catch (e: Exception) {
        return ImageFileFormat.UNSUPPORTED
      }
      return when (options.outMimeType) {
        "image/jpeg" -> ImageFileFormat.JPEG
        "image/png" -> ImageFileFormat.PNG
        "image/gif" -> ImageFileFormat.GIF
        "image/webp" -> ImageFileFormat.WEBP
        "image/heif", "image/heic" -> ImageFileFormat.HEIF
        else -> ImageFileFormat.UNSUPPORTED
      }
    }

  val variantCount: Int
    get() = 1

  fun getVariant(index: Int): ImageSource = this

  /** Whether the image has states (a state list drawable resource: not decoded here). */
  val isStateful: Boolean
    get() = false

  fun hasResourceId(): Boolean = resourceId != 0

  /** Whether the image stays the same (drawing classes may change, e.g. smart stickers). */
  fun isStaticImage(): Boolean = drawClass == null

  /** Whether the image is drawn with data of the named provider (weather, time ...). */
  fun hasProvider(providerName: String): Boolean = metadata.containsKey(providerName)

  /** The image at about the given size; the missing-image icon if it can't be read. */
  @JvmOverloads
  fun getBitmap(width: Int, height: Int, fitInside: Boolean, drawableState: DrawableState = DrawableState()): Bitmap = try {
    decoder.getBitmap(width, height, fitInside, drawableState)
  } catch (e: Exception) {
    null
  } ?: BitmapFactoryUtils.missingOrBrokenIcon()

  /** The image at about the given size, in the drawable state (android.R.attr.state_... values). */
  fun getBitmap(width: Int, height: Int, fitInside: Boolean, drawableState: IntArray): Bitmap =
    getBitmap(width, height, fitInside, DrawableState(*drawableState))

  /** The [imageSlice] of the image drawn at [bitmapSize]. */
  fun getBitmap(bitmapSize: RectF, imageSlice: RectF): Bitmap? = try {
    decoder.getBitmap(bitmapSize, imageSlice)
  } catch (e: Exception) {
    null
  }

  /** The image at its full size. */
  val bitmap: Bitmap?
    get() = size.let { if (it.isZero) null else getBitmap(it.width, it.height, true) }

  val drawable: Drawable
    get() = decoder.drawable

  /** A drawable of the image for the given size (one state: the image itself). */
  fun createStateListDrawable(size: ImageSize): Drawable = StateListDrawable().also {
    it.addState(intArrayOf(), BitmapDrawable(appContext.resources, getBitmap(size.width, size.height, true)))
  }

  /** The encoded data (PNG for images that are not stored as data). */
  val asBase64: String
    get() {
      val bytes = data ?: ByteArrayOutputStream().also { out -> bitmap?.compress(Bitmap.CompressFormat.PNG, 100, out) }.toByteArray()
      return Base64.encodeToString(bytes, Base64.NO_WRAP)
    }

  /** Logs an error when a drawable resource is scaled for the screen density (it is then blurry). */
  fun logErrorIfScaledResource() {
    if (resourceId == 0) return
    val value = android.util.TypedValue()
    appContext.resources.getValue(resourceId, value, true)
    if (value.density != 0 && value.density != android.util.TypedValue.DENSITY_NONE &&
      value.density != appContext.resources.displayMetrics.densityDpi
    ) {
      Log.e("ImageSource", "Resource ${appContext.resources.getResourceName(resourceId)} is scaled for the screen: put it in drawable-nodpi")
    }
  }

  override fun equals(other: Any?) = other is ImageSource && other.resourceId == resourceId && other.uri == uri &&
    other.drawClass == drawClass && other.videoFrameTimeInUs == videoFrameTimeInUs && other.data.contentEquals(data)

  override fun hashCode() = (resourceId * 31 + (uri?.hashCode() ?: 0)) * 31 + (drawClass?.hashCode() ?: 0)

  override fun describeContents(): Int = 0

  override fun writeToParcel(dest: Parcel, flags: Int) {
    dest.writeInt(resourceId)
    dest.writeParcelable(uri, flags)
    dest.writeByteArray(data)
    dest.writeString(drawClass?.name)
    dest.writeLong(videoFrameTimeInUs)
    dest.writeInt(metadata.size)
    metadata.forEach { (k, v) -> dest.writeString(k); dest.writeString(v) }
  }

  /** A frame of a video, read with MediaMetadataRetriever. */
  private class VideoFrameDecoder(private val uri: Uri?, private val timeInUs: Long) : RasterDecoder() {
    private fun frame(): Bitmap? {
      val retriever = MediaMetadataRetriever()
      return try {
        retriever.setDataSource(IMGLY.appContext, uri)
        retriever.getFrameAtTime(timeInUs)
      } catch (e: Exception) {
        null
      } finally {
        retriever.release()
      }
    }

    override fun decodeSize(): ImageSize = frame()?.let { ImageSize(it.width, it.height) } ?: ImageSize.ZERO

    override fun decodeAsBitmap(rect: ly.img.android.pesdk.backend.model.chunk.MultiRect?, sampleSize: Int): Bitmap? = frame()
  }

  companion object {
    @JvmStatic
    fun create(@DrawableRes resourceId: Int) = ImageSource(resourceId, null, null, null, -1, emptyMap())

    @JvmStatic
    fun create(uri: Uri?) = ImageSource(0, uri, null, null, -1, emptyMap())

    /** An image drawn by a drawing class (with the metadata it is made with). */
    @JvmStatic
    @JvmOverloads
    fun create(drawClass: Class<out CanvasDecoderDrawable>, metadata: Map<String, String> = emptyMap()) =
      ImageSource(0, null, null, drawClass, -1, metadata)

    /** The same image with metadata attached. */
    @JvmStatic
    fun create(source: ImageSource, metadata: Map<String, String>) =
      ImageSource(source.resourceId, source.uri, source.data, source.drawClass, source.videoFrameTimeInUs, metadata)

    /** The first frame of the video. */
    @JvmStatic
    fun create(videoSource: VideoSource) = videoSource.getThumbnailImageSource()

    /** The frame of the video at the time. */
    @JvmStatic
    fun createVideoFrame(uri: Uri?, timeInUs: Long) = ImageSource(0, uri, null, null, timeInUs.coerceAtLeast(0), emptyMap())

    @JvmStatic
    fun createFromBase64String(base64: String?) = ImageSource(0, null, Base64.decode(base64 ?: "", Base64.DEFAULT), null, -1, emptyMap())

    /** The resources images are read from. */
    @JvmStatic
    fun getResources(): Resources = IMGLY.getAppResource()

    @JvmField
    val CREATOR = object : Parcelable.Creator<ImageSource> {
      override fun createFromParcel(source: Parcel): ImageSource {
        val res = source.readInt()
        val uri = source.readParcelable<Uri>(Uri::class.java.classLoader)
        val data = source.createByteArray()
        @Suppress("UNCHECKED_CAST")
        val drawClass = source.readString()?.let { Class.forName(it) as Class<out CanvasDecoderDrawable> }
        val time = source.readLong()
        val metadata = HashMap<String, String>()
        repeat(source.readInt()) { metadata[source.readString()!!] = source.readString()!! }
        return ImageSource(res, uri, data, drawClass, time, metadata)
      }

      override fun newArray(size: Int): Array<ImageSource?> = arrayOfNulls(size)
    }
  }
}
