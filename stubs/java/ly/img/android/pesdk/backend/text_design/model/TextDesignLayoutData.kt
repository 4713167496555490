// Stand-in for the editor SDK's missing part (backend.text_design.model.TextDesignLayoutData): a laid
// out text design: its rows, one under the other, inside insets, over an optional background.
package ly.img.android.pesdk.backend.text_design.model

import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.text_design.model.background.TextDesignBackground
import ly.img.android.pesdk.backend.text_design.model.row.defaults.TextDesignRow
import ly.img.android.pesdk.backend.text_design.type.Words

/** [relativeInsets] and [relativeLineSpacing] are fractions of [width]. */
class TextDesignLayoutData(
  val text: String,
  val lines: List<Words>,
  val relativeInsets: MultiRect,
  val relativeLineSpacing: Float,
  val rows: List<TextDesignRow>,
  val background: TextDesignBackground?,
  val width: Float,
) {
  /** The whole height: the insets, the rows and the spacing between them. */
  val height: Float
    get() = (relativeInsets.top + relativeInsets.bottom) * width +
      rows.sumOf { it.size.height.toDouble() }.toFloat() +
      relativeLineSpacing * width * (rows.size - 1).coerceAtLeast(0)
}
