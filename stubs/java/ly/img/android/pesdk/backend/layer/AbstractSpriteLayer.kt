// Stand-in for the editor SDK's missing part (backend.layer.AbstractSpriteLayer and AnimatedStickerGlLayer):
// the base of the layers the editor engine draws for sprite settings. The engine (render loop, GL
// context, touch dispatch) is missing: render requests are counted, nothing is drawn.
package ly.img.android.pesdk.backend.layer

import android.graphics.Canvas
import android.graphics.Rect
import ly.img.android.PESDK
import ly.img.android.pesdk.backend.layer.base.LayerI
import ly.img.android.pesdk.backend.model.chunk.Transformation
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.layer.ImageStickerLayerSettings
import ly.img.android.pesdk.backend.model.state.layer.SpriteLayerSettings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.operator.rox.models.Requested
import ly.img.android.pesdk.utils.TransformedMotionEvent

abstract class AbstractSpriteLayer(val stateHandler: StateHandler, private val spriteSettings: SpriteLayerSettings) : LayerI {
  protected val uiDensity: Float = PESDK.getAppResource().displayMetrics.density

  /** What the editor shows. */
  protected val showState: EditorShowState
    get() = stateHandler.getStateModel(EditorShowState::class.java)

  /** Image-to-screen transformation of the editor UI. */
  protected val imageToScreenUITransformation = Transformation()

  /** Whether the layer renders without a screen (export service). */
  protected val isHeadlessRenderer: Boolean
    get() = stateHandler.context == null

  private var willDrawUi = false
  private var pendingRenders = 0
  private var isIncomplete = false

  protected fun setWillDrawUi(willDrawUi: Boolean) {
    this.willDrawUi = willDrawUi
  }

  /** Asks the engine to draw the layer again (counted: the engine is missing). */
  fun render() {
    pendingRenders++
  }

  /** Marks the current draw as incomplete, so it is repeated. */
  protected fun flagAsIncomplete() {
    isIncomplete = true
  }

  /** Whether the sprite can be moved now. */
  protected open fun isMovable(): Boolean = spriteSettings.isInEditMode

  abstract fun onDrawLayer(requested: Requested)

  /** Sets up the GL objects; false if the layer can't be drawn. */
  abstract fun glSetup(): Boolean

  /** The GL context was recreated. */
  open fun onRebound() {}

  open fun onDrawUI(canvas: Canvas) {}

  open fun onMotionEvent(event: TransformedMotionEvent) {}

  open fun doRespondOnClick(event: TransformedMotionEvent): Boolean = false

  open fun onWorldTransformationChanged(showState: EditorShowState) {
    render()
  }

  open fun setImageRect(rect: Rect) {}

  open fun isRelativeToCrop(): Boolean = true
}

/** Animated (GIF) stickers need the missing engine's decoder: they are drawn like still stickers. */
open class AnimatedStickerGlLayer(stateHandler: StateHandler, settings: ImageStickerLayerSettings) :
  StickerGlLayer(stateHandler, settings)
