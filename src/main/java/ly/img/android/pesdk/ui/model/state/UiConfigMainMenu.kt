/*
 * Keeps the editor's main menu setup as parcelable settings: the tool list, an initial tool, the
 * single-tool flag, the close-dialog flag and the quick option buttons. When the settings are
 * created, onCreate removes the sound and playback toggles for products other than VESDK. If the
 * tool list is still empty, it fills it from the enabled features whose panel classes are present.
 * Both onCreate and setToolList end in setSingleToolId. That method reads toolList and
 * singleToolUse through isInSingleToolMode and writes the result into UiStateMenu.singleToolId. An
 * initial tool is stored, but a warning is logged because it is ignored while single tool mode
 * holds.
 */
package ly.img.android.pesdk.ui.model.state

import android.os.Parcel
import android.os.Parcelable
import android.util.Log
import ly.img.android.Feature
import ly.img.android.IMGLYProduct
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.model.constant.RevertStrategy
import ly.img.android.pesdk.backend.model.state.manager.ImglySettings
import ly.img.android.pesdk.kotlin_extension.throwIfClassNotPresent
import ly.img.android.pesdk.ui.R
import ly.img.android.pesdk.ui.panels.AdjustmentToolPanel
import ly.img.android.pesdk.ui.panels.AudioOverlayOptionsToolPanel
import ly.img.android.pesdk.ui.panels.BrushToolPanel
import ly.img.android.pesdk.ui.panels.FilterToolPanel
import ly.img.android.pesdk.ui.panels.FocusToolPanel
import ly.img.android.pesdk.ui.panels.FrameOptionToolPanel
import ly.img.android.pesdk.ui.panels.OverlayToolPanel
import ly.img.android.pesdk.ui.panels.StickerToolPanel
import ly.img.android.pesdk.ui.panels.TextDesignToolPanel
import ly.img.android.pesdk.ui.panels.TextToolPanel
import ly.img.android.pesdk.ui.panels.TransformToolPanel
import ly.img.android.pesdk.ui.panels.VideoCompositionToolPanel
import ly.img.android.pesdk.ui.panels.VideoTrimToolPanel
import ly.img.android.pesdk.ui.panels.item.HistoryOption
import ly.img.android.pesdk.ui.panels.item.OptionItem
import ly.img.android.pesdk.ui.panels.item.SpaceItem
import ly.img.android.pesdk.ui.panels.item.ToggleOption
import ly.img.android.pesdk.ui.panels.item.ToolItem
import ly.img.android.pesdk.ui.utils.DataSourceIdItemList
import ly.img.android.pesdk.utils.DataSourceArrayList

/**
 * A null parcel gives fresh defaults; a non-null parcel restores saved values, which is the path
 * CREATOR uses.
 */
open class UiConfigMainMenu constructor(parcel: Parcel? = null) : ImglySettings(parcel) {
  companion object {
    /**
     * onCreate uses this id for the transform item, and the same id is listed in
     * singleToolUseTools, so a list holding only this tool can start straight into the transform
     * view.
     */
    val TRANSFORM_TOOL_ID = "imgly_tool_transform"
    @JvmField
    val CREATOR = object : Parcelable.Creator<UiConfigMainMenu> {
      override fun createFromParcel(source: Parcel) = UiConfigMainMenu(source)
      override fun newArray(size: Int): Array<UiConfigMainMenu?> = arrayOfNulls(size)
    }
  }

  /**
   * Id of the tool that should be opened at startup.
   */
  private var initialToolValue: String? by ValueImp(
    init = null, clazz = String::class.java, revertTo = RevertStrategy.NONE,
    isSynchronizable = true)

  /**
   * Contains a list of [ToolItem]s which will be available to the user when the menu is entered.
   */
  var toolList: DataSourceIdItemList<ToolItem> by ValueImp(
    init = DataSourceIdItemList<ToolItem>(), clazz = DataSourceIdItemList::class.java,
    revertTo = RevertStrategy.NONE, isSynchronizable = true)
    /**
     * The setter is private, so callers go through setToolList, which changes the list's contents
     * rather than the reference and then refreshes UiStateMenu.singleToolId.
     */
    private set

