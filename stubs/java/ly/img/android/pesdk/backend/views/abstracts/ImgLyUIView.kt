// Stand-in for the editor SDK's missing part (backend.views.abstracts.ImgLyUIView): a View of the editor
// UI that reaches the models of the session it is attached to.
package ly.img.android.pesdk.backend.views.abstracts

import android.content.Context
import android.util.AttributeSet
import android.view.View
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty
import ly.img.android.pesdk.backend.model.state.manager.ImglyState
import ly.img.android.pesdk.backend.model.state.manager.StateHandler

open class ImgLyUIView @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null,
  defStyleAttr: Int = 0,
  defStyleRes: Int = 0
) : View(context, attrs, defStyleAttr, defStyleRes) {

  protected val uiDensity: Float = context.resources.displayMetrics.density

  private var boundHandler: StateHandler? = null

  /** Whether the view is attached to a window. */
  var isAttached = false

  val stateHandler: StateHandler
    get() = boundHandler ?: throw IllegalStateException("${javaClass.simpleName} is not attached to an editor session")

  /** Called when the view is attached to an editor session. */
  open fun onAttachedToUI(stateHandler: StateHandler) {
    boundHandler = stateHandler
  }

  /** Called when the view leaves the editor session. */
  open fun onDetachedFromUI(stateHandler: StateHandler) {
    boundHandler = null
  }

  /** Property delegate resolving a model of the attached session on first read. */
  protected inline fun <reified T : ImglyState> stateHandlerResolve(): ReadOnlyProperty<Any?, T> =
    object : ReadOnlyProperty<Any?, T> {
      private var resolved: T? = null
      override fun getValue(thisRef: Any?, property: KProperty<*>): T =
        resolved ?: stateHandler.getStateModel(T::class.java).also { resolved = it }
    }
}
