// Stand-in for the editor SDK's missing part (backend.layer.base.LayerI): a layer the editor engine draws.
// The engine is missing; only the members the SDK code calls.
package ly.img.android.pesdk.backend.layer.base

import android.graphics.Rect
import ly.img.android.pesdk.backend.model.state.manager.StateHandler

interface LayerI {
  fun onAttachedToUI(stateHandler: StateHandler) {}
  fun onDetachedFromUI(stateHandler: StateHandler) {}

  /** The rect of the image on the screen. */
  fun setImageRect(rect: Rect) {}
}
