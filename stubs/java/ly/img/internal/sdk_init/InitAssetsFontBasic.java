// Stand-in for the editor SDK's missing generated module set-up (ly.img.internal.sdk_init
// InitAssetsFontBasic, run by SDK_INIT): the basic font pack registers its fonts. The module's
// asset files are not in the tree and no registry serves them (its asset pack is empty), so there
// is nothing to register.
package ly.img.internal.sdk_init;

import ly.img.android.pesdk.backend.model.state.manager.SettingsHolderInterface;

abstract class InitAssetsFontBasic {
    static void init(SettingsHolderInterface settings) {}
}
