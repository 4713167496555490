/*
 * Registers the filter tool panel and its title in UiState under the id imgly_tool_filter, inside
 * a static block.
 */
package ly.img.internal.sdk_init;

import ly.img.android.pesdk.backend.model.state.manager.SettingsHolderInterface;
import ly.img.android.pesdk.ui.filter.R;
import ly.img.android.pesdk.ui.model.data.PanelData;
import ly.img.android.pesdk.ui.model.data.TitleData;
import ly.img.android.pesdk.ui.model.state.UiState;
import ly.img.android.pesdk.ui.panels.FilterToolPanel;

abstract class InitUiFilter {
    static {
        UiState.addPanel(new PanelData("imgly_tool_filter", FilterToolPanel.class));
        UiState.addTitle(new TitleData("imgly_tool_filter", R.string.pesdk_filter_title_name));
    }

    /**
     * Empty body; calling it initializes the class, running the static block once per class
     * loader.
     */
    static void init(SettingsHolderInterface state) {}
}
