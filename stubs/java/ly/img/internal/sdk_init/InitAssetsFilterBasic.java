// Stand-in for the editor SDK's missing part (sdk_init InitAssetsFilterBasic): the start-up of the basic
// filter pack. The pack's lookup tables are not in the tree and no registry serves them: it registers
// only the filter that changes nothing.
package ly.img.internal.sdk_init;

import ly.img.android.pesdk.backend.filter.FilterAsset;
import ly.img.android.pesdk.backend.model.state.AssetConfig;
import ly.img.android.pesdk.backend.model.state.manager.SettingsHolderInterface;

abstract class InitAssetsFilterBasic {
    static void init(SettingsHolderInterface settings) {
        settings.getSettingsModel(AssetConfig.class).addAsset(FilterAsset.NONE_FILER);
    }
}
