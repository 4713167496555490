package ly.img.android.pesdk.backend.text_design.model.row.defaults

import android.graphics.Canvas
import android.graphics.Paint
import android.text.TextPaint

import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.text_design.kotlin_extension.drawTextAccurateInFrame
import ly.img.android.pesdk.backend.text_design.model.SizeValue
import ly.img.android.pesdk.backend.text_design.model.TextDesignElement
import ly.img.android.pesdk.backend.text_design.model.config.TextDesignAttributes
import ly.img.android.pesdk.backend.text_design.type.DrawableFont
import ly.img.android.pesdk.backend.text_design.type.Words

/**
 * This class defines a text row of an text design
 *
 */
abstract class TextDesignRow(
    val words: Words,
    val width: Float,
    var attributes: TextDesignAttributes
) {

    /**
     * This value is not read anywhere in this class.
     */
    var shearingAngle: Float = 0F

    /**
     * The current size of this row item depending from the composition
     */
    var size = SizeValue(width, 0f)

    /**
     * Contains the computed elements of this row item
     */
    protected var elements = listOf<TextDesignElement>()
    get() {
        // An empty list stands for "not yet computed", so a row with no elements recalculates on
        // every read.
        if (field.isEmpty()) field = calculateLayoutElements()
        return field
    }

    /**
     * The frame in the row of this view.
     */
    protected open val frame: MultiRect get() = MultiRect.obtain(0f, 0f, size.width, size.height)

    /**
     * The frame in the row where the text should stay
     */
    protected open val textFrame: MultiRect get() = MultiRect.obtain(frame)

    /**
     * Perform the layout.
     */
    fun layout() {
        // layout forces a fresh calculation even when cached elements exist, for example after
        // width or attributes change.
        elements = calculateLayoutElements()
    }

    /**
     * Overwrite this method to calculate all element frames in this row.
     */
    protected abstract fun calculateLayoutElements(): MutableList<TextDesignElement>

    /**
     * Called before the actual rendering of the design raw is started.
     *
     * You may want to use this to draw backgrounds.
     *
     * @param canvas The canvas to draw on.
     */
    open fun willRender(canvas: Canvas) {

    }

    /**
     * Override this and draw all elements that represent your row in the canvas.
     *
     * @param canvas The canvas to draw on.
     */
    open fun render(canvas: Canvas) {
        // Each element gets its own save and restore, so canvas state changed while drawing one
        // element does not carry over to the next.
        elements.forEach {
            canvas.save()

            val text = it.text

            val drawableFont = DrawableFont(it.font)
            val paint = TextPaint()
            paint.typeface = drawableFont.font
            paint.isAntiAlias = true
            paint.isFilterBitmap = true
            // This first assignment is overwritten by the next line, so the alignment always comes
            // from the attributes.
            paint.textAlign = Paint.Align.LEFT
            paint.textAlign = attributes.alignment
            // Text is drawn at the fixed RENDER_FONT_SIZE of 1000; the element frame controls the
            // final size when drawn into it.
            paint.textSize = RENDER_FONT_SIZE
            paint.color = attributes.textColor

            drawTextAccurateInFrame(
                canvas,
                text,
                paint,
                textFrame(it, RENDER_FONT_SIZE),
                it.fixOffset
            )

            canvas.restore()
        }
    }

    /**
     * Called after the actual rendering of the design raw was finished.
     *
     * You may want to use this to draw custom onTop elements.
     *
     * @param canvas The canvas to draw on.
     */
    open fun didRender(canvas: Canvas) {

    }

    /**
     * Overwrite this method for special cases like multicolored elements to draw the text
     */
    open fun textFrame(element: TextDesignElement, renderFontSize: Float): MultiRect {
        // The frame is copied rather than returned, so callers may change it without altering the
        // element.
        return MultiRect.obtain(element.frame)
    }

    companion object {
        const val RENDER_FONT_SIZE = 1000F
    }
}