  /** @see isInSingleToolMode */
  var singleToolUse by ValueImp(
    init = true, clazz = Boolean::class.java, revertTo = RevertStrategy.NONE,
    isSynchronizable = true)

  /** Whether a confirmation dialog is shown before the editor is closed. */
  var showConfirmCloseDialog by ValueImp(
    init = true, clazz = Boolean::class.java, revertTo = RevertStrategy.NONE,
    isSynchronizable = true)

  /** List of tools which support direct-to-tool-view mode. */
  private val singleToolUseTools = setOf(
    "imgly_tool_composition", "imgly_tool_trim", "imgly_tool_transform",
    "imgly_tool_filter", "imgly_tool_adjustment", "imgly_tool_focus",
    "imgly_tool_overlay", "imgly_tool_brush")

  /** Contains the list of quick [OptionItem]s of the editor. */
  var quickOptionsList by ValueImp(
    init = DataSourceArrayList<OptionItem>().apply {
      // The groups go in this order: remove-background and sound, then video playback, then undo
      // and redo. onCreate later swaps the sound and playback toggles for SpaceItem outside VESDK.
      SpaceItem.fillListSpacedByGroups(list = this, groups = listOf(
        listOf(
          ToggleOption(R.id.optionUnmultiply, R.string.pesdk_common_remove_bg,
            ImageSource.create(R.drawable.imgly_icon_bgremoval)),
          ToggleOption(R.id.optionSound, R.string.pesdk_editor_title_name,
            ImageSource.create(R.drawable.imgly_icon_mute_unmute))
        ),
        listOf(
          ToggleOption(R.id.optionVideoPlayback, R.string.pesdk_editor_title_name,
            ImageSource.create(R.drawable.imgly_icon_play_pause_option))
        ),
        listOf(
          HistoryOption(R.id.optionUndo, R.drawable.imgly_icon_undo, false),
          HistoryOption(R.id.optionRedo, R.drawable.imgly_icon_redo, false))
      ))
    },
    clazz = DataSourceArrayList::class.java,
    revertTo = RevertStrategy.PRIMITIVE, isSynchronizable = true)

