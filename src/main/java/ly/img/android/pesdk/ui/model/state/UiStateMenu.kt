package ly.img.android.pesdk.ui.model.state

import android.util.Log

import ly.img.android.pesdk.annotations.ImglyEvents
import ly.img.android.pesdk.annotations.OnEvent
import ly.img.android.pesdk.backend.model.state.LayerListSettings
import ly.img.android.pesdk.backend.model.state.ProgressState
import ly.img.android.pesdk.backend.model.state.manager.ImglyState
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.ui.model.data.PanelData
import ly.img.android.pesdk.ui.panels.AbstractToolPanel

class UiStateMenu : ImglyState() {

  private var isInOpenMainMenuLoop = false
  var singleToolId: String? = null

  lateinit var toolStack: ToolStack
    private set
  private val progressState: ProgressState by stateHandlerResolve()

  override fun onBind(stateHandler: StateHandler) {
    super.onBind(stateHandler)
    // Resolve the main menu configuration by its class name
    getStateModel("ly.img.android.pesdk.ui.model.state.UiConfigMainMenu")

    toolStack = ToolStack(stateHandler)
    // The ground tool must resolve to registered panel data; an unknown singleToolId or missing
    // main menu fails here, and later reads of the top entry assume at least one entry exists.
    toolStack.add(UiState.getPanelData(groundToolId)!!)
    dispatchEvent(Event.TOOL_STACK_CHANGED)
    dispatchEvent(Event.ENTER_TOOL)
  }

  val currentTool: AbstractToolPanel
    get() = toolStack[toolStack.size - 1].toolPanel

  val currentPanelData: PanelData
    get() = toolStack[toolStack.size - 1].panelData

  val currentStackData: StackData
    get() = toolStack[toolStack.size - 1]

  val isRootTool: Boolean
    get() = toolStack.size <= 1

  val groundToolId: String
    get() = singleToolId ?: MAIN_TOOL_ID

  fun getParentStackData(toolPanel: AbstractToolPanel): StackData? {
    val list = toolStack
    val indexOfTool = list.indexOfFirst { it.toolPanel == toolPanel }
    // A missing panel gives index -1 and the root gives 0; both look up a negative index and yield
    // null.
    return list.getOrNull(indexOfTool - 1)
  }

  fun notifySaveClicked() {
    if (!progressState.isExportRunning) {
      dispatchEvent(Event.SAVE_CLICKED)
    }
  }

  fun notifyCloseClicked() {
    if (!progressState.isExportRunning) {
      dispatchEvent(Event.CLOSE_CLICKED)
    }
  }

  fun notifyAcceptClicked() {
    dispatchEvent(Event.ACCEPT_CLICKED)
  }

  fun notifyCancelClicked() {
    dispatchEvent(Event.CANCEL_CLICKED)
  }

  fun goBackwards(cancelChanges: Boolean) {
    // The ground tool is never popped, so a stack of one entry ignores the request.
    if (toolStack.size > 1) {
      val stackData = currentStackData
      if (stackData.toolPanel.canDetach()) {
        dispatchEvent(if (cancelChanges) Event.CANCEL_AND_LEAVE else Event.ACCEPT_AND_LEAVE)
        // The entry leaves the stack before detach, so listeners of the leave events already see
        // the parent as the current tool.
        toolStack.remove(stackData)
        stackData.toolPanel.detach(cancelChanges)
        if (cancelChanges) {
          stackData.toolPanel.revertChanges()
        }
        stackData.toolPanel.onDetach()
        dispatchEvent(Event.TOOL_STACK_CHANGED)
        dispatchEvent(if (cancelChanges) Event.LEAVE_AND_REVERT_TOOL else Event.LEAVE_TOOL)

        // Only a return to exactly one entry counts as reaching ground; deeper stacks do not fire
        // ENTER_GROUND.
        if (toolStack.size == 1) {
          dispatchEvent(Event.ENTER_GROUND)
        }
      } else {
        val toolPanel = stackData.toolPanel
        // The panel refused to leave; the stack is unchanged and the panel is told which kind of
        // leave was blocked.
        toolPanel.onDetachPrevented(cancelChanges)
      }
    }
  }

  /**
   * Open first Tool of the tool stack.
   * This is done by clearing all previous open Tools from the stack.
   * Each removed tool gets detached.
   */
  @OnEvent(value = ["LoadSettings.SOURCE"], ignoreReverts = true)
  fun openMainMenu() {
    if (toolStack.size <= 1 || isInOpenMainMenuLoop) {
      return
    }

    // Guards against re-entry: events dispatched or detach calls made while the stack is being
    // emptied may call back into this method.
    isInOpenMainMenuLoop = true

    var cancel = false
    // Pops every entry above index 0, so the ground tool always stays; with size 3 this removes
    // indices 2 and 1.
    for (i in toolStack.size - 1 downTo 1) {
      val stackData = toolStack.removeLastOrNull()
      stackData?.toolPanel?.detach(cancel)
      // cancel never becomes true, so every detach gets false and LEAVE_TOOL is always dispatched
      // below.
      cancel = false
    }
    dispatchEvent(Event.TOOL_STACK_CHANGED)
    dispatchEvent(if (cancel) Event.ENTER_TOOL else Event.LEAVE_TOOL)
    dispatchEvent(Event.ENTER_GROUND)

    isInOpenMainMenuLoop = false
  }

  @OnEvent(value = [LayerListSettings.Event.SELECTED_LAYER], ignoreReverts = true)
  fun onLayerListSettingsChanged(listSettings: LayerListSettings) {
    listSettings.selected?.let {
      val toolId = it.layerToolId
      if (toolId != null) {
        openMainTool(toolId)
      }
    } ?: openMainMenu()
  }

