/*
 * Extends a bounding box with two arrow thumbs above and below it, which are shown and touchable
 * only while enableBackgroundAdjustThumbs is true. setSize records the size, and onSize centres
 * the thumbs horizontally and pushes them outwards, turning the lower thumb by 180 degrees.
 */
package ly.img.android.pesdk.ui.layer

import ly.img.android.pesdk.kotlin_extension.butMin

class ScaleBackgroundBoundingBoxUIElement(color: Int) : BoundingBoxUIElement() {

    companion object {
        @JvmStatic
        val ELEMENT_ADJUST_BACKGROUND = UIGroupElement.generateID()
        @JvmField
        var LINE_LENGTH_IN_DP = 28f
    }

    var enableBackgroundAdjustThumbs = false
        set(value) {
            // Visibility is pushed to the thumbs only when the value changes, and newly built
            // thumbs take the initial value.
            if (field != value) {
                arrowThumbs.forEach {
                    it.visible = value
                    it.touchable = value
                }
            }
            field = value
        }

    protected val arrowThumbs: List<ArrowThumbUIElement> = mutableListOf<ArrowThumbUIElement>().apply {
        for (i in 0..1) {
            val bgAdjustThumb = ArrowThumbUIElement(ArrowThumbUIElement.THUMB_ALIGNMENT.CENTER, color)
            width = LINE_LENGTH_IN_DP * uiDensity
            bgAdjustThumb.touchable = enableBackgroundAdjustThumbs
            bgAdjustThumb.visible = enableBackgroundAdjustThumbs
            add(bgAdjustThumb)
        }
    }.alsoAddTo(elements)

    var relativeBackgroundSize = 0.1f

    protected var actualWidth: Float = 0f
    protected var actualHeight: Float = 0f

    init {
        minHeight += LINE_LENGTH_IN_DP * uiDensity

        // Both thumbs share one id, so that id does not tell them apart.
        arrowThumbs[0].id = ELEMENT_ADJUST_BACKGROUND
        arrowThumbs[1].id = ELEMENT_ADJUST_BACKGROUND
    }

    override fun setSize(width: Float, height: Float) {
        actualWidth = width
        actualHeight = height
        super.setSize(actualWidth, actualHeight)
    }

    override fun onSize(width: Float, height: Float) {
        super.onSize(width, height)
        val maxActualSide = Math.max(actualWidth, actualHeight) * relativeBackgroundSize
        // With a recorded size of 1000 x 600 and 0.1, each thumb sits 100 px beyond its edge,
        // unless minHeight is larger.
        val thumbsDistance = maxActualSide.butMin(minHeight)

        arrowThumbs[0].apply {
            x = width / 2f
            y = 0f - thumbsDistance

        }
        arrowThumbs[1].apply {
            x = width / 2f
            y = height + thumbsDistance
            rotation = 180f
        }
    }
}
