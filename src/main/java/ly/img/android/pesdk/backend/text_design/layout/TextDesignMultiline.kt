/*
 * Builds a text design whose text is upper-cased and whose rows are unmasked multiline rows, each
 * with a pseudo-randomly drawn alignment. It extends TextDesignMasked but turns masking off on
 * every row it creates, and it reports a non-square layout.
 */
package ly.img.android.pesdk.backend.text_design.layout

import android.graphics.Paint
import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.text_design.model.config.TextDesignAttributes
import ly.img.android.pesdk.backend.text_design.model.row.defaults.TextDesignRow
import ly.img.android.pesdk.backend.text_design.model.row.masked.TextDesignRowMultiline
import ly.img.android.pesdk.backend.text_design.type.Words
import java.util.Locale

/**
 * Multiline text design.
 */
open class TextDesignMultiline : TextDesignMasked {
    companion object {
        const val ID = "imgly_text_design_multiline"

        private val DEFAULT_FONT_IDENTIFIERS = listOf(
                "imgly_font_abril_fatface_regular"
        )

        private val VALID_ALIGNMENTS = arrayOf(
                Paint.Align.LEFT, Paint.Align.CENTER, Paint.Align.RIGHT
        )


        @JvmField
        val CREATOR: Parcelable.Creator<TextDesignMultiline> = object : Parcelable.Creator<TextDesignMultiline> {
            override fun createFromParcel(source: Parcel): TextDesignMultiline = TextDesignMultiline(source)
            override fun newArray(size: Int): Array<TextDesignMultiline?> = arrayOfNulls(size)
        }
    }


    constructor() : this(ID, DEFAULT_FONT_IDENTIFIERS)

    constructor(parcel: Parcel) : super(parcel)

    constructor(identifier: String, fonts: List<String>) : super(identifier, fonts)


    override fun modifiedText(inputText: String): String {
        // Locale.ROOT makes the upper-casing the same on every device locale, so an 'i' always
        // becomes a plain 'I' and never a locale-specific capital.
        return super.modifiedText(inputText).uppercase(Locale.ROOT)
    }

    override fun randomLayoutRow(
            words: Words,
            groupIndex: Int,
            relQuickAspect: Float,
            attributes: TextDesignAttributes
    ): TextDesignRow {
        // This writes the drawn alignment into the caller's attributes object, so the change is
        // seen by whoever passed it in, not only by this row.
        attributes.alignment = pseudoRandomAlignment.get()

        val textClip = MultiRect.obtainEmpty()

        val row = TextDesignRowMultiline(
                words,
                relQuickAspect,
                attributes,
                decorationImages = null,
                textClip,
                brushResId = -1,
                maskPadding = 0F,
                anchorBottom = true
        )

        // Both flags are cleared after construction, so the row draws plain text with no mask and
        // keeps the text color it was given.
        row.autoAdjustTextColor = false
        row.masked = false
        return row
    }

    override val squareLayout: Boolean get() = false
}
