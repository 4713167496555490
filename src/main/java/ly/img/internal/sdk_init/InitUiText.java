/*
 * Registers five text panels in UiState: background color, foreground color, font, options and
 * text input. Each panel is paired with a title resource under the same id string, all from one
 * static block that runs when the class is first initialized.
 */
package ly.img.internal.sdk_init;

import ly.img.android.pesdk.backend.model.state.manager.SettingsHolderInterface;
import ly.img.android.pesdk.ui.model.data.PanelData;
import ly.img.android.pesdk.ui.model.data.TitleData;
import ly.img.android.pesdk.ui.model.state.UiState;
import ly.img.android.pesdk.ui.panels.ColorOptionTextBackgroundToolPanel;
import ly.img.android.pesdk.ui.panels.ColorOptionTextForegroundToolPanel;
import ly.img.android.pesdk.ui.panels.TextFontOptionToolPanel;
import ly.img.android.pesdk.ui.panels.TextOptionToolPanel;
import ly.img.android.pesdk.ui.panels.TextToolPanel;
import ly.img.android.pesdk.ui.text.R;

abstract class InitUiText {
    static {
        // Background and foreground color panels both take the textColor title, so the title alone
        // does not tell them apart; their ids and classes do.
        UiState.addPanel(new PanelData("imgly_tool_text_background_color", ColorOptionTextBackgroundToolPanel.class));
        UiState.addTitle(new TitleData("imgly_tool_text_background_color", R.string.pesdk_text_title_textColor));
        UiState.addPanel(new PanelData("imgly_tool_text_foreground_color", ColorOptionTextForegroundToolPanel.class));
        UiState.addTitle(new TitleData("imgly_tool_text_foreground_color", R.string.pesdk_text_title_textColor));
        UiState.addPanel(new PanelData("imgly_tool_text_font", TextFontOptionToolPanel.class));
        UiState.addTitle(new TitleData("imgly_tool_text_font", R.string.pesdk_text_title_font));
        UiState.addPanel(new PanelData("imgly_tool_text_options", TextOptionToolPanel.class));
        UiState.addTitle(new TitleData("imgly_tool_text_options", R.string.pesdk_text_title_options));
        // The shortest id, imgly_tool_text, maps to TextToolPanel with the input title.
        UiState.addPanel(new PanelData("imgly_tool_text", TextToolPanel.class));
        UiState.addTitle(new TitleData("imgly_tool_text", R.string.pesdk_text_title_input));
    }

    /**
     * Empty; calling it forces class initialization, which runs the static block above once per
     * class loader.
     */
    static void init(SettingsHolderInterface state) {}
}
