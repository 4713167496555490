/*
 * Registers the focus tool panel and its title in UiState under the id imgly_tool_focus, inside a
 * static block.
 */
package ly.img.internal.sdk_init;

import ly.img.android.pesdk.backend.model.state.manager.SettingsHolderInterface;
import ly.img.android.pesdk.ui.focus.R;
import ly.img.android.pesdk.ui.model.data.PanelData;
import ly.img.android.pesdk.ui.model.data.TitleData;
import ly.img.android.pesdk.ui.model.state.UiState;
import ly.img.android.pesdk.ui.panels.FocusToolPanel;

abstract class InitUiFocus {
    static {
        UiState.addPanel(new PanelData("imgly_tool_focus", FocusToolPanel.class));
        UiState.addTitle(new TitleData("imgly_tool_focus", R.string.pesdk_focus_title_name));
    }

    /**
     * Empty body; calling it initializes the class, running the static block once per class
     * loader.
     */
    static void init(SettingsHolderInterface state) {}
}
