/*
 * Block-style text design that uppercases the text and picks a random row style for each line.
 * Lines with fewer than 3 words become either a masked banderole row or a plain single row. Longer
 * lines can also become left- or right-oriented triple rows. hasMaskedText is cleared at the start
 * of each generateLayoutData call and set by the first masked row, which caps the layout at one
 * masked row. The banderole list joins the parcel after the superclass fields.
 */
package ly.img.android.pesdk.backend.text_design.layout

import android.graphics.Paint
import android.os.Parcel
import android.os.Parcelable

import ly.img.android.pesdk.backend.model.config.FontAsset
import ly.img.android.pesdk.backend.random.PseudoListRandom
import ly.img.android.pesdk.backend.random.PseudoRangeRandom
import ly.img.android.pesdk.backend.random.alsoAddTo
import ly.img.android.pesdk.backend.text_design.model.TextDesignBanderole
import ly.img.android.pesdk.backend.text_design.model.TextDesignLayoutData
import ly.img.android.pesdk.backend.text_design.model.background.TextDesignBackground
import ly.img.android.pesdk.backend.text_design.model.config.TextDesignAttributes
import ly.img.android.pesdk.backend.text_design.model.row.block.TextDesignRowTriple
import ly.img.android.pesdk.backend.text_design.model.row.defaults.TextDesignRow
import ly.img.android.pesdk.backend.text_design.model.row.defaults.TextDesignRowSingle
import ly.img.android.pesdk.backend.text_design.model.row.masked.TextDesignRowMasked
import ly.img.android.pesdk.backend.text_design.type.Words
import ly.img.android.pesdk.kotlin_extension.requireAssetById

@Suppress("LeakingThis")
open class TextDesignBlocks : TextDesign {

  /**
   * Gives three outcomes for short lines, only one of them masked, and four for longer lines;
   * randomLayoutRow maps the values.
   */
  private val pseudoRandomRowTypeLessThan3Words =
    PseudoRangeRandom { 0..2 }
      .alsoAddTo(seedPool)
  private val pseudoRandomRowTypeMoreThan3Words =
    PseudoRangeRandom { 0..3 }
      .alsoAddTo(seedPool)
  /**
   * Picks the banderole image, font and insets for a masked row from the banderoles list.
   */
  private val pseudoRandomBanderoles = PseudoListRandom { banderoles }
    .alsoAddTo(seedPool)


  /**
   * Both constructors set zero insets and the same fixed line spacing, so a parcelled copy lays
   * out with the same spacing.
   */
  constructor(
    identifier: String,
    fonts: List<String>,
    banderoles: List<TextDesignBanderole> = DEFAULT_BANDEROLES
  ) : super(identifier, fonts) {
    this.banderoles = banderoles
    relativeInsets.set(
      0f,
      0f,
      0f,
      0f
    )
    relativeLineSpacing = 0.0083333333F
  }

  constructor() : this(ID, DEFAULT_FONT_IDENTIFIERS, DEFAULT_BANDEROLES)

  /**
   * Banderoles are read after the superclass fields, matching the order in writeToParcel.
   */
  constructor(parcel: Parcel) : super(parcel) {
    banderoles = parcel.createTypedArrayList(TextDesignBanderole.CREATOR)!!
    relativeInsets.set(
      0f,
      0f,
      0f,
      0f
    )
    relativeLineSpacing = 0.0083333333F
  }

  protected lateinit var banderoles: List<TextDesignBanderole>

  override var background: TextDesignBackground? = null

  override fun writeToParcel(dest: Parcel, flags: Int) {
    super.writeToParcel(dest, flags)
    dest.writeTypedList(banderoles)

  }

  override fun modifiedText(inputText: String): String {
    return super.modifiedText(inputText).uppercase()
  }

  /**
   * Reset in generateLayoutData, so the one-masked-row limit applies per generated layout, not per
   * instance.
   */
  protected var hasMaskedText = false

  override fun generateLayoutData(
    text: String,
    width: Float
  ): TextDesignLayoutData {
    hasMaskedText = false
    return super.generateLayoutData(text, width)
  }

  override fun randomLayoutRow(
    words: Words,
    lineNumber: Int,
    width: Float,
    attr: TextDesignAttributes
  ): TextDesignRow {
    // A short line gets a masked row for outcome 0, and outcome 1 or 2 gives a single row. Any
    // other value throws.
    if (words.size < 3) {
      val maskType = when (pseudoRandomRowTypeLessThan3Words.get()) {
        0 -> TextMaskType.masked
        1 -> TextMaskType.noMask
        2 -> TextMaskType.noMask
        else -> throw RuntimeException("Random out of range")
      }
      return layoutRow(words, maskType, width, attr)

    } else {
      // Outcomes 0 and 1 give triple rows oriented left and right, 2 asks for a masked row, and 3
      // gives a single row.
      return when (pseudoRandomRowTypeMoreThan3Words.get()) {
        0 -> TextDesignRowTriple(
          words,
          width,
          attr,
          TextDesignRowTriple.Orientation.left
        )
        1 -> TextDesignRowTriple(
          words,
          width,
          attr,
          TextDesignRowTriple.Orientation.right
        )
        2 -> layoutRow(words, TextMaskType.masked, width, attr)
        3 -> TextDesignRowSingle(words, width, attr)
        else -> throw RuntimeException("Random out of range")
      }
    }
  }

  protected open fun layoutRow(
    line: Words,
    aMaskType: TextMaskType,
    width: Float,
    attr: TextDesignAttributes
  ): TextDesignRow {
    // Once one row is masked, any later masked request falls back to a plain single row.
    val maskType = if (hasMaskedText) {
      TextMaskType.noMask
    } else {
      aMaskType
    }

    return when (maskType) {
      TextMaskType.masked -> {
        hasMaskedText = true
        val banderole = pseudoRandomBanderoles.get()
        // A masked row ignores the font from fontForRow and uses the banderole's font,
        // centre-aligned, looked up through assetConfig.
        val attrLocal = TextDesignAttributes(
          font = assetConfig.requireAssetById<FontAsset>(banderole.fontId),
          alignment = Paint.Align.CENTER
        )

        // The row gets the banderole's image and its insets computed for this width.
        TextDesignRowMasked(
          line,
          width,
          attrLocal,
          banderole.image,
          banderole.insets(width),
          null,
          -1
        )
      }
      TextMaskType.noMask -> {
        TextDesignRowSingle(line, width, attr)
      }
    }
  }


  protected enum class TextMaskType {
    noMask,
    masked
  }

  companion object {
    const val ID = "imgly_text_design_blocks"


    private val DEFAULT_FONT_IDENTIFIERS = listOf(
      "imgly_font_outfit_bold"
    )

    private val DEFAULT_BANDEROLES = listOf(
      TextDesignBanderole.rectangle, TextDesignBanderole.small
    )

    @JvmField
    @Suppress("ACCIDENTAL_OVERRIDE")
    val CREATOR = object : Parcelable.Creator<TextDesignBlocks> {
      override fun createFromParcel(source: Parcel): TextDesignBlocks = TextDesignBlocks(source)
      override fun newArray(size: Int): Array<TextDesignBlocks?> = arrayOfNulls(size)
    }
  }

}
