// Stand-in for the editor SDK's missing part (backend.model.state.ColorPipetteState): the colour pipette
// of the colour lists. The screen operation hands it the pixels around the pipette's position; a touch
// takes the centre pixel's colour, and the smooth colour follows the picked one step by step.
package ly.img.android.pesdk.backend.model.state

import android.graphics.Color
import ly.img.android.pesdk.backend.model.state.manager.ImglyState

open class ColorPipetteState : ImglyState() {
  /** Whether the pipette is shown (a colour list with the pipette item is open). */
  var isInEditMode = false

  var positionX = 0f
    private set
  var positionY = 0f
    private set

  /** The colour picked last. */
  var color = Color.WHITE
    private set

  /** The colour shown, moving towards the picked colour. */
  var smoothColor = Color.WHITE
    private set

  private var colorDirty = false
  private var preview: IntArray? = null
  private var previewWidth = 0
  private var previewHeight = 0

  /** Moves the pipette; the colour is picked at the new position. */
  fun setPosition(x: Float, y: Float) {
    positionX = x
    positionY = y
    colorDirty = true
    dispatchEvent(Event.POSITION)
  }

  /** Whether the colour is to be picked again; the flag is cleared. */
  fun getAndRemoveColorDirtyFlag(): Boolean = colorDirty.also { colorDirty = false }

  /** The ARGB pixels around the pipette's position, the position at the centre. */
  fun setPreview(argb: IntArray, width: Int, height: Int) {
    preview = argb
    previewWidth = width
    previewHeight = height
  }

  /** Picks the colour of the preview's centre pixel. */
  fun takeColorFromPreview() {
    val pixels = preview ?: return
    color = pixels[(previewHeight / 2) * previewWidth + previewWidth / 2]
    smoothColor = color
    dispatchEvent(Event.COLOR)
    dispatchEvent(Event.SMOOTH_COLOR)
  }

  /** Moves the smooth colour a step towards the picked colour. */
  fun updateSmoothColor() {
    if (smoothColor == color) return
    fun step(from: Int, to: Int) = from + (to - from) / 4 + Integer.signum(to - from)
    smoothColor = Color.argb(
      step(Color.alpha(smoothColor), Color.alpha(color)), step(Color.red(smoothColor), Color.red(color)),
      step(Color.green(smoothColor), Color.green(color)), step(Color.blue(smoothColor), Color.blue(color))
    )
    dispatchEvent(Event.SMOOTH_COLOR)
  }

  object Event {
    const val COLOR = "ColorPipetteState.COLOR"
    const val SMOOTH_COLOR = "ColorPipetteState.SMOOTH_COLOR"
    const val POSITION = "ColorPipetteState.POSITION"
  }
}
