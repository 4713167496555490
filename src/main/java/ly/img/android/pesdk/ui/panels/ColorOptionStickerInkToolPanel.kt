package ly.img.android.pesdk.ui.panels

import androidx.annotation.Keep
import ly.img.android.pesdk.backend.model.state.manager.StateHandler

/**
 * A tool for choosing and applying a color to a sticker using the [ImageStickerLayerSettings.colorizeColor] property.
 */
open class ColorOptionStickerInkToolPanel @Keep constructor(stateHandler: StateHandler)
    : ColorOptionStickerToolPanel(stateHandler) {
    override fun setColor(value: Int) {
        // Without a selected image sticker the color is dropped.
        val sticker = getCurrentStickerLayerSettings() ?: return
        sticker.colorizeColor = value
    }

    override val color: Int
        get() = getCurrentStickerLayerSettings()?.colorizeColor ?: 0

    companion object {
        const val TOOL_ID = "imgly_tool_sticker_ink_color"
    }
}
