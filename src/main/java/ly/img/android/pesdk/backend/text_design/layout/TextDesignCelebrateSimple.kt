package ly.img.android.pesdk.backend.text_design.layout

import android.os.Parcel
import android.os.Parcelable
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.config.FontAsset
import ly.img.android.pesdk.backend.random.PseudoBoolRandom
import ly.img.android.pesdk.backend.random.PseudoListRandom
import ly.img.android.pesdk.backend.random.alsoAddTo
import ly.img.android.pesdk.backend.text_design.model.config.TextDesignAttributes
import ly.img.android.pesdk.backend.text_design.model.row.defaults.TextDesignRow
import ly.img.android.pesdk.backend.text_design.model.row.image.TextDesignRowSingleImage
import ly.img.android.pesdk.backend.text_design.type.Words
import ly.img.android.pesdk.kotlin_extension.requireAssetById

/**
 * Celebrate layout that puts an image row above the text and may mask short rows.
 */
open class TextDesignCelebrateSimple : TextDesignCelebrate {

    companion object {

        /**
         * The identifier of this layout.
         */
        const val ID = "imgly_text_design_celebrate_simple"

        /**
         * Both entries are ids that the parent's createSingleRow or randomLayoutRow below treat
         * specially.
         */
        private val DEFAULT_FONT_IDENTIFIERS = listOf(
                "imgly_font_allison_regular",
                "imgly_font_rasa_regular")

        /**
         * Needed to be recreatable by a parcel.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<TextDesignCelebrateSimple> =
                object : Parcelable.Creator<TextDesignCelebrateSimple> {
                    override fun createFromParcel(source: Parcel) = TextDesignCelebrateSimple(source)

                    override fun newArray(size: Int) = arrayOfNulls<TextDesignCelebrateSimple?>(size)
                }
    }

    /**
     * Repeats the parent's zero insets.
     */
    init {
        relativeInsets.set(0f, 0f, 0f, 0f)
    }

    /**
     * Read lazily by pseudoTypeRandom's lambda, so changing this list changes the images drawn
     * later.
     */
    var celebrateTypes: List<ImageSource> = listOf(
            TextDesignRowSingleImage.celebrate1,
            TextDesignRowSingleImage.celebrate2,
            TextDesignRowSingleImage.celebrate3)

    /** Picks which image the leading [TextDesignRowSingleImage] shows. */
    private val pseudoTypeRandom: PseudoListRandom<ImageSource> =
            PseudoListRandom<ImageSource> { celebrateTypes }.alsoAddTo(seedPool)
    /**
     * Registered in seedPool so that the mask decision is reseeded together with the other random
     * sources.
     */
    private val pseudoUseMaskedRandom: PseudoBoolRandom = PseudoBoolRandom(2, 1).alsoAddTo(seedPool)

    /** Use the given identifier and fonts of the layout. */
    constructor(identifier: String, fonts: List<String>)
            : super(identifier, fonts, DEFAULT_BANDEROLES)

    /**
     * Layout implementation that adds a random celebrate image row
     * above the rows of the text.
     *
     * @param lines         Array of Words for each row.
     * @param maxWidth      The maximum usable width.
     * @return list of layout.
     */
    override fun layoutRows(lines: ArrayList<Words>, maxWidth: Float): MutableList<TextDesignRow> {
        // Set after the parent's generateLayoutData has reset it to false, so it reads true for
        // this pass.
        containsImage = true
        // The image row is half the width tall, for example 500 for maxWidth 1000, and it is laid
        // out here because it skips layoutRow.
        val firstImage = TextDesignRowSingleImage(maxWidth, 5f / 10f * maxWidth,
                pseudoTypeRandom.get(), true).also { it.layout() }

        return super.layoutRows(lines, maxWidth).also {
            // Inserted at index 0 so the image sits above the first text row.
            it.add(0, firstImage)
        }
    }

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
    override fun randomLayoutRow(words: Words, index: Int, relativeMaxWidth: Float, attributes: TextDesignAttributes): TextDesignRow {
        val count = words.countNumberOfCharacters()

        // Rows with fewer than four characters switch to the Rasa font, which then bypasses the
        // lower-casing in createSingleRow.
        if (count < 4) {
            attributes.font = assetConfig.requireAssetById(FontAsset::class, "imgly_font_rasa_regular")
        }
        // Drawn before the condition is checked, so the random sequence moves forward on every row
        // even when masking is not used.
        val applyMasked = pseudoUseMaskedRandom.get()
        // A row is masked only if it is shorter than 13 characters, no masked text exists yet, and
        // the random draw allows it.
        return if (count < 13 && !hasMaskedText && applyMasked) {
            layoutRow(words, TextMaskType.masked, relativeMaxWidth, attributes)
        } else {
            super.randomLayoutRow(words, index, relativeMaxWidth, attributes)
        }
    }

    constructor() : this(ID, DEFAULT_FONT_IDENTIFIERS)

    /** Create instance from a parcel.  */
    constructor(parcel: Parcel) : super(parcel)

}
