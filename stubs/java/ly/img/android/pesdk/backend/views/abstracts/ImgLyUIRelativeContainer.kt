// Stand-in for the editor SDK's missing part (backend.views.abstracts.ImgLyUIRelativeContainer): a
// RelativeLayout of the editor UI that joins the editor session of its context while attached (as
// ImgLyUIView does).
package ly.img.android.pesdk.backend.views.abstracts

import android.content.Context
import android.util.AttributeSet
import android.widget.RelativeLayout
import ly.img.android.pesdk.backend.model.state.manager.StateHandler

open class ImgLyUIRelativeContainer @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null,
  defStyleAttr: Int = 0
) : RelativeLayout(context, attrs, defStyleAttr) {

  protected val uiDensity: Float = context.resources.displayMetrics.density

  private val session = UiSession(this)

  val stateHandler: StateHandler
    get() = session.stateHandler

  open fun onAttachedToUI(stateHandler: StateHandler) {}

  open fun onDetachedFromUI(stateHandler: StateHandler) {}

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    session.attach { onAttachedToUI(it) }
  }

  override fun onDetachedFromWindow() {
    session.detach { onDetachedFromUI(it) }
    super.onDetachedFromWindow()
  }
}
