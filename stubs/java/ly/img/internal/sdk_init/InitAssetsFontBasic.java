// Stand-in for the editor SDK's missing part (sdk_init InitAssetsFontBasic): the start-up of the basic
// font pack. The pack's fonts are not in the tree and no registry serves them: it registers none.
package ly.img.internal.sdk_init;

import ly.img.android.pesdk.backend.model.state.manager.SettingsHolderInterface;

abstract class InitAssetsFontBasic {
    static void init(SettingsHolderInterface settings) {}
}
