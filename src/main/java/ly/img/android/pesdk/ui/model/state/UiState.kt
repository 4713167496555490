package ly.img.android.pesdk.ui.model.state

import ly.img.android.pesdk.annotations.ImglyEvents
import ly.img.android.pesdk.annotations.OnEvent
import ly.img.android.pesdk.backend.model.state.manager.ImglyState
import ly.img.android.pesdk.linker.ConfigMap
import ly.img.android.pesdk.ui.model.data.PanelData
import ly.img.android.pesdk.ui.model.data.TitleData

/**
 * State of the UI, holding the id of the current tool.
 */
class UiState : ImglyState() {
  var toolState: String? = null

  val title: TitleData?
    get() = toolState?.let { titles[it] }

  @OnEvent(UiStateMenu.Event.TOOL_STACK_CHANGED, ignoreReverts = true)
  fun setToolState(menuState: UiStateMenu) {
    // Tracks the top of the tool stack whenever it changes; reverts are ignored so undo does not
    // move the tool.
    toolState = menuState.currentPanelData.id
    dispatchEvent(Event.TOOL_MODE)
  }

  @ImglyEvents
  object Event {
    private const val CLASS = "UiState"

    /**
     * Event invoked, if some thing changed with the current [UiState.toolState].
     */
    const val TOOL_MODE = "UiState.TOOL_MODE"
  }

  companion object {

    /**
     * Shared by every instance in the process, so registrations here affect all editors.
     */
    private var titles = ConfigMap(TitleData::class.java)
    private var panels = ConfigMap(PanelData::class.java)

    /**
     * Add PanelData to the PanelData list
     * This allows you to add your own PanelData class to PE.SDK
     *
     * @param panel the [PanelData]
     * @see PanelData
     */
    @JvmStatic
    fun addPanel(panel: PanelData): ConfigMap<PanelData> {
      // Use replacePanel to overwrite an existing id; this only adds.
      return panels.add(panel)
    }

    /**
     * Add TitleData to the TitleData list
     * This allows you to add your own TitleData class to PE.SDK
     *
     * @param title the [TitleData]
     * @see TitleData
     */
    @JvmStatic
    fun addTitle(title: TitleData): ConfigMap<TitleData> {
      return titles.add(title)
    }

    /**
     * Replace PanelData in the PanelData list
     * This allows you to replace a PanelData class in PE.SDK
     *
     * @param panel the [PanelData]
     * @see PanelData
     */
    @JvmStatic
    fun replacePanel(panel: PanelData): ConfigMap<PanelData> {
      return panels.addOrReplace(panel)
    }

    /**
     * Replace TitleData in the TitleData list
     * This allows you to replace a TitleData class in PE.SDK
     *
     * @param title the [TitleData]
     * @see TitleData
     */
    @JvmStatic
    fun replaceTitle(title: TitleData): ConfigMap<TitleData> {
      return titles.addOrReplace(title)
    }

    /**
     * Returns the installed PanelData over its id
     *
     * @param id the id of the panel
     * @return the [PanelData] or null
     * @see PanelData
     */
    @JvmStatic
    fun getPanelData(id: String): PanelData? {
      // Null for unknown ids; callers fall back to the main menu or fail on forced unwrap.
      return panels[id]
    }
  }
}
