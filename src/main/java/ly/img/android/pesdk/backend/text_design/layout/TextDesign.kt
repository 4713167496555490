/*
 * Turns a text string into row layouts for a text design, with random but seedable choices.
 * generateLayoutData flattens line breaks and tabs, splits the text into words and picks a random
 * line count. It spreads the words over those lines, folds very short lines into a neighbour, and
 * builds one laid-out row per line. Every random source joins seedPool, so setSeed drives all of
 * them together. bindStateHandler must come before the first use of assetConfig or fonts, because
 * both resolve lazily through the state handler.
 */
package ly.img.android.pesdk.backend.text_design.layout

import android.os.Parcel
import android.os.Parcelable

import kotlin.math.ceil
import kotlin.math.sqrt

import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.config.AbstractAsset
import ly.img.android.pesdk.backend.model.config.FontAsset
import ly.img.android.pesdk.backend.model.state.AssetConfig
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.random.PseudoArrayRandom
import ly.img.android.pesdk.backend.random.PseudoRandom
import ly.img.android.pesdk.backend.random.SeedRandom
import ly.img.android.pesdk.backend.random.alsoAddTo
import ly.img.android.pesdk.backend.text_design.model.TextDesignLayoutData
import ly.img.android.pesdk.backend.text_design.model.background.TextDesignBackground
import ly.img.android.pesdk.backend.text_design.model.config.TextDesignAttributes
import ly.img.android.pesdk.backend.text_design.model.row.defaults.TextDesignRow
import ly.img.android.pesdk.backend.text_design.model.row.defaults.TextDesignRowSingle
import ly.img.android.pesdk.backend.text_design.type.Words
import ly.img.android.pesdk.kotlin_extension.butMax
import ly.img.android.pesdk.kotlin_extension.butMin

abstract class TextDesign : AbstractAsset, Parcelable {

  protected open var background: TextDesignBackground? = null

  protected var relativeLineSpacing = 0f
  private var stateHandlerField: StateHandler? = null
  /**
   * Reading this before bindStateHandler has run throws, and assetConfig and fonts both read it on
   * first use.
   */
  protected var stateHandler: StateHandler
    get() = stateHandlerField
      ?: throw RuntimeException("You have to call bindStateHandler before you can render " +
          "the layout")
    set(value) {
      stateHandlerField = value
    }

  protected var fontIdentifiers: List<String> = listOf()

  /**
   * Resolved once, on first access, from assetConfig; later changes to fontIdentifiers are not
   * picked up.
   */
  protected open val fonts: Array<FontAsset> by lazy {
    FontAsset.fontsFromIdentifier(assetConfig, fontIdentifiers)
  }

  protected val seedPool = HashSet<SeedRandom>()

  val pseudoFontRandom = PseudoArrayRandom { fonts }.alsoAddTo(seedPool)
  private val pseudoLineNumberRandom = PseudoRandom().alsoAddTo(seedPool)
  private val pseudoWordsPerLineRandom = PseudoRandom().alsoAddTo(seedPool)

  protected val relativeInsets = MultiRect.permanent(0f, 0f, 0f, 0f)

  /**
   * Not synchronized, and cached after the first read, so rebinding the state handler later does
   * not change it.
   */
  protected val assetConfig: AssetConfig by lazy(LazyThreadSafetyMode.NONE) {
    stateHandler.getStateModel(AssetConfig::class.java)
  }

  constructor(
    identifier: String,
    fontIdentifiers: List<String>
  ) : super(identifier) {
    this.fontIdentifiers = fontIdentifiers
  }

  /**
   * Reads fontIdentifiers after the superclass fields, the same order writeToParcel writes them.
   */
  constructor(parcel: Parcel) : super(parcel) {
    fontIdentifiers = parcel.createStringArrayList()!!
  }

  override fun getConfigType(): Class<out AbstractAsset> {
    return TextDesign::class.java
  }

  override fun writeToParcel(dest: Parcel, flags: Int) {
    super.writeToParcel(dest, flags)
    dest.writeStringList(fontIdentifiers)
  }

  /**
   * Sets one seed on every generator in seedPool, including any that subclasses add in their own
   * initializers.
   */
  fun setSeed(long: Long) {
    seedPool.forEach {
      it.seed = long
    }
  }

  fun bindStateHandler(stateHandler: StateHandler) {
    this.stateHandler = stateHandler
  }

  protected open fun fontForRow(lineNr: Int, line: Words): FontAsset {
    return pseudoFontRandom.get()
  }

  protected open fun modifiedText(inputText: String): String {
    return inputText
      .replace('\n', ' ')
      .replace('\t', ' ')
  }

  protected open fun minimumNumberOfLines(words: Words): Int {
    // Square root rounded up: 10 words give ceil(3.16) = 4 lines.
    return ceil(sqrt(words.size.toDouble())).toInt()
  }

  protected open fun maximumNumberOfLines(words: Words): Int {
    return words.size
  }

