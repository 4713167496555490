package ly.img.android.pesdk.ui.layer

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import androidx.core.content.res.ResourcesCompat
import ly.img.android.IMGLY
import ly.img.android.R
import ly.img.android.pesdk.backend.layer.TransformUILayer
import ly.img.android.pesdk.utils.TransformedVector
import ly.img.android.pesdk.utils.VectorUtils

/**
 * An edge with two extending lines, that has a
 * length of [EDGE_WIDTH_IN_DP] and a height of [EDGE_HEIGHT_IN_DP].
 * A line thickness of [TransformUILayer.EDGE_THICKNESS] will be used.
 */
class EdgeUIElement(
    /**
     * Returns the edge type this edge UIElement shall draw.
     * @see Type
     */
    val type: EdgeUIElement.Type
) : TouchableUIElement() {

    /**
     * Stored rotation value; the rotation reported by [getRotation] does not use it.
     */
    private var storedRotation = 0f

    /**
     * The path used to draw this element.
     */
    private val path = Path()

    /**
     * Paint and path are set up once; the path uses the fixed density-scaled size from getWidth
     * and getHeight.
     */
    init {
        touchable = true
        paint.apply {
            color = EDGE_COLOR
            style = Paint.Style.STROKE
            strokeWidth = TransformUILayer.EDGE_THICKNESS * uiDensity
        }

        // Setup path
        path.apply {
            // The path traces an L: down the left side and along the top, the TOP_LEFT shape;
            // other corners come from rotation.
            moveTo(0f, height)
            lineTo(0f, 0f)
            lineTo(width, 0f)
        }
    }

    override var width: Float
        get() = EDGE_WIDTH_IN_DP * uiDensity
        /**
         * Size is fixed by the companion constants; setting it always throws.
         */
        set(width) {
            throw RuntimeException("Set width is not supported, change EdgeUIElement.EDGE_WIDTH_IN_DP instead.")
        }

    override var height: Float
        get() = EDGE_HEIGHT_IN_DP * uiDensity
        set(height) {
            throw RuntimeException("Set height is not supported, change EdgeUIElement.EDGE_HEIGHT_IN_DP instead.")
        }

    override val mainColor: Int
        get() = paint.color

    override var rotation: Float
        get() {
        val rotation = super.rotation
        // Adds a fixed quarter turn per corner type so the single top-left path draws each corner
        // correctly.
        return rotation + when (type) {
            EdgeUIElement.Type.TOP_LEFT -> 0
            EdgeUIElement.Type.TOP_RIGHT -> 90
            EdgeUIElement.Type.BOTTOM_RIGHT -> 180
            EdgeUIElement.Type.BOTTOM_LEFT -> 270
        }
    }
        /**
         * Rotation set from outside is stored but never reaches getRotation, so the element's turn
         * depends only on its type.
         */
        set(degrees) {
            this.storedRotation = degrees
        }

    override fun getTouchDistance(vectorPos: TransformedVector): Float {
        val vector = TransformedVector.obtain()
        vector.updateTransformation(localTransformation)
        vector.setDestination(vectorPos.sourcePositionX, vectorPos.sourcePositionY)
        // Distance from the corner point, where the two arms meet, in local space.
        val distance = VectorUtils.distance(0f, 0f, vector.sourcePositionX, vector.sourcePositionY)
        vector.recycle()
        return distance
    }

    override fun onDraw(canvas: Canvas) {
        canvas.drawPath(path, paint)
    }

    /**
     * Used to specify, which edge the EdgeUIElement shall draw.
     *
     * @see EdgeUIElement
     */
    enum class Type {
        TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT
    }

    companion object {
        /**
         * The width of the UI element in DP.
         */
        @JvmField
        var EDGE_WIDTH_IN_DP = 14f

        /**
         * The height of the UI element in DP.
         */
        @JvmField
        var EDGE_HEIGHT_IN_DP = 14f

        /**
         * The edge color.
         */
        @JvmField
        var EDGE_COLOR =
            ResourcesCompat.getColor(
                IMGLY.getAppResource(),
                R.color.imgly_sprite_handle_thumb_color,
                IMGLY.appContext.theme
            )
    }
}
