/*
 * Runs the option panel for the selected image-sticker layer. It builds a filtered main option
 * list and a quick option list from UiConfigSticker, and it routes taps on either list through
 * onItemClick. Those taps change the selected ImageStickerLayerSettings, open other tools through
 * UiStateMenu, or pick which property the seek slider edits. currentImageStickerSettings is
 * re-read by refresh() and shared by the actions and getters. seekBarMode is shared by the click,
 * slider and animation code. onAttached must run first: the event handlers treat a null optionList
 * or quickOptionList as "views not built yet" and return early.
 */
package ly.img.android.pesdk.ui.panels

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Color
import android.view.View

import androidx.annotation.Keep

import ly.img.android.pesdk.annotations.OnEvent
import ly.img.android.pesdk.backend.bgremoval.StickerBackgroundRemovalSupport
import ly.img.android.pesdk.backend.model.config.ImageStickerAsset
import ly.img.android.pesdk.backend.model.state.HistoryState
import ly.img.android.pesdk.backend.model.state.LayerListSettings
import ly.img.android.pesdk.backend.model.state.TransformSettings
import ly.img.android.pesdk.backend.model.state.layer.ImageStickerLayerSettings
import ly.img.android.pesdk.backend.model.state.manager.Settings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.ui.adapter.DataSourceListAdapter
import ly.img.android.pesdk.ui.model.constants.StickerOptionsSeekBarMode
import ly.img.android.pesdk.ui.model.state.UiConfigSticker
import ly.img.android.pesdk.ui.model.state.UiStateMenu
import ly.img.android.pesdk.ui.panels.item.ActivatableOption
import ly.img.android.pesdk.ui.panels.item.OptionItem
import ly.img.android.pesdk.ui.panels.item.StickerColorOption
import ly.img.android.pesdk.ui.panels.item.ToggleOption
import ly.img.android.pesdk.ui.sticker.R
import ly.img.android.pesdk.ui.utils.FilteredDataSourceList
import ly.img.android.pesdk.ui.widgets.HorizontalListView
import ly.img.android.pesdk.ui.widgets.SeekSlider
import ly.img.android.pesdk.utils.SetHardwareAnimatedViews

/**
 * Serves as the item click listener for both adapters and as the slider listener, so every user
 * action on the panel arrives through onItemClick or the two slider callbacks.
 */
