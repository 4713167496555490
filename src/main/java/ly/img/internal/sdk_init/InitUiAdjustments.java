/*
 * Registers the adjustment tool panel and its title in UiState, both under the id
 * imgly_tool_adjustment, from a static block.
 */
package ly.img.internal.sdk_init;

import ly.img.android.pesdk.backend.model.state.manager.SettingsHolderInterface;
import ly.img.android.pesdk.ui.adjustment.R;
import ly.img.android.pesdk.ui.model.data.PanelData;
import ly.img.android.pesdk.ui.model.data.TitleData;
import ly.img.android.pesdk.ui.model.state.UiState;
import ly.img.android.pesdk.ui.panels.AdjustmentToolPanel;

abstract class InitUiAdjustments {
    static {
        UiState.addPanel(new PanelData("imgly_tool_adjustment", AdjustmentToolPanel.class));
        UiState.addTitle(new TitleData("imgly_tool_adjustment", R.string.pesdk_adjustments_title_name));
    }

    /**
     * The body is empty; calling it still forces class initialization, which runs the static block
     * above once per class loader.
     */
    static void init(SettingsHolderInterface state) {}
}
