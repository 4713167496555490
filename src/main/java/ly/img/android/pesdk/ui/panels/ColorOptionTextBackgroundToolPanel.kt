package ly.img.android.pesdk.ui.panels

import androidx.annotation.Keep
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.ui.panels.item.ColorItem

/**
 * A Tool for picking a color and using the picked color as the text background color.
 */
@Keep
open class ColorOptionTextBackgroundToolPanel @Keep constructor(stateHandler: StateHandler) : ColorOptionTextToolPanel(stateHandler) {

    /**
     * Use the textBackgroundColorList defined in [ly.img.android.pesdk.ui.model.state.UiConfigText].
     */
    override val colorList: ArrayList<ColorItem>
        get() {
            // Uses the background list and not the foreground textColorList.
            return textConfig.textBackgroundColorList
        }

    /**
     * Writes the color to the [ly.img.android.pesdk.ui.model.state.UiStateText] as well as,
     * if there is a selected [ly.img.android.pesdk.backend.model.state.layer.TextLayerSettings],
     * its [ly.img.android.pesdk.backend.model.config.TextStickerConfig].
     *
     * @param color The new background color which should be set for text.
     */
    override fun setColor(color: Int) {
        // 1. save the new text background color in the UiStateText
        uiStateText.textBackgroundColor = color

        // 2. changes the text background color of the selected text layer as well (only if text layer is selected)
        val textLayerSettings = currentTextLayerSettings
        // The UI state is always updated, so the next new text keeps the color even when no layer
        // is selected.
        if (textLayerSettings != null) {
            textLayerSettings.stickerConfig.backgroundColor = color
            // After the sticker config is changed, refreshConfig is called so the layer picks up
            // the new background color.
            textLayerSettings.refreshConfig()
        }
    }

    /**
     * Returns the text background color of the [ly.img.android.pesdk.backend.model.config.TextStickerConfig]
     * of the selected [ly.img.android.pesdk.backend.model.state.layer.TextLayerSettings],
     * or `0x0` if no text layer is selected.
     */
    override val color: Int
        get() = (currentTextLayerSettings?.stickerConfig?.backgroundColor ?: 0)

    companion object {
        const val TOOL_ID = "imgly_tool_text_background_color"
    }
}
