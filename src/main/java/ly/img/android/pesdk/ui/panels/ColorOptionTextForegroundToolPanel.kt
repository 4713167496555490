package ly.img.android.pesdk.ui.panels

import androidx.annotation.Keep
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.ui.panels.item.ColorItem

/**
 * A Tool for picking a color and using the picked color as the text foreground color.
 */
open class ColorOptionTextForegroundToolPanel @Keep constructor(stateHandler: StateHandler) : ColorOptionTextToolPanel(stateHandler) {

    /**
     * Use the textColorList defined in [ly.img.android.pesdk.ui.model.state.UiConfigText].
     */
    override val colorList: ArrayList<ColorItem>
        get() {
            return textConfig.textColorList
        }

    /**
     * Writes the color to the [ly.img.android.pesdk.ui.model.state.UiStateText] as well as,
     * if there is a selected [ly.img.android.pesdk.backend.model.state.layer.TextLayerSettings],
     * its [ly.img.android.pesdk.backend.model.config.TextStickerConfig].
     *
     * @param color The new foreground color which should be set for text.
     */
    override fun setColor(color: Int) {
        // 1. save the new text color in the UiStateText
        uiStateText.textColor = color

        // 2. changes the text color of the selected text layer as well (only if text layer is selected)
        val textLayerSettings = currentTextLayerSettings
        // The UI state is updated even without a selected layer, so new text takes on the chosen
        // color.
        if (textLayerSettings != null) {
            textLayerSettings.stickerConfig.color = color
            // After the color is changed in the sticker config, refreshConfig makes the layer
            // apply it.
            textLayerSettings.refreshConfig()
        }
    }

    /**
     * Returns the text color of the [ly.img.android.pesdk.backend.model.config.TextStickerConfig]
     * of the selected [ly.img.android.pesdk.backend.model.state.layer.TextLayerSettings],
     * or `0x0` if no text layer is selected.
     */
    override val color: Int
        get() = (currentTextLayerSettings?.stickerConfig?.color ?: 0)

    companion object {
        const val TOOL_ID = "imgly_tool_text_foreground_color"
    }
}
