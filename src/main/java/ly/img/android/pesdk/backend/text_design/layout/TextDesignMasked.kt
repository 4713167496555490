/*
 * Lays out text as one lowercased multiline row on a box background image, and by default makes
 * that row square. modifiedLines joins all input lines into a single Words entry, so
 * randomLayoutRow receives the whole text at once. Alignment (left, center or right) and the
 * masked flag come from pseudo-random sources registered in seedPool, so the same seed gives the
 * same choices. layoutRows then squares the first row when squareLayout holds. RowType gathers
 * background images with their insets, but this class only uses box.
 */
package ly.img.android.pesdk.backend.text_design.layout

import android.graphics.Paint
import android.graphics.Rect
import android.os.Parcel
import android.os.Parcelable

import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.random.PseudoArrayRandom
import ly.img.android.pesdk.backend.random.PseudoBoolRandom
import ly.img.android.pesdk.backend.random.alsoAddTo
import ly.img.android.pesdk.backend.text_design.R
import ly.img.android.pesdk.backend.text_design.model.config.TextDesignAttributes
import ly.img.android.pesdk.backend.text_design.model.row.defaults.TextDesignRow
import ly.img.android.pesdk.backend.text_design.model.row.masked.TextDesignRowMultiline
import ly.img.android.pesdk.backend.text_design.type.Words
import ly.img.android.pesdk.kotlin_extension.butMin

open class TextDesignMasked : TextDesign {

    /** Restrict the random alignment to these alignments */
    val pseudoRandomAlignment = PseudoArrayRandom { VALID_ALIGNMENTS }.alsoAddTo(seedPool)
    /**
     * Registered in seedPool like the alignment source, and read once for each row built in
     * randomLayoutRow.
     */
    private val pseudoRandomIsMasked = PseudoBoolRandom().alsoAddTo(seedPool)

    /**
     * Uses the ID constant and the single bold font listed in DEFAULT_FONT_IDENTIFIERS.
     */
    constructor() : this(ID, DEFAULT_FONT_IDENTIFIERS)

    /**
     * Called by CREATOR when the design is restored from a Parcel.
     */
    internal constructor(parcel: Parcel) : super(parcel)

    constructor(identifier: String, fonts: List<String>) : super(identifier, fonts)

    /**
     * Each read draws from pseudoRandomAlignment; a subclass can override this to fix the
     * alignment.
     */
    protected open val alignment
        get() = pseudoRandomAlignment.get()

    /**
     * Lowercases the text after the superclass has changed it, so no uppercase survives whatever
     * the superclass did.
     */
    override fun modifiedText(inputText: String): String {
        return super.modifiedText(inputText).lowercase()
    }

    /**
     * Collapses every line into one Words holding one string, e.g. [[hello, world], [foo]] becomes
     * "hello world\nfoo"; empty input gives a single empty string, so the result always holds
     * exactly one Words.
     */
    override fun modifiedLines(inputLines: ArrayList<Words>): ArrayList<Words> {
        return arrayListOf(
            Words(1) {
                inputLines.joinToString("\n") { wordList ->
                    wordList.joinToString(" ")
                }
            }
        )
    }

    /**
     * Only the first row is squared; an empty list is returned unchanged because firstOrNull
     * yields null.
     */
    override fun layoutRows(lines: ArrayList<Words>, resolutionScale: Float): MutableList<TextDesignRow> {
        return super.layoutRows(lines, resolutionScale).apply {
            firstOrNull()?.run {
                if (squareLayout) {
                    size.height = size.width
                }
            }
        }
    }

