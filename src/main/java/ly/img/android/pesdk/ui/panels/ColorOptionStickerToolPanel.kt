package ly.img.android.pesdk.ui.panels

import android.content.Context
import android.view.View
import ly.img.android.pesdk.backend.model.state.LayerListSettings
import ly.img.android.pesdk.backend.model.state.layer.ImageStickerLayerSettings
import ly.img.android.pesdk.backend.model.state.manager.Settings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.ui.model.state.UiConfigSticker
import ly.img.android.pesdk.ui.panels.item.ColorItem

/**
 * A Tool to choose a color, which can be used on different properties of the selected `ImageStickerLayerSettings`.
 *
 * This Tool is used, as can be seen in [ColorOptionStickerInkToolPanel] and [ColorOptionStickerTintToolPanel] not
 * directly, but by different tools, which use the color selection UI and hook up to some specific property of
 * an `ImageStickerLayerSettings`.
 */
abstract class ColorOptionStickerToolPanel(stateHandler: StateHandler) : ColorOptionToolPanel(stateHandler) {
    /**
     * A reference to the currently selected [ImageStickerLayerSettings].
     */
    private var currentStickerLayerSettings: ImageStickerLayerSettings? = null
    /**
     * The [LayerListSettings] of the current state.
     */
    private val layerListSettings: LayerListSettings = stateHandler[LayerListSettings::class]

    /**
     * The configuration of the stickers, which provides the sticker colors.
     */
    private val stickerConfig: UiConfigSticker = stateHandler[UiConfigSticker::class]

    /**
     * This method returns a reference to the currently selected [ImageStickerLayerSettings] or `null` if
     * none is selected.
     *
     * @return The currently selected [ImageStickerLayerSettings] or `null`.
     */
    protected fun getCurrentStickerLayerSettings(): ImageStickerLayerSettings? {
        // This stays null until preAttach runs and again after onDetached, so subclasses must
        // handle null.
        return currentStickerLayerSettings
    }

    /**
     * This is the colorList of the color picker overwritten from the [ColorOptionToolPanel.colorList].
     */
    override val colorList: ArrayList<ColorItem>
        get() {
            // This list comes from the sticker config and not from the color list of the base
            // panel.
            return stickerConfig.stickerColorList
        }


    /**
     * We only subscribe to [LayerListSettings] for the moment. Other tools overwriting this Tool might
     * add things here.
     */
    override fun getHistorySettings(): Array<Class<out Settings<*>>> {
        // Only LayerListSettings are recorded in history, so color changes on the sticker are
        // undone along with the layer list.
        return arrayOf(LayerListSettings::class.java)
    }

    /**
     * Resolves the currently selected sticker layer before the panel is attached.
     */
    override fun preAttach(context: Context?, view: View) {
        super.preAttach(context, view)

        // Only set when the selected layer is an `ImageStickerLayerSettings`
        val selected = layerListSettings.selected
        // A selected layer of any other type, such as text, leaves this null, so setColor does
        // nothing and color reads as 0.
        currentStickerLayerSettings = selected as? ImageStickerLayerSettings
    }

    /**
     * When the Tool is no more shown, we should reset our states.
     */
    override fun onDetached() {
        super.onDetached()
        // The reference is cleared so a later attach cannot write to a sticker that is no longer
        // selected.
        currentStickerLayerSettings = null
    }

    override fun getHistoryLevel(): Int {
        // Returns the history level -2 used by this sticker color tool.
        return -2
    }
}