  /**
   * Fills the menu tool list with all [ToolItem]s whose tool panel is available on the classpath,
   * as long as the list is still empty.
   */
  override fun onCreate() {
    super.onCreate()
    // Items are replaced in place rather than removed, so the list keeps its size and the
    // undo/redo options keep their positions.
    if (product != IMGLYProduct.VESDK) {
      quickOptionsList.apply {
        (0..size - 1).forEach {
          val item = get(it)
          if (item.id == R.id.optionSound || item.id == R.id.optionVideoPlayback) {
            set(it, SpaceItem())
          }
        }
      }
    }

    // Only an empty list is filled, so a list set through setToolList or restored from a parcel
    // before onCreate is kept untouched.
    if (toolList.size == 0) {
      // Add available tools of the VE SDK editor.
      if (product == IMGLYProduct.VESDK) {
        var videoCompositionIncluded = false
        // Add the composition tool if the Feature COMPOSITION is enabled.
        if (hasFeature(Feature.COMPOSITION)) {
          // The flag becomes true only when the composition panel class is found and its item is
          // added; a NoClassDefFoundError leaves it false.
          videoCompositionIncluded = try {
            throwIfClassNotPresent(VideoCompositionToolPanel::class)
            toolList.add(ToolItem("imgly_tool_composition",
              ly.img.android.pesdk.ui.video_composition.R.string
                .vesdk_video_composition_title_name, ImageSource
              .create(R.drawable.imgly_icon_tool_video_composition)))
            true
          } catch (_: NoClassDefFoundError) {
            false
          }
        }

        // Add the trim tool if the Feature TRIM is enabled and the composition tool was not added.
        if (hasFeature(Feature.TRIM) && !videoCompositionIncluded) {
          try {
            throwIfClassNotPresent(VideoTrimToolPanel::class)
            toolList.add(ToolItem("imgly_tool_trim", ly.img.android.pesdk.ui
              .video_trim.R.string.vesdk_video_trim_title_name, ImageSource
              .create(R.drawable.imgly_icon_tool_trim)))
          } catch (_: NoClassDefFoundError) {
          }
        }

        // Add the audio tool if the Feature AUDIO is enabled.
        if (hasFeature(Feature.AUDIO)) {
          // Like every block below, a missing panel class is caught and the tool is simply left
          // out instead of failing onCreate.
          try {
            throwIfClassNotPresent(AudioOverlayOptionsToolPanel::class)
            toolList.add(ToolItem("imgly_tool_audio_overlay_options",
              ly.img.android.pesdk.ui.audio_composition.R.string.vesdk_audio_composition_title_name,
              ImageSource.create(R.drawable.imgly_icon_tool_audio)))
          } catch (_: NoClassDefFoundError) {
          }
        }
      }

      // Add available tools of the PhotoEditor SDK.
      if (hasFeature(Feature.TRANSFORM)) {
        // These photo tools are added for every product, VESDK included, after any video tools.
        // The order of the blocks sets the order of the menu.
        try {
          throwIfClassNotPresent(TransformToolPanel::class)
          toolList.add(ToolItem(TRANSFORM_TOOL_ID,
            ly.img.android.pesdk.ui.transform.R.string.pesdk_transform_title_name,
            ImageSource.create(R.drawable.imgly_icon_tool_transform)))
        } catch (_: NoClassDefFoundError) {
        }
      }

      if (hasFeature(Feature.FILTER)) {
        try {
          throwIfClassNotPresent(FilterToolPanel::class)
          toolList.add(ToolItem("imgly_tool_filter",
            ly.img.android.pesdk.ui.filter.R.string.pesdk_filter_title_name,
            ImageSource.create(R.drawable.imgly_icon_tool_filters)))
        } catch (_: NoClassDefFoundError) {
        }
      }

      if (hasFeature(Feature.ADJUSTMENTS)) {
        try {
          throwIfClassNotPresent(AdjustmentToolPanel::class)
          toolList.add(ToolItem("imgly_tool_adjustment",
            ly.img.android.pesdk.ui.adjustment.R.string.pesdk_adjustments_title_name,
            ImageSource.create(R.drawable.imgly_icon_tool_adjust)))
        } catch (_: NoClassDefFoundError) {
        }
      }

      if (hasFeature(Feature.FOCUS)) {
        try {
          throwIfClassNotPresent(FocusToolPanel::class)
          toolList.add(ToolItem("imgly_tool_focus",
            ly.img.android.pesdk.ui.focus.R.string.pesdk_focus_title_name,
            ImageSource.create(R.drawable.imgly_icon_tool_focus)))
        } catch (_: NoClassDefFoundError) {
        }
      }

      if (hasFeature(Feature.STICKER)) {
        try {
          throwIfClassNotPresent(StickerToolPanel::class)
          toolList.add(ToolItem("imgly_tool_sticker_selection",
            ly.img.android.pesdk.ui.sticker.R.string.pesdk_sticker_title_name,
            ImageSource.create(R.drawable.imgly_icon_tool_sticker)))
        } catch (_: NoClassDefFoundError) {
        }
      }

      if (hasFeature(Feature.TEXT)) {
        try {
          throwIfClassNotPresent(TextToolPanel::class)
          toolList.add(ToolItem("imgly_tool_text",
            ly.img.android.pesdk.ui.text.R.string.pesdk_text_title_name,
            ImageSource.create(R.drawable.imgly_icon_tool_text)))
        } catch (_: NoClassDefFoundError) {
        }
      }

      if (hasFeature(Feature.TEXT_DESIGN)) {
        try {
          throwIfClassNotPresent(TextDesignToolPanel::class)
          toolList.add(ToolItem("imgly_tool_text_design",
            ly.img.android.pesdk.ui.text_design.R.string.pesdk_textDesign_title_name,
            ImageSource.create(R.drawable.imgly_icon_tool_text_design)))
        } catch (_: NoClassDefFoundError) {
        }
      }

      if (hasFeature(Feature.OVERLAY)) {
        try {
          throwIfClassNotPresent(OverlayToolPanel::class)
          toolList.add(ToolItem("imgly_tool_overlay",
            ly.img.android.pesdk.ui.overlay.R.string.pesdk_overlay_title_name,
            ImageSource.create(R.drawable.imgly_icon_tool_overlay)))
        } catch (_: NoClassDefFoundError) {
        }
      }

      if (hasFeature(Feature.FRAME)) {
        try {
          throwIfClassNotPresent(FrameOptionToolPanel::class)
          toolList.add(ToolItem("imgly_tool_frame",
            ly.img.android.pesdk.ui.frame.R.string.pesdk_frame_title_name,
            ImageSource.create(R.drawable.imgly_icon_tool_frame)))
        } catch (_: NoClassDefFoundError) {
        }
      }
      if (hasFeature(Feature.BRUSH)) {
        try {
          throwIfClassNotPresent(BrushToolPanel::class)
          toolList.add(ToolItem("imgly_tool_brush",
            ly.img.android.pesdk.ui.brush.R.string.pesdk_brush_title_name,
            ImageSource.create(R.drawable.imgly_icon_tool_brush)))
        } catch (_: NoClassDefFoundError) {
        }
      }
    }
    // Runs whether or not the list was filled just now, so UiStateMenu always matches the final
    // list.
    setSingleToolId()
  }

