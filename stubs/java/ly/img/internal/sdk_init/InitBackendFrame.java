// Stand-in for the editor SDK's missing generated module set-up (ly.img.internal.sdk_init
// InitBackendFrame, run by SDK_INIT): the frame module registers its "no frame" asset, the one the
// frame settings start with.
package ly.img.internal.sdk_init;

import ly.img.android.pesdk.backend.model.config.FrameAsset;
import ly.img.android.pesdk.backend.model.state.AssetConfig;
import ly.img.android.pesdk.backend.model.state.manager.SettingsHolderInterface;

abstract class InitBackendFrame {
    static void init(SettingsHolderInterface settings) {
        settings.getSettingsModel(AssetConfig.class).getAssetMap(FrameAsset.class).add(FrameAsset.NONE_FRAME);
    }
}
