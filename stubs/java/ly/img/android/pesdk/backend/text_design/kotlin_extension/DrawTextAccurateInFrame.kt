// Stand-in for the editor SDK's missing part (backend.text_design.kotlin_extension): draws a text
// stretched so that its glyphs fill a frame exactly.
package ly.img.android.pesdk.backend.text_design.kotlin_extension

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF

/**
 * Draws [text] with [paint] scaled into [frame]: the glyphs' height fills the frame's height and their
 * width its width. With [fixOffset] the glyphs start at the frame's left edge, else the text's origin
 * does.
 */
fun drawTextAccurateInFrame(canvas: Canvas, text: String, paint: Paint, frame: RectF, fixOffset: Boolean) {
  val leftPaint = Paint(paint).also { it.textAlign = Paint.Align.LEFT }
  val bounds = Rect()
  leftPaint.getTextBounds(text, 0, text.length, bounds)
  if (bounds.width() <= 0 || bounds.height() <= 0) return
  canvas.save()
  canvas.translate(frame.left, frame.top)
  canvas.scale(frame.width() / bounds.width(), frame.height() / bounds.height())
  canvas.drawText(text, if (fixOffset) -bounds.left.toFloat() else 0f, -bounds.top.toFloat(), leftPaint)
  canvas.restore()
}

@JvmName("drawTextAccurateInFrameOn")
fun Canvas.drawTextAccurateInFrame(text: String, paint: Paint, frame: RectF, fixOffset: Boolean) =
  drawTextAccurateInFrame(this, text, paint, frame, fixOffset)
