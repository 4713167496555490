// Stand-in for the editor SDK's missing part (backend.text_design.renderer.TextDesignRenderer): lays
// out a text design for a text and draws it, in one color, onto a canvas.
package ly.img.android.pesdk.backend.text_design.renderer

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.text_design.layout.TextDesign
import ly.img.android.pesdk.backend.text_design.model.TextDesignLayoutData

class TextDesignRenderer(private val stateHandler: StateHandler) {
  private var layoutData: TextDesignLayoutData? = null

  val hasLayout: Boolean
    get() = layoutData != null

  /** Lays out [text] in [textDesign]; the same text and seed give the same layout. */
  fun createLayout(textDesign: TextDesign, text: String, seed: Long) {
    textDesign.bindStateHandler(stateHandler)
    textDesign.setSeed(seed)
    layoutData = textDesign.generateLayoutData(text, LAYOUT_WIDTH)
  }

  /** Width divided by height of the layout; 1 without one. */
  fun calculateAspect(): Float {
    val layout = layoutData ?: return 1f
    return if (layout.height > 0f) layout.width / layout.height else 1f
  }

  fun drawToCanvas(canvas: Canvas, width: Int, color: Int, inverted: Boolean) =
    drawToCanvas(canvas, width.toFloat(), color, inverted)

  /**
   * Draws the layout [width] wide at the canvas origin in [color]; [inverted] fills the design's area
   * with the color and leaves what it draws transparent.
   */
  fun drawToCanvas(canvas: Canvas, width: Float, color: Int, inverted: Boolean) {
    val layout = layoutData ?: return
    val scale = width / layout.width
    val area = RectF(0f, 0f, layout.width, layout.height)
    canvas.save()
    canvas.scale(scale, scale)
    if (inverted) canvas.saveLayer(area, null)
    layout.background?.draw(canvas, area, color)
    canvas.save()
    canvas.translate(layout.relativeInsets.left * layout.width, layout.relativeInsets.top * layout.width)
    for (row in layout.rows) {
      row.attributes.tintColor = color
      row.attributes.textColor = color
      row.willRender(canvas)
      row.render(canvas)
      row.didRender(canvas)
      canvas.translate(0f, row.size.height + layout.relativeLineSpacing * layout.width)
    }
    canvas.restore()
    if (inverted) {
      canvas.drawRect(area, Paint().also {
        it.color = color
        it.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_OUT)
      })
      canvas.restore()
    }
    canvas.restore()
  }

  companion object {
    /** The width that designs are laid out in; drawing scales it to the wanted width. */
    const val LAYOUT_WIDTH = 1000f
  }
}
