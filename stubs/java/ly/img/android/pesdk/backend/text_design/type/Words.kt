// Stand-in for the editor SDK's missing part (backend.text_design.type.Words): the words of a text
// design line, in order.
package ly.img.android.pesdk.backend.text_design.type

import java.util.Locale

class Words() : Iterable<String> {
  private val words = ArrayList<String>()

  constructor(words: List<String>) : this() {
    this.words.addAll(words)
  }

  constructor(size: Int, init: (Int) -> String) : this() {
    repeat(size) { words.add(init(it)) }
  }

  val size: Int
    get() = words.size

  fun size(): Int = words.size

  operator fun get(index: Int): String = words[index]

  override fun iterator(): Iterator<String> = words.iterator()

  fun subList(fromIndex: Int, toIndex: Int): List<String> = words.subList(fromIndex, toIndex)

  fun addAll(other: Words): Boolean = words.addAll(other.words)

  fun addAll(index: Int, other: Words): Boolean = words.addAll(index, other.words)

  /** Adds the words of [text], split at white space. */
  fun splitIntoWords(text: String) {
    text.split(Regex("\\s+")).filterTo(words) { it.isNotEmpty() }
  }

  /** Characters of all words, spaces between them not counted. */
  fun countNumberOfCharacters(): Int = words.sumOf { it.length }

  /**
   * The words joined into [count] strings, the words spread over them in order and the first strings
   * taking the surplus; for example, four words joined into three give "a b", "c" and "d".
   */
  fun joined(count: Int = 1, useSpace: Boolean = true): List<String> {
    val separator = if (useSpace) " " else ""
    val base = words.size / count
    val surplus = words.size % count
    return List(count) { group ->
      val start = group * base + minOf(group, surplus)
      val end = start + base + if (group < surplus) 1 else 0
      words.subList(start, end).joinToString(separator)
    }
  }

  fun copyInLowerCase(): Words = Words(words.map { it.lowercase(Locale.getDefault()) })

  fun copyInUpperCase(): Words = Words(words.map { it.uppercase(Locale.getDefault()) })

  override fun equals(other: Any?) = other is Words && other.words == words

  override fun hashCode() = words.hashCode()

  override fun toString() = words.joinToString(" ")
}
