/*
 * Builds a speech-bubble design in which each row becomes a multiline row drawn inside a bubble
 * image. The bubble is picked with pickNext from the list that rowTypes returns for the row's
 * words. Alignment and masking come from the open hooks alignment and isMasked. Subclasses can
 * override these three hooks to change the bubble choice, the alignment or the masking without
 * rewriting randomLayoutRow. The design also overrides squareLayout to return false.
 */
package ly.img.android.pesdk.backend.text_design.layout

import android.graphics.Paint
import android.os.Parcel
import android.os.Parcelable
import kotlin.jvm.JvmField
import ly.img.android.pesdk.backend.random.PseudoBoolRandom
import ly.img.android.pesdk.backend.random.PseudoRandom
import ly.img.android.pesdk.backend.random.alsoAddTo
import ly.img.android.pesdk.backend.text_design.model.config.TextDesignAttributes
import ly.img.android.pesdk.backend.text_design.model.row.defaults.TextDesignRow
import ly.img.android.pesdk.backend.text_design.model.row.masked.TextDesignRowMultiline
import ly.img.android.pesdk.backend.text_design.type.Words

/**
 * This layout is based on TextDesignMasked.
 *
 * The text flow or text view renders the rows over and inside of dialogue bubble signs.
 */
open class TextDesignMaskedSpeechBubble : TextDesignMasked {
    companion object {
        const val ID = "imgly_text_design_masked_speech_bubble"
        private val DEFAULT_FONT_IDENTIFIERS = listOf(
                "imgly_font_roboto_black",
                "imgly_font_roboto_light",
                "imgly_font_roboto_black_italic",
                "imgly_font_roboto_light_italic",
        )

        @JvmField
        val CREATOR = object : Parcelable.Creator<TextDesignMaskedSpeechBubble> {
            override fun createFromParcel(parcel: Parcel) = TextDesignMaskedSpeechBubble(parcel)
            override fun newArray(size: Int) = arrayOfNulls<TextDesignMaskedSpeechBubble>(size)
        }

        private val possibleRowTypes = listOf(
                RowType.speechBubble1,
                RowType.speechBubble3,
        )
    }

    private val pseudoRandomIsMasked = PseudoBoolRandom() alsoAddTo seedPool
    /**
     * A plain PseudoRandom is used so that pickNext can choose from a list that may change for
     * each row.
     */
    private val pseudoRandomRowType =
            PseudoRandom()
                    .alsoAddTo(seedPool)
    /**
     * Overridden to return false, unlike the fixed choice a layout might expect from the parent.
     */
    override val squareLayout: Boolean
        get() = false

    constructor(parcel: Parcel) : super(parcel)
    constructor() : this(ID, DEFAULT_FONT_IDENTIFIERS)
    constructor(
        identifier: String,
        fonts: List<String>,
    ) : super(identifier = identifier, fonts = fonts)

    override fun randomLayoutRow(words: Words, rowIndex: Int, renderScale: Float, attributes: TextDesignAttributes): TextDesignRow {
        // rowTypes is asked again for each row, so a subclass can offer different bubbles
        // depending on that row's words.
        val rowType = pseudoRandomRowType.pickNext(rowTypes(words))
        // Both assignments change the caller's attributes object, and the line spacing is fixed at
        // 0.9 for every row.
        attributes.alignment = alignment()
        attributes.lineSpacing = 0.9f
        // minimumHeight scales the row type's ratio by renderScale, so a ratio of 0.5 at
        // renderScale 2 gives 1.0, and whether the row is sized to its content is decided by the
        // row type.
        return TextDesignRowMultiline(
                words,
                renderScale,
                attributes,
                rowType.image,
                rowType.insets(renderScale),
                rowType.capInsets,
                minimumHeight = rowType.minimumHeightRatio * renderScale,
                lineLimit = -1,
                sizeToFitContent = rowType.sizeToFitContent,
                maxWidthAsFactor = 1f,
                setBottomPaddingToFit = true,
        ).also { it.masked = isMasked() }
    }

    /**
     * Controls if the text should be rendered with masked font color.
     */
    open fun isMasked(): Boolean {
        // Each call draws a new value, so masking is decided again for every row.
        return pseudoRandomIsMasked.get()
    }

    /**
     * The default ignores the words and always offers the same two bubble types.
     */
    open fun rowTypes(words: Words): List<RowType> = possibleRowTypes

    /**
     * Controls the alignment of all rows of this layout.
     */
    open fun alignment(): Paint.Align {
        return Paint.Align.LEFT
    }
}
