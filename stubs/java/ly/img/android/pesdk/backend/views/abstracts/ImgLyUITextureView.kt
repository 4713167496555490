// Stand-in for the editor SDK's missing part (backend.views.abstracts.ImgLyUITextureView): a TextureView
// of the editor UI that the editor's GL engine draws into (glSetup once, then onDrawGl on render()). The
// GL engine is a plain stand-in: there is no GL context, so render() draws nothing; the GL objects its
// subclasses declare with SetupInit are made on first use.
package ly.img.android.pesdk.backend.views.abstracts

import android.content.Context
import android.util.AttributeSet
import android.view.TextureView
import kotlin.reflect.KProperty
import ly.img.android.pesdk.backend.model.state.manager.StateHandler

abstract class ImgLyUITextureView @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null,
  defStyleAttr: Int = 0
) : TextureView(context, attrs, defStyleAttr) {

  protected val uiDensity: Float = context.resources.displayMetrics.density

  private val session = UiSession(this)

  /** Whether the view is attached to the editor UI. */
  var isAttached = false

  val stateHandler: StateHandler
    get() = session.stateHandler

  /** A GL object of the view, made on first use. */
  inner class SetupInit<T : Any>(private val initializer: () -> T) {
    private var value: T? = null

    operator fun getValue(thisRef: Any?, property: KProperty<*>): T = value ?: initializer().also { value = it }
  }

  /** Sets up the GL state; false if it can't be. */
  abstract fun glSetup(): Boolean

  /** Draws a frame in the GL context. */
  abstract fun onDrawGl()

  /** Asks for a new frame (there is no GL context to draw it in). */
  open fun render() {}

  open fun onAttachedToUI(stateHandler: StateHandler) {}

  open fun onDetachedFromUI(stateHandler: StateHandler) {}

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    isAttached = true
    session.attach { onAttachedToUI(it) }
  }

  override fun onDetachedFromWindow() {
    isAttached = false
    session.detach { onDetachedFromUI(it) }
    super.onDetachedFromWindow()
  }
}
