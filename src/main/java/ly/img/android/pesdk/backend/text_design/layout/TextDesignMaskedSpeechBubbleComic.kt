/*
 * Builds a comic speech-bubble variant that offers only the permanent marker font and chooses the
 * set of bubble types from the row's character count. Rows with fewer than 15 characters can also
 * use the fifth bubble type, while longer rows are limited to the second and fourth types.
 * Everything else comes from the parent's randomLayoutRow.
 */
package ly.img.android.pesdk.backend.text_design.layout

import android.os.Parcel
import android.os.Parcelable
import kotlin.jvm.JvmField
import ly.img.android.pesdk.backend.text_design.type.Words

/**
 * This layout is based on TextDesignMaskedSpeechBubble.
 *
 * The text flow or text view renders the rows over and inside of dialogue bubbles.
 */
open class TextDesignMaskedSpeechBubbleComic : TextDesignMaskedSpeechBubble {
    companion object {
        const val ID = "imgly_text_design_masked_speech_bubble_comic"

        private val DEFAULT_FONT_IDENTIFIERS = listOf(
                "imgly_font_permanent_marker",
        )

        @JvmField
        val CREATOR = object : Parcelable.Creator<TextDesignMaskedSpeechBubbleComic> {
            override fun createFromParcel(parcel: Parcel) = TextDesignMaskedSpeechBubbleComic(parcel)
            override fun newArray(size: Int) = arrayOfNulls<TextDesignMaskedSpeechBubbleComic>(size)
        }

        private val possibleRowTypesForMin15Chars = listOf(
                RowType.speechBubble2,
                RowType.speechBubble4,
        )

        /**
         * This list has the same types as the longer-row list plus speechBubble5, which only short
         * rows may use.
         */
        private val possibleRowTypesForMax14Chars = listOf(
                RowType.speechBubble2,
                RowType.speechBubble4,
                RowType.speechBubble5,
        )
    }
    constructor(parcel: Parcel) : super(parcel)
    constructor() : this(ID, DEFAULT_FONT_IDENTIFIERS)
    constructor(
        identifier: String,
        fonts: List<String>,
    ) : super(identifier = identifier, fonts = fonts)

    override fun rowTypes(words: Words) =
            when {
                // Example: a row counted at 14 characters picks from three types including
                // speechBubble5, while a row counted at 15 picks from only two.
                words.countNumberOfCharacters() < 15 -> possibleRowTypesForMax14Chars
                else -> possibleRowTypesForMin15Chars
            }
}
