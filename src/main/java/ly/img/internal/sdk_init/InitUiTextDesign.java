/*
 * Registers six text design panels in UiState, two legacy ones and four current ones, each paired
 * with a title under the same id string. All registration happens in a static block that runs once
 * when the class is first initialized. Only two title resources are used across the six: input for
 * the two main panels and options for the rest.
 */
package ly.img.internal.sdk_init;

import ly.img.android.pesdk.backend.model.state.manager.SettingsHolderInterface;
import ly.img.android.pesdk.ui.model.data.PanelData;
import ly.img.android.pesdk.ui.model.data.TitleData;
import ly.img.android.pesdk.ui.model.state.UiState;
import ly.img.android.pesdk.ui.panels.LegacyTextDesignOptionToolPanel;
import ly.img.android.pesdk.ui.panels.LegacyTextDesignToolPanel;
import ly.img.android.pesdk.ui.panels.TextDesignColorToolPanel;
import ly.img.android.pesdk.ui.panels.TextDesignLayoutToolPanel;
import ly.img.android.pesdk.ui.panels.TextDesignOptionToolPanel;
import ly.img.android.pesdk.ui.panels.TextDesignToolPanel;
import ly.img.android.pesdk.ui.text_design.R;

abstract class InitUiTextDesign {
    static {
        // Legacy ids end in _legacy, mapping to the Legacy panel classes, while reusing the same
        // options and input titles as the current panels.
        UiState.addPanel(new PanelData("imgly_tool_text_design_layout_legacy", LegacyTextDesignOptionToolPanel.class));
        UiState.addTitle(new TitleData("imgly_tool_text_design_layout_legacy", R.string.pesdk_textDesign_title_options));
        UiState.addPanel(new PanelData("imgly_tool_text_design_legacy", LegacyTextDesignToolPanel.class));
        UiState.addTitle(new TitleData("imgly_tool_text_design_legacy", R.string.pesdk_textDesign_title_input));
        // Layout, options and color panels all get the options title, so three ids below share one
        // title string.
        UiState.addPanel(new PanelData("imgly_tool_text_design_layout", TextDesignLayoutToolPanel.class));
        UiState.addTitle(new TitleData("imgly_tool_text_design_layout", R.string.pesdk_textDesign_title_options));
        UiState.addPanel(new PanelData("imgly_tool_text_design_options", TextDesignOptionToolPanel.class));
        UiState.addTitle(new TitleData("imgly_tool_text_design_options", R.string.pesdk_textDesign_title_options));
        UiState.addPanel(new PanelData("imgly_tool_text_design_color", TextDesignColorToolPanel.class));
        UiState.addTitle(new TitleData("imgly_tool_text_design_color", R.string.pesdk_textDesign_title_options));
        // The main imgly_tool_text_design id maps to TextDesignToolPanel with the input title,
        // like its legacy counterpart.
        UiState.addPanel(new PanelData("imgly_tool_text_design", TextDesignToolPanel.class));
        UiState.addTitle(new TitleData("imgly_tool_text_design", R.string.pesdk_textDesign_title_input));
    }

    /**
     * Empty body; calling it triggers class initialization and so all six registrations above, at
     * most once per class loader.
     */
    static void init(SettingsHolderInterface state) {}
}
