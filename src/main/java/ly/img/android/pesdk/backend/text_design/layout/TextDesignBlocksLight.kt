package ly.img.android.pesdk.backend.text_design.layout

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.text_design.model.config.TextDesignAttributes
import ly.img.android.pesdk.backend.text_design.model.row.defaults.TextDesignRow
import ly.img.android.pesdk.backend.text_design.model.row.defaults.TextDesignRowSingle
import ly.img.android.pesdk.backend.text_design.model.row.shearing.TextDesignRowForm
import ly.img.android.pesdk.backend.text_design.type.Words

/**
 * A layout have multiple differently designed rows.
 *
 */
open class TextDesignBlocksLight : TextDesignBlocks {

    /** Use the given identifier and fonts of the layout. */
    constructor(identifier: String, fonts: List<String>) : super(identifier, fonts)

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

        // The mask type is ignored, so every text row is a plain single row whatever type is asked
        // for.
        return TextDesignRowSingle(words, relativeMaxWidth, attributes)
    }

    /**
     * Add a form row before the first and after the last row.
     *
     * @param lines         Array of Words for each row.
     * @param maxWidth      The maximum usable width.
     * @return list of layout.
     */
    override fun layoutRows(lines: ArrayList<Words>, maxWidth: Float) : MutableList<TextDesignRow> = super.layoutRows(lines, maxWidth).also {
        // Inserted at index 0 so it sits above every text row. Its height is 0.4 of the bottom
        // form's height: for maxWidth 1000 the top form is 32 tall and the bottom form is 80 tall.
        it.add(0, TextDesignRowForm(maxWidth, 0.4f * 0.08f * maxWidth,
                formType = TextDesignRowForm.FormType.longLine).also { it.layout() })

        // Appended after the base rows so it is always last. Both forms are laid out here because
        // they do not pass through layoutRow.
        it.add(TextDesignRowForm(maxWidth, 0.08f * maxWidth,
                formType = TextDesignRowForm.FormType.longAndShortLine).also { it.layout() })
    }

    /**
     * ID and DEFAULT_FONT_IDENTIFIERS are what the no-argument constructor passes up.
     */
    companion object {

        /**
         * The identifier of this layout.
         */
        const val ID = "imgly_text_design_blocks_light"

        /**
         * The used font identifiers of this Layout.
         */
        private val DEFAULT_FONT_IDENTIFIERS = listOf("imgly_font_sue_ellen_francisco")

        /**
         * Needed to be recreatable by a parcel.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<TextDesignBlocksLight> =
                object : Parcelable.Creator<TextDesignBlocksLight> {
                    override fun createFromParcel(source: Parcel) =
                            TextDesignBlocksLight(source)

                    override fun newArray(size: Int) = arrayOfNulls<TextDesignBlocksLight?>(size)
                }
    }

    /**
     * Create layout with the default properties.
     */
    constructor() : this(ID, DEFAULT_FONT_IDENTIFIERS)

    /** Create instance from a parcel.  */
    constructor(parcel: Parcel) : super(parcel)
}