  private fun calculatedNumberOfLines(words: Words): Int {
    val baseMinNumLines = minimumNumberOfLines(words)
    val minNumLines = if (words.size >= MIN_LINE_COUNT_OF_RANDOM) {
      // Only texts with at least MIN_LINE_COUNT_OF_RANDOM words get extra lines. For 9 words the
      // base is 3 and 3 * 0.4 = 1.2 becomes 1, so 0 or 1 extra line is drawn.
      baseMinNumLines + pseudoLineNumberRandom.next(0..(baseMinNumLines * RANDOM_ADDITIONAL_LINE_PERCENTAGE butMin 1F).toInt())
    } else {
      baseMinNumLines
    }
    return minNumLines butMax (maximumNumberOfLines(words))
  }

  @Suppress("SameParameterValue")
  private fun randomizedNumberOfWordsPerLine(lines: Int, wordCount: Int): IntArray {
    if (lines == 0 && wordCount > 0) {
      throw IllegalArgumentException("zero lines by more then zero words")
    }
    return IntArray(lines) {
      1
    }.also {
      for (position in (lines until wordCount)) {
        it[pseudoWordsPerLineRandom.next(lines)]++
      }
    }
  }

  /**
   * Slices words into consecutive runs using running offsets. The end of each run is passed
   * through butMax(words.size).
   */
  private fun textLines(words: Words, wordsPerLine: IntArray): ArrayList<Words> {
    val result = ArrayList<Words>()
    var offset = 0
    for (rowA in wordsPerLine) {
      val offsetPlusRowA = offset + rowA
      val line = Words(
        words.subList(
          offset,
          offsetPlusRowA butMax (words.size)
        )
      )
      result.add(line)
      offset = offsetPlusRowA
    }
    return result
  }

  private fun textLines(text: String): ArrayList<Words> {
    val words = Words().also {
      it.splitIntoWords(text)
    }

    // number of Lines
    val numberOfLines = calculatedNumberOfLines(words)

    return textLines(words, randomizedNumberOfWordsPerLine(numberOfLines, words.size))
  }

  /**
   * Repeatedly takes the first line with fewer than 3 characters and merges it into whichever
   * neighbour has fewer characters. A missing neighbour counts as Int.MAX_VALUE, and ties go to
   * the next line. With "A | BIG | CATS", "A" has no previous line, so it is prepended to the
   * next, giving "A BIG | CATS". The loop stops when no short line remains or only one line is
   * left.
   */
  protected open fun validTextLines(text: String): ArrayList<Words> {
    val result = textLines(text)
    var emptyWordsIndex: Int
    do {
      emptyWordsIndex = result.indexOfFirst {
        it.countNumberOfCharacters() < 3
      }

      if (emptyWordsIndex > -1) {
        val prevWords = result.getOrNull(emptyWordsIndex - 1)
        val nextWords = result.getOrNull(emptyWordsIndex + 1)
        val prevWordsCount = prevWords?.countNumberOfCharacters() ?: Int.MAX_VALUE
        val nextWordsCount = nextWords?.countNumberOfCharacters() ?: Int.MAX_VALUE

        // Merge the short line into its neighbour with fewer characters
        if (prevWordsCount < nextWordsCount) {
          prevWords?.addAll(result.removeAt(emptyWordsIndex))
        } else {
          nextWords?.addAll(0, result.removeAt(emptyWordsIndex))
        }
      }
    } while (emptyWordsIndex > -1 && result.size > 1)

    return result
  }

  open fun generateLayoutData(
    text: String,
    width: Float
  ): TextDesignLayoutData {
    val modifiedText = modifiedText(text)
    val textLines = modifiedLines(validTextLines(modifiedText))
    // Insets are fractions of the full width: width 100 with left 0.1 and right 0.05 leaves 85.
    val innerWidth = width - relativeInsets.left * width - relativeInsets.right * width
    val rows = layoutRows(textLines, innerWidth)
    return TextDesignLayoutData(
      modifiedText,
      textLines,
      relativeInsets,
      relativeLineSpacing,
      rows,
      background,
      width
    )
  }

  protected open fun modifiedLines(inputLines: ArrayList<Words>): ArrayList<Words> {
    return inputLines
  }

  protected open fun layoutRows(
    textLines: ArrayList<Words>,
    width: Float
  ): MutableList<TextDesignRow> {
    // Builds one row per line with the font chosen by fontForRow, and calls layout on each row
    // before adding it.
    return ArrayList<TextDesignRow>(textLines.size).apply {
      textLines.forEachIndexed { index, words ->
        val attr = TextDesignAttributes(fontForRow(index, textLines[index]))
        randomLayoutRow(words, index, width, attr).also {
          it.layout()
        }.also {
          add(it)
        }
      }
    }
  }

  protected open fun randomLayoutRow(
    words: Words,
    lineNumber: Int,
    width: Float,
    attr: TextDesignAttributes
  ): TextDesignRow {
    return TextDesignRowSingle(words, width, attr)
  }

  companion object {
    const val MIN_LINE_COUNT_OF_RANDOM = 4
    const val RANDOM_ADDITIONAL_LINE_PERCENTAGE = 0.4f
  }
}
