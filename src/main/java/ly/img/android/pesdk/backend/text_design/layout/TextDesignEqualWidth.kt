/*
 * Builds an equal-width text design that uppercases the input, lays each row out as a single-line
 * row and returns a pseudo-random background from the equal-width background values.
 * generateLayoutData clears a flag before delegating to the base layout. fontForRow then uses that
 * flag so the script font is kept for at most one row between resets, and later rows fall back to
 * the bungee inline font. randomLayoutRow lowercases the words of the row that keeps the script
 * font, which reverses the uppercasing for that row. The background picker is added to seedPool
 * together with the base design's other pseudo-random sources.
 */
package ly.img.android.pesdk.backend.text_design.layout

import android.os.Parcel
import android.os.Parcelable
import kotlin.jvm.JvmField
import ly.img.android.pesdk.backend.random.PseudoArrayRandom
import ly.img.android.pesdk.backend.random.alsoAddTo
import ly.img.android.pesdk.backend.text_design.model.TextDesignLayoutData
import ly.img.android.pesdk.backend.text_design.model.background.TextDesignBackground
import ly.img.android.pesdk.backend.text_design.model.background.TextDesignEqualWidthBackground
import ly.img.android.pesdk.backend.text_design.model.config.TextDesignAttributes
import ly.img.android.pesdk.backend.text_design.model.row.defaults.TextDesignRow
import ly.img.android.pesdk.backend.text_design.model.row.defaults.TextDesignRowSingle
import ly.img.android.pesdk.backend.text_design.type.Words
import ly.img.android.pesdk.backend.model.config.FontAsset
import ly.img.android.pesdk.kotlin_extension.requireAssetById

/**
 * Each row has the same width but may be slightly different in height.
 */
open class TextDesignEqualWidth : TextDesign {
    companion object {
        const val ID = "imgly_text_design_equal_width"
        private val DEFAULT_FONT_IDENTIFIERS = listOf(
                "imgly_font_ultra",
                "imgly_font_bungee_inline",
                "imgly_font_petit_formal_script",
        )

        @JvmField
        val CREATOR = object : Parcelable.Creator<TextDesignEqualWidth> {
            override fun createFromParcel(source: Parcel) = TextDesignEqualWidth(source)
            override fun newArray(size: Int) = arrayOfNulls<TextDesignEqualWidth>(size)
        }
    }

    /**
     * Picks from all TextDesignEqualWidthBackground values and is read on every access of
     * background, so the stored background never affects the result.
     */
    private val pseudoRandomBackgrounds = PseudoArrayRandom<TextDesignEqualWidthBackground> {
        TextDesignEqualWidthBackground.values()
    } alsoAddTo seedPool

    // The stored value is kept, but a pseudo random background is always returned.
    override var background: TextDesignBackground? = null
        get() = pseudoRandomBackgrounds.get()

    /**
     * Set by fontForRow the first time it returns the script font, and cleared again only by
     * generateLayoutData.
     */
    private var alreadyContainsARowWithScriptFont = false

    /**
     * These fixed values are assigned after the base constructor runs, so they replace whatever
     * the base set for spacing and insets.
     */
    constructor(parcel: Parcel) : super(parcel) {
        this.relativeLineSpacing = 0.025f
        this.relativeInsets.top = 0.1f
        this.relativeInsets.left = 0.1f
        this.relativeInsets.bottom = 0.1f
        this.relativeInsets.right = 0.1f
    }

    /**
     * Uses the same spacing and insets as the parcel constructor, so both ways of creating the
     * design start from identical layout values.
     */
    constructor(
        identifier: String,
        fonts: List<String>,
    ) : super(identifier, fonts) {
        this.relativeLineSpacing = 0.025f
        this.relativeInsets.top = 0.1f
        this.relativeInsets.left = 0.1f
        this.relativeInsets.bottom = 0.1f
        this.relativeInsets.right = 0.1f
    }

    constructor() : this(ID, DEFAULT_FONT_IDENTIFIERS)

    override fun generateLayoutData(text: String, renderScale: Float): TextDesignLayoutData {
        // Without this reset, the flag would stay set after the first layout that used the script
        // font, and every later layout would lose that font.
        alreadyContainsARowWithScriptFont = false
        return super.generateLayoutData(text, renderScale)
    }

    override fun modifiedText(inputText: String): String {
        // Kotlin's uppercase() does not depend on the device locale, so the same input gives the
        // same text on every device.
        return super.modifiedText(inputText).uppercase()
    }

    override fun fontForRow(rowIndex: Int, words: Words): FontAsset {
        val font = super.fontForRow(rowIndex, words)
        // Exclude the script font if another row already has this attribute.
        if (font.id == "imgly_font_petit_formal_script") {
            // Example: if rows 0 and 2 both draw the script font, row 0 keeps it and sets the
            // flag, while row 2 gets the bungee inline font instead.
            if (alreadyContainsARowWithScriptFont) {
                return assetConfig.requireAssetById<FontAsset>("imgly_font_bungee_inline")
            } else {
                alreadyContainsARowWithScriptFont = true
            }
        }
        return font
    }

    override fun randomLayoutRow(words: Words, rowIndex: Int, renderScale: Float, attributes: TextDesignAttributes): TextDesignRow {
        // Only the row that kept the script font is lowercased, and a copy is made so the original
        // words are left unchanged.
        val fixedWords = if (attributes.font.id == "imgly_font_petit_formal_script") {
            words.copyInLowerCase()
        } else {
            words
        }
        return TextDesignRowSingle(fixedWords, renderScale, attributes)
    }
}
