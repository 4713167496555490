// Stand-in for the editor SDK's missing part (backend.model.state.ColorPipetteState): the colour picker
// of the colour tools: where it points on the stage, the pixels around that point (handed in by the
// screen operation) and the colour taken from them.
package ly.img.android.pesdk.backend.model.state

import android.graphics.Color
import ly.img.android.pesdk.backend.model.state.manager.ImglyState

open class ColorPipetteState : ImglyState() {
  /** Whether the picker is shown; only then the screen operation reads pixels for it. */
  var isInEditMode = false
    private set

  /** The picker's position on the stage. */
  var positionX = 0f
    private set
  var positionY = 0f
    private set

  /** The colour taken when the picker was last moved. */
  var color = Color.WHITE
    private set

  /** The colour shown while the picker moves, following the pixels under it. */
  var smoothColor = Color.WHITE
    private set

  private var colorDirty = false
  private var preview = IntArray(0)
  private var previewWidth = 0
  private var previewHeight = 0

  /** Whether the picker was moved since the last call. */
  @Synchronized
  fun getAndRemoveColorDirtyFlag(): Boolean = colorDirty.also { colorDirty = false }

  /** The ARGB pixels around the picker's position. */
  @Synchronized
  fun setPreview(argb: IntArray, width: Int, height: Int) {
    preview = argb.copyOf()
    previewWidth = width
    previewHeight = height
  }

  private fun centerColor(): Int? = synchronized(this) {
    if (previewWidth == 0 || previewHeight == 0) null else preview[(previewHeight / 2) * previewWidth + previewWidth / 2]
  }

  /** Takes the colour under the picker. */
  fun takeColorFromPreview() {
    val center = centerColor() ?: return
    color = center
    smoothColor = center
    dispatchEvent("ColorPipetteState.COLOR")
    dispatchEvent("ColorPipetteState.SMOOTH_COLOR")
  }

  /** Moves the shown colour halfway to the colour under the picker. */
  fun updateSmoothColor() {
    val center = centerColor() ?: return
    val mixed = Color.argb(
      (Color.alpha(smoothColor) + Color.alpha(center)) / 2,
      (Color.red(smoothColor) + Color.red(center)) / 2,
      (Color.green(smoothColor) + Color.green(center)) / 2,
      (Color.blue(smoothColor) + Color.blue(center)) / 2
    )
    if (mixed != smoothColor) {
      smoothColor = mixed
      dispatchEvent("ColorPipetteState.SMOOTH_COLOR")
    }
  }
}
