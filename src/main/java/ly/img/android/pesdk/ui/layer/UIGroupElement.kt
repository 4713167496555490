package ly.img.android.pesdk.ui.layer

import android.graphics.Canvas
import ly.img.android.pesdk.utils.TransformedVector

abstract class UIGroupElement : TouchableUIElement() {

    init {
        // Groups pivot around their center, so pivotPoint is half the width and height.
        relativePivot[0] = 0.5f
        relativePivot[1] = 0.5f
    }

    val elements = ArrayList<TouchableUIElement>()

    /**
     * Adds all items of this collection to [b] and returns this collection.
     */
    fun <A : Collection<C>, B : MutableCollection<C>, C> A.alsoAddTo(b: B): A {
        b.addAll(this)
        return this
    }

    /**
     * Adds all values of this map to [b] and returns this map.
     */
    fun <A : Map<*, C>, B : MutableCollection<C>, C> A.alsoAddTo(b: B): A {
        b.addAll(this.values)
        return this
    }

    /**
     * Adds this object to [b] and returns it.
     */
    fun <A, B : MutableCollection<A>> A.alsoAddTo(b: B): A {
        b.add(this)
        return this
    }

    /**
     * Will find the TouchableUIElement that is the nearest to the given position
     *
     * @param screenPos A position vector
     * @return The Element that is the nearest to the given clicked position or null if no elements are hit.
     */
    fun getTouchedElement(screenPos: FloatArray): TouchableUIElement? {
        return getTouchedElement(screenPos[0], screenPos[1])
    }

    /**
     * Will find the TouchableUIElement that is the nearest to the given position
     *
     * @param x position x on screen
     * @param y position y on screen
     * @return The Element that is the nearest to the given clicked position or null if no elements are hit.
     */
    fun getTouchedElement(x: Float, y: Float): TouchableUIElement? {

        val vectorPos = obtainLocalToWorldTransformedVector().apply {
            setDestinationPosition(x, y)
        }

        // The vector is recycled after the search, so the returned element must not keep a
        // reference to it.
        return getTouchedElement(vectorPos).also { vectorPos.recycle() }
    }

    /**
     * Will find the UiElement that is the nearest to the given position
     *
     * @param vectorPos A position vector
     * @return The Element that is the nearest to the given clicked position or null if no elements are hit.
     */
    fun getTouchedElement(vectorPos: TransformedVector): TouchableUIElement? {
        // The nearest element is chosen first and returned only if that one is within its own
        // tolerance; a farther element that is inside tolerance is not considered. An empty list
        // gives null.
        return elements.minByOrNull { it.getTouchDistanceInPixel(vectorPos) }
                ?.takeIf { it.isTouchInsideTolerance(vectorPos) }
    }

    override fun isTouchInsideTolerance(vectorPos: TransformedVector): Boolean {
        // The group counts as touched when any child can respond at that position, not only the
        // nearest one.
        return elements.find { it.canRespondToTouchAt(vectorPos) } != null
    }

    override fun getTouchDistance(vectorPos: TransformedVector): Float {
        getTouchDistanceInPixel(vectorPos)
        // The nearest child's distance is used; with no children the distance is
        // Float.MAX_VALUE.
        return elements.fold(Float.MAX_VALUE) { distance, it ->
            minOf(distance, it.getTouchDistanceInPixel(vectorPos))
        }
    }

    override fun setSize(width: Float, height: Float) {
        super.setSize(width, height)
        // onSize receives the world size, so it is called again from onDirtyWorld whenever the
        // world transformation or position changes.
        onSize(worldWidth, worldHeight)
    }


    override fun onDirtyWorld() {
        super.onDirtyWorld()
        onSize(worldWidth, worldHeight)
    }

    /**
     * Gets called with the world size whenever the size or the world transformation changes.
     */
    protected abstract fun onSize(width: Float, height: Float)

    override fun onDraw(canvas: Canvas) {
        elements.forEach { it.draw(canvas) }
    }

    override fun makeContrastTo(contrastReferanceColor: Int) {
        super.makeContrastTo(contrastReferanceColor)
        elements.forEach { it.makeContrastTo(contrastReferanceColor) }
    }

    override fun resetContrast() {
        super.resetContrast()
        elements.forEach { it.resetContrast() }
    }

    companion object {
        private var UNIQ_ID = 0

        @JvmStatic
        fun generateID() = UNIQ_ID++
    }
}
