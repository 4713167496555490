// Stand-in for the editor SDK's missing part (backend.text_design.model.background): triangular particles.
package ly.img.android.pesdk.backend.text_design.model.background

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path

class TextDesignParticlesBackgroundTriangle : TextDesignParticlesBackground() {
  override fun drawParticle(canvas: Canvas, x: Float, y: Float, radius: Float, paint: Paint) {
    val path = Path()
    path.moveTo(x, y - radius)
    path.lineTo(x + radius, y + radius)
    path.lineTo(x - radius, y + radius)
    path.close()
    canvas.drawPath(path, paint)
  }
}
