/*
 * Fills the editor's UI settings with bundled asset packs for filters, fonts, frames, overlays,
 * audio and stickers, then registers the main menu panel and its title with UiState. Each pack is
 * set in its own try block, so if a pack's classes are absent at runtime (NoClassDefFoundError)
 * only that setting is skipped and the rest still load. The object's init block runs once, on
 * first access to InitUiAll, so the panel is registered before the first call to init does its
 * work.
 */
package ly.img.internal.sdk_init

import ly.img.android.pesdk.assets.filter.basic.FilterPackBasic
import ly.img.android.pesdk.assets.font.basic.FontPackBasic
import ly.img.android.pesdk.assets.frame.basic.FramePackBasic
import ly.img.android.pesdk.assets.overlay.basic.OverlayPackBasic
import ly.img.android.pesdk.assets.sticker.emoticons.StickerPackEmoticons
import ly.img.android.pesdk.assets.sticker.shapes.StickerPackShapes
import ly.img.android.pesdk.backend.model.state.manager.SettingsHolderInterface
import ly.img.android.pesdk.soundstripe.panels.items.SoundstripeAudioCategoryItem
import ly.img.android.pesdk.ui.R
import ly.img.android.pesdk.ui.model.data.PanelData
import ly.img.android.pesdk.ui.model.data.TitleData
import ly.img.android.pesdk.ui.model.state.UiConfigAudio
import ly.img.android.pesdk.ui.model.state.UiConfigFilter
import ly.img.android.pesdk.ui.model.state.UiConfigFrame
import ly.img.android.pesdk.ui.model.state.UiConfigOverlay
import ly.img.android.pesdk.ui.model.state.UiConfigSticker
import ly.img.android.pesdk.ui.model.state.UiConfigText
import ly.img.android.pesdk.ui.model.state.UiState
import ly.img.android.pesdk.ui.panels.MenuToolPanel
import ly.img.android.pesdk.ui.panels.item.AbstractIdItem
import ly.img.android.pesdk.ui.utils.DataSourceIdItemList

object InitUiAll {
    /**
     * Exposed as a static method so Java callers can use it without going through the object
     * instance.
     */
    @JvmStatic
    fun init(stateHandler: SettingsHolderInterface) {
        // Only NoClassDefFoundError is caught, so any other exception from a pack or setter still
        // propagates out of init.
        try {
            stateHandler.getSettingsModel(UiConfigFilter::class).setFilterList(FilterPackBasic.getFilterPack())
        } catch (throwable: NoClassDefFoundError) {
            // ignore
        }
        try {
            stateHandler.getSettingsModel(UiConfigText::class).setFontList(FontPackBasic.getFontPack())
        } catch (throwable: NoClassDefFoundError) {
            // ignore
        }
        try {
            stateHandler.getSettingsModel(UiConfigFrame::class).setFrameList(FramePackBasic.getFramePack())
        } catch (throwable: NoClassDefFoundError) {
            // ignore
        }
        try {
            stateHandler.getSettingsModel(UiConfigOverlay::class).setOverlayList(OverlayPackBasic.getOverlayPack())
        } catch (throwable: NoClassDefFoundError) {
            // ignore
        }
        try {
            stateHandler.getSettingsModel(UiConfigAudio::class).setAudioTrackLists(SoundstripeAudioCategoryItem())
        } catch (throwable: NoClassDefFoundError) {
            // ignore
        }
        try {
            // The inner try blocks let one sticker pack be missing while the other is still added;
            // if both are missing, an empty list is passed.
            stateHandler.getSettingsModel(UiConfigSticker::class).setStickerLists(DataSourceIdItemList<AbstractIdItem>().apply {
                try {
                    add(StickerPackEmoticons.getStickerCategory())
                } catch (error: NoClassDefFoundError) {
                }
                try {
                    add(StickerPackShapes.getStickerCategory())
                } catch (error: NoClassDefFoundError) {
                }
            })
        } catch (throwable: NoClassDefFoundError) {
            // ignore
        }
    }

    init {
        val uiState = UiState
        // The title is registered under the same id string as the panel, which pairs the two.
        uiState.addPanel(PanelData("imgly_tool_mainmenu", MenuToolPanel::class.java))
        uiState.addTitle(TitleData("imgly_tool_mainmenu", R.string.pesdk_editor_title_name))
    }
}