  /** @see setToolList */
  fun setToolList(vararg toolList: ToolItem) {
    // Converts the vararg array to a list and forwards it, so both overloads share the same
    // single-tool refresh.
    setToolList(toolList.asList())
  }

  /**
   * Sets up a list of [ToolItem] which will be available to the user when the menu is entered.
   *
   * @see isInSingleToolMode()
   */
  fun setToolList(toolList: List<ToolItem>) {
    // Replaces the contents of the existing data source list; calling setSingleToolId afterwards
    // keeps UiStateMenu.singleToolId in step with the new tools.
    this.toolList.set(toolList)
    setSingleToolId()
  }

  /**
   * Returns the stored id even in single tool mode, where UiStateMenu.singleToolId decides the
   * starting tool instead.
   */
  fun getInitialTool(): String? = initialToolValue

  /** @see getInitialTool */
  fun setInitialTool(initialTool: String) {
    // The value is still stored despite the warning, so it applies again if the list later stops
    // meeting the single-tool conditions.
    this.initialToolValue = initialTool
    if (isInSingleToolMode) {
      Log.w("IMG.LY", "Initial tool is ignored while in single tool mode")
    }
  }

  /**
   * Returns whether the editor is configured to start immediately into the one tool's view if that
   * tool is featured on the menu and is part of the list [singleToolUseTools].
   *
   * @see UiStateMenu.singleToolId
   */
  val isInSingleToolMode: Boolean
    get() = singleToolUse && toolList.size == 1 && singleToolUseTools.contains(toolList.single().id)

  private fun setSingleToolId() {
    // Example: with singleToolUse true and a list of only "imgly_tool_filter", the id becomes
    // "imgly_tool_filter". A list of only "imgly_tool_text", or any list of two tools, gives null.
    // The call single() cannot throw here because isInSingleToolMode already checked that the size
    // is 1.
    getStateModel(UiStateMenu::class).singleToolId = if (isInSingleToolMode) toolList.single().id else null
    // Repeats the warning from setInitialTool for the case where the initial tool was set first
    // and the list later made single tool mode active.
    if (isInSingleToolMode && initialToolValue != null) {
      Log.w("IMG.LY", "Initial tool is ignored while in single tool mode")
    }
  }

  /**
   * Both checks return false whatever the fields hold, so these menu settings never report changes
   * or non-default values to the settings base class.
   */
  override fun hasChanges() = false
  override fun hasNonDefaults() = false
}
