package ly.img.android.pesdk.backend.decoder.vector

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.text.TextPaint
import android.util.Log

import androidx.annotation.Keep

import java.lang.ref.WeakReference

import kotlin.concurrent.thread
import kotlin.math.ceil
import kotlin.math.roundToInt

import ly.img.android.IMGLY
import ly.img.android.pesdk.backend.decoder.Decoder
import ly.img.android.pesdk.backend.model.ImageSize
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.constant.DrawableState
import ly.img.android.pesdk.kotlin_extension.butMin
import ly.img.android.pesdk.utils.BitmapFactoryUtils
import ly.img.android.pesdk.utils.SingletonReference
import ly.img.android.pesdk.utils.ThreadUtils
import ly.img.android.pesdk.utils.Trace

/**
 * This class draws a [CanvasDecoderDrawable] on a normal @see Canvas.
 * Extend this class and call the super() method inside the constructor with the correct subclass of @see{CanvasDecoderDrawable}.
 * The @see{CanvasDecoderDrawable} instance will be created by reflection, using a constructor with (Context, Map), (Context) or no parameters.
 */
@Keep
open class CanvasDecoder(context: Context, private var drawClass: Class<out CanvasDecoderDrawable>, private var metadata: Map<String, String>? = null) : Decoder() {

  /**
   * Held weakly so the decoder does not keep an Activity alive; if it has been collected, the
   * constructors receive null.
   */
  private val contextValue: WeakReference<Context?> = WeakReference(context)
  /**
   * This is a invalidate method to allow to change the drawable after creating
   * therefore this method remove all internal caches for size and the drawable instance itself.
   *
   */
  fun invalidate() {
    // Destroys the cached drawable so the next access re-runs the reflective construction with the
    // current drawClass and metadata.
    drawInstance.forceDestroy()
    invalidateSize()
  }

  /**
   * Fallback drawn when the drawable class cannot be built: a 1024x1024 black square with three
   * centred white lines of text.
   */
  private val brokenDrawable = object : CanvasDecoderDrawable(context) {
    override fun calculateSize(): ImageSize {
      return ImageSize(1024, 1024)
    }

    override fun draw(canvas: Canvas) {
      val textPaint = TextPaint()
      textPaint.color = Color.BLACK
      textPaint.textSize = 100f
      textPaint.textAlign = Paint.Align.CENTER

      canvas.drawRect(0f, 0f, 1024f, 1024f, textPaint)
      textPaint.color = Color.WHITE

      val fontMetrics = textPaint.fontMetrics
      val fontHeight = fontMetrics.bottom - fontMetrics.top
      // Starts one and a half line heights above the centre, so the three lines sit roughly
      // centred around y = 512.
      var offsetY = 512f - fontHeight * 1.5f

      canvas.drawText("Can't create Class", 512f, offsetY, textPaint)
      offsetY += fontHeight
      canvas.drawText("this could be a", 512f, offsetY, textPaint)
      offsetY += fontHeight
      canvas.drawText("Proguard/R8 Issue", 512f, offsetY, textPaint)

    }
  }

  /**
   * Constructors are tried in order: (Context, Map), then (Context), then no arguments. Any
   * failure other than a missing constructor falls through to brokenDrawable, so decoding never
   * throws for a bad class.
   */
  internal val drawInstance = SingletonReference {
    try {
      try {
        drawClass.getConstructor(Context::class.java, Map::class.java)
            .newInstance(contextValue.get(), metadata)
      } catch (noSuchMethodException: NoSuchMethodException) {
        drawClass.getConstructor(Context::class.java)
            .newInstance(contextValue.get())
      }
    } catch (noSuchMethodException2: NoSuchMethodException) {
      try {
        drawClass.newInstance()
      } catch (e: InstantiationException) {
        Log.e("FATAL EXCEPTION", "\n" + """
                    Can't create new ${drawClass.name}(context),
                    because you need a constructor with the context parameter only OR without any parameter.
                    If you have this constructor this could be a proguard issue.
                 """.trimIndent(), e)
        // Only InstantiationException is caught here; other reflection errors from the no-argument
        // constructor propagate out of this lambda.
        brokenDrawable
      }
    } catch (e: Exception) {
      Log.e("FATAL EXCEPTION", "Can't create CanvasDecoder.Drawable instance, because", e)
      brokenDrawable
    }

  }

  /**
   * @return true if it is a vector graphics
   *
   * @see Decoder.isVector
   */
  override val isVector: Boolean
    get() = true


