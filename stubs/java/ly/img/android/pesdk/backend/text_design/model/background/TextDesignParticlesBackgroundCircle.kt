// Stand-in for the editor SDK's missing part (backend.text_design.model.background): round particles.
package ly.img.android.pesdk.backend.text_design.model.background

import android.graphics.Canvas
import android.graphics.Paint

class TextDesignParticlesBackgroundCircle : TextDesignParticlesBackground() {
  override fun drawParticle(canvas: Canvas, x: Float, y: Float, radius: Float, paint: Paint) =
    canvas.drawCircle(x, y, radius, paint)
}
