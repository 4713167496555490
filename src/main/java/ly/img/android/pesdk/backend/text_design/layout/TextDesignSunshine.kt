/*
 * Lays out text in uppercase, picks each row's font by its character count, and gives at most one
 * text row per layout a pair of decorative start and end images. When decorations are visible, it
 * also adds one random decorative image row above all text rows and one below. Two fields carry
 * state between the overridden steps. generateLayoutData resets decorativeRowCreated before the
 * layout starts, and randomLayoutRow sets it. modifiedLines records lineCount, so it must run
 * before randomLayoutRow within a pass for the first and last line checks to use the current
 * count.
 */
package ly.img.android.pesdk.backend.text_design.layout

import android.os.Parcel
import android.os.Parcelable

import java.util.Locale

import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.config.FontAsset
import ly.img.android.pesdk.backend.random.PseudoBoolRandom
import ly.img.android.pesdk.backend.random.PseudoListRandom
import ly.img.android.pesdk.backend.random.PseudoRangeRandom
import ly.img.android.pesdk.backend.random.alsoAddTo
import ly.img.android.pesdk.backend.text_design.R
import ly.img.android.pesdk.backend.text_design.model.TextDesignLayoutData
import ly.img.android.pesdk.backend.text_design.model.config.TextDesignAttributes
import ly.img.android.pesdk.backend.text_design.model.row.defaults.TextDesignRow
import ly.img.android.pesdk.backend.text_design.model.row.defaults.TextDesignRowSingle
import ly.img.android.pesdk.backend.text_design.model.row.image.TextDesignRowImage
import ly.img.android.pesdk.backend.text_design.model.row.image.TextDesignRowSingleImage
import ly.img.android.pesdk.backend.text_design.type.Words

open class TextDesignSunshine : TextDesign {
    /**
     * A true draw forces a plain text row in randomLayoutRow; only a false draw can lead to an
     * image-decorated row.
     */
    val pseudoRandomUseImageRow = PseudoBoolRandom().alsoAddTo(seedPool)

    /**
     * Chooses one of the four DECORATIVES entries, drawn twice per decorated layout for the top
     * and bottom rows.
     */
    private val pseudoRandomRowType = PseudoListRandom { DECORATIVES }.alsoAddTo(seedPool)
    /**
     * Yields 0 or 1, the only values getRandomDecoratorImages accepts.
     */
    private val pseudoRandomLineDecorativeType = PseudoRangeRandom { 0..1 }.alsoAddTo(seedPool)

    override fun fontForRow(lineIndex: Int, row: Words): FontAsset {
        val rowCharacterCount: Int = row.countNumberOfCharacters()
        val validFonts = when {
            // The 0..3 range also covers an empty row.
            rowCharacterCount in 0..3 -> fonts.filterNot { INVALID_FONTS_IF_LESS_THEN_4_CHARS.contains(it.id) }
            rowCharacterCount == 4 -> fonts.filterNot { INVALID_FONTS_IF_LESS_THEN_5_CHARS.contains(it.id) }
            else -> fonts.asList()
        }
        // Rows with 0–3 characters pick from fonts whose id is not in the under-4 list; 4 characters
        // exclude the under-5 list; longer rows may use any font. The modulo cycles through the
        // candidates, e.g. line 5 with 2 candidates gets index 1. An empty candidate list would
        // divide by zero.
        return validFonts[lineIndex % validFonts.size]
    }

    /**
     * Height of the top and bottom decorative rows as a fraction of the text area width, e.g. 1/16
     * of 800 gives 50.
     */
    protected var relativeFormHeight: Float = RELATIVE_FORM_HEIGHT

    /**
     * Line count from the latest modifiedLines call, used to recognise the last line.
     */
    private var lineCount = 0
    /**
     * Keeps decorated text rows to one per layout pass.
     */
    private var decorativeRowCreated = false

    init {
        // 0.1 / 3 is about 0.033; zero insets let the rows use the whole area.
        relativeLineSpacing = 0.1f / 3f
        relativeInsets.top = 0f
        relativeInsets.left = 0f
        relativeInsets.bottom = 0f
        relativeInsets.right = 0f
    }

    override fun modifiedText(text: String): String {
        // Locale.ROOT keeps the result independent of the device locale, e.g. Turkish dotted and
        // dotless i.
        return super.modifiedText(text).uppercase(Locale.ROOT)
    }

    override fun modifiedLines(lines: ArrayList<Words>): ArrayList<Words> {
        // Counts the lines without changing them.
        lineCount = lines.size
        return lines
    }

    override fun generateLayoutData(screenText: String, textAreaWidth: Float): TextDesignLayoutData {
        // Without this reset, a layout after the first would never get a decorated row.
        decorativeRowCreated = false
        return super.generateLayoutData(screenText, textAreaWidth)
    }

