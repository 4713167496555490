// Stand-in for the editor SDK's missing part (backend.text_design.type.DrawableFont): a typeface with
// the paint that draws it and the bounds of a text.
package ly.img.android.pesdk.backend.text_design.type

import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.config.FontAsset

open class DrawableFont(val font: Typeface) {
  constructor(fontAsset: FontAsset) : this(fontAsset.typeface)

  val paint = Paint(Paint.ANTI_ALIAS_FLAG).also { it.typeface = font }

  /** Bounds of the text drawn at the baseline origin with the text size. */
  fun boundsOf(text: String, textSize: Float): MultiRect {
    val measure = Paint(paint).also { it.textSize = textSize }
    val bounds = Rect()
    measure.getTextBounds(text, 0, text.length, bounds)
    return MultiRect.obtain(bounds)
  }
}
