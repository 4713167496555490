package ly.img.android.pesdk.ui.layer

import ly.img.android.pesdk.backend.model.chunk.MultiRect

/**
 * A base [UIGroupElement] with a set of [EdgeUIElement] on all four edges.
 */
open class BoundingBoxUIElement : UIGroupElement() {

    /**
     * The top left edge UIElement
     */
    private val edgeTopLeft: TouchableUIElement = EdgeUIElement(
        EdgeUIElement.Type.TOP_LEFT
    ).apply { id = ELEMENT_TOP_LEFT }.alsoAddTo(elements)

    /**
     * The top right edge UIElement
     */
    private val edgeTopRight: TouchableUIElement = EdgeUIElement(
        EdgeUIElement.Type.TOP_RIGHT
    ).apply { id = ELEMENT_TOP_RIGHT }.alsoAddTo(elements)
    /**
     * The bottom left edge UIElement
     */
    private val edgeBottomLeft: TouchableUIElement = EdgeUIElement(
        EdgeUIElement.Type.BOTTOM_LEFT
    ).apply { id = ELEMENT_BOTTOM_LEFT }.alsoAddTo(elements)
    /**
     * The bottom right edge UIElement
     */
    private val edgeBottomRight: TouchableUIElement = EdgeUIElement(
        EdgeUIElement.Type.BOTTOM_RIGHT
    ).apply { id = ELEMENT_BOTTOM_RIGHT }.alsoAddTo(elements)

    /**
     * The lines, that connects the edge UIElements together
     */
    private val lines = ArrayList<LineUIElement>(4).also { list ->
        repeat(4) {
            // Order matters for onSize: index 0 is top, 1 bottom, 2 left, 3 right.
            list += LineUIElement(thickness = LINE_THICKNESS_IN_DP)
        }
    }.alsoAddTo(elements)

    init {
        // properties
        minWorldWidth = (2f * EdgeUIElement.EDGE_WIDTH_IN_DP + 2f * EDGE_LINE_GAP_IN_DP) * uiDensity
        minWorldHeight = (2f * EdgeUIElement.EDGE_HEIGHT_IN_DP + 2f * EDGE_LINE_GAP_IN_DP) * uiDensity
        relativePivot.apply {
            x = 0.5f
            y = 0.5f
        }
    }

    /**
     * Reported size includes 8dp padding on each side, so the getter returns 16dp times density
     * more than was set.
     */
    override var worldWidth: Float
        get() = super.worldWidth + PADDING_IN_DP * uiDensity * 2f
        set(value) {
            super.worldWidth = value
        }

    override var worldHeight: Float
        get() = super.worldHeight + PADDING_IN_DP * uiDensity * 2f
        set(value) {
            super.worldHeight = value
        }


    /**
     * The top-left edge stays at the origin; only the other three corners are moved to the new
     * size.
     */
    override fun onSize(width: Float, height: Float) {
        edgeTopRight.apply {
            x = width
            y = 0f
        }

        edgeBottomRight.apply {
            x = width
            y = height
        }

        edgeBottomLeft.apply {
            x = 0f
            y = height
        }

        // Each line starts and ends one gap away from the corner edges it joins, so lines never
        // touch the corners.
        lines[0].apply {
            val edgeTopLeft = edgeTopLeft.obtainLocalBounds()
            val edgeTopRight = edgeTopRight.obtainLocalBounds()
            setPos(
                edgeTopLeft.right + EDGE_LINE_GAP_IN_DP * uiDensity, edgeTopLeft.top,
                edgeTopRight.left - EDGE_LINE_GAP_IN_DP * uiDensity, edgeTopRight.top,
                LineUIElement.ThicknessDirection.TOP
            )
            // Bounds come from a pool and are released right after use.
            edgeTopLeft.recycle()
            edgeTopRight.recycle()
        }

        lines[1].apply {
            val edgeBottomLeft = edgeBottomLeft.obtainLocalBounds()
            val edgeBottomRight = edgeBottomRight.obtainLocalBounds()
            setPos(
                edgeBottomLeft.right + EDGE_LINE_GAP_IN_DP * uiDensity, edgeBottomLeft.bottom,
                edgeBottomRight.left - EDGE_LINE_GAP_IN_DP * uiDensity, edgeBottomRight.bottom,
                LineUIElement.ThicknessDirection.TOP
            )
            edgeBottomLeft.recycle()
            edgeBottomRight.recycle()
        }

        lines[2].apply {
            val edgeTopLeft = edgeTopLeft.obtainLocalBounds()
            val edgeBottomLeft = edgeBottomLeft.obtainLocalBounds()
            setPos(
                edgeTopLeft.left, edgeTopLeft.bottom + EDGE_LINE_GAP_IN_DP * uiDensity,
                edgeBottomLeft.left, edgeBottomLeft.top - EDGE_LINE_GAP_IN_DP * uiDensity,
                LineUIElement.ThicknessDirection.TOP
            )
            edgeTopLeft.recycle()
            edgeBottomLeft.recycle()
        }

        lines[3].apply {
            val edgeTopRight = edgeTopRight.obtainLocalBounds()
            val edgeBottomRight = edgeBottomRight.obtainLocalBounds()
            // The right line runs bottom to top, the opposite direction of the left line, so TOP
            // thickness falls on its mirrored side.
            setPos(
                edgeBottomRight.right, edgeBottomRight.top - EDGE_LINE_GAP_IN_DP * uiDensity,
                edgeTopRight.right, edgeTopRight.bottom + EDGE_LINE_GAP_IN_DP * uiDensity,
                LineUIElement.ThicknessDirection.TOP
            )
            edgeTopRight.recycle()
            edgeBottomRight.recycle()
        }
    }

    companion object {
        /**
         * The padding in DP, which shall be added to worldWidth and worldHeight
         */
        @JvmStatic
        val PADDING_IN_DP: Float = 8f

        /**
         * The distance in DP between an edge and a neighbor line.
         */
        @JvmStatic
        val EDGE_LINE_GAP_IN_DP: Float = 5f

        /**
         * The line thickness in dp.
         */
        @JvmStatic
        val LINE_THICKNESS_IN_DP: Float = 2f

        /**
         * ID of the top left edge element.
         * @see edgeTopLeft.
         */
        @JvmStatic
        val ELEMENT_TOP_LEFT: Int = UIGroupElement.generateID()

        /**
         * ID of the top right edge element.
         * @see edgeTopRight.
         */
        @JvmStatic
        val ELEMENT_TOP_RIGHT: Int = UIGroupElement.generateID()

        /**
         * ID of the bottom left edge element.
         * @see edgeBottomLeft.
         */
        @JvmStatic
        val ELEMENT_BOTTOM_LEFT: Int = UIGroupElement.generateID()

        /**
         * ID of the bottom right edge element.
         * @see edgeBottomRight.
         */
        @JvmStatic
        val ELEMENT_BOTTOM_RIGHT: Int = UIGroupElement.generateID()
    }
}
