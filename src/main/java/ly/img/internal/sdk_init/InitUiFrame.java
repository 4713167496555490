/*
 * Registers two frame panels in UiState, the frame option panel and the frame replacement panel,
 * each paired with a title under the same id string.
 */
package ly.img.internal.sdk_init;

import ly.img.android.pesdk.backend.model.state.manager.SettingsHolderInterface;
import ly.img.android.pesdk.ui.frame.R;
import ly.img.android.pesdk.ui.model.data.PanelData;
import ly.img.android.pesdk.ui.model.data.TitleData;
import ly.img.android.pesdk.ui.model.state.UiState;
import ly.img.android.pesdk.ui.panels.FrameOptionToolPanel;
import ly.img.android.pesdk.ui.panels.FrameToolPanel;

abstract class InitUiFrame {
    static {
        // The plain id imgly_tool_frame maps to the option panel with the options title, while the
        // replacement id below maps to FrameToolPanel with the name title.
        UiState.addPanel(new PanelData("imgly_tool_frame", FrameOptionToolPanel.class));
        UiState.addTitle(new TitleData("imgly_tool_frame", R.string.pesdk_frame_title_options));
        UiState.addPanel(new PanelData("imgly_tool_frame_replacement", FrameToolPanel.class));
        UiState.addTitle(new TitleData("imgly_tool_frame_replacement", R.string.pesdk_frame_title_name));
    }

    /**
     * Empty; calling it forces the static block above to run once per class loader.
     */
    static void init(SettingsHolderInterface state) {}
}
