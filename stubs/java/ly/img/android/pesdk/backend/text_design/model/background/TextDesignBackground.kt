// Stand-in for the editor SDK's missing part (backend.text_design.model.background): what a text design
// draws behind its rows.
package ly.img.android.pesdk.backend.text_design.model.background

import android.graphics.Canvas
import android.graphics.RectF

interface TextDesignBackground {
  /** Draws into [frame], the whole design, insets included, in the design's [color]. */
  fun draw(canvas: Canvas, frame: RectF, color: Int)
}