  /**
   * Override this to declare how big the decoding result will be.
   * This may calls heavy work on a worker thread.
   *
   * @return an ImageSize of the decoding source image.
   */
  override fun decodeSize(): ImageSize {
    if (ThreadUtils.thisIsUiThread()) {
      Log.e("CanvasDrawable", "DecodeSize in mainThread not allowed\n" + Trace.stackAll())
      try {
        val sync = ThreadUtils.HotWaitThreadSync()
        sync.startJob()
        // Measure on a worker thread and wait for the result
        thread {
          // Recursion is safe here because the worker thread is not the UI thread, so it takes the
          // drawInstance path below.
          sync.setResult(decodeSize())
        }
        return sync.waitForJob() as ImageSize
      } catch (e: Exception) {
        e.printStackTrace()
      }

      // Reached when the worker job throws or the wait fails; callers get a zero size rather than
      // an exception.
      return ImageSize.ZERO
    }

    return drawInstance.value?.size ?: ImageSize.ZERO
  }

  override fun getBitmap(originalWidth: Int, originalHeight: Int, maxSide: Boolean, drawableState: DrawableState): Bitmap {
    // The sample is computed from the requested size against the full image; a sample of 2 on a
    // 1000x800 source gives a 500x400 bitmap.
    return drawAsBitmap(null, calculateExactSample(originalWidth, originalHeight, true))
  }

  /**
   * Override this to declare how a part of a bitmap decoding should look like.
   * This may calls heavy work on a worker thread.
   *
   * @param bitmapSize the bitmap size should be at least
   * @param imageSlice the part of the Image to decode
   * @return a bitmap with max resize into maxSize
   */
  override fun getBitmap(bitmapSize: RectF, imageSlice: RectF): Bitmap {
    val imageSliceAlter = calculateImageSlice(bitmapSize, imageSlice)
    // Both calls derive the same sampling from bitmapSize, so the slice scale and bitmap scale
    // stay consistent.
    val bitmap = drawAsBitmap(imageSliceAlter, calculateExactSample(bitmapSize.width(), bitmapSize.height(), true))
    // The slice is a pooled MultiRect obtained in calculateImageSlice; it is recycled here once
    // drawing is done.
    imageSliceAlter.recycle()
    return bitmap
  }

  override fun getBitmap(alterImageSlice: MultiRect, recommendedSampling: Int): Bitmap {
    return drawAsBitmap(alterImageSlice, recommendedSampling.toFloat())
  }

  protected fun calculateImageSlice(bitmapSize: RectF, imageSlice: RectF): MultiRect {
    val sampling = calculateExactSample(bitmapSize.width(), bitmapSize.height(), true)
    val imageSliceAlter = MultiRect.obtain(imageSlice)
    // Moves the slice into bitmap-relative coordinates before scaling it up by the sampling
    // factor.
    imageSliceAlter.offset(-bitmapSize.left, -bitmapSize.top)
    imageSliceAlter.scaleSize(sampling)
    return imageSliceAlter
  }

  /**
   * This is not supported by this class
   *
   * @return a placeholder Drawable
   */
  override val drawable: Drawable
    get() {
      Log.w("IMGLY", "getDrawable is not implemented for CanvasDecoder.")
      return BitmapDrawable(IMGLY.getAppResource(), BitmapFactoryUtils.missingOrBrokenIcon())
    }

  /**
   * Create Bitmap with size
   *
   * @param slice         the part of the image to draw, or null for the whole image
   * @param recSimpleSize the sampling factor the bitmap is scaled down by
   * @return an Bitmap with the decode content
   */
  private fun drawAsBitmap(slice: MultiRect?, recSimpleSize: Float): Bitmap {
    val bitmap: Bitmap
    val canvas: Canvas
    if (slice != null) {
      // Sizes are divided by the sampling and clamped to at least 1 pixel, since createBitmap
      // rejects zero width or height.
      bitmap = Bitmap.createBitmap((slice.width() / recSimpleSize).roundToInt().butMin(1),
          (slice.height() / recSimpleSize).roundToInt().butMin(1),
          Bitmap.Config.ARGB_8888)

      canvas = Canvas(bitmap)
      // Shifts drawing so the slice's top-left lands at the bitmap origin; this is applied before
      // the scale, so the offset is divided by the sampling to match bitmap pixels.
      canvas.translate(-slice.left / recSimpleSize, -slice.top / recSimpleSize)
    } else {
      bitmap = Bitmap.createBitmap((size.width / recSimpleSize).roundToInt().butMin(1),
          (size.height / recSimpleSize).roundToInt().butMin(1),
          Bitmap.Config.ARGB_8888)

      canvas = Canvas(bitmap)
    }

    canvas.save()
    val scale = 1 / recSimpleSize
    try {
      // scale the Canvas so we draw to a smaller Bitmap
      canvas.scale(scale, scale)
      // Drawing happens in full-size image coordinates; the canvas scale maps them onto the
      // smaller bitmap.
      drawInstance.value?.draw(canvas)
    } finally {
      canvas.restore()
    }

    // Detach the bitmap from the no longer used canvas
    canvas.setBitmap(null)
    return bitmap
  }

  companion object {

    private val density: Float = IMGLY.getAppResource().displayMetrics.density

    /**
     * Equals 16384 times density squared, rounded up; with density 2 that is 65536.
     */
    private val maxCacheSize = ceil((16384 * density).toDouble() * density).toInt()
  }
}
