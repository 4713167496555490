package ly.img.android.pesdk.backend.decoder

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable

import androidx.annotation.Keep

import kotlin.math.roundToInt

import ly.img.android.pesdk.backend.model.ImageSize
import ly.img.android.pesdk.backend.model.chunk.MultiRect

/**
 * This decoder opens an [AudioSource] and returns the embedded cover of the file
 */
@Keep
open class AudioCoverDecoder(context: Context, private val source: AudioSource) : RasterDecoder() {

  /**
   * @suppress
   */
  private var uiDensity: Float = context.resources.displayMetrics.density

  /**
   * @suppress
   */
  override fun decodeAsBitmap(rect: MultiRect?, sampleSize: Int): Bitmap? {
    // The rect and sampleSize are ignored, so the whole embedded cover is always returned, or null
    // when the file has none.
    return source.fetchMetadata().cover
  }

  override fun decodeSize(): ImageSize {
    // A file without a cover reports ImageSize.ZERO instead of failing.
    return source.fetchMetadata().cover?.let { ImageSize(it.width, it.height) } ?: ImageSize.ZERO
  }

  /**
   * Creates a new [Drawable] of the cover, sized by [DRAWABLE_SIZE_IN_DP]
   *
   * @return a new Drawable Object
   */
  override val drawable: Drawable get() {
    // The dp size is scaled by screen density and rounded, e.g. 64 dp at density 2.75 gives 176 px
    // on both sides.
    return BitmapDrawable(resources, getBitmap((DRAWABLE_SIZE_IN_DP * uiDensity).roundToInt(),
        (DRAWABLE_SIZE_IN_DP * uiDensity).roundToInt(), true))
  }

  companion object {

    /**
     * Set the (In-)Size Parameter for the non [MultiRect]
     * thumbnails
     */
    @JvmField
    var DRAWABLE_SIZE_IN_DP = 64

  }
}
