/*
 * Draws an analog clock on a fixed 1024 by 1024 canvas, showing the hour and minute read when the
 * sticker is constructed. Companion constants set the geometry, and three paints style the filled
 * disc, its outline and the hands. draw rotates each hand's 12 o'clock tip around the center, then
 * paints the circle and strokes both hands over it.
 */
package ly.img.android.pesdk.backend.sticker_smart

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path

import androidx.annotation.ColorInt

import java.util.Calendar

import ly.img.android.pesdk.backend.model.ImageSize
import ly.img.android.pesdk.backend.model.chunk.Transformation
import ly.img.android.pesdk.backend.smart.SmartSticker

open class SmartTimeClockSticker(context: Context,
                                 @ColorInt lineColor: Int,
                                 @ColorInt circleColor: Int,
                                 @ColorInt outlineColor: Int
) : SmartSticker(context) {

  private companion object {
    const val LINE_WIDTH = 60F
    const val OUTLINE_WIDTH = 40F
    const val CENTER_X = 512F
    const val CENTER_Y = 512F
    /**
     * 512 - 40 / 2 = 492, so the 40-wide outline stroke, centered on this radius, reaches exactly
     * the canvas edge.
     */
    const val RADIUS: Float = CENTER_X - OUTLINE_WIDTH / 2
    const val HOUR_LINE_LENGTH: Float = 265F
    const val MINUTE_LINE_LENGTH: Float = 355F
  }

  private val circleOutlinePaint = Paint().also { paint ->
    paint.isAntiAlias = true
    paint.color = outlineColor
    paint.style = Paint.Style.STROKE
    paint.strokeWidth = OUTLINE_WIDTH.toFloat()
  }

  private val circlePaint = Paint().also { paint ->
    paint.isAntiAlias = true
    paint.color = circleColor
    paint.style = Paint.Style.FILL
  }

  private val linePaint = Paint().also { paint ->
    paint.isAntiAlias = true
    paint.color = lineColor
    paint.style = Paint.Style.STROKE
    paint.strokeWidth = LINE_WIDTH
    paint.strokeCap = Paint.Cap.ROUND
    paint.strokeJoin = Paint.Join.BEVEL
  }

  private val date = Calendar.getInstance()
  /**
   * Calendar.HOUR gives 0 to 11. Both values are fixed at construction, so every later draw shows
   * that same time.
   */
  private val hours = date.get(Calendar.HOUR)
  private val minutes = date.get(Calendar.MINUTE)

  override fun calculateSize(): ImageSize {
    return 1024.let {
      ImageSize(
        width = it,
        height = it
      )
    }
  }

  override fun draw(canvas: Canvas) {
    // 30 degrees per hour with no minute offset: at 3:30, hrs = 90 and min = 180.
    val hrs = 360F * hours / 12F
    val min = 360F * minutes / 60F

    val hrsPoints = floatArrayOf(CENTER_X, CENTER_Y - HOUR_LINE_LENGTH)
    val minPoints = floatArrayOf(CENTER_X, CENTER_Y - MINUTE_LINE_LENGTH)

    // Each transformation is recycled right after mapping its points and must not be used
    // afterward.
    Transformation.obtain().let { rotation ->
      rotation.setRotate(hrs, CENTER_X, CENTER_Y)
      rotation.mapPoints(hrsPoints)
      rotation.recycle()
    }

    Transformation.obtain().let { rotation ->
      rotation.setRotate(min, CENTER_X, CENTER_Y)
      rotation.mapPoints(minPoints)
      rotation.recycle()
    }

    // One path runs from the hour tip through the center to the minute tip, so the hands meet at
    // the center with the bevel join.
    val path = Path()
    path.moveTo(hrsPoints[0], hrsPoints[1])

    path.lineTo(CENTER_X, CENTER_Y)

    path.lineTo(minPoints[0], minPoints[1])

    // Disc first, then outline, then hands, so the hands are painted over the face.
    canvas.drawCircle(CENTER_X, CENTER_Y, RADIUS, circlePaint)
    canvas.drawCircle(CENTER_X, CENTER_Y, RADIUS, circleOutlinePaint)

    canvas.drawPath(path, linePaint)
  }
}
