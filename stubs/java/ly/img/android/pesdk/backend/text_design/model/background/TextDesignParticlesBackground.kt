// Stand-in for the editor SDK's missing part (backend.text_design.model.background): small shapes
// strewn around the text of the particles design, in its insets.
package ly.img.android.pesdk.backend.text_design.model.background

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import kotlin.math.cos
import kotlin.math.sin

abstract class TextDesignParticlesBackground : TextDesignBackground {
  /** Draws one particle of the given radius around its center. */
  protected abstract fun drawParticle(canvas: Canvas, x: Float, y: Float, radius: Float, paint: Paint)

  /** Twelve particles on the ellipse that touches the frame's edges. */
  override fun draw(canvas: Canvas, frame: RectF, color: Int) {
    val paint = Paint(Paint.ANTI_ALIAS_FLAG).also { it.color = color }
    val radius = frame.width() * PARTICLE_RADIUS
    for (index in 0 until PARTICLE_COUNT) {
      val angle = 2 * Math.PI * index / PARTICLE_COUNT
      val x = frame.centerX() + (frame.width() / 2 - radius) * cos(angle).toFloat()
      val y = frame.centerY() + (frame.height() / 2 - radius) * sin(angle).toFloat()
      drawParticle(canvas, x, y, radius, paint)
    }
  }

  companion object {
    const val PARTICLE_COUNT = 12
    const val PARTICLE_RADIUS = 0.02f
  }
}
