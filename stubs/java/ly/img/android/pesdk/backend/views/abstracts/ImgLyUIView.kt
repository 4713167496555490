// Stand-in for the editor SDK's missing part (backend.views.abstracts.ImgLyUIView): a View of the editor
// UI. Attached to a window whose context belongs to an editor session, it joins that session: its
// @OnEvent handlers are registered, onAttachedToUI runs, and stateHandlerResolve hands out the session's
// models; on detach it leaves the session again.
package ly.img.android.pesdk.backend.views.abstracts

import android.content.Context
import android.util.AttributeSet
import android.view.View
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.model.state.manager.StateObservable

open class ImgLyUIView @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null,
  defStyleAttr: Int = 0,
  defStyleRes: Int = 0
) : View(context, attrs, defStyleAttr, defStyleRes) {

  protected val uiDensity: Float = context.resources.displayMetrics.density

  private val session = UiSession(this)

  /** Whether the view is attached to the editor UI. */
  var isAttached = false

  val stateHandler: StateHandler
    get() = session.stateHandler

  /** The view joined the editor session. */
  open fun onAttachedToUI(stateHandler: StateHandler) {}

  /** The view leaves the editor session. */
  open fun onDetachedFromUI(stateHandler: StateHandler) {}

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    session.attach { onAttachedToUI(it) }
  }

  override fun onDetachedFromWindow() {
    session.detach { onDetachedFromUI(it) }
    super.onDetachedFromWindow()
  }

  /** A model of the view's editor session, resolved on first read. */
  protected inline fun <reified T : StateObservable<*>> stateHandlerResolve(): ReadOnlyProperty<Any?, T> =
    UiSession.Resolve { stateHandler.getStateModel(T::class.java) }
}

/** The editor session an editor view is attached to (found from the view's context). */
class UiSession(private val view: View) {
  private var handler: StateHandler? = null

  val stateHandler: StateHandler
    get() = handler ?: StateHandler.findInViewContext(view.context)

  fun attach(onAttached: (StateHandler) -> Unit) {
    val stateHandler = try {
      StateHandler.findInViewContext(view.context)
    } catch (e: StateHandler.StateHandlerNotFoundException) {
      return
    }
    handler = stateHandler
    stateHandler.registerSettingsEventListener(view)
    onAttached(stateHandler)
  }

  fun detach(onDetached: (StateHandler) -> Unit) {
    val stateHandler = handler ?: return
    stateHandler.unregisterSettingsEventListener(view)
    onDetached(stateHandler)
    handler = null
  }

  /** Resolves its value once, on first read. */
  class Resolve<T>(private val resolve: () -> T) : ReadOnlyProperty<Any?, T> {
    private var value: T? = null

    override fun getValue(thisRef: Any?, property: KProperty<*>): T = value ?: resolve().also { value = it }
  }
}