open class StickerOptionToolPanel @Keep constructor(stateHandler: StateHandler) :
    AbstractToolPanel(stateHandler), DataSourceListAdapter.OnItemClickListener<OptionItem>, SeekSlider.OnSeekBarChangeListener {

  /**
   * Gives the selected layer that the actions edit, and the layer order that onLayerOrderChange
   * checks.
   */
  private val layerSettings = stateHandler.getSettingsModel(LayerListSettings::class.java)
  private val uiConfig = stateHandler.getStateModel(UiConfigSticker::class.java)

  /**
   * Looked up from the state handler on every read; open so a subclass can return a different menu
   * state.
   */
  protected open val menuState: UiStateMenu
    get() = stateHandler.getStateModel(UiStateMenu::class.java)

  private lateinit var optionsListView: HorizontalListView
  /**
   * Nullable; the attach code and changeQuickOptionVisibility reach it through safe calls.
   */
  private var quickOptionListView: HorizontalListView? = null
  private lateinit var seekBar: SeekSlider
  private lateinit var listAdapter: DataSourceListAdapter
  /**
   * Stays null until onAttached builds it; event handlers use that null to skip work before the
   * panel has views.
   */
  private var optionList: FilteredDataSourceList<OptionItem>? = null

  private lateinit var quickListAdapter: DataSourceListAdapter
  private var quickOptionList: ArrayList<OptionItem>? = null

  /**
   * Set by refresh() to the selected layer when that layer is an image sticker, otherwise null;
   * onDetached clears it.
   */
  private var currentImageStickerSettings: ImageStickerLayerSettings? = null

  /**
   * Read by the option filter to decide whether the remove-background option is listed; refresh()
   * computes it and onBackgroundRemovalStatusChanged flips it.
   */
  private var canRemoveBackground = false
  /**
   * Kept so a new slider transition can cancel the one still running.
   */
  private var currentSeekBarAnimation: AnimatorSet? = null
  /**
   * Chooses which sticker property slider moves write to; NONE means the slider is hidden and
   * writes nothing.
   */
  private var seekBarMode = StickerOptionsSeekBarMode.NONE

  /**
   * The color and adjustment accessors below fall back to defaults when no image sticker is
   * selected: null, white, or positive infinity. Their setters do nothing in that case.
   */
  open val currentImageStickerConfig: ImageStickerAsset?
    get() = if (currentImageStickerSettings != null) {
      currentImageStickerSettings!!.stickerConfig
    } else null

  open val inkColor: Int
    get() = if (currentImageStickerSettings != null) {
      currentImageStickerSettings!!.inkColor
    } else Color.WHITE

  open val tintColor: Int
    get() = if (currentImageStickerSettings != null) {
      currentImageStickerSettings!!.tintColor
    } else Color.WHITE

  open var contrast: Float
    get() = if (currentImageStickerSettings != null) {
      currentImageStickerSettings!!.contrast
    } else Float.POSITIVE_INFINITY
    set(contrast) {
      if (currentImageStickerSettings != null) {
        currentImageStickerSettings!!.contrast = contrast
      }
    }

  open var brightness: Float
    get() = if (currentImageStickerSettings != null) {
      currentImageStickerSettings!!.brightness
    } else Float.POSITIVE_INFINITY
    set(brightness) {
      if (currentImageStickerSettings != null) {
        currentImageStickerSettings!!.brightness = brightness
      }
    }

  open var saturation: Float
    get() = if (currentImageStickerSettings != null) {
      currentImageStickerSettings!!.saturation
    } else Float.POSITIVE_INFINITY
    set(saturation) {
      if (currentImageStickerSettings != null) {
        currentImageStickerSettings!!.saturation = saturation
      }
    }

  open var opacity: Float
    get() = if (currentImageStickerSettings != null) {
      currentImageStickerSettings!!.opacity
    } else Float.POSITIVE_INFINITY
    set(opacity) {
      if (currentImageStickerSettings != null) {
        currentImageStickerSettings!!.opacity = opacity
      }
    }

  override fun getLayoutResource(): Int {
    return LAYOUT
  }

  /**
   * Names LayerListSettings as the only settings model handed to this panel's history handling.
   */
  override fun getHistorySettings(): Array<Class<out Settings<*>>> {
    return arrayOf(
        LayerListSettings::class.java
    )
  }

  /**
   * The order matters here: views are found first, then the adapters and optionList are built, and
   * refresh() comes last because updateOptionListFilter dereferences optionList and listAdapter.
   */
  override fun onAttached(context: Context, panelView: View) {
    super.onAttached(context, panelView)

    seekBar = panelView.findViewById(R.id.seekBar)
    optionsListView = panelView.findViewById(ly.img.android.pesdk.ui.R.id.optionList)
    optionsListView.setAnimated(false)
    quickOptionListView = panelView.findViewById(R.id.quickOptionList)

    seekBar.setOnSeekBarChangeListener(this)
    // Outer bounds for the slider; updateSeekBarView animates min and max to the active mode's own
    // range.
    seekBar.setAbsoluteMinMaxValue(-1f, 1f)
    // Starts hidden, matching the NONE mode that refresh() sets below.
    seekBar.alpha = 0f
    seekBar.value = 0f

    // Moves the slider and quick list down by the slider height, which is the same offset
    // updateSeekBarView uses for the hidden state.
    seekBar.translationY = seekBar.height.toFloat()
    quickOptionListView?.translationY = seekBar.height.toFloat()

    listAdapter = DataSourceListAdapter()
    optionList = createOptionList()
    listAdapter.setOnItemClickListener(this)
    listAdapter.setData(optionList!!)
    optionsListView.adapter = listAdapter

    quickListAdapter = DataSourceListAdapter()
    quickOptionList = createQuickOptionList()
    quickListAdapter.setData(quickOptionList!!)
    quickListAdapter.onItemClickListener = this
    quickOptionListView?.adapter = quickListAdapter

    refresh()
  }

  /**
   * Maps the tapped option's id to an action. Actions that don't adjust a value reset the slider
   * to NONE. The four adjustment ids go through setSeekBarMode, which toggles: tapping Contrast
   * twice shows the slider and then hides it again.
   */
  override fun onItemClick(entity: OptionItem) {
    when (entity.getId()) {
      OPTION_ADD -> openStickerSelection()
      OPTION_COLOR_SOLID -> {
        openColorTintSelect()
        setSeekBarMode(StickerOptionsSeekBarMode.NONE)
      }
      OPTION_COLOR_COLORIZED -> {
        openColorInkSelect()
        setSeekBarMode(StickerOptionsSeekBarMode.NONE)
      }
      OPTION_FLIP_H -> {
        flipSticker(false)
        setSeekBarMode(StickerOptionsSeekBarMode.NONE)
      }
      OPTION_FLIP_V -> {
        flipSticker(true)
        setSeekBarMode(StickerOptionsSeekBarMode.NONE)
      }
      OPTION_STRAIGHTEN -> straightenSticker()
      OPTION_TO_FRONT -> {
        bringStickerToFront()
        setSeekBarMode(StickerOptionsSeekBarMode.NONE)
      }
      OPTION_DELETE -> deleteSticker()
      OPTION_REDO -> redoLocalState()
      OPTION_UNDO -> undoLocalState()
      OPTION_CONTRAST -> {
        setSeekBarMode(StickerOptionsSeekBarMode.CONTRAST)
      }
      OPTION_SATURATION -> {
        setSeekBarMode(StickerOptionsSeekBarMode.SATURATION)
      }
      OPTION_BRIGHTNESS -> {
        setSeekBarMode(StickerOptionsSeekBarMode.BRIGHTNESS)
      }
      OPTION_OPACITY -> {
        setSeekBarMode(StickerOptionsSeekBarMode.OPACITY)
      }
      OPTION_REPLACE -> {
        replaceCurrentSticker()
        setSeekBarMode(StickerOptionsSeekBarMode.NONE)
      }
      OPTION_REMOVE_BG -> {
        setSeekBarMode(StickerOptionsSeekBarMode.NONE)
        toggleRemoveBackground()
      }
      OPTION_DURATION -> {
        selectDuration()
      }
    }
  }

  /**
   * Contrast uses a doubled positive side, so slider 0.4 stores 0.8 while slider -0.5 stores -0.5.
   * updateSeekBarView applies the inverse halving.
   */
  override fun onOnSeekBarValueChange(bar: SeekSlider?, value: Float) {
    when (seekBarMode) {
      StickerOptionsSeekBarMode.CONTRAST -> contrast = if (value > 0) value * 2 else value
      StickerOptionsSeekBarMode.BRIGHTNESS -> brightness = value
      StickerOptionsSeekBarMode.SATURATION -> saturation = value
      StickerOptionsSeekBarMode.OPACITY -> opacity = value
      else -> {}
    }
  }

  /**
   * Saves history only when the thumb is released, so a whole drag becomes one undo step instead
   * of one per value change.
   */
  override fun onOnSeekBarThumbLeaved(bar: SeekSlider?, value: Float) {
    saveLocalState()
  }

  override fun onBeforeDetach(panelView: View, detachForce: Boolean): Int {
    // Takes the sticker out of edit mode before the panel goes away.
    if (currentImageStickerSettings != null) {
      currentImageStickerSettings!!.setInEditMode(false)
    }
    return super.onBeforeDetach(panelView, detachForce)
  }

  /**
   * Fades both lists in and slides the option list up from its own height. The quick list ends
   * offset by the slider height, which is its position while the slider is hidden.
   */
  override fun createShowAnimator(panelView: View): Animator {
    val set = AnimatorSet()
    val alphaAnim1 = ObjectAnimator.ofFloat(optionsListView, "alpha", 0f, 1f)
    val alphaAnim2 = ObjectAnimator.ofFloat(quickOptionListView!!, "alpha", 0f, 1f)

    val animateUp = ObjectAnimator.ofFloat(optionsListView, "translationY", optionsListView.height.toFloat(), 0f)

    val animateUpQuick = ObjectAnimator.ofFloat(quickOptionListView!!, "translationY", quickOptionListView!!.height / 2f, seekBar.height.toFloat())

    set.playTogether(
        alphaAnim1,
        alphaAnim2,
        animateUp,
        animateUpQuick
    )
    set.addListener(SetHardwareAnimatedViews(optionsListView, quickOptionListView!!))
    set.setDuration(300L)
    return set
  }

  /**
   * Fades the whole panel out while sliding it down by the option list's height.
   */
  override fun createExitAnimator(panelView: View): Animator {
    val set = AnimatorSet()
    val alphaAnim = ObjectAnimator.ofFloat(panelView, "alpha", 1f, 0f)
    val translationAnim = ObjectAnimator.ofFloat(panelView, "translationY", 0f, optionsListView.height.toFloat())
    set.playTogether(alphaAnim, translationAnim)
    set.addListener(SetHardwareAnimatedViews(panelView))
    set.setDuration(300L)
    return set
  }

  override fun refresh() {
    // Re-reads the selection so later actions and getters act on the layer that is selected now.
    currentImageStickerSettings = getCurrentImageStickerSettings()

    val config = currentImageStickerConfig
    // Background removal is offered only for a temporary asset whose layer reports support YES.
    canRemoveBackground = config != null && config.isTemporary
        && currentImageStickerSettings?.backgroundRemovalState == StickerBackgroundRemovalSupport.YES

    val currentConfig = currentImageStickerConfig
    // With no image sticker selected, the filter keeps its previous state.
    currentConfig?.also {
      updateOptionListFilter(it)
    }

    // Both branches of setSeekBarMode end in NONE here, so any open slider is animated out after a
    // refresh.
    setSeekBarMode(StickerOptionsSeekBarMode.NONE)
  }

  override fun onDetached() {
    currentImageStickerSettings = null
  }


  protected open fun selectDuration() {
    // Saves the current state before switching to the duration sub-tool.
    saveLocalState()
    menuState.openSubTool("imgly_tool_sprite_duration")
  }

  protected open fun createQuickOptionList(): ArrayList<OptionItem> {
    return uiConfig.quickOptionList
  }

  protected open fun createOptionList(): FilteredDataSourceList<OptionItem> {
    val optionList = FilteredDataSourceList<OptionItem>()
    optionList.setSource(uiConfig.optionList)
    return optionList
  }

  /**
   * Rebuilds the set of option ids allowed for this asset. Replace, opacity and duration are
   * always allowed, remove-background only for temporary assets, and the rest depend on
   * optionMode. For example, a non-temporary asset in ADJUSTMENT_OPTIONS mode allows replace,
   * opacity, duration, brightness, contrast and saturation. Any unlisted optionMode throws.
   */
  protected open fun updateOptionListFilter(asset: ImageStickerAsset) {
    val whiteList = mutableListOf<Int>()


    // Add default
    whiteList.add(OPTION_REPLACE)
    whiteList.add(OPTION_OPACITY)
    whiteList.add(OPTION_DURATION)

    if (asset.isTemporary) {
      whiteList.add(OPTION_REMOVE_BG)
    }

    // Add optional
    when (asset.optionMode) {
      ImageStickerAsset.OPTION_MODE.COLORIZED_STICKER -> whiteList.add(OPTION_COLOR_COLORIZED)
      ImageStickerAsset.OPTION_MODE.SOLID_STICKER -> whiteList.add(OPTION_COLOR_SOLID)
      ImageStickerAsset.OPTION_MODE.ADJUSTMENT_OPTIONS -> {
        whiteList.add(OPTION_BRIGHTNESS)
        whiteList.add(OPTION_CONTRAST)
        whiteList.add(OPTION_SATURATION)
      }
      ImageStickerAsset.OPTION_MODE.NO_OPTIONS -> {}
      else -> throw RuntimeException("Not supported option mode")
    }

    // Reassigns the full configured list as the source each time, so the new filter is applied to
    // every configured option.
    optionList!!.setSource(uiConfig.optionList)
    optionList!!.setFilter(object : FilteredDataSourceList.Filter<OptionItem> {
      // An option is kept only if its id is allowed. The remove-background option additionally
      // needs canRemoveBackground, and the filter also syncs that option's activated flag while it
      // is evaluated.
      override fun itemShouldBeInList(item: OptionItem): Boolean {
        return if (whiteList.contains(item.getId())) {
          if (OPTION_REMOVE_BG == item.getId()) {
            val newValue = currentImageStickerSettings?.removeBackground ?: false
            val activatable = item as? ActivatableOption

            // Parses as (newValue != activated) == true, so the item is updated and redrawn only
            // when its flag differs from the layer's removeBackground.
            if (newValue != activatable?.activated == true) {
              activatable?.activated = newValue
              listAdapter.invalidateItem(item)
            }

            canRemoveBackground
          } else true
        } else false
      }
    })

    // Update color
    for (item in optionList!!) {
      // Gives the color options the sticker's current ink or tint color, so their swatches show
      // the selected layer's values.
      if (item is StickerColorOption) {
        when {
          item.getId() == OPTION_COLOR_COLORIZED -> item.setColor(inkColor)
          item.getId() == OPTION_COLOR_SOLID -> item.setColor(tintColor)
        }
      }
    }
  }

  @OnEvent(
      "ImageStickerLayerSettings.BG_REMOVAL_SUPPORTED",
      "ImageStickerLayerSettings.BG_REMOVAL_UNSUPPORTED"
  )
  /**
   * Responds when the layer reports whether background removal is supported.
   */
  open fun onBackgroundRemovalStatusChanged() {
    if (optionList == null) {
      return
    }

    val state = currentImageStickerSettings?.backgroundRemovalState

    // Flips the flag only when the reported support disagrees with it. For example, YES while the
    // flag is false sets it true, and NO while it is true sets it false. Any other state changes
    // nothing.
    if (state == StickerBackgroundRemovalSupport.YES && !canRemoveBackground
        || state == StickerBackgroundRemovalSupport.NO && canRemoveBackground) {
      // Toggle view
      canRemoveBackground = !canRemoveBackground
      // Invalidates the filtered list so itemShouldBeInList is consulted again with the new flag.
      optionList!!.invalidateWrapperList()
    }
  }

  @OnEvent(
      "ImageStickerLayerSettings.REMOVE_BACKGROUND"
  )
  /**
   * Brings the remove-background option's activated look in line with the layer's removeBackground
   * value after it changes. Only the first matching item is updated.
   */
  open fun onBackgroundRemovalToggle() {
    if (optionList == null) {
      return
    }

    for (item in optionList!!) {
      if (item.getId() == OPTION_REMOVE_BG) {
        (item as? ActivatableOption)?.activated = currentImageStickerSettings?.removeBackground == true
        listAdapter.invalidateItem(item)
        break
      }
    }
  }

  @OnEvent(
      "HistoryState.UNDO",
      "HistoryState.REDO",
      "HistoryState.HISTORY_CREATED"
  )
  /**
   * Enables redo and undo only when at least one step exists in that direction. Every toggle item
   * is redrawn, even if it is neither undo nor redo.
   */
  open fun onHistoryChanged(historyState: HistoryState) {
    if (quickOptionList == null) {
      return
    }

    for (item in quickOptionList!!) {
      if (item is ToggleOption) {
        if (item.getId() == OPTION_REDO || item.getId() == OPTION_UNDO) {
          item.setEnabled(
              item.getId() == OPTION_REDO && historyState.hasRedoState(1)
                  || item.getId() == OPTION_UNDO && historyState.hasUndoState(1)
          )
        }
        quickListAdapter.invalidateItem(item)
      }
    }
  }

  @OnEvent(
      "LayerListSettings.LAYER_LIST",
      "LayerListSettings.SELECTED_LAYER"
  )
  open fun onLayerOrderChange() {
    if (quickOptionList == null) {
      return
    }

    for (item in quickOptionList!!) {
      if (item is ToggleOption) {
        if (item.getId() == OPTION_TO_FRONT) {
          // Disables bring-to-front when the selected layer is already on top.
          item.setEnabled(!layerSettings.isLayerAtTop(layerSettings.getSelected()))
        }
        quickListAdapter.invalidateItem(item)
      }
    }
  }

  @OnEvent(
      value = arrayOf("UiStateMenu.TOOL_STACK_CHANGED"),
      triggerDelay = 30
  )
  /**
   * Runs 30 ms after the tool stack changes. It shows the quick list only while this panel is the
   * current tool, and uses INVISIBLE so the space stays reserved.
   */
  open fun changeQuickOptionVisibility(menuState: UiStateMenu) {
    val quickListView = quickOptionListView ?: return
    quickListView.visibility = if (menuState.currentTool === this) View.VISIBLE else View.INVISIBLE
  }

  @OnEvent("HistoryState.REDO", "HistoryState.UNDO")
  open fun updateSeekBarView() {
    if (optionList == null) {
      return
    }
    val value: Float
    when (seekBarMode) {
      StickerOptionsSeekBarMode.CONTRAST -> value = contrast.let { if (it > 0) it / 2 else it }
      StickerOptionsSeekBarMode.BRIGHTNESS -> value = brightness
      StickerOptionsSeekBarMode.SATURATION -> value = saturation
      StickerOptionsSeekBarMode.OPACITY -> value = opacity
      else -> value = 0f
    }

    val visible = seekBarMode != StickerOptionsSeekBarMode.NONE

    // Cancels the running transition so two sets don't animate the same properties at once.
    if (currentSeekBarAnimation != null) {
      currentSeekBarAnimation!!.cancel()
      currentSeekBarAnimation = null
    }
    currentSeekBarAnimation = AnimatorSet()

    // Animates the range from the current bounds to the mode's bounds, so the value animation
    // stays within a changing range.
    val m1 = ObjectAnimator.ofFloat(seekBar, "min", seekBar.min, seekBarMode.min)
    val m2 = ObjectAnimator.ofFloat(seekBar, "max", seekBar.max, seekBarMode.max)
    val v = ObjectAnimator.ofFloat(seekBar, "value", seekBar.value, value)
    val a = ObjectAnimator.ofFloat(seekBar, "alpha", seekBar.alpha, if (visible) 1f else 0f)
    val t = ObjectAnimator.ofFloat(seekBar, "translationY", seekBar.translationY, if (visible) 0f else seekBar.height.toFloat())
    // The quick list slides together with the slider, starting from the slider's current offset.
    val l = ObjectAnimator.ofFloat(quickOptionListView, "translationY", seekBar.translationY, if (visible) 0f else seekBar.height.toFloat())
    currentSeekBarAnimation!!.playTogether(m1, m2, v, a, t, l)
    currentSeekBarAnimation!!.addListener(object : Animator.AnimatorListener {
      // A canceled Animator still gets onAnimationEnd after onAnimationCancel; this flag keeps a
      // canceled transition from changing visibility after a newer one has started.
      private var canceled = false
      override fun onAnimationStart(animation: Animator) {
        // Makes the slider visible first so a fade-in can be seen.
        seekBar.visibility = View.VISIBLE
      }

      override fun onAnimationEnd(animation: Animator) {
        if (!canceled) {
          // When a completed transition faded the slider out, it is hidden so it no longer takes
          // touches.
          seekBar.visibility = if (seekBar.alpha == 0f) View.INVISIBLE else View.VISIBLE
        }
      }

      override fun onAnimationCancel(animation: Animator) {
        canceled = true
      }

      override fun onAnimationRepeat(animation: Animator) {

      }
    })

    currentSeekBarAnimation!!.duration = 300L
    currentSeekBarAnimation!!.start()

  }

  @OnEvent(
      "ImageStickerLayerSettings.CONFIG"
  )
  /**
   * A changed sticker config can alter the asset's option mode, so the filter and slider are
   * rebuilt.
   */
  open fun onConfigChange() {
    if (optionList == null) {
      return
    }
    refresh()
    updateSeekBarView()
  }

  @OnEvent(
      "ImageStickerLayerSettings.SpriteLayer.COLORIZE_COLOR",
      "ImageStickerLayerSettings.SpriteLayer.SOLID_COLOR"
  )
  /**
   * Copies the new ink or tint color into the matching option and marks it dirty before redrawing
   * it, so the swatch is rendered with the new color.
   */
  open fun updateColor() {
    if (optionList == null || currentImageStickerSettings == null) {
      return
    }

    for (item in optionList!!) {
      if (item is StickerColorOption) {
        when {
          item.getId() == OPTION_COLOR_COLORIZED -> {
            item.setColor(inkColor)
            item.setDirtyFlag(true)
            listAdapter.invalidateItem(item)
          }
          item.getId() == OPTION_COLOR_SOLID -> {
            item.setColor(tintColor)
            item.setDirtyFlag(true)
            listAdapter.invalidateItem(item)
          }
        }
      }
    }
  }

  /**
   * Runs 30 ms after a layer touch ends or a layer is reselected. It saves history only while this
   * panel class is the active panel, so touches under other tools don't add steps here.
   */
  @OnEvent(value = arrayOf("EditorShowState.LAYER_TOUCH_END", "LayerListSettings.RESELECTED_LAYER"), triggerDelay = 30)
  open fun saveHistoryOnTouchEnd(menuState: UiStateMenu) {
    if (menuState.currentPanelData.panelClass == this.javaClass) {
      saveLocalState()
    }
  }

  /**
   * Returns null when nothing is selected or the selection is not an image sticker.
   */
  private fun getCurrentImageStickerSettings(): ImageStickerLayerSettings? {
    val currentSettings = layerSettings.getSelected()
    return if (currentSettings is ImageStickerLayerSettings) {
      currentSettings
    }
    else null
  }

  /**
   * Always returns null; it is a different overload from the no-argument createOptionList that
   * onAttached uses.
   */
  protected fun createOptionList(asset: ImageStickerAsset): ArrayList<OptionItem>? {
    return null
  }

  open fun openColorTintSelect() {
    selectTintColor()
  }

  open fun openColorInkSelect() {
    selectInkColor()
  }

  open fun openStickerSelection() {
    menuState.openMainTool("imgly_tool_sticker_selection")
  }

  open fun selectTintColor() {
    menuState.openSubTool("imgly_tool_sticker_tint_color")
  }

  open fun selectInkColor() {
    menuState.openSubTool("imgly_tool_sticker_ink_color")
  }

  /**
   * The flip is skipped when no sticker is selected, but the state is saved in either case.
   */
  open fun flipSticker(vertically: Boolean) {
    if (currentImageStickerSettings != null) {
      if (vertically) {
        currentImageStickerSettings?.flipVertical()
      }
      else {
        currentImageStickerSettings?.flipHorizontal()
      }
    }
    saveLocalState()
  }

  open fun deleteSticker() {
    val currentSettings = currentImageStickerSettings
    if (currentSettings != null) {
      // Removing the layer ends editing of it, so saveEndState is called instead of
      // saveLocalState.
      layerSettings.removeLayer(currentSettings)
      saveEndState()
    }
  }

  open fun toggleRemoveBackground() {
    val currentSettings = currentImageStickerSettings
    if (currentSettings != null) {
      currentSettings.toggleRemoveBackground()
      saveLocalState()
    }
  }

  open fun bringStickerToFront() {
    val currentSettings = currentImageStickerSettings
    if (currentSettings != null) {
      layerSettings.bringLayerToFront(currentSettings)
      saveLocalState()
    }
  }

  open fun straightenSticker() {
    val currentSettings = currentImageStickerSettings
    if (currentSettings != null) {
      val transformSettings = stateHandler.getSettingsModel(TransformSettings::class.java)
      // Sets the sticker's rotation to the negative of the transform rotation; with a transform
      // rotation of 90, the sticker gets -90.
      currentSettings.setStickerRotation(-transformSettings.rotation)
    }
    saveLocalState()
  }

  open fun replaceCurrentSticker() {
    menuState.openSubTool("imgly_tool_sticker_selection")
  }

  /**
   * Toggles the mode: choosing the active mode again returns to NONE and clears the list
   * selection. For example, CONTRAST then CONTRAST gives NONE, while CONTRAST then OPACITY gives
   * OPACITY. The slider is then animated to match.
   */
  private fun setSeekBarMode(mode: StickerOptionsSeekBarMode) {
    if (seekBarMode == mode) {
      seekBarMode = StickerOptionsSeekBarMode.NONE
      listAdapter.setSelection(null)
    }
    else {
      seekBarMode = mode
    }
    updateSeekBarView()
  }

  /**
   * The option ids are compared with OptionItem ids from the configured lists; the TINT and INK
   * names are aliases for the SOLID and COLORIZED ids.
   */
  companion object {
    const val TOOL_ID = "imgly_tool_sticker_options"

    private val LAYOUT = R.layout.imgly_panel_tool_sticker_options

    const val OPTION_ADD = 0
    const val OPTION_COLOR_SOLID = 1
    const val OPTION_COLOR_COLORIZED = 2
    const val OPTION_FLIP_H = 3
    const val OPTION_FLIP_V = 4

    const val OPTION_STRAIGHTEN = 5
    const val OPTION_TO_FRONT = 6
    const val OPTION_DELETE = 7

    const val OPTION_REDO = 8
    const val OPTION_UNDO = 9

    const val OPTION_CONTRAST = 10
    const val OPTION_SATURATION = 11
    const val OPTION_BRIGHTNESS = 12
    const val OPTION_OPACITY = 13
    const val OPTION_REPLACE = 14

    const val OPTION_REMOVE_BG = 15
    const val OPTION_DURATION = 16


    const val OPTION_COLOR_TINT = OPTION_COLOR_SOLID
    const val OPTION_COLOR_INK = OPTION_COLOR_COLORIZED
  }
}
