package ly.img.android.pesdk.ui.layer

import ly.img.android.pesdk.utils.TransformedVector

abstract class TouchableUIElement : UIElement() {
    var touchable = false

    /**
     * A global identifier for a touchable element.
     */
    var id: Int = -1

    /**
     * Query whether the user has clicked in at position. This position
     * is not in the local coordinate system, rather in the coordinate
     * system of the frame/option panel.
     *
     * @param screenPos Touch point position
     */
    fun canRespondToTouchAt(screenPos: FloatArray) = canRespondToTouchAt(screenPos[0], screenPos[1])

    /**
     * Query whether the user has clicked in at position. This position
     * is not in the local coordinate system, rather in the coordinate
     * system of the frame/option panel.
     *
     * @param x Touch point x
     * @param y Touch point y
     */
    fun canRespondToTouchAt(x: Float, y: Float): Boolean {
        // Converts the screen point into local coordinates via a pooled vector, which is recycled
        // before returning.
        val touchPoint = obtainLocalToWorldTransformedVector()
        touchPoint.setDestinationPosition(x, y)
        val result = canRespondToTouchAt(touchPoint)
        touchPoint.recycle()
        return result
    }

    internal open fun canRespondToTouchAt(vectorPos: TransformedVector) = touchable && isTouchInsideTolerance(vectorPos)

    /**
     * Return the distance from the touch point to the UI element.
     * Float.MAX_VALUE if the element is not touchable.
     *
     * @param screenPos Touch point position
     * @return Distance in Pixels
     */
    fun getTouchDistanceInPixel(screenPos: FloatArray) = getTouchDistanceInPixel(screenPos[0], screenPos[1])

    /**
     * Return the distance from the touchpoint to the UI element.
     * Float.MAX_VALUE if the element is not touchable.
     *
     * @param x Touch point x
     * @param y Touch point y
     * @return Distance in Pixels
     */
    fun getTouchDistanceInPixel(x: Float, y: Float): Float {
        val touchPoint = obtainLocalToWorldTransformedVector()
        touchPoint.setDestinationPosition(x, y)
        val distance = getTouchDistanceInPixel(touchPoint)
        touchPoint.recycle()

        return distance
    }

    /**
     * Returns if the Touch is in tolerance
     *
     * @param screenPos Touch point position
     * @return true if it is inside of the tolerance
     */
    fun isTouchInsideTolerance(screenPos: FloatArray) = isTouchInsideTolerance(screenPos[0], screenPos[1])


    /**
     * Returns if the Touch is in tolerance
     *
     * @param x Touch point x
     * @param y Touch point y
     * @return true if it is inside of the tolerance
     */
    open fun isTouchInsideTolerance(x: Float, y: Float): Boolean {
        val touchPoint = obtainLocalToWorldTransformedVector()
        touchPoint.setDestinationPosition(x, y)
        val isInsideTolerance = isTouchInsideTolerance(touchPoint)
        touchPoint.recycle()
        return isInsideTolerance
    }

    /**
     * The local distance is mapped back through the inverted transform so scaled elements compare
     * against the tolerance in screen pixels.
     */
    internal open fun getTouchDistanceInPixel(vectorPos: TransformedVector) = if (touchable) {
        invertedLocalTransformation.mapRadius(getTouchDistance(vectorPos))
    } else Float.MAX_VALUE

    /**
     * Untouchable elements give Float.MAX_VALUE, so they never fall inside the tolerance.
     */
    internal open fun isTouchInsideTolerance(vectorPos: TransformedVector) = getTouchDistanceInPixel(vectorPos) <= TOUCH_TOLERANCE_IN_DP * uiDensity

    /**
     * Returns distance in local coordinates; zero means a direct hit and Float.MAX_VALUE means no
     * hit.
     */
    internal abstract fun getTouchDistance(vectorPos: TransformedVector): Float
    companion object {
        /**
         * Shared by every element; changing it changes hit areas everywhere.
         */
        @JvmField
        var TOUCH_TOLERANCE_IN_DP = 20f
    }
}