  /**
   * Will open the Tool with the given id.
   * If there is already a tool in the tool stack, this tool will be closed before.
   */
  fun openMainTool(toolId: String) {
    val tool = UiState.getPanelData(toolId)
    if (tool != null) {
      openMainTool(tool)
    } else {
      openMainMenu()
    }
  }

  /**
   * Opens another sub tool.
   * This is done by just appending a new tool onto the stack.
   */
  fun openSubTool(toolId: String) {
    val tool = UiState.getPanelData(toolId)
    if (tool != null) {
      openSubTool(tool)
    } else {
      openMainMenu()
    }
  }

  /**
   * Opens another sub tool.
   * This is done by just appending a new tool onto the stack.
   */
  fun openSubTool(newTool: PanelData) {
    val currentState = currentStackData
    // Pushing the current top again would stack duplicates, so a refresh is sent instead.
    if (newTool != currentState.panelData) {
      toolStack.add(newTool)
      dispatchEvent(Event.TOOL_STACK_CHANGED)
      dispatchEvent(Event.ENTER_TOOL)
    } else {
      dispatchEvent(Event.REFRESH_PANEL)
    }
  }

  /**
   * Will open the Tool of the given panel data.
   * If there is already a tool in the tool stack, this tool will be closed before.
   */
  fun openMainTool(newTool: PanelData) {
    val stackData = currentStackData
    // Reopening the tool already on top only refreshes it and leaves the stack untouched.
    if (stackData.panelData == newTool) {
      stackData.toolPanel.refresh()
      return
    }

    var keepToolOpen = true
    var i = toolStack.size - 1
    // Stops at index 0, so the ground tool stays and the new tool becomes its only child.
    while (i > 0) {
      toolStack.removeAt(i).toolPanel.detach(false)
      keepToolOpen = false
      i--
    }
    toolStack.add(newTool)

    dispatchEvent(Event.TOOL_STACK_CHANGED)
    // ENTER_TOOL is sent only when nothing had to be closed first; replacing an open tool reports
    // LEAVE_TOOL.
    dispatchEvent(if (keepToolOpen) Event.ENTER_TOOL else Event.LEAVE_TOOL)
  }

  /**
   * This stack class stores the state and panel tuples
   */
  class ToolStack(private val stateHandler: StateHandler) : ArrayList<StackData>() {
    override val size: Int
      get() = super.size

    override operator fun contains(element: StackData) = super.contains(element)

    override fun indexOf(element: StackData) = super.indexOf(element)

    override fun lastIndexOf(element: StackData) = super.lastIndexOf(element)

    override fun remove(element: StackData) = super.remove(element)

    override fun removeAt(index: Int) = super.removeAt(index)

    /**
     * Tries to instantiate the panel of the PanelData and add it to the stack.
     *
     * @param panelData the panel to create and insert
     * @return true on success. False if the panel could not be created
     */
    fun add(panelData: PanelData): Boolean {
      // Returns false without adding when no panel can be made, so callers must not assume the
      // stack grew.
      val it = panelData.createPanel(stateHandler)
      return if (it != null) {
        super.add(StackData(panelData, it))
      } else {
        Log.e("IMGLY", "Panel class not found, you may not have included the package")
        false
      }
    }
  }

  /**
   * Tuple of panel data and its tool panel
   */
  class StackData(
    @JvmField val panelData: PanelData,
    @JvmField val toolPanel: AbstractToolPanel
  )

  /**
   * Events of the [UiStateMenu]
   */
  @ImglyEvents
  object Event {
    private const val CLASS = "UiStateMenu"

    /**
     * Event is invoked, when the tool stack was changed.
     */
    const val TOOL_STACK_CHANGED = "UiStateMenu.TOOL_STACK_CHANGED"

    /**
     * Event is invoked, when the tool stack was changed and now the last tool was pop.
     */
    const val LEAVE_TOOL = "UiStateMenu.LEAVE_TOOL"

    /**
     * Event is invoked, when the tool stack was changed and now the last tool was pop
     * and got its changes reverted.
     */
    const val LEAVE_AND_REVERT_TOOL = "UiStateMenu.LEAVE_AND_REVERT_TOOL"

    /**
     * Event is invoked, when the tool stack was changed and now a tool was added.
     */
    const val ENTER_TOOL = "UiStateMenu.ENTER_TOOL"

    /**
     * Event is invoked, when the tool stack size is now 1.
     */
    const val ENTER_GROUND = "UiStateMenu.ENTER_GROUND"

    /**
     * Event is invoked, when the current tool wants to leave.
     */
    const val ACCEPT_AND_LEAVE = "UiStateMenu.ACCEPT_AND_LEAVE"

    /**
     * Event is invoked, when the current tool wants to leave and got its changes reverted.
     */
    const val CANCEL_AND_LEAVE = "UiStateMenu.CANCEL_AND_LEAVE"

    /**
     * Event is invoked, when the tool wants to refresh
     */
    const val REFRESH_PANEL = "UiStateMenu.REFRESH_PANEL"

    /**
     * Event is invoked when the user click on the "Accept" button.
     */
    const val ACCEPT_CLICKED = "UiStateMenu.ACCEPT_CLICKED"

    /**
     * Event is invoked when the user click on the "Cancel" button.
     */
    const val CANCEL_CLICKED = "UiStateMenu.CANCEL_CLICKED"

    /**
     * Event is invoked when the user click on the "Close" button.
     */
    const val CLOSE_CLICKED = "UiStateMenu.CLOSE_CLICKED"

    /**
     * Event is invoked when the user click on the "Save" button.
     */
    const val SAVE_CLICKED = "UiStateMenu.SAVE_CLICKED"
  }

  companion object {
    const val MAIN_TOOL_ID = "imgly_tool_mainmenu"
  }
}
