// Stand-in for the editor SDK's missing part (ui.panels.AbstractToolPanel and the tool panels the main
// menu lists): a panel of the editor UI, built for a session and attached to its view. The editor UI
// that attaches panels is missing; the lifecycle below is what the present panels override and call.
package ly.img.android.pesdk.ui.panels

import android.animation.Animator
import android.animation.AnimatorSet
import android.content.Context
import android.view.View
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import ly.img.android.Feature
import ly.img.android.pesdk.backend.model.state.manager.Settings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.ui.activity.ImgLyActivity

abstract class AbstractToolPanel(val stateHandler: StateHandler) {

  /** The view of the panel while attached. */
  var toolView: View? = null
    private set

  /** Layout of the panel's view. */
  protected abstract val layoutResource: Int

  /** The licensed feature of the panel, if any. */
  open fun feature(): Feature? = null

  /** The activity the panel is shown in, if it is an ImgLyActivity. */
  val activity: ImgLyActivity?
    get() = stateHandler.context as? ImgLyActivity

  val supportFragmentManager: FragmentManager?
    get() = (stateHandler.context as? FragmentActivity)?.supportFragmentManager

  /** Before the panel view is attached. */
  protected open fun preAttach(context: Context?, view: View) {}

  /** The panel view is attached. */
  protected open fun onAttached(context: Context, panelView: View) {}

  /** Attaches the panel to its view. */
  fun attach(context: Context, panelView: View) {
    toolView = panelView
    preAttach(context, panelView)
    onAttached(context, panelView)
    createShowAnimator(panelView).start()
  }

  protected open fun createShowAnimator(panelView: View): Animator = AnimatorSet()

  protected open fun createExitAnimator(panelView: View): Animator = AnimatorSet()

  /** The settings whose changes the panel records in the history; null if none. */
  protected open fun getHistorySettings(): Array<Class<out Settings<*>>>? = null

  /** The history level of the panel's local undo/redo. */
  protected open val historyLevel: Int
    get() = 0

  /** Records the panel's settings in the history (the history recorder is missing: nothing is kept). */
  protected fun saveLocalState() {}

  protected fun undoLocalState() {}

  protected fun redoLocalState() {}

  /** Sets the panel's history settings back (nothing was recorded: see saveLocalState). */
  open fun revertChanges() {}

  /** Shows the panel's current state again. */
  open fun refresh() {
    toolView?.invalidate()
  }

  /** Before the panel is detached; returns the duration of the exit animation. */
  protected open fun onBeforeDetach(panelView: View, backup: Boolean): Int = 0

  protected abstract fun onDetached()

  open fun onDetach() {}

  /** Whether the panel may be left now. */
  open fun canDetach(): Boolean = true

  /** The panel refused to be left. */
  open fun onDetachPrevented(result: Boolean?) {}

  open fun isCancelable(): Boolean = true

  /** Detaches the panel from its view, if it agrees. */
  fun detach(backup: Boolean): Boolean {
    if (!canDetach()) {
      onDetachPrevented(false)
      return false
    }
    toolView?.let {
      onBeforeDetach(it, backup)
      createExitAnimator(it).start()
    }
    onDetach()
    onDetached()
    toolView = null
    return true
  }
}

/** The tool panels of the main menu that are not in this build: each is the missing editor tool. */
abstract class MissingToolPanel(stateHandler: StateHandler) : AbstractToolPanel(stateHandler) {
  override val layoutResource: Int
    get() = 0

  override fun onDetached() {}
}

class TransformToolPanel(stateHandler: StateHandler) : MissingToolPanel(stateHandler)

class FilterToolPanel(stateHandler: StateHandler) : MissingToolPanel(stateHandler)

class AdjustmentToolPanel(stateHandler: StateHandler) : MissingToolPanel(stateHandler)

class FocusToolPanel(stateHandler: StateHandler) : MissingToolPanel(stateHandler)

class TextToolPanel(stateHandler: StateHandler) : MissingToolPanel(stateHandler)

class TextDesignToolPanel(stateHandler: StateHandler) : MissingToolPanel(stateHandler)

class OverlayToolPanel(stateHandler: StateHandler) : MissingToolPanel(stateHandler)

class FrameOptionToolPanel(stateHandler: StateHandler) : MissingToolPanel(stateHandler)

class BrushToolPanel(stateHandler: StateHandler) : MissingToolPanel(stateHandler)
