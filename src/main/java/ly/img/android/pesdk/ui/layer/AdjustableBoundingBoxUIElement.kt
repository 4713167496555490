/*
 * Adds two touchable adjustment lines to the inherited bounding box, one on each side, turned
 * vertical and centred on its height. The lines are created and added to the element list once,
 * then repositioned on every onSize call.
 */
package ly.img.android.pesdk.ui.layer

/**
 * A specified [BoundingBoxUIElement] that has two adjustment lines to change the dimension of it.
 */
class AdjustableBoundingBoxUIElement : BoundingBoxUIElement() {

    protected val adjusterLines: List<LineUIElement> = ArrayList<LineUIElement>(2).also { list ->
        repeat(2) {
            list += LineUIElement(EdgeUIElement.EDGE_COLOR, 2f * LINE_THICKNESS_IN_DP).apply {
                width = LINE_LENGTH_IN_DP * uiDensity
                touchable = true
                visible = true
                relativePivot.apply {
                    x = 0.5f
                    y = 0.5f
                }
                rotation = 90f
            }
        }
    }.alsoAddTo(elements)

    init {
        // Keeps the box at least as tall as one adjustment line in pixels.
        minHeight += LINE_LENGTH_IN_DP * uiDensity

        adjusterLines[0].id = ELEMENT_ADJUST
        adjusterLines[1].id = ELEMENT_ADJUST
    }

    override fun onSize(width: Float, height: Float) {
        super.onSize(width, height)

        adjusterLines[0].apply {
            x = LINE_THICKNESS_IN_DP / 2f
            // Inside apply, bare width is the onSize box width, so this.width is needed to read
            // the line's own length; e.g. height 200 and a 56 px line give y 72.
            y = height / 2f - this.width / 2f
        }

        adjusterLines[1].apply {
            x = width + LINE_THICKNESS_IN_DP / 2f
            y = height / 2f - this.width / 2f
        }
    }

    companion object {
        /**
         * The length of the adjustment lines in DP.
         */
        @JvmField
        var LINE_LENGTH_IN_DP = 28f

        /**
         * ID of the adjust element.
         */
        @JvmField
        val ELEMENT_ADJUST: Int = UIGroupElement.generateID()
    }
}
