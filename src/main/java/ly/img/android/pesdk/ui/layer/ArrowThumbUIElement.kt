/*
 * Draws a resource bitmap as a touchable thumb sized to the bitmap's pixels, anchored at its
 * centre or bottom middle according to the alignment type. Hit testing measures touch distance in
 * the element's own transformed space, and drawing paints the full bitmap at its natural size.
 */
package ly.img.android.pesdk.ui.layer

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import ly.img.android.PESDK
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.utils.BitmapFactoryUtils
import ly.img.android.pesdk.utils.TransformedVector
import ly.img.android.pesdk.utils.VectorUtils

/**
 * A thumb UI element.
 * This thumb has the dimension of the bitmap defined with resId
 *
 * @param type vertical alignment of the thumb relative to the point
 */
class ArrowThumbUIElement(val type: THUMB_ALIGNMENT, resId: Int) : TouchableUIElement() {

    /**
     * Decoded once at construction; its pixel size becomes the element's width and height.
     */
    private val paddingThumpBitmap: Bitmap = BitmapFactoryUtils.decodeResource(PESDK.getAppResource(), resId)

    enum class THUMB_ALIGNMENT {
        CENTER, BOTTOM
    }

    init {
        when (type) {
            THUMB_ALIGNMENT.CENTER ->
                relativePivot.apply {
                    x = 0.5f
                    y = 0.5f
                }
            // Pivot at bottom centre, so the thumb's lower edge rests on its point and the image
            // lies above it.
            THUMB_ALIGNMENT.BOTTOM ->
                relativePivot.apply {
                    x = 0.5f
                    y = 1f
                }
        }
        width = paddingThumpBitmap.width.toFloat()
        height = paddingThumpBitmap.height.toFloat()
        touchable = true
    }

    override val mainColor: Int get() = MAIN_COLOR

    override fun getTouchDistance(vectorPos: TransformedVector): Float {
        // Maps the touch position back into this element's local space and measures from the local
        // origin; the pooled vector is recycled before returning.
        val vector = TransformedVector.obtain()
        vector.updateTransformation(localTransformation)
        vector.setDestination(vectorPos.sourcePositionX, vectorPos.sourcePositionY)
        val distance = VectorUtils.distance(0f, 0f, vector.sourcePositionX, vector.sourcePositionY)
        vector.recycle()
        return distance
    }

    override fun onDraw(canvas: Canvas) {
        val src = MultiRect.obtain(0, 0, paddingThumpBitmap.width, paddingThumpBitmap.height)
        canvas.drawBitmap(paddingThumpBitmap, null, src, paint)
        src.recycle()
    }

    companion object {
        /**
         * Main color
         */
        @JvmField
        var MAIN_COLOR = Color.WHITE
    }
}
