// Stand-in for the editor SDK's missing generated module set-up (ly.img.internal.sdk_init
// InitAssetsFilterBasic, run by SDK_INIT): the basic filter pack registers its filters (their LUT
// images). The module's asset files are not in the tree and no registry serves them (its asset pack
// is empty), so there is nothing to register.
package ly.img.internal.sdk_init;

import ly.img.android.pesdk.backend.model.state.manager.SettingsHolderInterface;

abstract class InitAssetsFilterBasic {
    static void init(SettingsHolderInterface settings) {}
}
