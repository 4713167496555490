/*
 * Registers two font entries in the FontAsset map of the settings' AssetConfig. Both ids point at
 * the same Nunito Bold file path, so either id loads the same font file.
 */
package ly.img.internal.sdk_init;

import ly.img.android.pesdk.backend.model.config.FontAsset;
import ly.img.android.pesdk.backend.model.state.AssetConfig;
import ly.img.android.pesdk.backend.model.state.manager.SettingsHolderInterface;
import ly.img.android.pesdk.linker.ConfigMap;

abstract class InitAssetsFontSmartSticker {

    static void init(SettingsHolderInterface settings) {
        ConfigMap<FontAsset> fontAssetConfig = settings.getSettingsModel(AssetConfig.class).getAssetMap(FontAsset.class);

        // Imgly fonts
        fontAssetConfig.add(
                new FontAsset("imgly_font_nunito_bold", "fonts/imgly_font_nunito_bold.ttf")
        );
        // Only the id differs from the entry above; the file path string is repeated, not shared.
        fontAssetConfig.add(
                new FontAsset("imgly_font_static_bold", "fonts/imgly_font_nunito_bold.ttf")
        );
    }


}
