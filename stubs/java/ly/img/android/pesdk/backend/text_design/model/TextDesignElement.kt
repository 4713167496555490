// Stand-in for the editor SDK's missing part (backend.text_design.model.TextDesignElement): one text
// part of a row and the frame it fills.
package ly.img.android.pesdk.backend.text_design.model

import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.config.FontAsset

/** [fixOffset]: the glyphs' own bounds, not the baseline, are placed at the frame's edges. */
class TextDesignElement(
  val text: String,
  val frame: MultiRect,
  val font: FontAsset,
  val fixOffset: Boolean = false,
)
