/*
 * Registers the video library panel and its title in UiState under the id
 * imgly_tool_video_library, inside a static block.
 */
package ly.img.internal.sdk_init;

import ly.img.android.pesdk.backend.model.state.manager.SettingsHolderInterface;
import ly.img.android.pesdk.ui.model.data.PanelData;
import ly.img.android.pesdk.ui.model.data.TitleData;
import ly.img.android.pesdk.ui.model.state.UiState;
import ly.img.android.pesdk.ui.panels.VideoLibraryToolPanel;
import ly.img.android.pesdk.ui.video_library.R;

abstract class InitUiVideoLibrary {
    static {
        UiState.addPanel(new PanelData("imgly_tool_video_library", VideoLibraryToolPanel.class));
        UiState.addTitle(new TitleData("imgly_tool_video_library", R.string.vesdk_video_library_title_name));
    }

    /**
     * Empty body; calling it initializes the class, running the static block once per class
     * loader.
     */
    static void init(SettingsHolderInterface state) {}
}
