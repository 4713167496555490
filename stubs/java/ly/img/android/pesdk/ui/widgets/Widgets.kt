// Stand-in for the editor SDK's missing part (ui.widgets): the editor's lists, expand view, tooltip, tab
// holder, title bar, root view, progress view and tool container, built on the platform widgets with only
// the members the SDK code calls. The views of the editor UI join the editor session of their context
// while attached (as ImgLyUIView does): the tool container shows the panel on top of the session's tool
// stack, the title bar its title, the progress view a running export.
package ly.img.android.pesdk.ui.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.PopupWindow
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlin.math.roundToInt
import kotlin.properties.ReadOnlyProperty
import ly.img.android.pesdk.backend.model.state.ProgressState
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.model.state.manager.StateObservable
import ly.img.android.pesdk.backend.views.abstracts.UiSession
import ly.img.android.pesdk.ui.model.state.UiState
import ly.img.android.pesdk.ui.model.state.UiStateMenu
import ly.img.android.pesdk.ui.panels.AbstractToolPanel

/** A horizontal list of the editor UI (an item list of a panel). */
open class HorizontalListView @JvmOverloads constructor(
  context: Context,
  attrs: AttributeSet? = null,
  defStyleAttr: Int = 0
) : RecyclerView(context, attrs, defStyleAttr) {

  private val session = UiSession(this)

  val stateHandler: StateHandler
    get() = session.stateHandler

  init {
    layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
  }

  open fun onAttachedToUI(stateHandler: StateHandler?) {}

  open fun onDetachedFromUI(stateHandler: StateHandler?) {}

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    session.attach { onAttachedToUI(it) }
  }

  override fun onDetachedFromWindow() {
    session.detach { onDetachedFromUI(it) }
    super.onDetachedFromWindow()
  }

  /** Whether item changes are animated. */
  fun setAnimated(animated: Boolean) {
    itemAnimator = if (animated) androidx.recyclerview.widget.DefaultItemAnimator() else null
  }

  /** The view holder of the list's adapter that shows an item (the list wraps none). */
  fun unwrapViewHolder(viewHolder: RecyclerView.ViewHolder): RecyclerView.ViewHolder = viewHolder

  /** A model of the list's editor session, resolved on first read. */
  protected inline fun <reified T : StateObservable<*>> stateHandlerResolve(): ReadOnlyProperty<Any?, T> =
    UiSession.Resolve { stateHandler.getStateModel(T::class.java) }
}

/** The container of a panel's large list (stickers, songs), which opens over the image. */
open class DraggableExpandView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
  FrameLayout(context, attrs) {
  /** Shows the content. */
  fun open() {
    visibility = View.VISIBLE
  }

  /** Hides the content. */
  fun close() {
    visibility = View.GONE
  }
}

/** A small text bubble shown above a view. */
open class ImgLyTooltip private constructor(private val anchor: View) {
  private val label = TextView(anchor.context)
  private val popup = PopupWindow(label, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)

  var text: CharSequence
    get() = label.text
    set(value) {
      label.text = value
    }

  /** Shows the text. */
  fun update(text: CharSequence) {
    this.text = text
  }

  /** Moves the bubble to the position relative to the anchor view. */
  fun updatePos(x: Float, y: Float) {
    popup.update(anchor, x.roundToInt(), y.roundToInt() - anchor.height, -1, -1)
  }

  fun remove() {
    popup.dismiss()
  }

  companion object {
    @JvmStatic
    fun showIn(anchor: View, text: String) = ImgLyTooltip(anchor).also {
      it.text = text
      it.popup.showAsDropDown(anchor)
    }
  }
}

/** Holds pages (ImgLyTabContent children) of which one shows; an ImgLyTabBar lists their titles. */
open class ImgLyTabContentHolder @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
  FrameLayout(context, attrs) {

  val pageTitles: List<ImgLyTabContent.TitleDataSource>
    get() = (0 until childCount).mapNotNull { (getChildAt(it) as? ImgLyTabContent)?.titleData }

  /** The index of the page shown. */
  var page: Int = 0
    set(value) {
      field = value
      for (i in 0 until childCount) getChildAt(i).visibility = if (i == value) View.VISIBLE else View.GONE
    }
}

/** The title bar: the title of the tool on top of the session's tool stack. */
open class ImgLyTitleBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
  TextView(context, attrs) {
  private val session = UiSession(this)

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    session.attach { onMenuStateEnter() }
  }

  override fun onDetachedFromWindow() {
    session.detach {}
    super.onDetachedFromWindow()
  }

  open fun onMenuStateEnter() {
    text = session.stateHandler[UiState::class].title?.let { resources.getString(it.titleRes) } ?: ""
  }

  open fun onMenuStateLeave() = onMenuStateEnter()
}

/** The editor's root view; it is disabled while an export runs. */
open class EditorRootView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
  FrameLayout(context, attrs) {
  private val session = UiSession(this)

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    session.attach {}
  }

  override fun onDetachedFromWindow() {
    session.detach {}
    super.onDetachedFromWindow()
  }

  open fun onExportStateChanged(progressState: ProgressState) {
    isEnabled = !progressState.isExportRunning
  }

  open fun onLoadingDataStateChanged(progressState: ProgressState) = invalidate()
}

/** Shows that an export runs. */
open class ProgressView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
  ProgressBar(context, attrs) {
  private val session = UiSession(this)

  init {
    isIndeterminate = true
    visibility = View.GONE
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    session.attach {}
  }

  override fun onDetachedFromWindow() {
    session.detach {}
    super.onDetachedFromWindow()
  }

  open fun onExportStateChanged(progressState: ProgressState) {
    visibility = if (progressState.isExportRunning) View.VISIBLE else View.GONE
  }

  open fun onExportProgressChanged(progressState: ProgressState) = invalidate()
}

/** Holds the panel on top of the session's tool stack: panels that leave the stack are detached. */
open class ToolContainer @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
  FrameLayout(context, attrs) {
  private val session = UiSession(this)
  private var shownPanel: AbstractToolPanel? = null

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    session.attach { onToolStackChanged(it[UiStateMenu::class]) }
  }

  override fun onDetachedFromWindow() {
    session.detach {}
    super.onDetachedFromWindow()
  }

  open fun onToolStackChanged(menuState: UiStateMenu) {
    val panel = menuState.currentTool
    if (panel === shownPanel) return
    shownPanel?.let { if (it.isAttached) it.detach(false) }
    shownPanel = panel
    if (!panel.isAttached) panel.attach(this)
  }
}
