package ly.img.android.pesdk.backend.text_design.layout

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.model.config.FontAsset
import ly.img.android.pesdk.backend.text_design.model.TextDesignBanderole
import ly.img.android.pesdk.backend.text_design.model.TextDesignLayoutData
import ly.img.android.pesdk.backend.text_design.model.config.TextDesignAttributes
import ly.img.android.pesdk.backend.text_design.model.row.defaults.TextDesignRow
import ly.img.android.pesdk.backend.text_design.model.row.defaults.TextDesignRowSingle
import ly.img.android.pesdk.backend.text_design.type.Words
import ly.img.android.pesdk.kotlin_extension.butMin

/**
 * Layout whose rows take the fonts in turn, with zero insets and tight line spacing.
 */
open class TextDesignCelebrate : TextDesignBlocks {

    /**
     * DEFAULT_BANDEROLES is protected so subclasses such as the simple variant can pass it up.
     */
    companion object {

        /**
         * The identifier of this layout.
         */
        const val ID = "imgly_text_design_celebrate"

        /**
         * These are also the font ids that createSingleRow checks; the first entry makes its rows
         * lower case.
         */
        private val DEFAULT_FONT_IDENTIFIERS = listOf(
                "imgly_font_handycheera_regular",
                "imgly_font_rasa_regular")

        /**
         * The default used banderoles of this layout
         */
        @JvmStatic
        protected val DEFAULT_BANDEROLES = listOf(TextDesignBanderole.celebrate1, TextDesignBanderole.celebrate2)

        /**
         * Needed to be recreatable by a parcel.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<TextDesignCelebrate> =
                object : Parcelable.Creator<TextDesignCelebrate> {
                    // Rebuilds from the parcel through the base constructor; containsImage is not
                    // read back from the parcel.
                    override fun createFromParcel(source: Parcel) = TextDesignCelebrate(source)

                    // Required by the Parcelable contract; the array starts filled with nulls.
                    override fun newArray(size: Int) = arrayOfNulls<TextDesignCelebrate?>(size)
                }
    }

    /**
     * Reset to false at the start of every generateLayoutData call, so it only reflects the
     * current pass.
     */
    var containsImage = false

    /**
     * Runs before any constructor body, so every instance starts with zero insets, including ones
     * restored from a parcel.
     */
    init {
        relativeInsets.set(0f, 0f, 0f, 0f)
    }

    /** Use the given identifier and fonts of the layout. */
    constructor(identifier: String, fonts: List<String>, banderoles: List<TextDesignBanderole>)
            : super(identifier, fonts, banderoles)

    /**
     * Create layout with the default properties.
     */
    constructor() : this(ID, DEFAULT_FONT_IDENTIFIERS, DEFAULT_BANDEROLES)

    /** Create instance from a parcel.  */
    constructor(parcel: Parcel) : super(parcel)

    /**
     * Generate LayoutData for the given input text.
     *
     * Resets the image flag and the line spacing before generating.
     *
     * @param text      The text to generate the [TextDesignLayoutData] of.
     * @param maxWidth  The maximum width in pixels the layout can use.
     */
    override fun generateLayoutData(text: String, maxWidth: Float): TextDesignLayoutData {
        // Both resets must come before the base call so the values left by an earlier pass do not
        // leak into this one.
        containsImage = false
        // Equal to about 0.0333 of the relative line height.
        relativeLineSpacing = 0.1f / 3f
        return super.generateLayoutData(text, maxWidth)
    }

    /**
     * Return the font that is used to render the row.
     *
     * @param randomIndex   The number of usage of this random source.
     * @param words         The words this row is going to render.
     *                      Can be less text if the masked type is collage.
     * @return The font of the row, taken from the fonts in turn.
     */
    override fun fontForRow(randomIndex: Int, words: Words): FontAsset {
        // With two fonts, indices 0,1,2,3 give font 0,1,0,1. An empty font list makes the modulo
        // throw.
        return fonts[randomIndex % fonts.size]
    }

    /**
     * Minimal count lines of a layout to be valid.
     * The layout must have so many lines to be valid if there are no masked words.
     *
     * It will created by the given text this may be less than [maximumNumberOfLines].
     *
     * @param words The words that will be used to create the layout.
     * @return the minimal number or lines the layout should be contain.
     */
    override fun minimumNumberOfLines(words: Words): Int =
            butMin((super.minimumNumberOfLines(words) * .7f).toInt(), 1)

    /**
     * Maximal count of lines of a layout to be valid.
     * The layout must can have at most these number of lines.
     *
     * It will created by the given text this may be more than [minimumNumberOfLines].
     *
     * @param words The words that will be used to create the layout.
     * @return the maximum number or lines the layout can be contain.
     */
    override fun maximumNumberOfLines(words: Words): Int =
            butMin(words.countNumberOfCharacters() / 5, 1)

    /**
     * Factory for a new row on demand of the layout creation.
     * There is no text source the row must get with a random text.
     *
     * @param words             Theoretic text for the row.
     *                          Can be less text if the masked type is collage.
     *                          Can be empty if the rendering has no space for more lines.
     * @param index             Index of the row. First row has index 0.
     * @param relativeMaxWidth  The width how much space the row has up to its pattern.
     * @param attributes        The [TextDesignAttributes].
     * @return The created row.
     * @see TextMaskType
     */
    override fun randomLayoutRow(words: Words, index: Int, relativeMaxWidth: Float, attributes: TextDesignAttributes): TextDesignRow =
            createSingleRow(words, relativeMaxWidth, attributes)

    /**
     * Creates a [TextDesignRowSingle].
     *
     * @param singleRowSource   Is the text for the row theoretically.
     *                          Can be less text if the masked type is collage.
     * @param relativeMaxWidth  The width how much space the row has up to its pattern.
     * @param attributes        The [TextDesignAttributes].
     * @return The created row.
     */
    private fun createSingleRow(singleRowSource: Words, relativeMaxWidth: Float, attributes: TextDesignAttributes): TextDesignRow {
        // Both fonts in this branch get a lower-case copy of the words; every other font keeps the
        // source unchanged.
        val source = when (attributes.font.id) {
            "imgly_font_handycheera_regular",
            "imgly_font_allison_regular" -> singleRowSource.copyInLowerCase()
            else -> singleRowSource
        }

        // The text design always comes out as a single row; the index of the row has no effect
        // here.
        return TextDesignRowSingle(source, relativeMaxWidth, attributes)
    }

}
