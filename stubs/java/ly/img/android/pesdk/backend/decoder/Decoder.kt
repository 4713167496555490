// Stand-in for the editor SDK's missing part (backend.decoder: Decoder, RasterDecoder, MediaDecoder,
// BufferInfo, DecoderSupportStatus): the image decoders ImageSource hands out and the media decoder
// interface. Raster images are decoded with BitmapFactory; the SDK's own decoders (variants, animated
// images, huge-image tiling) are missing.
package ly.img.android.pesdk.backend.decoder

import android.content.ContentResolver
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.media.MediaCodec
import android.media.MediaFormat
import android.net.Uri
import java.io.InputStream
import java.nio.ByteBuffer
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.roundToInt
import ly.img.android.IMGLY
import ly.img.android.pesdk.backend.model.ImageSize
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.constant.DrawableState

/** Decodes an image. */
abstract class Decoder {
  private var cachedSize: ImageSize? = null

  val resources: Resources
    get() = IMGLY.getAppResource()

  open val isVector: Boolean
    get() = false

  /** The size of the image, read once. */
  val size: ImageSize
    get() = cachedSize ?: decodeSize().also { cachedSize = it }

  fun invalidateSize() {
    cachedSize = null
  }

  protected abstract fun decodeSize(): ImageSize

  /** The whole image, at about the given size ([maxSide]: the size is the largest it may be). */
  abstract fun getBitmap(originalWidth: Int, originalHeight: Int, maxSide: Boolean, drawableState: DrawableState): Bitmap?

  /** The [imageSlice] of the image drawn at [bitmapSize]. */
  abstract fun getBitmap(bitmapSize: RectF, imageSlice: RectF): Bitmap?

  abstract fun getBitmap(alterImageSlice: MultiRect, recommendedSampling: Int): Bitmap?

  abstract val drawable: Drawable

  /** The sampling that makes the image about the given size ([maxSide]: at most that size). */
  fun calculateExactSample(width: Number, height: Number, maxSide: Boolean): Float {
    val size = size
    if (size.width <= 0 || size.height <= 0 || width.toFloat() <= 0f || height.toFloat() <= 0f) return 1f
    val sx = size.width / width.toFloat()
    val sy = size.height / height.toFloat()
    return (if (maxSide) max(sx, sy) else minOf(sx, sy)).coerceAtLeast(1f)
  }

  companion object {
    /** An android.resource uri of the resource. */
    @JvmStatic
    fun resourceToUri(resources: Resources, resourceId: Int): Uri = Uri.Builder()
      .scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
      .authority(resources.getResourcePackageName(resourceId))
      .appendPath(resources.getResourceTypeName(resourceId))
      .appendPath(resources.getResourceEntryName(resourceId))
      .build()

    /** A stream of the uri's content. */
    @JvmStatic
    fun getInputStream(uri: Uri?): InputStream? = uri?.let { IMGLY.appContext.contentResolver.openInputStream(it) }
  }
}

/** A decoder of pixel images: subclasses decode a (part of the) image at a sample size. */
abstract class RasterDecoder : Decoder() {
  /** The rect of the image (null: all of it), sampled down by [sampleSize]. */
  protected abstract fun decodeAsBitmap(rect: MultiRect?, sampleSize: Int): Bitmap?

  override fun getBitmap(originalWidth: Int, originalHeight: Int, maxSide: Boolean, drawableState: DrawableState): Bitmap? =
    decodeAsBitmap(null, sampleSizeOf(calculateExactSample(originalWidth, originalHeight, maxSide)))

  /** The whole image at about the given size, in no drawable state. */
  fun getBitmap(width: Int, height: Int, maxSide: Boolean) = getBitmap(width, height, maxSide, DrawableState())

  override fun getBitmap(bitmapSize: RectF, imageSlice: RectF): Bitmap? {
    val sample = calculateExactSample(bitmapSize.width(), bitmapSize.height(), true)
    val slice = MultiRect.obtain(imageSlice)
    slice.offset(-bitmapSize.left, -bitmapSize.top)
    slice.scaleSize(sample)
    return decodeAsBitmap(slice, sampleSizeOf(sample)).also { slice.recycle() }
  }

  override fun getBitmap(alterImageSlice: MultiRect, recommendedSampling: Int): Bitmap? = decodeAsBitmap(alterImageSlice, recommendedSampling)

  override val drawable: Drawable
    get() = BitmapDrawable(resources, decodeAsBitmap(null, 1))

  private fun sampleSizeOf(sample: Float): Int {
    var sampleSize = 1
    while (sampleSize * 2 <= sample) sampleSize *= 2
    return sampleSize
  }
}

/** A raster decoder of a stream (resource, file, data), with BitmapFactory. */
internal class BitmapFactoryDecoder(private val open: () -> InputStream?) : RasterDecoder() {
  override fun decodeSize(): ImageSize {
    val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    try {
      open()?.use { BitmapFactory.decodeStream(it, null, options) }
    } catch (e: Exception) {
      return ImageSize.ZERO
    }
    return if (options.outWidth > 0) ImageSize(options.outWidth, options.outHeight) else ImageSize.ZERO
  }

  override fun decodeAsBitmap(rect: MultiRect?, sampleSize: Int): Bitmap? {
    val bitmap = try {
      open()?.use { BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sampleSize }) }
    } catch (e: Exception) {
      null
    } ?: return null
    if (rect == null) return bitmap
    val left = (rect.left / sampleSize).roundToInt().coerceIn(0, bitmap.width - 1)
    val top = (rect.top / sampleSize).roundToInt().coerceIn(0, bitmap.height - 1)
    val width = ceil(rect.width / sampleSize).toInt().coerceIn(1, bitmap.width - left)
    val height = ceil(rect.height / sampleSize).toInt().coerceIn(1, bitmap.height - top)
    return Bitmap.createBitmap(bitmap, left, top, width, height)
  }
}

/** How far a media decoder got with a source. */
enum class DecoderSupportStatus {
  UNKNOWN, CONTAINER_UNSUPPORTED, CODEC_SUPPORTED, CODEC_UNSUPPORTED, DECODING_SUPPORTED, DECODING_UNSUPPORTED, DECODING_CRASHED
}

/** Position, size and flags of a media buffer. */
interface BufferInfo {
  var size: Int
  var flags: Int
  var offset: Int
  var presentationTimeUs: Long
}

/** A decoder of a media track: encoded samples or decoded raw data. */
interface MediaDecoder {
  fun createSampleBuffer(): ByteBuffer

  fun pullNextSampleData(buffer: ByteBuffer, info: MediaCodec.BufferInfo)

  fun pullNextRawData(onFrameReached: (BufferInfo, ByteArray) -> Unit): Boolean

  fun streamingFormat(): MediaFormat

  fun release()
}
