// Stand-in for the editor SDK's missing part (pesdk.utils.ColorFillSource): an icon drawn from a
// background image and a fill image that is tinted with a colour.
package ly.img.android.pesdk.utils

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import ly.img.android.pesdk.backend.decoder.ImageSource

class ColorFillSource(private val background: ImageSource, private val fill: ImageSource) {
  /** The background with the fill in the colour on top, at the background's size. */
  fun getColoredBitmap(color: Int): Bitmap {
    val size = background.size
    val width = size.width.coerceAtLeast(1)
    val height = size.height.coerceAtLeast(1)
    val result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(result)
    background.getBitmap(width, height, true)?.let { canvas.drawBitmap(it, 0f, 0f, null) }
    fill.getBitmap(width, height, true)?.let {
      canvas.drawBitmap(it, 0f, 0f, Paint().apply { colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN) })
    }
    return result
  }
}
