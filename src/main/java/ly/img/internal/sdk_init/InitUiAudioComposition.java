/*
 * Registers two audio composition panels in UiState, the overlay options panel and the audio
 * gallery, each paired with a title under the same id string.
 */
package ly.img.internal.sdk_init;

import ly.img.android.pesdk.backend.model.state.manager.SettingsHolderInterface;
import ly.img.android.pesdk.ui.audio_composition.R;
import ly.img.android.pesdk.ui.model.data.PanelData;
import ly.img.android.pesdk.ui.model.data.TitleData;
import ly.img.android.pesdk.ui.model.state.UiState;
import ly.img.android.pesdk.ui.panels.AudioGalleryToolPanel;
import ly.img.android.pesdk.ui.panels.AudioOverlayOptionsToolPanel;

abstract class InitUiAudioComposition {
    static {
        UiState.addPanel(new PanelData("imgly_tool_audio_overlay_options", AudioOverlayOptionsToolPanel.class));
        UiState.addTitle(new TitleData("imgly_tool_audio_overlay_options", R.string.vesdk_audio_composition_title_name));
        UiState.addPanel(new PanelData("imgly_tool_audio_gallery", AudioGalleryToolPanel.class));
        // Both ids get the same title resource, vesdk_audio_composition_title_name; only their ids
        // and panel classes differ.
        UiState.addTitle(new TitleData("imgly_tool_audio_gallery", R.string.vesdk_audio_composition_title_name));
    }

    /**
     * Empty, but calling it triggers class initialization and so the registrations above, at most
     * once per class loader.
     */
    static void init(SettingsHolderInterface state) {}
}
