/*
 * Registers two video composition panels in UiState, the composition panel and its trim panel,
 * each paired with a title under the same id string.
 */
package ly.img.internal.sdk_init;

import ly.img.android.pesdk.backend.model.state.manager.SettingsHolderInterface;
import ly.img.android.pesdk.ui.model.data.PanelData;
import ly.img.android.pesdk.ui.model.data.TitleData;
import ly.img.android.pesdk.ui.model.state.UiState;
import ly.img.android.pesdk.ui.panels.VideoCompositionToolPanel;
import ly.img.android.pesdk.ui.panels.VideoCompositionTrimToolPanel;
import ly.img.android.pesdk.ui.video_composition.R;

abstract class InitUiVideoComposition {
    static {
        UiState.addPanel(new PanelData("imgly_tool_composition", VideoCompositionToolPanel.class));
        UiState.addTitle(new TitleData("imgly_tool_composition", R.string.vesdk_video_composition_title_name));
        UiState.addPanel(new PanelData("imgly_tool_composition_trim", VideoCompositionTrimToolPanel.class));
        // The trim panel gets the same title resource as the composition panel,
        // vesdk_video_composition_title_name; only the id and class differ.
        UiState.addTitle(new TitleData("imgly_tool_composition_trim", R.string.vesdk_video_composition_title_name));
    }

    /**
     * Empty; calling it forces the static block above to run once per class loader.
     */
    static void init(SettingsHolderInterface state) {}
}
