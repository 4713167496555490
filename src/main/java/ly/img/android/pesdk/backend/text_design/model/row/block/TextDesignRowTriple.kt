package ly.img.android.pesdk.backend.text_design.model.row.block

import java.util.ArrayList

import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.text_design.model.TextDesignElement
import ly.img.android.pesdk.backend.text_design.model.TextDesignUtils
import ly.img.android.pesdk.backend.text_design.model.config.TextDesignAttributes
import ly.img.android.pesdk.backend.text_design.model.row.defaults.TextDesignRow
import ly.img.android.pesdk.backend.text_design.type.DrawableFont
import ly.img.android.pesdk.backend.text_design.type.Words

/**
 * This class describe a 3 item row block.
 *
 */
class TextDesignRowTriple(
    words: Words,
    width: Float,
    attributes: TextDesignAttributes,
    var orientation: Orientation = Orientation.left
) : TextDesignRow(words, width, attributes) {

    /**
     * Helper to describe the orientation/order of elements
     */
    enum class Orientation {
        right,
        left
    }

    override fun calculateLayoutElements(): MutableList<TextDesignElement> {
        // With no words there is nothing to join, so the row keeps its previous height and yields
        // no elements.
        if (this.words.size() <= 0) return mutableListOf()

        // Split the words in a triple
        val words = this.words.joined(NUMBER_OF_ROWS)
        // Left puts the two stacked words on the left and the single word on the right; right
        // moves the first joined word into the single slot, so the reading order of the stacked
        // pair changes.
        val items = when (orientation) {
            Orientation.left -> arrayOf(words[0], words[1], words[2])
            Orientation.right -> arrayOf(words[1], words[2], words[0])
        }

        val drawableFont = DrawableFont(attributes.font)

        // Retrieve render bounds with an height of DUMMY_ROW_HEIGHT and an arbitrary width.
        val bounds = Array(items.size) { index ->
            drawableFont.boundsOf(items[index], DUMMY_ROW_HEIGHT)
        }

        // Calculate the sizes for the render bounds to fit in the defined size but with an Height
        // of DUMMY_ROW_HEIGHT
        var primarySize = TextDesignUtils.fitTwoInHeight(
            DUMMY_ROW_HEIGHT - (DUMMY_ROW_HEIGHT * RELATIVE_OFFSET_BETWEEN_ROWS),
            bounds[0].width, bounds[0].height,
            bounds[1].width, bounds[1].height
        )
        // The stacked pair is treated as one block of width primarySize[0] and height
        // DUMMY_ROW_HEIGHT, sharing the row width with the third word minus one column gap.
        val secondarySize = TextDesignUtils.fitTwoInWidth(
            size.width - (size.width * RELATIVE_OFFSET_BETWEEN_COLUMNS),
            primarySize[0], DUMMY_ROW_HEIGHT,
            bounds[2].width, bounds[2].height
        )

        // Scale all row sizes in a way that allows the second size to have its maximum size
        // which will give more space for the secondary row.
        val scaleX = secondarySize[0] / primarySize[0]
        // Every entry is multiplied by the same factor, widths and heights alike, so the stacked
        // pair keeps its aspect ratio while growing to the width chosen for its block.
        for (i in primarySize.indices) {
            primarySize[i] = primarySize[i] * scaleX
        }

        var primaryX: Float
        var secondaryX: Float
        // In left order the stacked pair starts at x 0 and the single word follows after one gap
        // of width / 50; right order mirrors this. For a width of 1000 the gap is 20.
        when (orientation) {
            Orientation.left -> {
                primaryX = 0F
                secondaryX = primaryX + secondarySize[0] +
                        (size.width * RELATIVE_OFFSET_BETWEEN_COLUMNS)
            }
            Orientation.right -> {
                secondaryX = 0F
                primaryX = secondaryX + secondarySize[2] +
                        (size.width * RELATIVE_OFFSET_BETWEEN_COLUMNS)
            }
        }

        // Prepare elements
        val frames = arrayOf(
            MultiRect.obtain().apply {
                left = primaryX
                top = 0F
                right = left + primarySize[0]
                bottom = top + primarySize[1]
            },
            MultiRect.obtain().apply {
                left = primaryX
                // The second stacked frame sits below the first with a vertical gap of 1/20 of the
                // block height, matching the gap taken from DUMMY_ROW_HEIGHT before fitting.
                top = primarySize[1] + (secondarySize[1] * RELATIVE_OFFSET_BETWEEN_ROWS)
                right = left + primarySize[2]
                bottom = top + primarySize[3]
            },
            MultiRect.obtain().apply {
                left = secondaryX
                top = 0F
                right = left + secondarySize[2]
                bottom = top + secondarySize[3]
            }
        )

        // Set the size to the whole needed size for all text blocks.
        size.height = secondarySize[1] + (secondarySize[1] * RELATIVE_OFFSET_BETWEEN_ROWS)

        // Create elements
        return ArrayList<TextDesignElement>(NUMBER_OF_ROWS).apply {
            // items and frames share their index order, so each word is placed in the frame
            // computed for its slot.
            for (i in 0 until NUMBER_OF_ROWS) {
                add(TextDesignElement(items[i], frames[i], attributes.font, fixOffset = true))
            }
        }
    }

    companion object {
        const val DUMMY_ROW_HEIGHT = TextDesignRow.RENDER_FONT_SIZE

        /**
         * Number of row in this block
         */
        const val NUMBER_OF_ROWS = 3

        /**
         * Describe the relative offset between the elements
         */
        @JvmField
        val RELATIVE_OFFSET_BETWEEN_COLUMNS = 1 / 50F
        @JvmField
        val RELATIVE_OFFSET_BETWEEN_ROWS = 1 / 20F
    }
}
