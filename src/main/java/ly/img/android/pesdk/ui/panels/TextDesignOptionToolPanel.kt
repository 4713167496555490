/*
 * Tool panel for the selected text design layer. It shows a configured option list and, if the
 * layout has one, a quick option list, and turns taps on either into layer edits, history steps or
 * sub-tool openings. onAttached binds both lists to adapters that share one click listener, and it
 * caches the selected layer's settings and the color item. After that, the OnEvent handlers keep
 * items in sync: the color comes from layer config, undo/redo and to-front enablement come from
 * history and layer order, and quick list visibility comes from the tool stack. quickOptionList is
 * assigned only when the layout contains the quick option view, yet the history and layer-order
 * handlers read it.
 */
package ly.img.android.pesdk.ui.panels

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.view.View

import androidx.annotation.Keep

import ly.img.android.pesdk.annotations.OnEvent
import ly.img.android.pesdk.backend.model.state.HistoryState
import ly.img.android.pesdk.backend.model.state.LayerListSettings
import ly.img.android.pesdk.backend.model.state.layer.TextDesignLayerSettings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.ui.adapter.DataSourceListAdapter
import ly.img.android.pesdk.ui.model.state.UiConfigTextDesign
import ly.img.android.pesdk.ui.model.state.UiStateMenu
import ly.img.android.pesdk.ui.panels.item.OptionItem
import ly.img.android.pesdk.ui.panels.item.TextDesignColorOptionItem
import ly.img.android.pesdk.ui.panels.item.TextDesignInvertOption
import ly.img.android.pesdk.ui.panels.item.ToggleOption
import ly.img.android.pesdk.ui.text_design.R
import ly.img.android.pesdk.ui.widgets.HorizontalListView
import ly.img.android.pesdk.utils.DataSourceArrayList
import ly.img.android.pesdk.utils.SetHardwareAnimatedViews

