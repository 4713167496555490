// Stand-in for the editor SDK's missing part (backend.layer.TransformUILayer): the crop overlay of the
// transform tool. The editor engine that draws layers is missing; only the constants its UI elements
// read and the layer the transform settings create.
package ly.img.android.pesdk.backend.layer

import android.graphics.Color
import ly.img.android.pesdk.backend.layer.base.LayerI
import ly.img.android.pesdk.backend.model.state.manager.StateHandler

open class TransformUILayer(val stateHandler: StateHandler?) : LayerI {
  companion object {
    /** Line thickness of the crop handles, in dp. */
    @JvmField
    var EDGE_THICKNESS = 2f

    /** Color of the crop lines. */
    @JvmField
    var LINE_COLOR = Color.WHITE
  }
}
