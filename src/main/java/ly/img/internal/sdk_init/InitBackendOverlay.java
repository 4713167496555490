/*
 * Registers nine blend modes, NORMAL through SOFT_LIGHT, as BlendModeAsset entries in the given
 * state's AssetConfig blend-mode map, one add per mode in the written order.
 */
package ly.img.internal.sdk_init;

import ly.img.android.pesdk.backend.model.config.BlendModeAsset;
import ly.img.android.pesdk.backend.model.constant.BlendMode;
import ly.img.android.pesdk.backend.model.state.AssetConfig;
import ly.img.android.pesdk.backend.model.state.manager.SettingsHolderInterface;
import ly.img.android.pesdk.linker.ConfigMap;

abstract class InitBackendOverlay {
    static void init(SettingsHolderInterface state) {
        ConfigMap<BlendModeAsset> assets = state.getSettingsModel(AssetConfig.class).getAssetMap(BlendModeAsset.class);
        // Each asset's id comes from its own enum constant via getId(), so id and mode cannot
        // disagree; adding a mode means repeating its constant twice in one new line.
        assets.add(new BlendModeAsset(BlendMode.NORMAL.getId(), BlendMode.NORMAL));
        assets.add(new BlendModeAsset(BlendMode.SCREEN.getId(), BlendMode.SCREEN));
        assets.add(new BlendModeAsset(BlendMode.DARKEN.getId(), BlendMode.DARKEN));
        assets.add(new BlendModeAsset(BlendMode.LIGHTEN.getId(), BlendMode.LIGHTEN));
        assets.add(new BlendModeAsset(BlendMode.OVERLAY.getId(), BlendMode.OVERLAY));
        assets.add(new BlendModeAsset(BlendMode.MULTIPLY.getId(), BlendMode.MULTIPLY));
        assets.add(new BlendModeAsset(BlendMode.COLOR_BURN.getId(), BlendMode.COLOR_BURN));
        assets.add(new BlendModeAsset(BlendMode.HARD_LIGHT.getId(), BlendMode.HARD_LIGHT));
        assets.add(new BlendModeAsset(BlendMode.SOFT_LIGHT.getId(), BlendMode.SOFT_LIGHT));
    }
}
