// Stand-in for the editor SDK's missing part (ui.panels): the main menu panel, the colour option panels'
// base and the editor's tool panels that the first commit names (in its panel registrations, its main
// menu and its generated event glue). The main menu offers the tools of UiConfigMainMenu (only the
// licensed ones) and runs its quick options; a tool panel shows its options, records its settings in the
// history and needs its licence feature. The tools' own editing UI (cropping, painting, the text and
// filter editors, drawn with the missing GL engine) is not rebuilt: their event handlers refresh them.
package ly.img.android.pesdk.ui.panels

import android.content.Context
import android.view.View
import ly.img.android.Feature
import ly.img.android.pesdk.backend.filter.FilterAsset
import ly.img.android.pesdk.backend.model.state.ColorPipetteState
import ly.img.android.pesdk.backend.model.state.HistoryState
import ly.img.android.pesdk.backend.model.state.LayerListSettings
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.model.state.layer.TextLayerSettings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.ui.R
import ly.img.android.pesdk.ui.adapter.DataSourceListAdapter
import ly.img.android.pesdk.ui.model.state.UiConfigMainMenu
import ly.img.android.pesdk.ui.model.state.UiConfigText
import ly.img.android.pesdk.ui.model.state.UiStateMenu
import ly.img.android.pesdk.ui.model.state.UiStateText
import ly.img.android.pesdk.ui.panels.item.ColorItem
import ly.img.android.pesdk.ui.panels.item.ColorPipetteItem
import ly.img.android.pesdk.ui.panels.item.OptionItem
import ly.img.android.pesdk.ui.panels.item.ToggleOption
import ly.img.android.pesdk.ui.panels.item.ToolItem
import ly.img.android.pesdk.ui.widgets.HorizontalListView

/** The main menu: the tools UiConfigMainMenu offers (a tool opens on click) and the quick options. */
open class MenuToolPanel(stateHandler: StateHandler) : AbstractToolPanel(stateHandler) {
  private val menuConfig: UiConfigMainMenu = stateHandler[UiConfigMainMenu::class]
  private val toolAdapter = DataSourceListAdapter()
  private val quickOptionAdapter = DataSourceListAdapter()
  private var quickOptionList: HorizontalListView? = null

  override fun getLayoutResource() = R.layout.imgly_panel_tool_menu

  override fun onAttached(context: Context, panelView: View) {
    super.onAttached(context, panelView)
    panelView.findViewById<HorizontalListView>(R.id.optionList)?.let { list ->
      toolAdapter.setData(menuConfig.toolList)
      toolAdapter.setOnItemClickListener { item ->
        (item as? ToolItem)?.let { stateHandler[UiStateMenu::class].openMainTool(it.id) }
      }
      list.adapter = toolAdapter
    }
    quickOptionList = panelView.findViewById<HorizontalListView>(R.id.quickOptionList)?.also { list ->
      quickOptionAdapter.setData(menuConfig.quickOptionsList)
      quickOptionAdapter.setOnItemClickListener { item ->
        val history = stateHandler[HistoryState::class]
        when ((item as? OptionItem)?.id) {
          R.id.optionUndo -> history.undo(0)
          R.id.optionRedo -> history.redo(0)
        }
      }
      list.adapter = quickOptionAdapter
    }
  }

  /** The quick options show on the main menu only. */
  open fun changeQuickOptionVisibility(menuState: UiStateMenu) {
    quickOptionList?.visibility = if (menuState.isRootTool) View.VISIBLE else View.GONE
  }

  /** Undo and redo are enabled as the main history allows. */
  open fun onMenuChanged() {
    val history = stateHandler[HistoryState::class]
    for (item in menuConfig.quickOptionsList) {
      if (item is ToggleOption && (item.id == R.id.optionUndo || item.id == R.id.optionRedo)) {
        item.setEnabled(if (item.id == R.id.optionUndo) history.hasUndoState(0) else history.hasRedoState(0))
        quickOptionAdapter.invalidateItem(item)
      }
    }
  }

  open fun onBackgroundRemovalAvailable() = quickOptionAdapter.revalidateData()

  open fun onBackgroundRemovalUnavailable() = quickOptionAdapter.revalidateData()

  override fun onDetached() {}
}

/** A tool of the editor whose editing UI is not rebuilt: it needs its licence feature and shows its options. */
abstract class EditorToolPanel(stateHandler: StateHandler, private val feature: Feature?) : AbstractToolPanel(stateHandler) {
  override fun getLayoutResource() = R.layout.imgly_panel_tool_menu

  override fun feature(): Feature? = feature

  override fun onDetached() {}

  open fun onHistoryChanged(historyState: HistoryState) = refresh()

  open fun onHistoryButtonStateChanged(historyState: HistoryState) = refresh()

  open fun onLayerOrderChange() = refresh()

  open fun saveHistoryOnTouchEnd(menuState: UiStateMenu) = saveLocalState()

  open fun changeQuickOptionVisibility(menuState: UiStateMenu) = refresh()

  open fun onDoubleTapped() = refresh()

  open fun updateUi() = refresh()
}

open class TransformToolPanel(stateHandler: StateHandler) : EditorToolPanel(stateHandler, Feature.TRANSFORM) {
  override fun getHistorySettings() = arrayOf<Class<out ly.img.android.pesdk.backend.model.state.manager.Settings<*>>>(TransformSettings::class.java)

  open fun onAspectChanged() = refresh()
}

open class FilterToolPanel(stateHandler: StateHandler) : EditorToolPanel(stateHandler, Feature.FILTER)

open class AdjustmentToolPanel(stateHandler: StateHandler) : EditorToolPanel(stateHandler, Feature.ADJUSTMENTS) {
  open fun updateSeekBar() = refresh()
}

