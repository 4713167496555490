/*
 * Registers the brush tool panel and the brush color option panel in UiState, pairing each with
 * its own title resource under a matching id.
 */
package ly.img.internal.sdk_init;

import ly.img.android.pesdk.backend.model.state.manager.SettingsHolderInterface;
import ly.img.android.pesdk.ui.brush.R;
import ly.img.android.pesdk.ui.model.data.PanelData;
import ly.img.android.pesdk.ui.model.data.TitleData;
import ly.img.android.pesdk.ui.model.state.UiState;
import ly.img.android.pesdk.ui.panels.BrushToolPanel;
import ly.img.android.pesdk.ui.panels.ColorOptionBrushToolPanel;

abstract class InitUiBrush {
    static {
        UiState.addPanel(new PanelData("imgly_tool_brush", BrushToolPanel.class));
        UiState.addTitle(new TitleData("imgly_tool_brush", R.string.pesdk_brush_title_name));
        // The color panel gets its own id and title, brushColor, kept apart from the main brush
        // entry.
        UiState.addPanel(new PanelData("imgly_tool_brush_color", ColorOptionBrushToolPanel.class));
        UiState.addTitle(new TitleData("imgly_tool_brush_color", R.string.pesdk_brush_title_brushColor));
    }

    /**
     * Empty; the call exists to force the static block above to run.
     */
    static void init(SettingsHolderInterface state) {}
}
