/*
 * Lays out a one-element row: all words are joined into one string, its bounds at RENDER_FONT_SIZE
 * are scaled until the width fills textFrame, and the row height becomes that scaled height plus
 * the top and bottom insets.
 */
package ly.img.android.pesdk.backend.text_design.model.row.defaults

import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.text_design.model.TextDesignElement
import ly.img.android.pesdk.backend.text_design.model.config.TextDesignAttributes
import ly.img.android.pesdk.backend.text_design.type.DrawableFont
import ly.img.android.pesdk.backend.text_design.type.Words

/**
 * This class describe a 1 item row block.
 *
 */
open class TextDesignRowSingle(
    words: Words,
    width: Float,
    attributes: TextDesignAttributes
) : TextDesignRow(words, width, attributes) {
    /**
     * Starts at zero; top and bottom are added to the row height, and top also shifts the text
     * frame down.
     */
    protected var imageInsets = MultiRect.permanent(0F, 0F, 0F, 0F)

    override fun calculateLayoutElements(): MutableList<TextDesignElement> {
        val items = this.words.joined(1).firstOrNull() ?: ""
        // Empty text yields no elements and leaves size.height unchanged.
        if (items.isEmpty()) return mutableListOf()

        val drawableFont = DrawableFont(attributes.font)

        val bound =
            drawableFont.boundsOf(items, RENDER_FONT_SIZE)
        // For example, a textFrame width of 500 and a bound width of 1000 give a scale of 0.5,
        // which halves the height too.
        val scale = textFrame.width() / bound.width
        bound.scaleSize(scale)

        size.height =
            bound.height + imageInsets.top + imageInsets.bottom

        val frame = MultiRect.obtain(textFrame)
        // This height includes both insets before the frame is moved down by the top inset.
        frame.height = size.height
        frame.offset(0F, imageInsets.top)

        return arrayListOf(
            TextDesignElement(items, frame, attributes.font, fixOffset = true)
        )
    }

    companion object {
        const val RENDER_FONT_SIZE = TextDesignRow.RENDER_FONT_SIZE
    }
}
