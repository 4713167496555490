// Stand-in for the editor SDK's missing part (backend.layer.base.LayerBase): the base of the layers the
// editor engine draws over the image. Attached to the editor UI, a layer receives the state events of
// its @OnEvent handlers; the engine that draws layers and hands them touches is missing.
package ly.img.android.pesdk.backend.layer.base

import android.graphics.Canvas
import android.graphics.Rect
import ly.img.android.PESDK
import ly.img.android.pesdk.backend.model.chunk.RecyclerMark
import ly.img.android.pesdk.backend.model.chunk.RecyclerScope
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.model.state.manager.StateObservable
import ly.img.android.pesdk.utils.TransformedMotionEvent

abstract class LayerBase(val stateHandler: StateHandler) : LayerI {
  /** What the editor shows. */
  protected val showState: EditorShowState by lazy { stateHandler.getStateModel(EditorShowState::class.java) }

  protected val uiDensity: Float = PESDK.getAppResource().displayMetrics.density

  /** Whether the layer draws on the UI canvas too (onDrawUI). */
  @JvmField
  var willDrawUi = false

  /** Whether the layer is the active one of the editor. */
  var isEnabled = false
    private set

  fun setWillDrawUi(willDrawUi: Boolean) {
    this.willDrawUi = willDrawUi
  }

  /** A state model of the editor, looked up on first use. */
  protected inline fun <reified T : StateObservable<*>> stateHandlerResolve(): Lazy<T> =
    lazy { stateHandler.getStateModel(T::class.java) }

  /** Runs the block; the objects it marks as recyclable are recycled when it ends. */
  fun <R> withNewMark(block: RecyclerScope.() -> R): R {
    val scope = RecyclerScope(RecyclerMark.obtain())
    try {
      return scope.block()
    } finally {
      scope.mark.recycle()
    }
  }

  /** Asks the editor view to draw the UI again (the view is part of the missing engine). */
  fun postInvalidateUi() {}

  open fun isSelectable(): Boolean = false

  open fun doRespondOnClick(event: TransformedMotionEvent): Boolean = false

  open fun onMotionEvent(event: TransformedMotionEvent) {}

  open fun onActivated() {
    isEnabled = true
  }

  open fun onDeactivated() {
    isEnabled = false
  }

  open fun onDrawUI(canvas: Canvas) {}

  override fun setImageRect(rect: Rect) {}

  /** Whether the layer is drawn relative to the crop (inside it) rather than the whole image. */
  open fun isRelativeToCrop(): Boolean = true

  override fun onAttachedToUI(stateHandler: StateHandler) {
    stateHandler.registerSettingsEventListener(this)
  }

  override fun onDetachedFromUI(stateHandler: StateHandler) {
    stateHandler.unregisterSettingsEventListener(this)
  }
}
