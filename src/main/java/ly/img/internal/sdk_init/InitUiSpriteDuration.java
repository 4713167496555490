/*
 * Registers the sprite duration panel and its title in UiState under the id
 * imgly_tool_sprite_duration, inside a static block.
 */
package ly.img.internal.sdk_init;

import ly.img.android.pesdk.backend.model.state.manager.SettingsHolderInterface;
import ly.img.android.pesdk.ui.model.data.PanelData;
import ly.img.android.pesdk.ui.model.data.TitleData;
import ly.img.android.pesdk.ui.model.state.UiState;
import ly.img.android.pesdk_mobile_ui_sprite_duration.R;
import ly.img.android.pesdk_mobile_ui_sprite_duration.panels.SpriteDurationToolPanel;

abstract class InitUiSpriteDuration {
    static {
        UiState.addPanel(new PanelData("imgly_tool_sprite_duration", SpriteDurationToolPanel.class));
        // The title resource comes from the pesdk_mobile_ui_sprite_duration package's R.
        UiState.addTitle(new TitleData("imgly_tool_sprite_duration", R.string.vesdk_sprite_duration));
    }

    /**
     * Empty; calling it forces the static block to run once per class loader.
     */
    static void init(SettingsHolderInterface state) {}
}
