/*
 * Fills the OverlayAsset map of the settings' AssetConfig with a no-overlay entry followed by six
 * image overlays. Each image overlay pairs an id, a drawable from the overlay.basic module, a
 * BlendMode and the float 1.0f.
 */
package ly.img.internal.sdk_init;

import ly.img.android.pesdk.assets.overlay.basic.R;
import ly.img.android.pesdk.backend.model.config.OverlayAsset;
import ly.img.android.pesdk.backend.model.constant.BlendMode;
import ly.img.android.pesdk.backend.model.state.AssetConfig;
import ly.img.android.pesdk.backend.model.state.manager.SettingsHolderInterface;
import ly.img.android.pesdk.linker.ConfigMap;

abstract class InitAssetsOverlayBasic {

    static void init(SettingsHolderInterface settings) {
        ConfigMap<OverlayAsset> overlayAssetConfig = settings.getSettingsModel(AssetConfig.class).getAssetMap(OverlayAsset.class);

        // Added before the six image overlays, so it comes first in insertion order. It is a
        // shared constant, not a newly built instance.
        overlayAssetConfig.add(OverlayAsset.NONE_BACKDROP);

        overlayAssetConfig.add(new OverlayAsset("imgly_overlay_golden", R.drawable.imgly_overlay_golden, BlendMode.LIGHTEN, 1.0f));
        overlayAssetConfig.add(new OverlayAsset("imgly_overlay_lightleak1", R.drawable.imgly_overlay_lightleak1, BlendMode.SCREEN, 1.0f));
        // Rain and vintage both use OVERLAY, and mosaic and paper both use MULTIPLY, so blend
        // modes repeat while every id stays distinct.
        overlayAssetConfig.add(new OverlayAsset("imgly_overlay_rain", R.drawable.imgly_overlay_rain, BlendMode.OVERLAY, 1.0f));
        overlayAssetConfig.add(new OverlayAsset("imgly_overlay_mosaic", R.drawable.imgly_overlay_mosaic, BlendMode.MULTIPLY, 1.0f));
        overlayAssetConfig.add(new OverlayAsset("imgly_overlay_paper", R.drawable.imgly_overlay_paper, BlendMode.MULTIPLY, 1.0f));
        overlayAssetConfig.add(new OverlayAsset("imgly_overlay_vintage", R.drawable.imgly_overlay_vintage, BlendMode.OVERLAY, 1.0f));


    }


}
