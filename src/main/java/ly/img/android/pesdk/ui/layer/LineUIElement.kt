/*
 * Draws a stroked straight segment between two points and measures how far a touch lies from it.
 * setPos turns the endpoints into a position, length and angle, so onDraw draws a horizontal line
 * from the origin and getTouchDistance measures in that same local frame.
 */
package ly.img.android.pesdk.ui.layer

import android.graphics.Canvas
import android.graphics.Paint
import androidx.core.content.res.ResourcesCompat
import ly.img.android.PESDK
import ly.img.android.R
import ly.img.android.pesdk.backend.layer.TransformUILayer
import ly.img.android.pesdk.kotlin_extension.butMin
import ly.img.android.pesdk.utils.TransformedVector
import ly.img.android.pesdk.utils.VectorUtils

class LineUIElement(
        var color: Int =
                ResourcesCompat.getColor(PESDK.getAppResource(), R.color.imgly_sprite_handle_line_color, PESDK.getAppContext().theme),
        thickness: Float = TransformUILayer.EDGE_THICKNESS
) : TouchableUIElement() {

    /**
     * Read once at construction, so later changes to color alter the stroke but not this value.
     */
    override val mainColor = color

    enum class ThicknessDirection {
        TOP, CENTER, BOTTOM,
    }

    init {
        pivotPoint[0] = 0f
        pivotPoint[1] = 0f
        height = uiDensity * thickness
        paint.color = color
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = thickness * uiDensity
    }

    public override var width: Float
        get() = super.width
        set(value) {
            super.width = value
        }

    fun setPos(sx: Float, sy: Float, ex: Float, ey: Float, type: ThicknessDirection) {
        x = sx
        // With a height of 4, CENTER shifts y by 2 and BOTTOM by 4, and the pivot below moves to
        // the matching fraction of the height.
        y = sy + when (type) {
            ThicknessDirection.TOP -> 0f
            ThicknessDirection.CENTER -> height / 2f
            ThicknessDirection.BOTTOM -> height
        }
        pivotPoint[1] = when (type) {
            ThicknessDirection.TOP -> 0f
            ThicknessDirection.CENTER -> 0.5f
            ThicknessDirection.BOTTOM -> 1.0f
        }

        // Width is the segment length and rotation its angle, so the drawn
        // line from (0,0) to (width,0) meets both points.
        width = VectorUtils.distance(sx, sy, ex, ey)
        rotation = VectorUtils.getAngle(sx, sy, ex, ey)
    }

    override fun getTouchDistance(vectorPos: TransformedVector): Float {
        val tmpTouchPoint = TransformedVector.obtain()
        tmpTouchPoint.updateTransformation(localTransformation)
        tmpTouchPoint.setDestination(vectorPos.sourcePositionX, vectorPos.sourcePositionY)

        // End tolerance shrinks as the line grows: at 20 dp and density 2 (40 px), a width of 30
        // adds 10 px at each end, and from width 40 on none is added.
        val toleration = (TouchableUIElement.TOUCH_TOLERANCE_IN_DP * uiDensity - width).butMin(0f)

        val minX = -toleration
        val maxX = width + toleration

        // The result is how far the touch lies outside the band from 0 to height, or 0 inside it,
        // while Float.MAX_VALUE marks a touch past either end.
        val distance = if (tmpTouchPoint.sourcePositionX in minX..maxX) {
            val minY = height / 2f
            (Math.abs(minY - tmpTouchPoint.sourcePositionY) - minY).butMin(0f)
        } else Float.MAX_VALUE

        tmpTouchPoint.recycle()

        return distance
    }

    override fun onDraw(canvas: Canvas) {
        // Set again on each draw because color is a public var.
        paint.color = color
        canvas.drawLine(0f, 0f, width, 0f, paint)
    }
}
