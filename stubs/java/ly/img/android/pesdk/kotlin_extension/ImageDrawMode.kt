// Stand-in for the editor SDK's missing part (kotlin_extension: ImageDrawMode, Canvas.drawImage,
// Paint.setTintColorFilter): drawing an image source into a rectangle, tinted.
package ly.img.android.pesdk.kotlin_extension

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.RectF
import ly.img.android.pesdk.backend.decoder.ImageSource

/** How an image fills a rectangle. */
enum class ImageDrawMode {
  /** Stretched to the whole rectangle. */
  FIT,

  /** As large as fits, keeping its aspect, in the middle of the rectangle. */
  CENTER,
}

/** Draws [source] into [rect]; an image that can't be read draws nothing. */
fun Canvas.drawImage(source: ImageSource, rect: RectF, paint: Paint, mode: ImageDrawMode) {
  val bitmap = source.bitmap ?: return
  val target = when (mode) {
    ImageDrawMode.FIT -> rect
    ImageDrawMode.CENTER -> {
      val scale = minOf(rect.width() / bitmap.width, rect.height() / bitmap.height)
      val width = bitmap.width * scale
      val height = bitmap.height * scale
      RectF(rect.centerX() - width / 2, rect.centerY() - height / 2, rect.centerX() + width / 2, rect.centerY() + height / 2)
    }
  }
  drawBitmap(bitmap, null, target, paint)
}

/** The paint draws in [color], keeping the alpha of what it draws. */
fun Paint.setTintColorFilter(color: Int) {
  colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)
}
