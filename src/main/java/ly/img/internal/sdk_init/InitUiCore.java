/*
 * Sets the UI theme of the given state to the Theme_Imgly style resource through its UiConfigTheme
 * settings model.
 */
package ly.img.internal.sdk_init;

import ly.img.android.pesdk.backend.model.state.manager.SettingsHolderInterface;
import ly.img.android.pesdk.ui.R;
import ly.img.android.pesdk.ui.model.state.UiConfigTheme;

abstract class InitUiCore {
    static void init(SettingsHolderInterface state) {
        state.getSettingsModel(UiConfigTheme.class).setTheme(R.style.Theme_Imgly);
    }
}
