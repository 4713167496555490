// Stand-in for the editor SDK's missing part (backend.text_design.model.background): the frames that
// the equal width designs draw around their text.
package ly.img.android.pesdk.backend.text_design.model.background

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF

enum class TextDesignEqualWidthBackground : TextDesignBackground {
  /** A line around the text. */
  FRAME {
    override fun draw(canvas: Canvas, frame: RectF, color: Int) {
      val inset = frame.width() * LINE_WIDTH
      canvas.drawRect(frame.left + inset, frame.top + inset, frame.right - inset, frame.bottom - inset, paint(color, true, frame))
    }
  },

  /** A line above and one below the text. */
  LINES {
    override fun draw(canvas: Canvas, frame: RectF, color: Int) {
      val lineWidth = frame.width() * LINE_WIDTH * 2
      canvas.drawRect(frame.left, frame.top, frame.right, frame.top + lineWidth, paint(color, false, frame))
      canvas.drawRect(frame.left, frame.bottom - lineWidth, frame.right, frame.bottom, paint(color, false, frame))
    }
  };

  protected fun paint(color: Int, stroke: Boolean, frame: RectF) = Paint(Paint.ANTI_ALIAS_FLAG).also {
    it.color = color
    it.style = if (stroke) Paint.Style.STROKE else Paint.Style.FILL
    it.strokeWidth = frame.width() * LINE_WIDTH
  }

  companion object {
    /** Line width relative to the design's width. */
    const val LINE_WIDTH = 0.01f
  }
}
