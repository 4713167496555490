// Stand-in for the editor SDK's missing part (backend.text_design.model.background): brush stroke
// particles (short thick lines).
package ly.img.android.pesdk.backend.text_design.model.background

import android.graphics.Canvas
import android.graphics.Paint

class TextDesignParticlesBackgroundBrush : TextDesignParticlesBackground() {
  override fun drawParticle(canvas: Canvas, x: Float, y: Float, radius: Float, paint: Paint) {
    val stroke = Paint(paint).also {
      it.strokeWidth = radius
      it.strokeCap = Paint.Cap.ROUND
    }
    canvas.drawLine(x - radius, y + radius / 2, x + radius, y - radius / 2, stroke)
  }
}
