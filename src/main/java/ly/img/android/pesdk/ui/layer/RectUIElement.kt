/*
 * Draws a stroked rectangle of the element's size, centred on its pivot, and counts any touch
 * inside an enlarged box around its position as a hit.
 */
package ly.img.android.pesdk.ui.layer

import android.graphics.Canvas
import android.graphics.Paint
import ly.img.android.pesdk.backend.layer.TransformUILayer
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.kotlin_extension.butMin
import ly.img.android.pesdk.utils.TransformedVector

class RectUIElement : TouchableUIElement() {

    override val mainColor: Int
        get() = paint.color

    init {
        relativePivot[0] = 0.5f
        relativePivot[1] = 0.5f
        paint.color = TransformUILayer.LINE_COLOR
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = uiDensity * TransformUILayer.EDGE_THICKNESS
    }

    override fun getTouchDistance(vectorPos: TransformedVector): Float {
        // Each side extends from x or y by the width or height, but by at least the touch
        // tolerance: with a tolerance of 40 px and a width of 30, x spans x - 40 to x + 40.
        val hitRange = MultiRect.obtain(
            x - width.butMin(TOUCH_TOLERANCE_IN_DP * uiDensity),
            y - height.butMin(TOUCH_TOLERANCE_IN_DP * uiDensity),
            x + width.butMin(TOUCH_TOLERANCE_IN_DP * uiDensity),
            y + height.butMin(TOUCH_TOLERANCE_IN_DP * uiDensity)
        )
        val isInside = hitRange.contains(vectorPos.sourcePositionX, vectorPos.sourcePositionY)
        hitRange.recycle()
        // Hits report 0 instead of a measured distance, so every touch in range ranks the same.
        return if (isInside) 0f else Float.MAX_VALUE
    }

    override fun onDraw(canvas: Canvas) {
        canvas.drawRect(0f, 0f, width, height, paint)
    }

}
