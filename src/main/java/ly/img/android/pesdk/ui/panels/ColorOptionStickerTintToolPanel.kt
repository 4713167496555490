/*
 * Tints the selected image sticker: setColor writes its solidColor and color reads it back, or 0
 * without one.
 */
package ly.img.android.pesdk.ui.panels

import androidx.annotation.Keep
import ly.img.android.pesdk.backend.model.state.manager.StateHandler

open class ColorOptionStickerTintToolPanel @Keep constructor(stateHandler: StateHandler)
    : ColorOptionStickerToolPanel(stateHandler) {
    override fun setColor(value: Int) {
        // With no sticker selected the picked color is dropped.
        val sticker = getCurrentStickerLayerSettings() ?: return
        sticker.solidColor = value
    }

    override val color: Int
        get() = getCurrentStickerLayerSettings()?.solidColor ?: 0

    companion object {
        const val TOOL_ID = "imgly_tool_sticker_tint_color"
    }
}