    /**
     * lineRatioRemaining is not read here, and every call produces the same box row type.
     */
    override fun randomLayoutRow(
        words: Words, lineRatioRemaining: Int, resolutionScale: Float,
        attributes: TextDesignAttributes
    ): TextDesignRow {

        val rowType = RowType.box

        // Writes the alignment into the attributes object that was passed in, so the caller sees
        // the change, and the row below is built with it.
        attributes.alignment = alignment

        // Uses a fixed tint of -1, no rotation and a line height of 0.7 relative to the text.
        return TextDesignRowMultiline(
            words = words,
            resolutionScale = resolutionScale,
            textDesignParams = attributes,
            image = rowType.image,
            relativeInsets = rowType.insets(resolutionScale),
            capInsets = rowType.capInsets,
            tintColor = -1,
            rotation = 0f,
            relativeLineHeight = 0.7f
        ).apply {
            // When squareLayout is true, the height is set to the width, e.g. 240 by 240.
            // Otherwise the height goes through butMin with width times minimumHeightRatio, and
            // for box that ratio is 0.
            size.height = when {
                squareLayout -> size.width
                else -> size.height.butMin(size.width * rowType.minimumHeightRatio)
            }
            // Set after sizing, so the masked choice has no effect on the size computed above.
            masked = pseudoRandomIsMasked.get()
        }
    }

    /**
     * Always true here, so both layoutRows and randomLayoutRow square the row; a subclass
     * returning false keeps the measured height.
     */
    protected open val squareLayout: Boolean get() = true