open class TextDesignOptionToolPanel @Keep constructor(stateHandler: StateHandler) :
  AbstractToolPanel(stateHandler) {

  private val uiConfig = stateHandler[UiConfigTextDesign::class.java]
  private val menuState = stateHandler[UiStateMenu::class]
  private var optionsListView: HorizontalListView? = null
  private var quickOptionListView: HorizontalListView? = null
  private lateinit var optionList: DataSourceArrayList<OptionItem>
  private lateinit var quickOptionList: ArrayList<OptionItem>
  private var listAdapter: DataSourceListAdapter? = null
  private var textColorOption: TextDesignColorOptionItem? = null
  private var quickListAdapter: DataSourceListAdapter? = null
  private val layerSettings = stateHandler[LayerListSettings::class.java]

  /**
   * Settings of the layer being edited. Only onAttached and refresh assign this, and refresh keeps
   * the previous value when the selection is not a text design layer.
   */
  private var currentDesignSettings: TextDesignLayerSettings? = null

  /**
   * Local undo/redo in this panel records LayerListSettings, so layer removal, ordering and
   * inversion are covered.
   */
  override fun getHistorySettings() = arrayOf(LayerListSettings::class.java)

  override fun getLayoutResource(): Int = LAYOUT

  override fun onAttached(context: Context, panelView: View) {
    super.onAttached(context, panelView)
    optionList = uiConfig.optionList
    optionsListView = panelView.findViewById(ly.img.android.pesdk.ui.R.id.optionList)
    quickOptionListView = panelView.findViewById(R.id.quickOptionList)

    listAdapter = DataSourceListAdapter().also {
      it.setData(optionList)
      it.setOnItemClickListener(OptionItemClickListener())
    }

    // This is null when nothing is selected or the selection is another layer type; in that case
    // the color and invert items are not synced.
    currentDesignSettings = layerSettings.selected as? TextDesignLayerSettings

    updateConfig()

    quickOptionListView?.let {
      quickOptionList = createQuickOptionList()

      val newQuickListAdapter = DataSourceListAdapter().also {
        it.setData(quickOptionList)
        it.setOnItemClickListener(OptionItemClickListener())
      }
      quickListAdapter = newQuickListAdapter

      it.adapter = newQuickListAdapter

      // The invert toggle starts from the layer's current state, and with no cached settings it
      // starts as not inverted.
      for (option in quickOptionList) {
        if (option is TextDesignInvertOption) {
          option.setInvertedState(currentDesignSettings?.isInverted == true)
        }
      }
    }

    optionsListView?.adapter = listAdapter

    // The color item is found by id, and the last match wins; a match that is not a
    // TextDesignColorOptionItem leaves this null.
    for (option in optionList) {
      if (option.id == OPTION_COLOR) {
        textColorOption = option as? TextDesignColorOptionItem
      }
    }
  }

  /**
   * Copies the layer color into the color item and invalidates only that item so the adapter
   * redraws it. It does nothing if either the settings or the item is null.
   */
  @OnEvent("TextDesignLayerSettings.CONFIG", "TextDesignLayerSettings.COLOR")
  fun updateConfig() {
    currentDesignSettings?.let { designSettings ->
      textColorOption?.let {
        it.setColor(designSettings.color)
        listAdapter?.invalidateItem(it)
      }
    }
  }

  override fun onDetached() {}

  /**
   * Leaves edit mode on the selected text design layer before the panel's detach animation runs.
   */
  override fun onBeforeDetach(panelView: View, animated: Boolean): Int {
    getCurrentTextDesignSettings()?.also { it.isInEditMode = false }
    return super.onBeforeDetach(panelView, animated)
  }

  /**
   * Subclasses can override this to supply a different quick option list; it is read once per
   * attach.
   */
  protected open fun createQuickOptionList() = uiConfig.quickOptionList


  @SuppressLint("ObjectAnimatorBinding")
  override fun createShowAnimator(panelView: View): Animator {
    val optionsList = optionsListView
    val quickOptions = quickOptionListView

    val animatorSet = AnimatorSet()

    // Animates whichever lists exist. For example, a 120 px list slides from translationY 120 to 0
    // while fading from 0 to 1 over 300 ms. If neither list exists, the set has no children.
    when {
      optionsList != null && quickOptions != null -> {
        animatorSet.playTogether(
          ObjectAnimator.ofFloat(optionsList, "alpha", 0f, 1f),
          ObjectAnimator.ofFloat(quickOptions, "alpha", 0f, 1f),
          ObjectAnimator.ofFloat(
            optionsList,
            "translationY",
            optionsList.height.toFloat(),
            0f
          ),
          ObjectAnimator.ofFloat(
            quickOptions,
            "translationY",
            quickOptions.height.toFloat(),
            0f
          )
        )
        animatorSet.addListener(SetHardwareAnimatedViews(optionsList, quickOptions))
      }
      optionsList != null -> {
        animatorSet.playTogether(
          ObjectAnimator.ofFloat(optionsList, "alpha", 0f, 1f),
          ObjectAnimator.ofFloat(
            optionsList,
            "translationY",
            optionsList.height.toFloat(),
            0f
          )
        )
        animatorSet.addListener(SetHardwareAnimatedViews(optionsList))
      }
      quickOptions != null -> {
        animatorSet.playTogether(
          ObjectAnimator.ofFloat(quickOptions, "alpha", 0f, 1f),
          ObjectAnimator.ofFloat(
            quickOptions,
            "translationY",
            quickOptions.height.toFloat(),
            0f
          )
        )
        animatorSet.addListener(SetHardwareAnimatedViews(quickOptions))
      }
    }

    animatorSet.duration = 300

    return animatorSet
  }

  /**
   * Fades the whole panel out and slides it down by the option list height, or by the panel height
   * when there is no option list.
   */
  override fun createExitAnimator(panelView: View): Animator {
    val animatorSet = AnimatorSet()
    animatorSet.playTogether(
      ObjectAnimator.ofFloat(panelView, "alpha", 1f, 0f),
      ObjectAnimator.ofFloat(
        panelView,
        "translationY",
        0f,
        optionsListView?.height?.toFloat() ?: panelView.height.toFloat()
      )
    )
    animatorSet.addListener(SetHardwareAnimatedViews(panelView))
    animatorSet.duration = 300

    return animatorSet
  }

  /**
   * Call to update the UI
   */
  override fun refresh() {
    // The cache and color are refreshed only when the current selection is a text design layer.
    if (layerSettings.selected is TextDesignLayerSettings) {
      currentDesignSettings = layerSettings.selected as TextDesignLayerSettings
      updateConfig()
    }
  }

  @Suppress("MemberVisibilityCanPrivate")
  protected fun openTextEdit() {
    menuState.openSubTool("imgly_tool_text_design")
  }

  /**
   * Saves local state only while the panel on top is exactly this class; a subclass instance
   * compares against its own class.
   */
  @OnEvent(value = ["EditorShowState.LAYER_TOUCH_END"], triggerDelay = 30)
  fun saveHistoryOnTouchEnd(menuState: UiStateMenu) {
    if (menuState.currentPanelData.panelClass == this.javaClass) {
      saveLocalState()
    }
  }

  /**
   * Because of doInitCall = false, this is not run on registration. While attached, it closes the
   * current edit into history and then opens the text edit sub-tool.
   */
  @OnEvent(value = ["EditorShowState.LAYER_DOUBLE_TAPPED"], doInitCall = false)
  fun onDoubleTapped() {
    if (isAttached) {
      saveEndState()
      openTextEdit()
    }
  }

  /**
   * Enables undo or redo only when at least one step exists in that direction. Every toggle item
   * is invalidated, not just undo and redo.
   */
  @OnEvent(value = ["HistoryState.UNDO", "HistoryState.REDO", "HistoryState.HISTORY_CREATED"])
  fun onHistoryChanged(historyState: HistoryState) {
    for (item in quickOptionList) {
      if (item is ToggleOption) {
        if (item.id == OPTION_REDO || item.id == OPTION_UNDO) {
          // For example, right after a first edit hasUndoState(1) is true and hasRedoState(1) is
          // false, so undo is enabled and redo is disabled.
          item.isEnabled =
            item.id == OPTION_REDO && historyState.hasRedoState(1) || item.id == OPTION_UNDO && historyState.hasUndoState(
              1
            )
        }
        quickListAdapter?.invalidateItem(item)
      }
    }
  }

  @OnEvent(value = ["LayerListSettings.LAYER_LIST", "LayerListSettings.SELECTED_LAYER"])
  fun onLayerOrderChange() {
    for (item in quickOptionList) {
      if (item is ToggleOption) {
        if (item.id == OPTION_TO_FRONT) {
          // To-front is disabled when the selected layer is already the top layer.
          item.isEnabled = !(layerSettings.isLayerAtTop(layerSettings.selected))
        }
        quickListAdapter?.invalidateItem(item)
      }
    }
  }

  @OnEvent(value = ["UiStateMenu.TOOL_STACK_CHANGED"], ignoreReverts = true, triggerDelay = 30)
  fun changeQuickOptionVisibility(menuState: UiStateMenu) {
    val quickOptionList = quickOptionListView ?: return

    // INVISIBLE rather than GONE keeps the list's space, so the layout does not shift while a
    // sub-tool is on top.
    quickOptionList.visibility = if (menuState.currentTool === this) View.VISIBLE else View.INVISIBLE
  }

  /**
   * Each selector records local state before opening its sub-tool, so the sub-tool's changes can
   * be undone back to this point.
   */
  open protected fun selectLayout() {
    saveLocalState()
    menuState.openSubTool("imgly_tool_text_design_layout")
  }

  open protected fun selectColor() {
    saveLocalState()
    menuState.openSubTool("imgly_tool_text_design_color")
  }

  open protected fun selectDuration() {
    saveLocalState()
    menuState.openSubTool("imgly_tool_sprite_duration")
  }

  /**
   * This is null when nothing is selected or the selection is not a text design layer.
   */
  private fun getCurrentTextDesignSettings() = (layerSettings.selected as? TextDesignLayerSettings)

  @Suppress("MemberVisibilityCanPrivate")
  fun deleteTextDesign() {
    getCurrentTextDesignSettings()?.let {
      layerSettings.removeLayer(it)
      // The deletion is stored as an end state, not as a local state.
      saveEndState()
    }
  }

  @Suppress("MemberVisibilityCanPrivate")
  fun addTextDesign() {
    menuState.openMainTool("imgly_tool_text_design")
  }

  /**
   * Alias kept for callers that use the sticker name; it forwards to bringToFront.
   */
  @Suppress("MemberVisibilityCanPrivate", "UNUSED")
  fun bringStickerToFront() = bringToFront()

  open fun bringToFront() {
    getCurrentTextDesignSettings()?.let {
      layerSettings.bringLayerToFront(it)
      saveLocalState()
    }
  }

  /**
   * Flips the cached layer's inversion, then sets the item from the resulting value, or false
   * without settings, so the toggle always mirrors the layer.
   */
  fun setInvertedBackground(optionItem: TextDesignInvertOption) {
    currentDesignSettings?.let {
      it.setInverted(!it.isInverted)
    }
    optionItem.setInvertedState(currentDesignSettings?.isInverted ?: false)
    quickListAdapter?.invalidateItem(optionItem)
  }

  /**
   * Dispatches by item id; a null item or an unknown id matches no branch and is ignored.
   */
  inner class OptionItemClickListener : DataSourceListAdapter.OnItemClickListener<OptionItem> {
    override fun onItemClick(item: OptionItem?) {
      when (item?.id) {
        OPTION_DELETE -> deleteTextDesign()
        // The cast requires every item with OPTION_INVERT to be a TextDesignInvertOption.
        OPTION_INVERT -> setInvertedBackground(item as TextDesignInvertOption)
        OPTION_UNDO -> undoLocalState()
        OPTION_REDO -> redoLocalState()
        OPTION_TO_FRONT -> bringStickerToFront()
        OPTION_ADD -> addTextDesign()
        OPTION_DURATION -> selectDuration()
        OPTION_COLOR -> selectColor()
        OPTION_LAYOUT -> selectLayout()
      }
    }
  }

  /**
   * The OPTION ids are compared with OptionItem.id values from the configured lists.
   */
  companion object {
    private val LAYOUT = R.layout.imgly_panel_tool_text_design_option

    const val TOOL_ID = "imgly_tool_text_design_options"

    const val OPTION_INVERT = 0
    const val OPTION_TO_FRONT = 1
    const val OPTION_DELETE = 2
    const val OPTION_UNDO = 3
    const val OPTION_REDO = 4
    const val OPTION_ADD = 5
    const val OPTION_COLOR = 6
    const val OPTION_LAYOUT = 7
    const val OPTION_DURATION = 8
  }
}