    override fun randomLayoutRow(
        line: Words,
        lineIndex: Int,
        textAreaWidth: Float,
        attributes: TextDesignAttributes
    ): TextDesignRow {
        val font = attributes.font
        // The cookie font gets lowercase text and the permanent marker font uppercase; other fonts
        // keep the already uppercased line.
        val editedLine =
            when {
                font.id == "imgly_font_cookie_regular" ->
                    line.copyInLowerCase()
                font.id == "imgly_font_permanent_marker" ->
                    line.copyInUpperCase()
                else -> line
            }
        // For example, with 3 lines only index 1 qualifies, and a single line is both first and
        // last.
        val isOutOfBounds = decorativeRowsInTheMiddleOnly && (lineIndex == 0 || lineIndex == lineCount - 1)
        // The random draw comes first, so its generator advances once for every row, whatever the
        // other conditions are.
        return if (pseudoRandomUseImageRow.get() || decorativeRowCreated || isOutOfBounds) {
            TextDesignRowSingle(editedLine, textAreaWidth, attributes)
        } else {
            decorativeRowCreated = true
            // Destructuring reads the first two array elements as start and end.
            val (startSource, endSource) = getRandomDecoratorImages()
            TextDesignRowImage(editedLine, textAreaWidth, attributes, startSource, endSource)
        }
    }

    override fun layoutRows(lines: ArrayList<Words>, textAreaWidth: Float): MutableList<TextDesignRow> {
        // If decorations are hidden, the rows from the parent come back unchanged.
        val rows = super.layoutRows(lines, textAreaWidth)
        if (!decorationsVisible) {
            return rows
        }

        // Two independent draws, which may pick the same decorative.
        val startRowType = pseudoRandomRowType.get()
        val endRowType = pseudoRandomRowType.get()

        // Each image row is laid out at once with height relativeFormHeight times the width.
        val startRow: TextDesignRow = TextDesignRowSingleImage.create(
            textAreaWidth,
            relativeFormHeight * textAreaWidth,
            startRowType
        ).also { it.layout() }

        val endRow: TextDesignRow = TextDesignRowSingleImage.create(
            textAreaWidth,
            relativeFormHeight * textAreaWidth,
            endRowType
        ).also { it.layout() }

        // Inserting at index 0 and appending keeps the text rows between the two decorations.
        rows.add(0, startRow)
        rows.add(endRow)

        return rows
    }

    protected open val decorationsVisible: Boolean
        get() = true
    protected open val decorativeRowsInTheMiddleOnly: Boolean
        get() = false

    /**
     * Returns [start, end] drawables for the pair chosen by the draw; any value other than 0 or 1
     * throws.
     */
    protected open fun getRandomDecoratorImages(): Array<ImageSource> {
        return when (pseudoRandomLineDecorativeType.get()) {
            0 -> {
                val newestStart = ImageSource.create(R.drawable.imgly_text_design_asset_decorative_03)
                val newestEnd = ImageSource.create(R.drawable.imgly_text_design_asset_decorative_04)
                arrayOf(newestStart, newestEnd)
            }
            1 -> {
                val newestStart = ImageSource.create(R.drawable.imgly_text_design_asset_decorative_07)
                val newestEnd = ImageSource.create(R.drawable.imgly_text_design_asset_decorative_08)
                arrayOf(newestStart, newestEnd)
            }
            else -> throw RuntimeException("RandomOutOfRange")
        }
    }

    /**
     * Uses this design's ID and default font list.
     */
    constructor() : this(
        ID, DEFAULT_FONT_IDENTIFIERS
    )

    constructor(
        id: String,
        defaultFonts: List<String>
    ) : super(
        id,
        defaultFonts
    )

    /**
     * Restores the state handled by the parent; CREATOR calls this.
     */
    constructor(parcel: Parcel) : super(parcel)

    companion object {
        const val ID = "imgly_text_design_sunshine"
        private val DEFAULT_FONT_IDENTIFIERS = listOf(
            "imgly_font_permanent_marker",
            "imgly_font_cookie_regular",
            "imgly_font_cookie_regular",
            "imgly_font_montserrat_light"
        )
        // fontForRow drops these ids for rows of exactly 4 characters.
        private val INVALID_FONTS_IF_LESS_THEN_5_CHARS =
            listOf("imgly_font_montserrat_light")
        // fontForRow drops these ids for rows of 0 to 3 characters.
        private val INVALID_FONTS_IF_LESS_THEN_4_CHARS =
            listOf("imgly_font_montserrat_light", "imgly_font_cookie_regular")
        // Candidate image types for the decorative top and bottom rows.
        internal val DECORATIVES = listOf(
            TextDesignRowSingleImage.Companion.decorative1,
            TextDesignRowSingleImage.Companion.decorative2,
            TextDesignRowSingleImage.Companion.decorative3,
            TextDesignRowSingleImage.Companion.decorative4
        )
        private const val RELATIVE_FORM_HEIGHT = 1f / 16f
        // @JvmField exposes CREATOR as a static field, as Parcelable requires.
        @JvmField
        val CREATOR: Parcelable.Creator<TextDesignSunshine> = object : Parcelable.Creator<TextDesignSunshine> {
            override fun createFromParcel(source: Parcel): TextDesignSunshine {
                return TextDesignSunshine(source)
            }

            override fun newArray(size: Int): Array<TextDesignSunshine?> {
                return arrayOfNulls(size)
            }
        }
    }
}