open class FocusToolPanel(stateHandler: StateHandler) : EditorToolPanel(stateHandler, Feature.FOCUS)

open class TextToolPanel(stateHandler: StateHandler) : EditorToolPanel(stateHandler, Feature.TEXT)

open class TextOptionToolPanel(stateHandler: StateHandler) : EditorToolPanel(stateHandler, Feature.TEXT)

open class TextFontOptionToolPanel(stateHandler: StateHandler) : EditorToolPanel(stateHandler, Feature.TEXT)

open class TextDesignToolPanel(stateHandler: StateHandler) : EditorToolPanel(stateHandler, Feature.TEXT_DESIGN)

open class TextDesignLayoutToolPanel(stateHandler: StateHandler) : EditorToolPanel(stateHandler, Feature.TEXT_DESIGN)

open class TextDesignColorToolPanel(stateHandler: StateHandler) : EditorToolPanel(stateHandler, Feature.TEXT_DESIGN)

open class LegacyTextDesignToolPanel(stateHandler: StateHandler) : EditorToolPanel(stateHandler, Feature.TEXT_DESIGN)

open class LegacyTextDesignOptionToolPanel(stateHandler: StateHandler) : EditorToolPanel(stateHandler, Feature.TEXT_DESIGN) {
  open fun setSelection() = refresh()
}

open class OverlayToolPanel(stateHandler: StateHandler) : EditorToolPanel(stateHandler, Feature.OVERLAY)

open class FrameOptionToolPanel(stateHandler: StateHandler) : EditorToolPanel(stateHandler, Feature.FRAME) {
  open fun updateSeekBarView() = refresh()
}

open class FrameToolPanel(stateHandler: StateHandler) : EditorToolPanel(stateHandler, Feature.FRAME) {
  open fun onAspectChange(transformSettings: TransformSettings) = refresh()
}

open class BrushToolPanel(stateHandler: StateHandler) : EditorToolPanel(stateHandler, Feature.BRUSH) {
  open fun updateColorItem() = refresh()
}

open class VideoLibraryToolPanel(stateHandler: StateHandler) : EditorToolPanel(stateHandler, Feature.VIDEO_LIBRARY) {
  companion object {
    const val TOOL_ID = "imgly_tool_video_library"

    /** Opens the video library as a sub tool, if it is licensed; false if it is not. */
    @JvmStatic
    fun openIfEnabled(stateHandler: StateHandler): Boolean {
      if (!stateHandler.hasFeature(Feature.VIDEO_LIBRARY)) return false
      stateHandler[UiStateMenu::class].openSubTool(TOOL_ID)
      return true
    }
  }
}

/** A panel that sets a colour from a colour list: the colour of the selected item is set on click. */
abstract class ColorOptionToolPanel(stateHandler: StateHandler) : AbstractToolPanel(stateHandler),
  DataSourceListAdapter.OnItemClickListener<ColorItem> {
  private val listAdapter = DataSourceListAdapter()

  abstract val colorList: ArrayList<ColorItem>

  abstract val color: Int

  abstract fun setColor(color: Int)

  override fun getLayoutResource() = R.layout.imgly_panel_tool_menu

  override fun onAttached(context: Context, panelView: View) {
    super.onAttached(context, panelView)
    panelView.findViewById<HorizontalListView>(R.id.optionList)?.let { list ->
      listAdapter.setData(colorList)
      listAdapter.setOnItemClickListener(this)
      listAdapter.setSelection(colorList.firstOrNull { it !is ColorPipetteItem && it.data.color == color })
      list.adapter = listAdapter
    }
  }

  override fun onItemClick(item: ColorItem?) {
    item ?: return
    setColor(if (item is ColorPipetteItem) stateHandler[ColorPipetteState::class].smoothColor else item.data.color)
    saveLocalState()
  }

  /** The pipette picked a colour: it is set while the pipette item is selected. */
  open fun setPipetteColor() {
    if (listAdapter.selection is ColorPipetteItem) {
      setColor(stateHandler[ColorPipetteState::class].smoothColor)
    }
  }

  override fun onDetached() {}
}

/** A colour panel of the text tool: the colour goes to the selected text layer and the text UI state. */
abstract class ColorOptionTextToolPanel(stateHandler: StateHandler) : ColorOptionToolPanel(stateHandler) {
  protected val textConfig: UiConfigText = stateHandler[UiConfigText::class]
  protected val uiStateText: UiStateText = stateHandler[UiStateText::class]

  protected val currentTextLayerSettings: TextLayerSettings?
    get() = stateHandler[LayerListSettings::class].selected as? TextLayerSettings

  override fun getHistorySettings() = arrayOf<Class<out ly.img.android.pesdk.backend.model.state.manager.Settings<*>>>(LayerListSettings::class.java)
}

/** The brush colour panel. */
open class ColorOptionBrushToolPanel(stateHandler: StateHandler) : ColorOptionToolPanel(stateHandler) {
  private val brushConfig = stateHandler[ly.img.android.pesdk.ui.model.state.UiConfigBrush::class]
  private val brushSettings = stateHandler[ly.img.android.pesdk.backend.model.state.BrushSettings::class]

  override val colorList: ArrayList<ColorItem>
    get() = brushConfig.getBrushColorList()

  override val color: Int
    get() = brushSettings.brushColor

  override fun setColor(color: Int) {
    brushSettings.brushColor = color
  }

  override fun feature(): Feature = Feature.BRUSH
}

/** The preview of a filter in the filter list (drawn by the missing GL engine: it shows nothing). */
open class FilterPreviewView @JvmOverloads constructor(context: Context, attrs: android.util.AttributeSet? = null) :
  View(context, attrs) {
  var filter: FilterAsset? = null

  fun render() = invalidate()
}
