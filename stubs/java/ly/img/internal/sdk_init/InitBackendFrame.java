// Stand-in for the editor SDK's missing part (sdk_init InitBackendFrame): the frame module's start-up,
// which registers the "no frame" asset that the frame settings start with.
package ly.img.internal.sdk_init;

import ly.img.android.pesdk.backend.model.config.FrameAsset;
import ly.img.android.pesdk.backend.model.state.AssetConfig;
import ly.img.android.pesdk.backend.model.state.manager.SettingsHolderInterface;

abstract class InitBackendFrame {
    static void init(SettingsHolderInterface settings) {
        settings.getSettingsModel(AssetConfig.class).addAsset(FrameAsset.NONE_FRAME);
    }
}
