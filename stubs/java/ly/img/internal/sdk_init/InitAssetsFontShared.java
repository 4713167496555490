// Stand-in for the editor SDK's missing part (sdk_init InitAssetsFontShared): the start-up of the font
// module shared by the text designs, which registers the fonts they name beyond the text design fonts.
package ly.img.internal.sdk_init;

import ly.img.android.pesdk.backend.model.config.FontAsset;
import ly.img.android.pesdk.backend.model.state.AssetConfig;
import ly.img.android.pesdk.backend.model.state.manager.SettingsHolderInterface;
import ly.img.android.pesdk.linker.ConfigMap;

/**
 * Registers the shared fonts; their files are read from the app's assets (fonts/).
 */
abstract class InitAssetsFontShared {
    static void init(SettingsHolderInterface settings) {
        ConfigMap<FontAsset> fontAssetConfig = settings.getSettingsModel(AssetConfig.class).getAssetMap(FontAsset.class);
        String[] ids = {
                "imgly_font_bungee_inline",
                "imgly_font_lexend_bold",
                "imgly_font_ostrich_sans_black",
                "imgly_font_ostrich_sans_bold",
                "imgly_font_outfit_bold",
                "imgly_font_permanent_marker",
                "imgly_font_roboto_black_italic",
                "imgly_font_roboto_light_italic"
        };
        for (String id : ids) {
            fontAssetConfig.add(new FontAsset(id, "fonts/" + id + ".ttf"));
        }
    }
}
