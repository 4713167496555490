// Stand-in for the editor SDK's missing part (pesdk.ui.filter.INIT): the module set-up that its dispatcher
// (IMGLYEvents.init) creates for a settings holder. The module's settings defaults are set by the
// generated ly.img.internal.sdk_init classes (SDK_INIT), which the settings lists with defaults run, so
// nothing is left to do here.
package ly.img.android.pesdk.ui.filter;

import ly.img.android.pesdk.backend.model.state.manager.SettingsHolderInterface;

public final class INIT {
  public INIT(SettingsHolderInterface settingsHolder) {}
}
