// Stand-in for the editor SDK's missing part (backend.operator.preview: GlOperation, GlScreenOperation,
// GlFilterOperation): the older preview operations that GlOperator chains. The GL engine is missing:
// each operation passes its input texture on.
package ly.img.android.pesdk.backend.operator.preview

import ly.img.android.opengl.canvas.GlObject
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.backend.model.state.manager.StateHandler

abstract class GlOperation : GlObject() {
  /** Told when the result of an operation is out of date. */
  interface Callback {
    fun onDirtyFlag(operation: GlOperation)
  }

  var callback: Callback? = null

  lateinit var stateHandler: StateHandler
    private set

  var stageWidth = 0
    private set
  var stageHeight = 0
    private set

  fun bindStateHandler(stateHandler: StateHandler) {
    this.stateHandler = stateHandler
  }

  fun setSize(width: Int, height: Int) {
    stageWidth = width
    stageHeight = height
  }

  open fun flagAsDirty() {
    callback?.onDirtyFlag(this)
  }

  /** Processes the input texture; the result. */
  open fun render(texture: GlTexture?): GlTexture? = texture
}

/** The last operation: draws onto the screen. */
abstract class GlScreenOperation : GlOperation() {
  open fun render(texture: GlTexture?, isPreview: Boolean): GlTexture? = render(texture)
}

/** Applies the selected filter. */
open class GlFilterOperation : GlOperation()