    companion object {
        @JvmField
        val ID = "imgly_text_design_masked"
        private val DEFAULT_FONT_IDENTIFIERS = listOf("imgly_font_lexend_bold")

        /**
         * The only values pseudoRandomAlignment can return.
         */
        private val VALID_ALIGNMENTS = arrayOf(
            Paint.Align.LEFT, Paint.Align.CENTER, Paint.Align.RIGHT
        )

        /**
         * The Parcelable creator; createFromParcel goes through the internal Parcel constructor.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<TextDesignMasked?> =
            object : Parcelable.Creator<TextDesignMasked?> {
                override fun createFromParcel(source: Parcel): TextDesignMasked {
                    return TextDesignMasked(source)
                }

                override fun newArray(size: Int): Array<TextDesignMasked?> {
                    return arrayOfNulls(size)
                }
            }
    }

    /**
     * Describes a background image for a row: insets relative to size, optional capInsets in whole
     * numbers, and a lower bound on height as a fraction of width.
     */
    data class RowType(
        internal val image: ImageSource,
        internal val minimumHeightRatio: Float = 0f,
        internal val sizeToFitContent: Boolean = true,
        internal val capInsets: Rect = Rect(),
        private val relativeInsets: MultiRect,
    ) {
        /**
         * Obtains a MultiRect from relativeInsets and scales it by resolutionScale, so rows at
         * different resolutions get proportional insets.
         */
        internal fun insets(resolutionScale: Float) = MultiRect.obtain(relativeInsets).scaleSize(resolutionScale)

        companion object {
            // Equal insets of 0.1 on all four sides; this is the only type randomLayoutRow uses.
            internal var box = RowType(
                image = ImageSource.create(R.drawable.imgly_text_design_asset_black_background),
                relativeInsets = MultiRect.obtain().apply {
                    top = 0.1f
                    left = 0.1f
                    right = 0.1f
                    bottom = 0.1f
                }
            )
            // The four badge types share the same insets, with more room at top (0.3) than bottom
            // (0.2).
            internal var badge1 = RowType(
                image = ImageSource.create(R.drawable.imgly_text_design_asset_badge1),
                relativeInsets = MultiRect.obtain().apply {
                    top = 0.3f
                    left = 0.18f
                    right = 0.18f
                    bottom = 0.2f
                }
            )
            internal var badge2 = RowType(
                image = ImageSource.create(R.drawable.imgly_text_design_asset_badge2),
                relativeInsets = MultiRect.obtain().apply {
                    top = 0.3f
                    left = 0.18f
                    right = 0.18f
                    bottom = 0.2f
                }
            )
            internal var badge3 = RowType(
                image = ImageSource.create(R.drawable.imgly_text_design_asset_badge3),
                relativeInsets = MultiRect.obtain().apply {
                    top = 0.3f
                    left = 0.18f
                    right = 0.18f
                    bottom = 0.2f
                }
            )
            internal var badge4 = RowType(
                image = ImageSource.create(R.drawable.imgly_text_design_asset_badge4),
                relativeInsets = MultiRect.obtain().apply {
                    top = 0.3f
                    left = 0.18f
                    right = 0.18f
                    bottom = 0.2f
                }
            )
            // The first of two types with non-empty capInsets; every other type keeps the default
            // empty Rect.
            internal var speechBubble1 = RowType(
                image = ImageSource.create(R.drawable.imgly_text_design_asset_speech_bubble_small2),
                capInsets = Rect().apply {
                    top = 57
                    left = 171
                    right = 51
                    bottom = 123
                },
                relativeInsets = MultiRect.obtain().apply {
                    top = 0.04f
                    left = 0.07f
                    right = 0.07f
                    bottom = 0.12f
                }
            )
            internal var speechBubble2 = RowType(
                image = ImageSource.create(R.drawable.imgly_text_design_asset_speech_bubble3),
                capInsets = Rect().apply {
                    top = 6
                    left = 105
                    right = 15
                    bottom = 87
                },
                relativeInsets = MultiRect.obtain().apply {
                    top = 0.04f
                    left = 0.07f
                    right = 0.07f
                    bottom = 0.12f
                }
            )
            // A minimumHeightRatio of 0.7 means a row 200 wide is checked against a height of 140
            // when squareLayout is false.
            internal var speechBubble3 = RowType(
                image = ImageSource.create(R.drawable.imgly_text_design_asset_speech_bubble_small),
                minimumHeightRatio = 0.7f,
                relativeInsets = MultiRect.obtain().apply {
                    top = 0.168f
                    left = 0.164f
                    right = 0.164f
                    bottom = 0.227f
                }
            )
            internal var speechBubble4 = RowType(
                image = ImageSource.create(R.drawable.imgly_text_design_asset_speech_bubble4),
                minimumHeightRatio = 0.7f,
                relativeInsets = MultiRect.obtain().apply {
                    top = 0.12480023f
                    left = 0.2f
                    right = 0.2f
                    bottom = 0.29120052f
                }
            )
            // Has the largest insets here, with 0.45 at the bottom, leaving the text a small
            // central area.
            internal var speechBubble5 = RowType(
                image = ImageSource.create(R.drawable.imgly_text_design_asset_speech_bubble5),
                relativeInsets = MultiRect.obtain().apply {
                    top = 0.28f
                    left = 0.27f
                    right = 0.27f
                    bottom = 0.45f
                }
            )
            // The three watercolor types share a minimumHeightRatio of 0.7 but differ in their top
            // and bottom insets.
            internal var watercolor1 = RowType(
                image = ImageSource.create(R.drawable.imgly_text_design_asset_watercolor_01),
                minimumHeightRatio = 0.7f,
                relativeInsets = MultiRect.obtain().apply {
                    top = 0.2f
                    left = 0.25f
                    right = 0.25f
                    bottom = 0.2f
                }
            )
            internal var watercolor2 = RowType(
                image = ImageSource.create(R.drawable.imgly_text_design_asset_watercolor_02),
                minimumHeightRatio = 0.7f,
                relativeInsets = MultiRect.obtain().apply {
                    top = 0.08f
                    left = 0.25f
                    right = 0.25f
                    bottom = 0.3f
                }
            )
            internal var watercolor3 = RowType(
                image = ImageSource.create(R.drawable.imgly_text_design_asset_watercolor_03),
                minimumHeightRatio = 0.7f,
                relativeInsets = MultiRect.obtain().apply {
                    top = 0.1f
                    left = 0.2f
                    right = 0.2f
                    bottom = 0.15f
                }
            )
        }
    }
}
