package ly.img.android.pesdk.backend.text_design.layout

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.model.config.FontAsset
import ly.img.android.pesdk.backend.text_design.model.TextDesignLayoutData
import ly.img.android.pesdk.backend.text_design.model.config.TextDesignAttributes
import ly.img.android.pesdk.backend.text_design.model.row.defaults.TextDesignRow
import ly.img.android.pesdk.backend.text_design.model.row.defaults.TextDesignRowSingle
import ly.img.android.pesdk.backend.text_design.type.Words

/**
 * A layout that uses a single font for all rows.
 *
 */
open class TextDesignBlocksCondensed : TextDesignBlocks {

    /** The font Asset that should be exclusively used for rendering this layout. */
    var exclusiveFont: FontAsset = FontAsset.SYSTEM_FONT

    /** Use the given identifier and fonts of the layout. */
    constructor(identifier: String, fonts: List<String>) : super(identifier, fonts)

    /**
     * Generate LayoutData for the given input text.
     *
     * Randomly readjust which font to exclusively use for this layout.
     *
     * @param text      The text to generate the [TextDesignLayoutData] of.
     * @param maxWidth  The maximum width in pixels the layout can use.
     */
    override fun generateLayoutData(text: String, maxWidth: Float): TextDesignLayoutData {
        // The font is drawn before the base call so every row built during this pass, through
        // fontForRow, sees the same font; drawing it afterwards would leave the rows on the
        // previous call's font.
        exclusiveFont = pseudoFontRandom.get()
        return super.generateLayoutData(text, maxWidth)
    }

    /**
     * Function to force the exclusive font for all rows.
     *
     * @param randomIndex   The number of usage of this random source.
     * @param words         The text source of the new row.
     * @return The exclusive font.
     */
    override fun fontForRow(randomIndex: Int, words: Words): FontAsset {
        // Ignores randomIndex and the words, so every row shares one font no matter how many rows
        // the base layout asks for.
        return exclusiveFont
    }

    /**
     * Rendering function that creates a single row for each requested type.
     *
     * @param words             Is the text for the row theoretically.
     *                          Can be less text if the masked type is collage.
     * @param type              The type of the requested row.
     * @param relativeMaxWidth  The width how much space the row has up to its pattern.
     * @param attributes        The [TextDesignAttributes].
     * @return The created row.
     * @see TextMaskType
     */
    override fun layoutRow(words: Words, type: TextMaskType,
                           relativeMaxWidth: Float, attributes: TextDesignAttributes): TextDesignRow {

        // The mask type is ignored, so masked and collage requests all come back as a plain single
        // row.
        return TextDesignRowSingle(words, relativeMaxWidth, attributes)
    }

    /**
     * ID and DEFAULT_FONT_IDENTIFIERS are what the no-argument constructor passes up.
     */
    companion object {

        /**
         * The identifier of this layout.
         */
        const val ID = "imgly_text_design_blocks_condensed"

        /**
         * The used font identifiers of this Layout.
         */
        private val DEFAULT_FONT_IDENTIFIERS = listOf(
                "imgly_font_ostrich_sans_heavy",
                "imgly_font_ostrich_sans_bold",
                "imgly_font_ostrich_sans_black")

        /**
         * Needed to be recreatable by a parcel.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<TextDesignBlocksCondensed> =
                object : Parcelable.Creator<TextDesignBlocksCondensed> {
                    // Delegates to the parcel constructor, which restores only what the base class
                    // wrote; exclusiveFont is not restored and is drawn again on the next
                    // generateLayoutData call.
                    override fun createFromParcel(source: Parcel) =
                            TextDesignBlocksCondensed(source)

                    // Required by the Parcelable contract; the array starts filled with nulls.
                    override fun newArray(size: Int) = arrayOfNulls<TextDesignBlocksCondensed?>(size)
                }
    }

    /**
     * Create layout with the default properties.
     */
    constructor() : this(ID, DEFAULT_FONT_IDENTIFIERS)

    /** Create instance from a parcel.  */
    constructor(parcel: Parcel) : super(parcel)
}
