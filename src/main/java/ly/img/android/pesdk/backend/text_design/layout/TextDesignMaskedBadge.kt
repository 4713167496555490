/*
 * Builds a masked badge design in which each row becomes a centred multiline row drawn inside one
 * of four badge shapes. Both the shape and the masked flag are drawn again for every row from
 * pseudo-random sources registered in seedPool. After the row is built, its height is forced to
 * match its width, so every badge is square.
 */
package ly.img.android.pesdk.backend.text_design.layout

import android.graphics.Paint
import android.os.Parcel
import android.os.Parcelable
import kotlin.jvm.JvmField
import ly.img.android.pesdk.backend.random.PseudoBoolRandom
import ly.img.android.pesdk.backend.random.PseudoListRandom
import ly.img.android.pesdk.backend.random.alsoAddTo
import ly.img.android.pesdk.backend.text_design.model.config.TextDesignAttributes
import ly.img.android.pesdk.backend.text_design.model.row.defaults.TextDesignRow
import ly.img.android.pesdk.backend.text_design.model.row.masked.TextDesignRowMultiline
import ly.img.android.pesdk.backend.text_design.type.Words

/**
 * This layout is based on TextDesignMasked.
 *
 * The text flow or text view renders the text rows inside of a collection of masking decals like a blot over and behind the text row to create big blob-like shapes.
 */
open class TextDesignMaskedBadge : TextDesignMasked {
    companion object {
        const val ID = "imgly_text_design_masked_badge"

        private val DEFAULT_FONT_IDENTIFIERS = listOf(
                "imgly_font_outfit_bold",
        )

        @JvmField
        val CREATOR = object : Parcelable.Creator<TextDesignMaskedBadge> {
            override fun createFromParcel(parcel: Parcel) = TextDesignMaskedBadge(parcel)
            override fun newArray(size: Int) = arrayOfNulls<TextDesignMaskedBadge>(size)
        }

        private val possibleRowTypes = listOf(
                RowType.badge1,
                RowType.badge2,
                RowType.badge3,
                RowType.badge4,
        )
    }

    /**
     * Draws from the four badge row types, and the draw is repeated for each row.
     */
    val pseudoRandomRowTypes =
            PseudoListRandom<RowType> { possibleRowTypes }
                    .alsoAddTo(seedPool)
    val pseudoRandomIsMasked = PseudoBoolRandom() alsoAddTo seedPool

    constructor(parcel: Parcel) : super(parcel)
    constructor() : this(ID, DEFAULT_FONT_IDENTIFIERS)
    constructor(
        identifier: String,
        fonts: List<String>,
    ) : super(identifier = identifier, fonts = fonts)

    override fun randomLayoutRow(
        words: Words, rowIndex: Int, renderScale: Float, attributes: TextDesignAttributes,
    ): TextDesignRow {
        val rowType = pseudoRandomRowTypes.get()
        // Changes the attributes object passed in, so the caller's attributes are centred as well.
        attributes.alignment = Paint.Align.CENTER
        // The image, insets and cap insets all come from the chosen row type, and the insets are
        // scaled by renderScale.
        return TextDesignRowMultiline(
                words,
                renderScale,
                attributes,
                rowType.image,
                rowType.insets(renderScale),
                rowType.capInsets,
                lineLimit = -1,
                maxWidthAsFactor = 0.9f
        ).also {
            // Overrides the measured height, so a row 300 wide becomes 300 high whatever the
            // height of its text.
            it.size.height = it.size.width
            // Drawn independently for each row, so masked and unmasked badges can appear together
            // in one layout.
            it.masked = pseudoRandomIsMasked.get()
        }
    }
}
